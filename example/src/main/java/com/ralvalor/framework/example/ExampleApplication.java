/*
 * Boots a Spring application with the central configuration's refresh support switched on, and
 * prints configured values once the application is ready and again after each configuration
 * refresh event. The values arrive three ways: a @Value field on a RefreshAble bean, properties
 * bound under the shop prefix, and direct ConfigUtil lookups.
 */
package com.ralvalor.framework.example;

import com.ralvalor.framework.pro.central.EnableRefreshAble;
import com.ralvalor.framework.pro.central.listener.event.AfterConfRefreshEvent;
import com.ralvalor.framework.pro.central.scope.RefreshAble;
import com.ralvalor.framework.pro.central.util.ConfigUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Loads conf/ through the central configuration and prints its values at start and after each
 * refresh of conf/system.properties.
 */
@SpringBootApplication
@EnableRefreshAble
public class ExampleApplication {

    public static void main(String[] args) {
        // The args are passed through, so command-line properties also apply.
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Rebuilt after each refresh, so it reads the new greeting.
     */
    @Component
    @RefreshAble
    public static class Greeting {
        /**
         * Filled at injection time from the greeting property; the placeholder gives no default
         * after a colon.
         */
        @Value("${greeting}")
        private String text;

        public String getText() {
            return text;
        }
    }

    /**
     * Rebound after each refresh.
     */
    @Component
    @ConfigurationProperties("shop")
    public static class ShopProperties {
        private String name;

        /**
         * Stays 0 when shop.tables is not set.
         */
        private int tables;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getTables() {
            return tables;
        }

        public void setTables(int tables) {
            this.tables = tables;
        }
    }

    @Component
    public static class Printer {
        private final Greeting greeting;

        private final ShopProperties shop;

        public Printer(Greeting greeting, ShopProperties shop) {
            this.greeting = greeting;
            this.shop = shop;
        }

        /**
         * One method handles both events; the Object parameter accepts either, and the event's
         * simple class name in the output tells them apart.
         */
        @EventListener({ApplicationReadyEvent.class, AfterConfRefreshEvent.class})
        public void print(Object event) {
            // These two values are looked up on each call rather than injected, unlike greeting
            // and shop.
            System.out.println("[" + event.getClass().getSimpleName() + "] greeting=" + greeting.getText()
                    + ", shop=" + shop.getName() + " with " + shop.getTables() + " tables"
                    + ", db.url=" + ConfigUtil.getString("db.url")
                    + ", application=" + ConfigUtil.getString("spring.application.name"));
        }
    }
}
