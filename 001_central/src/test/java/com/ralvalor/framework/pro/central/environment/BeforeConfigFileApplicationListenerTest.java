/*
 * Boots real non-web Spring applications against a temporary config folder to pin down how the
 * startup listener loads that folder: which files are read, how they rank against each other and
 * against command-line arguments, the entries published in the listener's own property source, and
 * the inputs that make startup fail. The static run helper is shared with other tests; it puts the
 * folder path first as config.path.linux and appends the caller's arguments after it.
 */
package com.ralvalor.framework.pro.central.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvalor.framework.pro.central.util.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.DefaultResourceLoader;

import sun.security.pkcs.ParsingException;

public class BeforeConfigFileApplicationListenerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Configuration
    static class EmptyApp {
    }

    /**
     * Starts an application from the given source, pointed at the given config folder.
     */
    public static ConfigurableApplicationContext run(Class<?> source, File confDir, String... args) {
        SpringApplication application = new SpringApplication(source);
        application.setWebApplicationType(WebApplicationType.NONE);
        // Example: run(App.class, dir, "--a=b") passes ["--config.path.linux=" plus dir's absolute
        // path, "--a=b"]; a comma-joined path in confDir passes several locations.
        String[] allArgs = new String[args.length + 1];
        allArgs[0] = "--config.path.linux=" + confDir.getAbsolutePath();
        System.arraycopy(args, 0, allArgs, 1, args.length);
        return application.run(allArgs);
    }

    private File write(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        FileUtils.write(file, content, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void startupLoadsTheConfigFolderBelowEveryExistingSource() throws IOException {
        // shared is also set in db.yml, which is expected to win; overridden is also given on the
        // command line, which is expected to beat the file.
        write("system.properties", "shared=system\nonly.system=s\noverridden=file\n");
        write("db.yml", "shared: db\ndb:\n  url: jdbc:h2:mem\n");
        write("extra.yml", "extra: e\n");
        write("live.properties", "live=l\n");
        // Named neither in include-file-names nor in the refresh list, so it is expected to stay
        // unloaded.
        write("ignored.properties", "ignored=i\n");
        File logback = write("logback-spring.xml", "<configuration/>\n");
        // Expected to be read through spring.config.location, which the listener points at the
        // folder's config/ subdirectory.
        write("config/application.properties", "from.application=yes\n");

        try (ConfigurableApplicationContext context = run(EmptyApp.class, folder.getRoot(), "--overridden=cli",
                "--config.include-file-names=extra.yml, application-x", "--config.enable-refresh-file-name=live.properties")) {
            ConfigurableEnvironment environment = context.getEnvironment();

            assertEquals("db", environment.getProperty("shared"));
            assertEquals("s", environment.getProperty("only.system"));
            assertEquals("jdbc:h2:mem", environment.getProperty("db.url"));
            assertEquals("e", environment.getProperty("extra"));
            assertEquals("l", environment.getProperty("live"));
            assertEquals(null, environment.getProperty("ignored"));
            assertEquals("cli", environment.getProperty("overridden"));
            assertEquals("yes", environment.getProperty("from.application"));
            assertEquals(folder.getRoot().getAbsolutePath() + "/config/", environment.getProperty("spring.config.location"));

            // The listener's own property source, looked up by name, carries the logback file path
            // and the folder path.
            PropertySource<?> sysAndLog = environment.getPropertySources().get(SeparateConst.SYS_AND_LOG);
            assertEquals(logback.getAbsolutePath(), sysAndLog.getProperty(SeparateConst.LOGBACK_PATH));
            assertEquals(folder.getRoot().getAbsolutePath(), sysAndLog.getProperty(SeparateConst.SYSTEM_CONFIG_FILE_BASE_DIR));
            // The listener is expected to hand this same environment instance to ConfigUtil's
            // static field.
            assertSame(environment, ConfigUtil.evn);
        }
    }

    @Test
    public void aFileInTwoLocationsIsTakenFromTheLaterLocation() throws IOException {
        // Each folder holds a system.properties with its own where value, so the result shows
        // which location won.
        File first = folder.newFolder("first");
        File second = folder.newFolder("second");
        for (File location : new File[]{first, second}) {
            FileUtils.write(new File(location, "system.properties"), "where=" + location.getName() + "\n", StandardCharsets.UTF_8);
            FileUtils.write(new File(location, "logback-spring.xml"), "<configuration/>\n", StandardCharsets.UTF_8);
        }
        // Both orders are run so the winner is shown to follow position in the list, not folder
        // name.
        for (File[] locations : new File[][]{{first, second}, {second, first}}) {
            // Joins the two absolute paths with a comma into one config.path.linux value.
            try (ConfigurableApplicationContext context = run(EmptyApp.class, new File(locations[0] + "," + locations[1]))) {
                assertEquals(locations[1].getName(), context.getEnvironment().getProperty("where"));
            }
        }
    }

    @Test
    public void startupFailsWithoutLogbackWithAPathInTheIncludeNamesOrWithoutAppYml() throws IOException {
        // No logback-spring.xml yet: startup is expected to fail with a ProCenterException whose
        // cause is a ParsingException.
        write("system.properties", "a=b\n");
        try {
            run(EmptyApp.class, folder.getRoot()).close();
            fail();
        } catch (ProCenterException e) {
            assertTrue(e.getCause() instanceof ParsingException);
        }

        write("logback-spring.xml", "<configuration/>\n");
        try {
            // With logback present, an include name containing a directory part is expected to be
            // rejected.
            run(EmptyApp.class, folder.getRoot(), "--config.include-file-names=conf/extra").close();
            fail();
        } catch (ProCenterException expected) {
        }

        SpringApplication application = new SpringApplication(EmptyApp.class);
        // A class loader with no URLs and no parent cannot see the application's classpath
        // resources, and the listener called directly is expected to throw
        // IllegalArgumentException.
        application.setResourceLoader(new DefaultResourceLoader(new URLClassLoader(new URL[0], null)));
        try {
            new BeforeConfigFileApplicationListener().postProcessEnvironment(new StandardEnvironment(), application);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
