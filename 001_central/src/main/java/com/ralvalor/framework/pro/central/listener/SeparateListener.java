/*
 * Drives the reloading of external configuration files. On ApplicationReadyEvent it starts a
 * FileConfigChangeListener over the configured base directories, with a filter of allowed file
 * names and a poll interval, and marks the application as ready. Each later ConfigChangeEvent is
 * checked with isValidFileNameForRefresh and, if the name passes, the file is parsed by
 * PropertiesLoadHelper. Its property sources are swapped into the environment by name, and
 * ConfRefreshEvent and then AfterConfRefreshEvent are published on the context. Change events that
 * arrive before readiness are dropped.
 */
package com.ralvalor.framework.pro.central.listener;

import com.ralvalor.framework.pro.central.environment.PropertiesLoadHelper;
import com.ralvalor.framework.pro.central.environment.SeparateConst;
import com.ralvalor.framework.pro.central.listener.event.AfterConfRefreshEvent;
import com.ralvalor.framework.pro.central.listener.event.ConfRefreshEvent;
import com.ralvalor.framework.pro.central.listener.event.ConfigChangeEvent;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.util.StringUtils;

public class SeparateListener implements SmartApplicationListener,ApplicationContextAware {

    private static final Logger LOGGER = LoggerFactory.getLogger(SeparateListener.class);

    private Environment environment;

    private AtomicBoolean applicationReady=new AtomicBoolean(false);

    private ConfigurableApplicationContext applicationContext;

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> aClass) {
        // Only these two exact classes are accepted: the check uses == rather than
        // isAssignableFrom, so a subclass of either is refused.
        return aClass== ConfigChangeEvent.class|| aClass== ApplicationReadyEvent.class;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext=(ConfigurableApplicationContext)applicationContext;
        // The Environment is looked up as a bean once, here, and every later property read goes
        // through it.
        this.environment=applicationContext.getBean(Environment.class);
    }

    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        if(applicationEvent instanceof ApplicationReadyEvent){
            // Built anew on each ApplicationReadyEvent; if start fails, the trace is printed and
            // the ready flag is still set, so ConfigChangeEvents published by other means are
            // still handled.
            FileConfigChangeListener listener = new FileConfigChangeListener(
                    environment.getProperty(SeparateConst.SYSTEM_CONFIG_FILE_BASE_DIR),
                    new RefreshAbleConfFileFilter(environment.getProperty(SeparateConst.REFRESH_ABLE_FILE_CONFIG_KEY,SeparateConst.REFRESH_ABLE_DEFAULT_FILE)),
                    refreshIntervalSeconds(),this.applicationContext);
            try {
                listener.start();
            }catch (Exception e){
                e.printStackTrace();
            }
            applicationReady.compareAndSet(false,true);
            LOGGER.info("++++++++ Spring started +++++++++++");
        }

        // ConfigChangeEvents that arrive before readiness are discarded, not queued.
        if(!applicationReady.get()){
            return;
        }

        /**刷新配置文件*/
        if(applicationEvent instanceof  ConfigChangeEvent){
            Object source = applicationEvent.getSource();
            try {
                // The event source is expected to be a File; any other type fails the cast and is
                // logged by the catch below.
                File file=(File)source;
                if(!isValidFileNameForRefresh(file.getName())){
                    return;
                }
                List<PropertySource<?>> propertySources = PropertiesLoadHelper.INSTANCE.loadProperties(file);

                ConfigurableEnvironment evn = (ConfigurableEnvironment) environment;
                MutablePropertySources allEnvPro = evn.getPropertySources();
                for(PropertySource<?> propertySource:propertySources){
                    String name = propertySource.getName();
                    // An existing source is replaced in place, so its precedence stays the same; a
                    // new one goes just before the source named by SYS_AND_LOG, which must exist,
                    // or addBefore throws and no refresh events are published.
                    if(allEnvPro.contains(name)){
                        allEnvPro.replace(propertySource.getName(),propertySource);
                    }else {
                        allEnvPro.addBefore(SeparateConst.SYS_AND_LOG,propertySource);
                    }
                }
                // Published only after every source is in place, so listeners that read the
                // environment see the new values; with the default synchronous multicaster,
                // AfterConfRefreshEvent listeners run after all ConfRefreshEvent listeners have
                // finished.
                applicationContext.publishEvent(new ConfRefreshEvent(this.applicationContext));
                applicationContext.publishEvent(new AfterConfRefreshEvent(this.applicationContext));

            } catch (Exception e) {
                LOGGER.error("重新加载配置文件失败:",e);
            }
        }

    }


    private static class RefreshAbleConfFileFilter implements FileFilter {
        private Set<String> enableRefreshFileName=new HashSet<>();
        private String dbFileName;

        /**
         * Splits the comma list and trims each entry, so "a.properties, b.yml" accepts exactly
         * a.properties and b.yml and nothing else.
         */
        RefreshAbleConfFileFilter(String enableRefreshFileName){
            Set<String> set = StringUtils.commaDelimitedListToSet(enableRefreshFileName);
            for(String name:set){
                String trim = name.trim();
                this.enableRefreshFileName.add(trim);
            }
            // Any name that starts with the DB config name followed by a dot is rejected, even
            // when it is listed.
            dbFileName=SeparateConst.DB_CONFIG_FILE_NAME+SeparateConst.DOT;
        }

        @Override
        public boolean accept(File file) {
            final String name = file.getName();
            return enableRefreshFileName.contains(name) && !name.startsWith(dbFileName);
        }
    }

    /**
     * 最高优先级
     */
    @Override
    public int getOrder() {
        // Highest precedence lets this listener run before other listeners of the same event.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    private long refreshIntervalSeconds(){
        long defaultSeconds=5;
        // Blank input or any non-digit, including a sign or a space, falls back to 5 seconds; "10"
        // gives 10, "0" gives 1, and " 10" gives 5 because the space is not a digit.
        String property = environment.getProperty(SeparateConst.CONFIG_FILES_REFRESH_INTERVAL, "5");
        if(property==null||property.trim().length()==0){
            return defaultSeconds;
        }
        for(char ch:property.toCharArray()){
            if(!Character.isDigit(ch)){
                return defaultSeconds;
            }
        }
        long seconds = Long.parseLong(property);
        return seconds<1 ? 1:seconds;
    }

    private boolean isValidFileNameForRefresh(String fileName){
        if(!fileName.contains(".")){
            return false;
        }
        // The suffix starts at the first dot while the base name ends at the last, so for
        // app.dev.yml expression receives ".dev.yml" and the name checked is "app.dev"; names
        // beginning with application, such as application.yml, are never reloaded here.
        String expression=fileName.substring(fileName.indexOf("."));
        if(!SeparateConst.expression(expression)){
            return false;
        }
        String name=fileName.substring(0,fileName.lastIndexOf("."));
        return !name.startsWith("application");
    }

}
