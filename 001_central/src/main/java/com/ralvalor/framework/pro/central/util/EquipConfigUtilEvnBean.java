/*
 * Copies the Spring Environment into a static field of ConfigUtil when the context passes itself
 * to this bean, then destroys the bean.
 */
package com.ralvalor.framework.pro.central.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * @Title 设备全局配置
 */
public class EquipConfigUtilEvnBean implements ApplicationContextAware {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The Environment stays reachable through ConfigUtil.evn after this bean is destroyed
        // below.
        ConfigUtil.evn = applicationContext.getEnvironment();
        /**
         * 在获取后销毁
         */
        applicationContext.getAutowireCapableBeanFactory().destroyBean(this);
    }
}
