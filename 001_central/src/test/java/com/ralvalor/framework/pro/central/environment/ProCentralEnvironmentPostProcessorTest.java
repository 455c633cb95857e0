/*
 * Drives the environment post-processor directly on a fresh StandardEnvironment whose
 * highest-priority source mimics command-line arguments, over a config folder rebuilt before each
 * test. The folder holds two root files with a clashing key and a less_modify subfolder with
 * application files for the dev and prod profiles, so the tests can check precedence, profile
 * choice from the file versus the environment, and argument checks.
 */
package com.ralvalor.framework.pro.central.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ralvalor.framework.pro.central.util.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

public class ProCentralEnvironmentPostProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void writeConfigFolder() throws IOException {
        // key is set in both root files; the tests expect the value from a.yml.
        write("b.properties", "key=b\nonly.b=1\n");
        write("a.yml", "key: a\n");
        write("less_modify/application.properties", "spring.profiles.active=dev\napp.key=default\n");
        // Multi-document YAML with an unconditional document, a prod document and a dev document,
        // so profile-specific sections are covered too.
        write("less_modify/application-dev.yml",
                "app:\n  key: dev\n---\nspring:\n  profiles: prod\nprod:\n  key: p\n---\nspring:\n  profiles: dev\ndev:\n  only: d\n");
        write("less_modify/application-prod.properties", "prod.file=1\n");
    }

    private void write(String name, String content) throws IOException {
        FileUtils.write(new File(folder.getRoot(), name), content, StandardCharsets.UTF_8);
    }

    /**
     * Adds one extra argument besides the folder path; the key unused with an empty value gives a
     * plain run.
     */
    private StandardEnvironment load(String key, String value) {
        StandardEnvironment environment = new StandardEnvironment();
        Map<String, Object> args = new HashMap<>();
        args.put("config.path.linux", folder.getRoot().getAbsolutePath());
        args.put(key, value);
        // Named commandLineArgs and added first so it outranks the system sources, as Spring's
        // command-line source does.
        environment.getPropertySources().addFirst(new MapPropertySource("commandLineArgs", args));
        new ProCentralEnvironmentPostProcessor().postProcessEnvironment(environment, new SpringApplication());
        return environment;
    }

    @Test
    public void loadsTheConfigFolderAndTheProfilesOfTheApplicationFiles() {
        StandardEnvironment environment = load("unused", "");

        assertEquals("loaded", environment.getProperty("pro.center"));
        assertEquals("a", environment.getProperty("key"));
        assertEquals("1", environment.getProperty("only.b"));
        assertEquals("dev", environment.getProperty("app.key"));
        assertEquals("d", environment.getProperty("dev.only"));
        // dev is active from application.properties, so the prod document and
        // application-prod.properties are skipped.
        assertNull(environment.getProperty("prod.key"));
        assertNull(environment.getProperty("prod.file"));
        // logback.path is derived from the folder even though no logback file is written in this
        // test.
        assertEquals(folder.getRoot().getAbsolutePath() + "/logback-spring.xml", environment.getProperty("logback.path"));
        assertSame(environment, ConfigUtil.evn);
    }

    @Test
    public void anActiveProfileOfTheEnvironmentWinsOverTheApplicationFile() {
        // prod given as an argument replaces dev from application.properties: the prod file loads
        // and application-dev.yml does not, so app.key keeps the application.properties default.
        StandardEnvironment environment = load("spring.profiles.active", "prod");

        assertEquals("1", environment.getProperty("prod.file"));
        assertEquals("default", environment.getProperty("app.key"));
        assertNull(environment.getProperty("dev.only"));
    }

    @Test
    public void rejectsAMissingFolderAndIllegalRefreshNames() throws IOException {
        // A name with a directory part, an application- name and a .txt name are each expected to
        // be rejected.
        for (String name : new String[]{"conf/system.properties", "application-x.properties", "system.txt"}) {
            try {
                load("config.enable-refresh-file-name", name);
                fail(name);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Removing less_modify alone is expected to fail the run, as is removing the whole folder
        // below.
        FileUtils.deleteDirectory(new File(folder.getRoot(), "less_modify"));
        try {
            load("unused", "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        FileUtils.deleteDirectory(folder.getRoot());
        try {
            load("unused", "");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
