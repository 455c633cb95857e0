/*
 * Starts an application with the shared test runner over a config folder where only
 * system.properties and db.properties are marked refreshable, then rewrites three files and checks
 * which changes reach the environment and the beans. A listener bean records the two refresh event
 * types into a static list and releases a static latch on the after-refresh event, so the test
 * thread can wait for the refresh to finish. After the context closes, the test looks through
 * every live thread's stack to confirm that no file alteration monitor is still running.
 */
package com.ralvalor.framework.pro.central;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.framework.pro.central.environment.BeforeConfigFileApplicationListenerTest;
import com.ralvalor.framework.pro.central.listener.event.AfterConfRefreshEvent;
import com.ralvalor.framework.pro.central.listener.event.ConfRefreshEvent;
import com.ralvalor.framework.pro.central.scope.RefreshAble;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

public class RefreshAbleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class Greeting {
        @Value("${greeting}")
        private String text;

        public String text() {
            return text;
        }
    }

    @ConfigurationProperties("live")
    public static class LiveProperties {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * A thread-safe list, because the listener may run on a thread other than the test's while the
     * test thread reads it.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Count of one, static and never reset: the first AfterConfRefreshEvent opens it, so it covers
     * a single refresh.
     */
    static final CountDownLatch REFRESHED = new CountDownLatch(1);

    @Configuration
    @EnableRefreshAble
    @EnableConfigurationProperties(LiveProperties.class)
    static class LiveApp {
        @Bean
        @RefreshAble
        public Greeting greeting() {
            return new Greeting();
        }

        @Bean
        public ApplicationListener<ApplicationEvent> refreshRecorder() {
            return event -> {
                // Only the two refresh event types are recorded, so the context's other events
                // cannot disturb the exact-list assertion.
                if (event instanceof ConfRefreshEvent || event instanceof AfterConfRefreshEvent) {
                    EVENTS.add(event.getClass().getSimpleName());
                }
                if (event instanceof AfterConfRefreshEvent) {
                    REFRESHED.countDown();
                }
            };
        }
    }

    private void write(String name, String content) throws IOException {
        FileUtils.write(new File(folder.getRoot(), name), content, StandardCharsets.UTF_8);
    }

    @Test
    public void aChangedRefreshableFileIsReloadedRebuildsBeansAndPublishesTheEvents() throws Exception {
        // logback-spring.xml is written because startup is expected to fail without it;
        // other.properties is loaded through include-file-names but is not in the refresh list.
        write("system.properties", "greeting=hello\nlive.name=one\n");
        write("db.properties", "db.url=a\n");
        write("other.properties", "other=1\n");
        write("logback-spring.xml", "<configuration/>\n");

        try (ConfigurableApplicationContext context = BeforeConfigFileApplicationListenerTest.run(LiveApp.class, folder.getRoot(),
                "--config.include-file-names=other", "--config.enable-refresh-file-name=system.properties,db.properties")) {
            Greeting greeting = context.getBean(Greeting.class);
            LiveProperties properties = context.getBean(LiveProperties.class);
            Environment environment = context.getEnvironment();
            assertEquals("hello", greeting.text());
            assertEquals("one", properties.getName());

            // All three files change, but only system.properties is expected to show new values;
            // db.url and other keep their startup values.
            write("db.properties", "db.url=changed\n");
            write("other.properties", "other=changed\n");
            write("system.properties", "greeting=good bye\nlive.name=two\n");

            // Fails instead of hanging if no refresh completes within ten seconds.
            assertTrue(REFRESHED.await(10, TimeUnit.SECONDS));
            // The extra wait leaves time for any second refresh round to add events, so the list
            // check below would catch duplicates.
            Thread.sleep(1500);
            assertEquals("good bye", environment.getProperty("greeting"));
            assertEquals("good bye", greeting.text());
            assertEquals("two", properties.getName());
            assertEquals("a", environment.getProperty("db.url"));
            assertEquals("1", environment.getProperty("other"));
            // Exactly one refresh pair is expected, with ConfRefreshEvent before
            // AfterConfRefreshEvent.
            assertEquals("[ConfRefreshEvent, AfterConfRefreshEvent]", EVENTS.toString());
        }
        // Closing the application stops the file watcher's thread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A match in any thread's stack means the monitor thread outlived the context.
                assertNotEquals(FileAlterationMonitor.class.getName(), frame.getClassName());
            }
        }
    }
}
