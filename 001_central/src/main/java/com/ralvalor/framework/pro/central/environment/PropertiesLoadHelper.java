/*
 * Loads one properties or YAML file into property sources named after the file. It picks the
 * loader from the file extension and never returns an empty list. Callers use the shared INSTANCE,
 * since the constructor is private.
 */
package com.ralvalor.framework.pro.central.environment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.springframework.boot.env.PropertiesPropertySourceLoader;
import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class PropertiesLoadHelper {

    public static PropertiesLoadHelper INSTANCE = new PropertiesLoadHelper();

    private PropertySourceLoader propertySourceLoader = new PropertiesPropertySourceLoader();

    private PropertySourceLoader yamlSourceLoader = new YamlPropertySourceLoader();

    private PropertiesLoadHelper(){}


    /**
     * Every extension except a case-insensitive .properties goes to the YAML loader, so both
     * app.yml and conf.txt do. fileName must contain a dot, or substring(-1) throws. A null or
     * empty result becomes one empty source named fileName, so callers can always take get(0).
     */
    List<PropertySource<?>> load(String fileName, Resource resource) throws IOException {
        String expression = fileName.substring(fileName.lastIndexOf("."));

        List<PropertySource<?>> propertySources;

        if(".properties".equalsIgnoreCase(expression)){
            propertySources = propertySourceLoader.load(fileName, resource);
        }else{
            propertySources = yamlSourceLoader.load(fileName,resource);
        }

        if(propertySources == null || propertySources.isEmpty()){
            PropertySource<?> propertiesPropertySource = new PropertiesPropertySource(fileName, new Properties());
            propertySources = Collections.singletonList(propertiesPropertySource);
        }
        return propertySources;
    }


    /**
     * Returns the files directly in dir whose extension {@link SeparateConst#expression} accepts.
     */
    File[] listChildConfFile(File dir) {
        // Matching is case-sensitive on the text after the last dot. When dir is not a directory,
        // listFiles returns null.
        return dir.listFiles(file -> file.isFile() && file.getName().contains(SeparateConst.DOT)
                && SeparateConst.expression(file.getName().substring(file.getName().lastIndexOf(SeparateConst.DOT))));
    }

    /**
     * The sources are named by the bare file name, so files with the same name in different
     * directories share a source name.
     */
    public List<PropertySource<?>> loadProperties(File file) throws IOException {
        FileSystemResource resource = new FileSystemResource(file);

        if(!resource.exists()){
            throw new IllegalArgumentException(String.format("fetch config file [%s] error.",resource.getFilename()));
        }

        return load(file.getName(),resource);
    }

}
