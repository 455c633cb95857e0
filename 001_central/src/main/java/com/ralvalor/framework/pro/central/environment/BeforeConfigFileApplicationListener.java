/*
 * Runs as a Spring Boot environment post-processor that adds extra configuration files before the
 * standard application files are read. postProcessEnvironment first inserts classpath app.yml. It
 * then works out the locations, from spring.config.location or a platform-specific property, and
 * loads the system, db and listed base names with every extension the registered loaders accept.
 * The loaded sources are sorted by name and appended, and a sys_and_log source records the logback
 * path and refresh directories. The loader fields are set at the start of each call and read by
 * the helpers afterwards.
 */
package com.ralvalor.framework.pro.central.environment;

import com.ralvalor.framework.pro.central.util.ConfigUtil;
import com.ralvalor.framework.pro.central.util.EmptyUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.env.PropertySourceLoader;
import org.springframework.boot.logging.DeferredLog;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.util.StringUtils;

import sun.security.pkcs.ParsingException;

/**
 * 配置文件读取并设置环境变量，并设置logabck
 *
 * 加载日志文件
 * 加载配置文件 ConfigFileApplicationListener 配置文件加载之前
 *
 */
public class BeforeConfigFileApplicationListener implements EnvironmentPostProcessor, Ordered {

    /**
     * Buffers messages until switchTo hands them to a real logger, because logging is not
     * configured this early in startup.
     */
    private final DeferredLog logger = new DeferredLog();

    private static final String SPRING_CONFIG_NAME = "spring.config.name";

    /**
     * Loaded by default unless spring.config.name lists them; the extensions are added per loader,
     * so system can match system.properties, system.yml and so on.
     */
    private static final String[] DEFAULT_CONFIG_NAMES = {"system", "db"};

    /**
     * Used when config.enable-refresh-file-name is empty; a location counts as a refresh directory
     * when it holds one of these files.
     */
    private static final String [] DEFAULT_REFRESH_FILE_NAME = {SeparateConst.REFRESH_ABLE_DEFAULT_FILE};

    private List<PropertySourceLoader> propertySourceLoaders;

    private ResourceLoader resourceLoader;

    @Override
    public int getOrder() {
        // One step ahead of Spring Boot's config-file post-processor, whose default order is
        // HIGHEST_PRECEDENCE + 10, so these sources exist before that processor reads the
        // environment.
        return Ordered.HIGHEST_PRECEDENCE + 9;
    }


    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        logger.switchTo(BeforeConfigFileApplicationListener.class);

        // The loaders listed in spring.factories decide which file extensions are tried; Spring
        // Boot itself lists the properties and YAML loaders.
        this.propertySourceLoaders = SpringFactoriesLoader.loadFactories(PropertySourceLoader.class,
                getClass().getClassLoader());

        this.resourceLoader = application.getResourceLoader();

        // Falls back to a default loader on this class's class loader when the application has no
        // resource loader set.
        this.resourceLoader = resourceLoader != null ? this.resourceLoader
                : new DefaultResourceLoader(getClass().getClassLoader());

        // Must run before setSystemAndLoggerProFilePath, which inserts its source after the
        // app.yml source added here.
        loadProCenterConf(environment);

        String configPath = environment.getProperty("spring.config.location");

        // An explicit spring.config.location wins; otherwise the path comes from
        // config.path.windows or config.path.linux, picked by the platform file separator.
        if(EmptyUtil.isEmpty(configPath)){
            if(File.separatorChar == SeparateConst.FILE_SEPARATOR_CHAR_WINDOWS){
                configPath = environment.getProperty(SeparateConst.CONFIG_PATH_WINDOWS);
            }else if(File.separatorChar== SeparateConst.FILE_SEPARATOR_CHAR_LINUX){
                configPath = environment.getProperty(SeparateConst.CONFIG_PATH_LINUX);
            }else{
                throw new ProCenterException("system property File.separatorChar["+File.separatorChar+"] not support");
            }
            if(EmptyUtil.isNotEmpty(configPath)){
                // Points Spring Boot's own lookup at the config subdirectory of each path, while
                // this class keeps reading from the paths themselves: config.path.linux=/opt/app
                // gives spring.config.location=/opt/app/config/, but system and db files are read
                // from /opt/app/.
                setConfigLocationProperty(environment,configPath);
            }
        }

