/*
 * Registers the listener and collector beans that @EnableRefreshAble imports. Each factory method
 * creates one new instance, which Spring keeps as a singleton bean.
 */
package com.ralvalor.framework.pro.central;

import com.ralvalor.framework.pro.central.environment.ConfigurationPropertiesBeanCollector;
import com.ralvalor.framework.pro.central.listener.ConfigurationPropertiesRebindListener;
import com.ralvalor.framework.pro.central.listener.RefreshAbleListener;
import com.ralvalor.framework.pro.central.listener.SeparateListener;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProCentralRefreshConfiguration {

    @Bean
    public SeparateListener getSeparateListener(){
        return new SeparateListener();
    }

    @Bean
    public RefreshAbleListener getRefreshAbleListener(){
        return new RefreshAbleListener();
    }



    @Bean
    public ConfigurationPropertiesBeanCollector getConfigurationPropertiesBeanCollector(){
        return new ConfigurationPropertiesBeanCollector();
    }

    /**
     * Spring passes in the collector bean declared above, so the rebind listener shares the same
     * instance that records the bean names.
     */
    @Bean
    public ConfigurationPropertiesRebindListener getConfigurationPropertiesRebindListener(ConfigurationPropertiesBeanCollector configurationPropertiesBeanCollector){
        return new ConfigurationPropertiesRebindListener(configurationPropertiesBeanCollector);
    }

}
