/*
 * Carries the changed configuration File as its source and is published by the file monitor.
 */
package com.ralvalor.framework.pro.central.listener.event;

import org.springframework.context.ApplicationEvent;

/**
 * 配置文件发生变更事件
 */
public class ConfigChangeEvent extends ApplicationEvent {
    public ConfigChangeEvent(Object source) {
        super(source);
    }
}
