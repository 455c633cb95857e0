/*
 * Marks the end of a configuration refresh; SeparateListener publishes it immediately after
 * ConfRefreshEvent.
 */
package com.ralvalor.framework.pro.central.listener.event;

import org.springframework.context.ApplicationEvent;

/**
 * 满足以下条件会触发此事件：
 * 1、配置文件发生变动。
 * 2、{@link ConfRefreshEvent} 事件发布。
 */
public class AfterConfRefreshEvent extends ApplicationEvent {
    public AfterConfRefreshEvent(Object source) {
        super(source);
    }
}
