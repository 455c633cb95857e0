/*
 * Records, as each bean is initialized, the names of beans whose class carries
 * @ConfigurationProperties, leaving out beans defined in the scope backed by a RefreshAbleScope.
 * setApplicationContext must run first: it captures the bean factory used for the scope check and
 * seeds the set with the names the parent context's collector already holds. getBeanNames hands
 * out a copy, so callers get a snapshot.
 */
package com.ralvalor.framework.pro.central.environment;

import com.ralvalor.framework.pro.central.scope.RefreshAbleScope;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 获取当前已加载到spring容器的 {@link  org.springframework.boot.context.properties.ConfigurationProperties}
 */
public class ConfigurationPropertiesBeanCollector  implements BeanPostProcessor, ApplicationContextAware {


    /**
     * Holds names from this context plus those copied from the parent's collector at setup.
     */
    private Set<String> beanNames = new HashSet<>();
    private ConfigurableListableBeanFactory beanFactory;

    /**
     * Name under which a RefreshAbleScope instance is registered; it stays null when none is
     * found.
     */
    private String refreshAbleScope;

    /**
     * Set on the first lookup, so a failed search is not repeated for every bean.
     */
    private boolean refreshAbleScopeInitialized;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {

        if(isRefreshAbleBean(beanName)){
            return bean;
        }


        // findAnnotation also searches superclasses and interfaces, so a proxy subclass of an
        // annotated class still matches.
        ConfigurationProperties annotation = AnnotationUtils.findAnnotation(bean.getClass(), ConfigurationProperties.class);

        if(annotation != null){
            beanNames.add(beanName);
        }

        return bean;
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

        if(applicationContext.getAutowireCapableBeanFactory() instanceof ConfigurableListableBeanFactory){
            this.beanFactory = (ConfigurableListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
        }

        // 父容器中的 ConfigurationPropertiesBeanCollector 也是不包含 本容器中的 ConfigurationPropertiesBeanCollector中的值的
        if(applicationContext.getParent() != null){
            if(applicationContext.getParent().getAutowireCapableBeanFactory() instanceof  ConfigurableListableBeanFactory){
                ConfigurableListableBeanFactory listable = (ConfigurableListableBeanFactory) applicationContext.getParent().getAutowireCapableBeanFactory();
                String[] names = listable.getBeanNamesForType(ConfigurationPropertiesBeanCollector.class);
                // Names are copied only when the parent has exactly one collector, and only once,
                // so names the parent records afterwards are not seen here.
                if(names.length == 1){
                    ConfigurationPropertiesBeanCollector parent = (ConfigurationPropertiesBeanCollector) listable.getBean(names[0]);
                    beanNames.addAll(parent.beanNames);
                }
            }

        }

    }


    private boolean isRefreshAbleBean(String beanName) {
        // Scopes registered after the first processed bean are not found, because the search runs
        // only once.
        if(refreshAbleScope == null && !refreshAbleScopeInitialized){
            refreshAbleScopeInitialized = true;

            String[] registeredScopeNames = beanFactory.getRegisteredScopeNames();

            for (String registeredScopeName: registeredScopeNames) {
                if(beanFactory.getRegisteredScope(registeredScopeName) instanceof RefreshAbleScope){
                    refreshAbleScope = registeredScopeName;
                    break;
                }
            }

        }
        // A bean with no local definition, such as one registered directly as a singleton object,
        // is never treated as refreshable.
        return beanName != null && this.refreshAbleScope != null && beanFactory.containsBeanDefinition(beanName) && refreshAbleScope.equals(beanFactory.getBeanDefinition(beanName).getScope());
    }

    public Set<String> getBeanNames() {
        return new HashSet<>(beanNames);
    }
}
