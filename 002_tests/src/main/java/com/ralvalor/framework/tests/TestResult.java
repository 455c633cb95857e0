/*
 * Reads a mock response body as text, a fastjson object or an array. Subclasses supply
 * getResultActions, and each accessor performs the request through it.
 */
package com.ralvalor.framework.tests;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.springframework.test.web.servlet.ResultActions;

public abstract class TestResult {

    abstract ResultActions getResultActions() throws Exception;

    public String resultAsString() throws Exception {
        // andReturn gives the finished MvcResult, and its mock response body is read as a string.
        return getResultActions().andReturn().getResponse().getContentAsString();
    }

    public JSONObject resultAsJson() throws Exception {
        return JSON.parseObject(resultAsString());
    }

    public JSONArray resultAsJsonArray() throws Exception {
        return JSON.parseArray(resultAsString());
    }
}
