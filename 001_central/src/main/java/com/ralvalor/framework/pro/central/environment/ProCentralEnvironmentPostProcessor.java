/*
 * Builds the Spring environment's property sources at startup from three places: a pro-center.yml
 * on the classpath, each configuration file in an external config directory, and
 * application[-profile] files in a child directory of it. The directory comes from
 * config.path.windows or config.path.linux depending on File.separatorChar, and the child name
 * comes from config.path.child-application, defaulting to less_modify. Sources are placed relative
 * to named anchors: pro-center.yml after systemEnvironment, a synthetic sys_and_log source after
 * that, config-directory files before sys_and_log, and application files after random or
 * sys_and_log. The steps must therefore run in this order. Parsing and listing are delegated to
 * PropertiesLoadHelper, and extension checks to SeparateConst.expression; once every step succeeds
 * the environment is stored in ConfigUtil.evn.
 */
package com.ralvalor.framework.pro.central.environment;

import com.ralvalor.framework.pro.central.util.ConfigUtil;
import com.ralvalor.framework.pro.central.util.EmptyUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

/**
 * 配置项加载类
 */
public class ProCentralEnvironmentPostProcessor implements EnvironmentPostProcessor {
    private static final Logger LOGGER = Logger.getLogger(ProCentralEnvironmentPostProcessor.class.getSimpleName());

    //加载顺序：pro-center.yml -> 配置目录下的系统配置 -> 应用上下文目录下的 application[-profile].ext
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        //1.先加载默认配置    pro-center.yml
        this.loadProCenterConf(environment);

        //1.获取配置的conf文件路径
        String configPath = null;
        // Only Windows gets a default directory, user.dir\conf\. On '/' systems, config.path.linux
        // must be set or the "config path undefined" check below throws.
        if (File.separatorChar == '\\') {
            configPath = environment.getProperty("config.path.windows");
            //未指定路径 默认指定：当前工程路径 +\\conf\\
            if(StringUtils.isEmpty(configPath)){
                configPath = System.getProperty("user.dir") + "\\conf\\";
            }
        } else if (File.separatorChar == '/') {
            configPath = environment.getProperty("config.path.linux");
        } else {
            throw new IllegalArgumentException("system property File.separatorChar[" + File.separatorChar + "] not support");
        }
        if(configPath == null){
            throw new IllegalArgumentException("config path undefined");
        }

        // A trailing separator is required because file and directory names are appended by string
        // concatenation, for the context directory below and for logback-spring.xml.
        if(!configPath.endsWith(File.separator)){
            configPath += File.separator;
        }
        if(StringUtils.isEmpty(configPath)){
            throw new IllegalArgumentException("configPath[" + configPath + "] is blank !");
        }
        // Existence is checked on the path with the separator already appended, so
        // config.path.linux=/opt/app/conf becomes /opt/app/conf/ and must name an existing
        // directory, not a file.
        File configDir = new File(configPath);
        //配置目录不存在
        if(!(configDir.exists() && configDir.isDirectory())){
            throw new IllegalArgumentException("config path[" + configPath + "] not exists !");
        }
        //主配置文件夹
        String childApplicationPath = environment.getProperty("config.path.child-application");
        if(StringUtils.isEmpty(childApplicationPath))
            childApplicationPath = "less_modify";
        // configPath already ends with a separator, so with the default child this gives, for
        // example, /opt/app/conf/less_modify.
        String applicationContextPath = configPath + childApplicationPath ;
        File applicationContextDir = new File(applicationContextPath);
        if(!(applicationContextDir.exists() && applicationContextDir.isDirectory())){
            throw new IllegalArgumentException("application context dir[" + applicationContextPath + "] not exists !");
        }

        //1.校验可刷新文件名是否符合规范
        String refreshAbleFileNames = environment.getProperty("config.enable-refresh-file-name");

        // These names are only validated here, so a bad config.enable-refresh-file-name stops
        // startup. Each comma-separated entry must be a bare file name, must not start with
        // application, and must end in an extension that SeparateConst.expression accepts.
        if(EmptyUtil.isNotEmpty(refreshAbleFileNames)){
            //不支持目录刷新
            if(refreshAbleFileNames.contains(String.valueOf('\\')) || refreshAbleFileNames.contains(String.valueOf('/')) ){
                throw new IllegalArgumentException("config.enable-refresh-file-name not support [\"\\\" or \"/\"]");
            }

            //拆分后  判断是配置文件模样的字符串  且不是保留文件名称
            Set<String> set = StringUtils.commaDelimitedListToSet(refreshAbleFileNames);
            String expression;
            // The Set has already collapsed duplicates. For example, 'a.yml,biz' passes a.yml but
            // throws on biz for lacking a dot, and 'application-x.yml' throws because names
            // starting with application are the ones loadContext reads.
            for(String refreshAbleFileName : set){
                if(refreshAbleFileName.startsWith("application")){
                    throw new IllegalArgumentException("file [" + refreshAbleFileName + "] not support refresh , can`t start with application ");
                }
                if(!refreshAbleFileName.contains(".")){
                    throw new IllegalArgumentException("file [" + refreshAbleFileName + "] illegal expression");
                }

                // The extension is taken after the last dot and keeps the dot, so 'a.b.yml' yields
                // '.yml'.
                expression = refreshAbleFileName.substring(refreshAbleFileName.lastIndexOf("."));
                if(!SeparateConst.expression(expression)){
                    throw new IllegalArgumentException("file [" + refreshAbleFileName + "] illegal expression");
                }
            }
        }

