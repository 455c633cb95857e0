/*
 * On every ConfRefreshEvent, whatever its source, this listener calls the destroy method inherited
 * from RefreshAbleScope. It logs a failure rather than propagating it, so the exception does not
 * escape into the code that published the event.
 */
package com.ralvalor.framework.pro.central.listener;

import com.ralvalor.framework.pro.central.listener.event.ConfRefreshEvent;
import com.ralvalor.framework.pro.central.scope.RefreshAbleScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

/**
 * 配置刷新时销毁RefreshAble作用域中的bean
 */
public class RefreshAbleListener extends RefreshAbleScope implements ApplicationListener<ConfRefreshEvent>{


    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshAbleListener.class);


    @Override
    public void onApplicationEvent(ConfRefreshEvent confRefreshEvent) {
        try {
            destroy();
        } catch (Exception e) {
            LOGGER.error("刷新RefreshAble异常",e);
        }
    }

}
