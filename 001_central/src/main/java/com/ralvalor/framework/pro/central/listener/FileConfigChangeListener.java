/*
 * Polls one or more comma-separated directories for changed files with commons-io and publishes a
 * ConfigChangeEvent carrying each changed File into the application context. start builds one
 * observer per trimmed path, all sharing the given filter and this object as their listener, and
 * runs them under a single monitor. It then registers this object for context-closed events. When
 * the owning context closes, the monitor is stopped and the started flag is cleared, so start can
 * run again afterwards.
 */
package com.ralvalor.framework.pro.central.listener;

import com.ralvalor.framework.pro.central.listener.event.ConfigChangeEvent;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.util.StringUtils;

/**
 * 配置文件更改；应用关闭时停止监控
 */
public class FileConfigChangeListener extends FileAlterationListenerAdaptor implements ApplicationListener<ContextClosedEvent>{

    private static final Logger LOGGER= LoggerFactory.getLogger(FileConfigChangeListener.class);

    private String watchDir;

    private long interval;


    private FileFilter fileFilter;

    private AtomicBoolean isStart=new AtomicBoolean(false);
    private FileAlterationMonitor monitor;
    private ConfigurableApplicationContext applicationContext;

    FileConfigChangeListener(String watchDirs, FileFilter fileFilter, long interval, ConfigurableApplicationContext applicationContext){
        this.watchDir=watchDirs;
        // The interval arrives in seconds and is stored in milliseconds, as FileAlterationMonitor
        // expects; 5 becomes 5000.
        this.interval= TimeUnit.SECONDS.toMillis(interval);
        this.fileFilter=fileFilter;
        this.applicationContext=applicationContext;
    }
    void start()throws Exception{
        // A second call while the monitor is running does nothing.
        if(!isStart.get()){
            // For example "conf, ext" yields the two paths conf and ext, each with its own
            // observer.
            String[] refreshPaths = StringUtils.trimArrayElements(StringUtils.commaDelimitedListToStringArray(watchDir));
            FileAlterationObserver[] obs=new FileAlterationObserver[refreshPaths.length];
            for(int i=0;i<obs.length;i++){
                FileAlterationObserver ob=new FileAlterationObserver(refreshPaths[i],fileFilter);
                ob.addListener(this);
                obs[i]=ob;
            }
            monitor=new FileAlterationMonitor(interval,obs);
            monitor.start();
            // Registered here rather than declared as a bean, so the close listener exists only
            // once monitoring has started.
            applicationContext.addApplicationListener(this);
            isStart.compareAndSet(false,true);
        }
    }


    @Override
    public void onFileChange(File file) {
        LOGGER.info("配置文件 [{}] 发生更新",file.getName());
        // Only onFileChange is overridden, so created or deleted files publish nothing.
        applicationContext.publishEvent(new ConfigChangeEvent(file));
    }

    /**
     * Only this application's own close stops the monitor; a child context's close, which also
     * reaches this listener, does not.
     */
    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        if (event.getApplicationContext() != applicationContext) {
            return;
        }
        try {
            monitor.stop();
            isStart.set(false);
        } catch (Exception e) {
            LOGGER.error("停止配置文件监控异常",e);
        }
    }
}
