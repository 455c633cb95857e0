/*
 * Holds the property keys, file names and property source names shared by the configuration
 * loading in this package, plus a check for accepted config file extensions.
 */
package com.ralvalor.framework.pro.central.environment;

public class SeparateConst {

    /**
     * 设置logback.path 到环境变量中
     */
    static final String LOGBACK_PATH = "logback.path";
    public static final String SYSTEM_CONFIG_FILE_BASE_DIR = "system.config.file.base.dir";
    private static final String YML_EXPRESSION = ".yml";
    private static final String YAML_EXPRESSION = ".yaml";

    static final String PROPERTIES_EXPRESSION = ".properties";

    public static final String APPLICATION_PREFIX = "application";


    static final String CONFIG_PATH_WINDOWS = "config.path.windows";

    static final String CONFIG_PATH_LINUX = "config.path.linux";

    /**
     * Appended as config/ to each path when spring.config.location is derived from
     * config.path.windows or config.path.linux.
     */
    static final String DEFAULT_CHILD_APPLICATION_PATH = "config";

    static final char FILE_SEPARATOR_CHAR_WINDOWS = '\\';

    static final char FILE_SEPARATOR_CHAR_LINUX = '/';

    static final String LOGBACK_FILE_NAME = "logback-spring.xml";

    public static final String DB_CONFIG_FILE_NAME = "db";
    /**
     * config file names ,split by ","
     */
    static final String INCLUDE_FILE_NAME_KEY = "config.include-file-names";

    /**
     * 哪些文件中可以动态刷新
     * 1. 可动态刷线的配置文件只能与本工程内
     * 2. 可动态刷新的配置文件中只能某一级别的目录下
     *
     */
     public static final String REFRESH_ABLE_FILE_CONFIG_KEY = "config.enable-refresh-file-name";

    public static final String REFRESH_ABLE_DEFAULT_FILE = "system.properties";

    public static final String CONFIG_FILES_REFRESH_INTERVAL= "config.file-refresh-interval";

    /**
     * Name of the source that holds logback.path and system.config.file.base.dir, placed right
     * after app.yml.
     */
    public static final String SYS_AND_LOG = "sys_and_log";

    /**
     * Name of the first-precedence source that carries the derived spring.config.location.
     */
    static final String NEW_CONFIG_LOCATION = "new_config_location";

    static final String APP_YML = "app.yml";

    public static final String DOT = ".";

    /**
     * Exact, case-sensitive match on the extension including its dot: .yml, .yaml and .properties
     * pass, while .YML and yml do not.
     */
    public static boolean expression(String expression){
        return YML_EXPRESSION.equals(expression) || YAML_EXPRESSION.equals(expression) || PROPERTIES_EXPRESSION.equals(expression);
    }
}
