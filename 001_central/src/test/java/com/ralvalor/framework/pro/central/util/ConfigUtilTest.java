/*
 * Checks ConfigUtil's typed readers against an environment assigned straight to its static evn
 * field, and that a context importing EquipConfigEvn assigns that field.
 */
package com.ralvalor.framework.pro.central.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

public class ConfigUtilTest {

    @Test
    public void readsTypedValuesAndFallsBackAsDocumented() {
        Map<String, Object> values = new HashMap<>();
        values.put("flag", "TRUE");
        values.put("switch", "On");
        values.put("ratio", "2.9");
        values.put("text", "abc");
        values.put("empty", "");
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("system.properties", values));
        ConfigUtil.evn = environment;

        // TRUE counts as a flag but On does not, while getSwitch accepts On and gives false for a
        // missing key.
        assertTrue(ConfigUtil.getFlag("flag"));
        assertFalse(ConfigUtil.getFlag("switch"));
        assertTrue(ConfigUtil.getSwitch("switch"));
        assertFalse(ConfigUtil.getSwitch("missing"));
        // 2.9 reads as 2 through getIntValue and unchanged through getDoubleValue.
        assertEquals(2, ConfigUtil.getIntValue("ratio"));
        assertEquals(2.9, ConfigUtil.getDoubleValue("ratio"), 0);
        assertEquals("abc", ConfigUtil.getString("text"));
        // Missing keys read as an empty string; getStringSafe returns its default only for a
        // missing key, not for an empty value.
        assertEquals("", ConfigUtil.getString("missing"));
        assertEquals("d", ConfigUtil.getStringSafe("missing", "d"));
        assertEquals("", ConfigUtil.getStringSafe("empty", "d"));
        // Non-numeric text fails getIntValue with some RuntimeException, while a missing key fails
        // getDoubleValue with NullPointerException.
        try {
            ConfigUtil.getIntValue("text");
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            ConfigUtil.getDoubleValue("missing");
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void equipConfigEvnSetsTheEnvironmentOfTheContextThatImportsIt() {
        // Cleared first so the assertion shows this context set it, not an earlier test.
        ConfigUtil.evn = null;
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EquipConfigEvn.class)) {
            assertSame(context.getEnvironment(), ConfigUtil.evn);
        }
    }
}