        // Only IOException is wrapped here; IllegalArgumentException from the loaders propagates
        // unchanged, and ConfigUtil.evn is assigned only if all three steps complete.
        try{
            //设置  系统变量和 logger变量
            this.setSystemAndLoggerProFilePath(environment, configPath);

            //项目变量
            this.loadSysConfig(environment, configDir);

            //应用上下文定义 + 内部定义
            this.loadContext(environment, applicationContextDir);

            //注入环境配置
            ConfigUtil.evn = environment;
        }catch(IOException e){
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 设置系统变量  {system.config.file.base.dir}
     *            log变量  {logback.path}
     *
     * @param configDir
     */
    private void setSystemAndLoggerProFilePath(ConfigurableEnvironment environment, String configDir){
        Properties properties = new Properties();
        // Both values are ordinary properties, resolvable as ${logback.path} and
        // ${system.config.file.base.dir}; no file stands behind the sys_and_log source.
        properties.setProperty("logback.path", configDir + "logback-spring.xml");
        properties.setProperty("system.config.file.base.dir", configDir);
        // sys_and_log must be in place before loadSysConfig and loadContext, which both use its
        // name as an anchor. Spring's addAfter rejects a relative name that is not present, so the
        // source added by loadProCenterConf must carry the name pro-center.yml.
        environment.getPropertySources().addAfter("pro-center.yml", new PropertiesPropertySource("sys_and_log", properties));
    }

    /**
     * 加载系统配置目录下的配置文件
     *
     * @param environment
     * @param configDir
     * @throws IOException
     */
    private void loadSysConfig(ConfigurableEnvironment environment, File configDir) throws IOException{
        //获取配置文件并加载至环境变量
        File[] files = PropertiesLoadHelper.INSTANCE.listChildConfFile(configDir);

        LOGGER.info("配置文件目录: " + configDir.getAbsolutePath());

        // PropertiesLoadHelper.listChildConfFile decides what counts as a config file; a null or
        // empty result adds nothing.
        if(files != null && files.length > 0){

            //sort
            sortFiles(files);

            List<PropertySource<?>> propertySources   ;
            // Files are processed in name order, and each source is inserted directly before
            // sys_and_log, so earlier files stay above later ones: a.yml overrides b.yml on a
            // shared key.
            for(File file : files){
                propertySources = PropertiesLoadHelper.INSTANCE.loadProperties(file);

                //add sysAndLog platform propertySource before
                if(propertySources != null && !propertySources.isEmpty()){
                    // Reversing before the repeated addBefore calls flips the file's own order: a
                    // file loaded as [A, B] ends up as B, A, sys_and_log, so B wins over A. All of
                    // these sit below pro-center.yml, which lies just above them and so overrides
                    // them.
                    Collections.reverse(propertySources);
                    for(PropertySource<?> propertySource : propertySources){
                        environment.getPropertySources().addBefore("sys_and_log", propertySource);
                    }
                }
            }
        }
    }

    /**
     * 加载应用上下文目录下的配置文件
     *
     * @param applicationContextDir
     * @throws IOException
     */
    private void loadContext(ConfigurableEnvironment environment, File applicationContextDir) throws IOException{
		//1.获取所有profiles
		//2.若无 profiles -> 加载默认
		//3.若有 profiles -> 加载profiles + 默认
		String[] activeProfiles = environment.getActiveProfiles();
		// Turning an empty array into null lets every later check test 'no active profiles' with a
		// single null comparison.
		activeProfiles = activeProfiles != null && activeProfiles.length != 0 ? activeProfiles : null;

        // Application files are anchored after random when such a source exists, otherwise
        // directly after sys_and_log; in that second case they rank below the config-directory
        // files.
        String target = !environment.getPropertySources().contains("random") ? "sys_and_log" : "random";

		//通过加载默认文件配置  进行  Profiles激活
		if(activeProfiles == null){
			// With no profiles set on the environment, only application.<ext> files are scanned
			// for spring.profiles.active, in whatever order listFiles returns them, which is not
			// sorted here.
			File[] defaultFiles = this.loadDefault(applicationContextDir);
			List<PropertySource<?>> propertySources;
			if(defaultFiles != null && defaultFiles.length > 0){
				main:
					for(File file : defaultFiles){
						if(activeProfiles != null && activeProfiles.length > 0 )
							break ;

						propertySources = PropertiesLoadHelper.INSTANCE.loadProperties(file);

						if(propertySources != null){
							for(PropertySource<?> propertySource : propertySources){
								// The value is read per parsed document, so in a multi-document
								// file any document may supply it. The names found here only steer
								// which files and documents are loaded below.
								Object obj = propertySource.getProperty("spring.profiles.active");
								String profiles = obj == null ? null : String.valueOf(obj);

								if(StringUtils.hasText(profiles)) {
									// The first document with a non-blank value wins, and the
									// check at the top of the loop then stops it. All whitespace is removed
									// before splitting, so " dev, test " gives ["dev", "test"].
									activeProfiles = StringUtils.commaDelimitedListToStringArray(StringUtils.trimAllWhitespace(profiles));
									continue main;
								}
							}
						}
					}
			}
		}

		// While activeProfiles is still null, only application.<ext> files are listed; otherwise
		// application-<profile> files for each named profile are listed too, and a null map means
		// nothing to load.
		Map<String, List<File>> map = this.listFileAndProfile(applicationContextDir, activeProfiles);
		if(EmptyUtil.isEmpty(map))
			return ;

		List<File> defaultList = map.get("default");
		List<File> activeList = map.get("active");
		// Default files go in before profile files, and because loadProfile inserts each source
		// directly after target, later insertions rank higher: application-dev sources override
		// application.<ext> sources on shared keys.
		this.loadProfile(defaultList, environment, activeProfiles, target);
		this.loadProfile(activeList, environment, activeProfiles, target);
    }

    /**
	 * 列出 application.[扩展名] 默认配置文件
	 *
	 * @param applicationContextDir
	 * @return
     */
	private File[] loadDefault(File applicationContextDir){
		// Accepts only regular files named exactly application plus an accepted extension,
		// rejecting application-dev files and directories; listFiles returns null if the directory
		// cannot be read.
		File[] defaultFiles = applicationContextDir.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname){
				String fileName = pathname.getName();
				if(!pathname.isFile() || !fileName.contains(".") )
					return false;
				
				String expression = fileName.substring(fileName.lastIndexOf("."));
				if(!expression(expression))
					return false;

				if(fileName.equals("application" + expression))
					return true;

				return false;
			}
			
			private boolean expression(String expression){
				return SeparateConst.expression(expression);
			}
		});
		
		return defaultFiles ;
	}
	
	/**
	 * 加载配置文件中需要的属性集合
	 *
	 * @param configFiles
	 * @param environment
	 * @param activeProfiles
	 * @param target
	 * @throws IOException
	 */
	private void loadProfile(List<File> configFiles, ConfigurableEnvironment environment, String[] activeProfiles, String target) throws IOException{
		//trans && list
		if(configFiles == null || configFiles.size() <= 0)
			return ;

        // Holds the documents whose spring.profiles names an active profile. They are inserted
        // after every profile-less document in this list of files, so they rank above them.
        List<PropertySource<?>> activeProfile = new ArrayList<PropertySource<?>>();
		List<PropertySource<?>> propertySources;
		for(File file : configFiles){
			propertySources = PropertiesLoadHelper.INSTANCE.loadProperties(file);

			if(propertySources == null)
				continue ;
			
			String currProfile;
			Object obj;
			for (PropertySource<?> propertySource : propertySources){
				// For example, with active profiles [dev], a document with spring.profiles=dev is
				// deferred, one with test is dropped, and one without the key is inserted at once.
				// A value such as 'dev,test' matches neither profile and is dropped.
				obj = propertySource.getProperty("spring.profiles");
				currProfile = obj == null ? null : String.valueOf(obj);
				
				if(!isNeedAdd(currProfile, activeProfiles))
					continue ;
				
				//add activeProfiles
				if(isInActiveProfile(currProfile, activeProfiles)){
					activeProfile.add(propertySource);
				} else {
                    // Each addAfter puts the source directly after target and pushes earlier
                    // insertions down, so within one call later files and later documents take
                    // precedence.
                    environment.getPropertySources().addAfter(target, propertySource);
                }
			}
		}

        if(!activeProfile.isEmpty()) {
            // The deferred documents go in in encounter order, so the last one inserted ends up
            // highest, just after target.
            for(PropertySource propertySource : activeProfile){
                environment.getPropertySources().addAfter(target, propertySource);
            }
        }
	}

    /**
     * 	根据ActiveProfiles  格式化加载文件
	 *
	 * @param applicationContextDir
	 * @param activeProfiles
	 * @return
	 */
    private Map<String, List<File>> listFileAndProfile(File applicationContextDir, final String[] activeProfiles){

		//激活的   配置文件 和 默认配置文件
		File[] files = applicationContextDir.listFiles(new FileFilter(){
			@Override
			public boolean accept(File pathname){
				String fileName = pathname.getName();
				if(!pathname.isFile() || !fileName.contains(".") )
					return false;

				if(!fileName.startsWith("application"))
					return false;

				String expression = fileName.substring(fileName.lastIndexOf("."));
				if(!expression(expression))
					return false;

				if(activeProfiles == null || activeProfiles.length <= 0){
					if(fileName.equals("application" + expression))
						return true;
					else
						return false ;
				}

				if(fileName.equals("application" + expression))
					return true;

				for(String pr : activeProfiles){
					if(fileName.equals("application" + "-" + pr + expression))
						return true;
				}
				return false ;
			}
			
			private boolean expression(String expression){
				return SeparateConst.expression(expression);
			}
		});
		
		Map<String, List<File>> map = new HashMap<String, List<File>>(2);
		// No matching files returns null rather than an empty map. Otherwise the map always
		// carries both keys, even when one list is empty.
		if(files == null || files.length == 0)
			return null;
		
		
		List<File> profileNull = new ArrayList<File>();
		List<File> profileActive = new ArrayList<File>();
		String name = null;
		for(File f :  files){
			name = f.getName();
			// Any dash in the name marks a profile file. Since the filter only passes
			// application<ext> and application-<profile><ext>, the default list holds just the
			// plain application files.
			if(name.contains("-")){
				profileActive.add(f);
			} else {
				profileNull.add(f);
			}
		}
		
		//按文件名排序
		Collections.sort(profileActive);
		Collections.sort(profileNull);
		
		map.put("default", profileNull);
		map.put("active", profileActive);
		return map ;
	}

    /**
     * 当前profile 是否激活
     *
     * @param currProfile
     * @param activeProfiles
     * @return
     */
    private boolean isInActiveProfile(String currProfile, String[] activeProfiles){
        // Called only after isNeedAdd has passed, so true here means the document carries a
        // spring.profiles value equal to an active profile, and false means it has no such value.
        if(StringUtils.isEmpty(currProfile))
            return false;

        if (activeProfiles != null) {
            for (String pr : activeProfiles) {
                if (pr.equals(currProfile))
                    return true;
            }
        }
        return false;
    }

    /**
     * 判断profile是否需要加入到属性集合
     * @param currProfile
     * @param activeProfiles
     * @return
     */
    private boolean isNeedAdd(String currProfile, String[] activeProfiles){
        // A document without spring.profiles always applies. One with it applies only when some
        // active profile equals the value character for character, with no splitting or trimming.
        if (StringUtils.isEmpty(currProfile))
            return true;

        if (activeProfiles == null || activeProfiles.length == 0) {
            return false;
        }

        for(String pr : activeProfiles){
            if(pr.equals(currProfile))
                return true;
        }

        return false;
    }

    /**
     * Orders by String.compareTo on the bare name, which is case-sensitive, so 'Z.yml' sorts
     * before 'a.yml'.
     */
    private void sortFiles(File[] files){
        Arrays.sort(files, (o1, o2) -> {
            String name1 = o1.getName();
            String name2 = o2.getName();
            return name1.compareTo(name2);
        });
    }

    /**
     * 加载pro-center.yml配置
     * @param environment
     */
    private void loadProCenterConf(ConfigurableEnvironment environment){
        String proCenterYml = "pro-center.yml";
        // Resolved through this class's class loader; if the file is absent, startup fails with
        // IllegalArgumentException.
        ClassPathResource classPathResource = new ClassPathResource(proCenterYml, this.getClass().getClassLoader());
        try {
            boolean exists = classPathResource.exists();
            if(!exists){
                throw new IllegalArgumentException(proCenterYml + " does not exists under classpath");
            }

            // Only the first source returned by load is kept, so documents after the first in
            // pro-center.yml are not registered. Placed directly after systemEnvironment, it is
            // overridden by environment variables and anything above them, and it overrides the
            // config-directory files.
            PropertySource proCenter = PropertiesLoadHelper.INSTANCE.load(proCenterYml, classPathResource).get(0);
            environment.getPropertySources().addAfter("systemEnvironment", proCenter);
        } catch (IOException e) {
            throw new IllegalArgumentException(proCenterYml + "load error", e);
        }
    }

}
