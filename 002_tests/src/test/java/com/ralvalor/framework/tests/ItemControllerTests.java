/*
 * Exercises ItemController through request helpers inherited from BaseControllerTests, customizing
 * each request in setUp callbacks before exec and reading the response as a JSON array, a JSON
 * object or text.
 */
package com.ralvalor.framework.tests;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class ItemControllerTests extends BaseControllerTests {

    @Test
    public void getReadsAJsonArrayWithAParameterSetUp() throws Exception {
        // count=3 yields ids 1 to 3, so index 2 holds id 3.
        JSONArray items = testGet("/items").setUp(builder -> builder.param("count", "3")).exec().resultAsJsonArray();

        assertEquals(3, items.size());
        assertEquals(3, items.getJSONObject(2).getIntValue("id"));
    }

    @Test
    public void postSendsTheBodyAndHeaderOfChainedSetUps() throws Exception {
        // Two setUp calls on one request: both the body and the header are expected to reach the
        // handler.
        JSONObject created = testPost("/items")
                .setUp(builder -> builder.content("{\"name\":\"pen\"}"))
                .setUp(builder -> builder.header("X-User", "ann"))
                .exec().resultAsJson();

        assertEquals("pen", created.getString("name"));
        assertEquals("ann", created.getString("createdBy"));
    }

    @Test
    public void putAndDeleteReachTheirMappings() throws Exception {
        JSONObject updated = testPut("/items/7").setUp(builder -> builder.content("{\"name\":\"ink\"}")).exec().resultAsJson();
        assertEquals(7, updated.getIntValue("id"));
        assertEquals("ink", updated.getString("name"));

        // Compared as exact text, so the key order and spacing of the serialized JSON matter.
        assertEquals("{\"deleted\":7}", testDelete("/items/7").exec().resultAsString());
    }
}
