/*
 * Signals that property sources were replaced, prompting beans to be rebound and the refresh scope
 * to be cleared.
 */
package com.ralvalor.framework.pro.central.listener.event;

import org.springframework.context.ApplicationEvent;

/**
 * 配置属性发生变更，会触发此事件
 */
public class ConfRefreshEvent extends ApplicationEvent {
    public ConfRefreshEvent(Object source) {
        super(source);
    }
}