        String [] configPaths;

        // With no path at all, the working directory is tried before the classpath root.
        if(EmptyUtil.isEmpty(configPath)){
            logger.warn("配置文件加载路径【file:./ 或 classpath:/】");
            configPaths = new String[]{"file:./","classpath:/"};
        }else{
            logger.warn("配置文件加载路径【"+configPath+"】");
            // Placeholders are resolved only when a $ is present, for example ${user.home}/conf.
            if(configPath.contains("$")){
                configPath = environment.resolvePlaceholders(configPath);
            }
            // Tokens are trimmed and empty ones dropped, so "a, ,b" gives two locations.
            configPaths = StringUtils.tokenizeToStringArray(configPath, ",");
        }

        final Set<String> fileNames = fileNames(environment);

        System.out.println(Arrays.toString(configPaths));
        try {

            // The set drops duplicate locations and keeps their configured order. The list is
            // sorted by source name afterwards; the sort keeps that order within one name.
            List<PropertySource<?>> list = loadPropertySource(new LinkedHashSet<>(Arrays.asList(configPaths)), fileNames);

            // Sorting by name fixes precedence whatever the loader and location order: after
            // addLast, db.properties sits ahead of system.properties, so a key defined in both
            // resolves to the db.properties value.
            list.sort((o1,o2) -> {
                String name1 = o1.getName();
                String name2 = o2.getName();
                return name1.compareTo(name2);
            });

            // Appended at the lowest precedence, behind every source already present, including
            // app.yml and the system properties.
            addPropertySource(environment,list);

            // Throws when no location has logback-spring.xml; that exception is an IOException, so
            // the catch below rethrows it as a ProCenterException.
            String logBackPath = getLogBackPath(configPaths);

            System.out.println(logBackPath);

            String [] refreshFileParentLocation = refreshFileParentLocation(environment, configPaths);

            setSystemAndLoggerProFilePath(environment,refreshFileParentLocation,logBackPath);

            // Publishes the processed environment through a static field of ConfigUtil.
            ConfigUtil.evn = environment;

        } catch (IOException e) {
            throw new ProCenterException("加载配置文件异常",e);
        }


    }

    /**
     * Returns the absolute paths of the locations that hold at least one refreshable file, named
     * by config.enable-refresh-file-name or by system.properties by default. The locations are
     * gathered in a HashSet, so duplicates collapse and the result has no set order. An empty
     * array comes back when no location has such a file.
     */
    private String[] refreshFileParentLocation(Environment environment, String[] configLocations) throws IOException {
        String refreshFileNames = environment.getProperty(SeparateConst.REFRESH_ABLE_FILE_CONFIG_KEY);
        String [] refreshNameArray;
        if(EmptyUtil.isEmpty(refreshFileNames)){
            refreshNameArray = DEFAULT_REFRESH_FILE_NAME;
        }else{
            refreshNameArray = StringUtils.trimArrayElements(StringUtils.commaDelimitedListToStringArray(refreshFileNames));
        }
        List<String> list = new ArrayList<>();
        Set<String> needRefreshPath = new HashSet<>();
        for (String configPath: configLocations) {

            configPath = clearPath(configPath);

            for (String refreshName:refreshNameArray) {
                // Only a regular file on the file system counts; a classpath entry inside a jar
                // reports isFile as false and is ignored.
                Resource resource = getResource(configPath + refreshName);
                if (resource != null && resource.exists() && resource.isFile()) {
                    needRefreshPath.add(configPath);
                }
            }
        }

        for (String refreshPath:needRefreshPath) {
            // The normalized directory, for example file:/opt/app/, is resolved again to get its
            // absolute path.
            Resource resource = getResource(refreshPath);
            if(resource != null && resource.exists()){
                list.add(resource.getFile().getAbsolutePath());
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * 返回logback-spring.xml 的全路径
     */
    private String getLogBackPath(String [] configPaths) throws IOException {
        // Locations are tried in the configured order and the first match wins, so file:./ beats
        // classpath:/ in the default list.
        for (String path:configPaths) {
            path = clearPath(path);
            Resource resource = getResource(path + SeparateConst.LOGBACK_FILE_NAME);
            if(resource != null && resource.exists() && resource.isFile()){
                return resource.getFile().getAbsolutePath();
            }
        }
        throw new ParsingException("cannot found "+SeparateConst.LOGBACK_FILE_NAME);
    }

    /**
     * Loader order sets list order before the sort in postProcessEnvironment; each loader tries
     * every location with its own extensions.
     */
    private List<PropertySource<?>> loadPropertySource(Set<String> locations, Set<String> fileNames) throws IOException {

        List<PropertySource<?>> list = new LinkedList<>();

        for (PropertySourceLoader loader : propertySourceLoaders) {
            list.addAll(load(loader, locations, fileNames));
        }

        return list;
    }

    private List<PropertySource<?>> load(PropertySourceLoader loader, Set<String> locations, Set<String> fileNames) throws IOException {
        // The properties loader offers properties and xml and the YAML loader offers yml and yaml,
        // so the default names system and db give four candidates per loader.
        String[] fileExtensions = loader.getFileExtensions();

        Set<String> fullNames = new HashSet<>();

        for (String ext : fileExtensions) {
            fullNames.addAll(fullNames(fileNames,ext));
        }

        List<PropertySource<?>> list = new LinkedList<>();

        for (String location:locations) {

            location = clearPath(location);

            for (String fullName: fullNames) {
            	Resource resource = getResource(location + fullName);
            	if (resource != null && resource.exists() && resource.isFile()) {
	                // A source is named by its file name only. MutablePropertySources replaces a
	                // source of the same name on addLast, so the same file found in two locations
	                // ends up as one source, the copy in the later location.
	                list.addAll(loader.load(fullName, resource));
	            }
            }
        }
        
        return list;
    }

    /**
     * Returns null instead of throwing. The ProCenterException raised for a * is caught by the
     * same catch, so every caller simply skips a wildcard location. A bare path gets a file:
     * prefix, so /opt/app/db.yml becomes file:/opt/app/db.yml.
     */
    private Resource getResource(String location) {
    	try {
			if(location.contains("*")) {
				throw new ProCenterException("location error ["+location+"] not support * ");
			}
			if(!(location.startsWith("classpath:") || location.startsWith("file:"))) {
				location = "file:"+location;
			}
			return resourceLoader.getResource(location);
		}catch(Exception ex) {
			return null;
		}
	}

    /**
     * Joins each base name with the extension, so system and yml give system.yml.
     */
    private Set<String> fullNames(Set<String> fileNames, String ext){
        Set<String> fullNames = new HashSet<>();
        for (String fileName: fileNames) {
            fullNames.add(fileName+ SeparateConst.DOT+ext);
        }
        return fullNames;
    }


    /**
     * exclude environment config file name
     * include system, db and [config.include-file-names=system,system-limit[,,,]] include filename cannot inlude application
     */
    private Set<String> fileNames(Environment environment) {
        Set<String> result = new LinkedHashSet<>(Arrays.asList(DEFAULT_CONFIG_NAMES));

        Set<String> fileNames = fileNames(environment, SeparateConst.INCLUDE_FILE_NAME_KEY);

        result.addAll(fileNames);

        fileNames = fileNames(environment, SeparateConst.REFRESH_ABLE_FILE_CONFIG_KEY);

        result.addAll(fileNames);

        // Names in spring.config.name are removed last, so they override both lists: with
        // spring.config.name=system, system is not loaded here even when config.include-file-names
        // lists it.
        Set<String> evnConfigNames = evnConfigNames(environment);

        result.removeAll(evnConfigNames);

        return result;
    }

    /**
     * Parses the comma list under key into base names, keeping first-seen order and dropping
     * duplicates; an unset or empty property gives an empty set. Names starting with application
     * are skipped and the last extension is cut, so "application-dev, system-limit.properties,
     * a.b.yml" gives system-limit and a.b. A slash or backslash anywhere stops startup.
     */
    private Set<String> fileNames(Environment environment, String key){

        String fileNames = environment.getProperty(key);

        Set<String> result = new LinkedHashSet<>();

        if(EmptyUtil.isEmpty(fileNames)){
            return result;
        }

        if(fileNames.contains("\\") || fileNames.contains("/")){
            throw new ProCenterException("include file names error [\\ or /] not support!");
        }

        String [] names = StringUtils.trimArrayElements(StringUtils.commaDelimitedListToStringArray(fileNames));

        for (String name: names) {
            if(name.startsWith(SeparateConst.APPLICATION_PREFIX)){
                continue;
            }
            // strip extension
            if(name.contains(SeparateConst.DOT)){
               name =  name.substring(0,name.lastIndexOf(SeparateConst.DOT));
            }
            result.add(name);
        }

        return result;
    }

    /**
     * Returns the names in spring.config.name with placeholders resolved, or an empty set when the
     * key is absent; a present key with a null value falls back to application.
     */
    private Set<String> evnConfigNames(Environment environment) {

        if (environment.containsProperty(SPRING_CONFIG_NAME)) {
            String value = environment.getProperty(SPRING_CONFIG_NAME);

            List<String> list = Arrays.asList(StringUtils.trimArrayElements(
                    StringUtils.commaDelimitedListToStringArray(
                            value != null ? environment.resolvePlaceholders(value) : "application")));

            return new LinkedHashSet<>(list);
        }
        return new LinkedHashSet<>();
    }


    private void addPropertySource(ConfigurableEnvironment environment, Collection<PropertySource<?>> pss){
        if(EmptyUtil.isEmpty(pss)){
            return;
        }
        for (PropertySource ps:pss) {
            environment.getPropertySources().addLast(ps);
        }
    }

    /**
     * Turns backslashes into slashes and ensures one trailing slash, so C:\conf becomes C:/conf/
     * and classpath:/ stays unchanged. The path must not be empty, since its last character is
     * read.
     */
    private String clearPath(String path){
        if(path.contains(String.valueOf(SeparateConst.FILE_SEPARATOR_CHAR_WINDOWS))){
            path = path.replaceAll("\\\\", "/");
        }

        if (path.charAt(path.length() - 1) != SeparateConst.FILE_SEPARATOR_CHAR_LINUX) {
            path = path+'/';
        }
        return path;
    }


    /**
     * Stores logbackPath under logback.path and the refresh directories, comma-joined, under
     * system.config.file.base.dir; an empty directory array gives an empty string. The source goes
     * right after app.yml.
     */
    private void setSystemAndLoggerProFilePath(ConfigurableEnvironment environment,String [] configDir,String logbackPath){
        Properties properties = new Properties();
        properties.setProperty(SeparateConst.LOGBACK_PATH, logbackPath);
        properties.setProperty(SeparateConst.SYSTEM_CONFIG_FILE_BASE_DIR, StringUtils.arrayToDelimitedString(configDir, ","));
        environment.getPropertySources().addAfter(SeparateConst.APP_YML,new PropertiesPropertySource(SeparateConst.SYS_AND_LOG,properties));
    }

    /**
     * Rewrites each path to its config subdirectory, so /opt/a,C:\b becomes
     * /opt/a/config/,C:/b/config/. The result goes into a new first source, so it comes ahead of
     * any other spring.config.location value.
     */
    private void setConfigLocationProperty(ConfigurableEnvironment environment, String configLocation){
        String [] configPaths = StringUtils.tokenizeToStringArray(configLocation, ",");

        StringBuilder locations = new StringBuilder();

        for (int i = 0; i < configPaths.length; i++) {
            String configPath = configPaths[i];

            configPath = clearPath(configPath);

            if(i > 0){
                locations.append(",");
            }
            locations.append(configPath).append(SeparateConst.DEFAULT_CHILD_APPLICATION_PATH).append('/');
        }

        Properties properties = new Properties();
        properties.setProperty("spring.config.location",locations.toString());
        environment.getPropertySources().addFirst(new PropertiesPropertySource(SeparateConst.NEW_CONFIG_LOCATION,properties));
    }

    /**
     * Inserts classpath app.yml right after systemEnvironment, below the system properties and
     * environment variables but above the files this class appends later. A missing app.yml stops
     * startup with an IllegalArgumentException, and only the first source the helper returns is
     * used.
     */
    private void loadProCenterConf(ConfigurableEnvironment environment){

        Resource resource = getResource("classpath:/app.yml");

        try {

            boolean exists = resource != null && resource.exists();
            if(!exists){
                throw new IllegalArgumentException("app.yml does not exists under classpath");
            }
            PropertySource appYml = PropertiesLoadHelper.INSTANCE.load("app.yml", resource).get(0);
            MutablePropertySources propertySources = environment.getPropertySources();
            propertySources.addAfter("systemEnvironment",appYml);

        } catch (IOException e) {
            throw new IllegalArgumentException("app.ymlload error", e);
        }
    }


}
