/*
 * Registers an EquipConfigUtilEvnBean with Spring so that the context is passed to it when the
 * context starts.
 */
package com.ralvalor.framework.pro.central.util;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Title 设备得到设置配置
 */
@Configuration
public class EquipConfigEvn {

    @Bean
    public EquipConfigUtilEvnBean getEquipConfigUtilEvnBean() {
        return new EquipConfigUtilEvnBean();
    }

}
