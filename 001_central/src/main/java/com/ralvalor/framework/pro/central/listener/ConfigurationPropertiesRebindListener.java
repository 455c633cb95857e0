/*
 * Re-runs Spring's bean initialization on the beans named by the
 * ConfigurationPropertiesBeanCollector whenever a ConfRefreshEvent arrives from this listener's
 * own application context. The context comes in through setApplicationContext, and
 * onApplicationEvent compares it with the event source before rebinding, so refreshes published by
 * other contexts are ignored. Each named bean is fetched and, if it is an AOP proxy, unwrapped to
 * its target. It is then passed to destroyBean and initializeBean on the autowire-capable factory,
 * unless its class is on the never-refresh list. A failure on one bean is logged and the loop
 * moves on to the next name.
 */
package com.ralvalor.framework.pro.central.listener;

import com.ralvalor.framework.pro.central.environment.ConfigurationPropertiesBeanCollector;
import com.ralvalor.framework.pro.central.listener.event.ConfRefreshEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;

public class ConfigurationPropertiesRebindListener implements ApplicationContextAware ,ApplicationListener<ConfRefreshEvent>{
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationPropertiesRebindListener.class);

    private ApplicationContext applicationContext;
    /**
     * Compared against the exact runtime class name of the unwrapped bean, so a subclass of a
     * listed class is still rebound.
     */
    private static final String[] NEVER_REFRESH_BEAN_NAMES = new String[]{"com.zaxxer.hikari.HikariDataSource"};
    private ConfigurationPropertiesBeanCollector configurationPropertiesBeanCollector;

    public ConfigurationPropertiesRebindListener(ConfigurationPropertiesBeanCollector configurationPropertiesBeanCollector) {
        this.configurationPropertiesBeanCollector = configurationPropertiesBeanCollector;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ConfRefreshEvent confRefreshEvent) {
        // The context must already have been set by setApplicationContext before the first event;
        // events whose source is a parent or child context are skipped.
        if (applicationContext.equals(confRefreshEvent.getSource())) {
            rebind();
        }
    }

    private void rebind() {
        for (String beanName : this.configurationPropertiesBeanCollector.getBeanNames()) {
            rebind(beanName);
        }
    }

    private void rebind(String beanName) {
        // Names the collector does not currently report are ignored.
        if (!this.configurationPropertiesBeanCollector.getBeanNames().contains(beanName)) {
            return;
        }
        if (this.applicationContext != null) {
            try {
                Object bean = this.applicationContext.getBean(beanName);
                // The target is needed so that the class-name check and the re-initialization act
                // on the real object rather than on the proxy.
                if (AopUtils.isAopProxy(bean)) {
                    bean = this.getTargetObject(bean);
                }

                if (bean == null) {
                    return;
                }

                if (!this.getNeverRefreshAbleBeanNames().contains(bean.getClass().getName())) {
                    // destroyBean runs the destroy callbacks and initializeBean re-applies the
                    // bean post-processors to the same instance, so a binding post-processor can
                    // bind fresh values; the object held by the context is not replaced.
                    this.applicationContext.getAutowireCapableBeanFactory().destroyBean(bean);
                    this.applicationContext.getAutowireCapableBeanFactory().initializeBean(bean, beanName);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot rebind {}", beanName, e);
            }

        }
    }

    private Object getTargetObject(Object candidate) {
        try {
            // Only Advised proxies can be unwrapped, and other candidates come back unchanged; a
            // target source that yields null makes rebind return early for that bean.
            return AopUtils.isAopProxy(candidate) && candidate instanceof Advised ? ((Advised) candidate).getTargetSource().getTarget() : candidate;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to unwrap proxied object", e);
        }
    }

    private Set<String> getNeverRefreshAbleBeanNames() {
        return new HashSet<>(Arrays.asList(NEVER_REFRESH_BEAN_NAMES));
    }

}
