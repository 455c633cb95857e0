/*
 * Base class for JUnit controller tests. Spring loads every classpath spring-*.xml into a web
 * context, and setup builds a MockMvc over that context before each test. testGet, testPost,
 * testPut and testDelete each make a request builder with a JSON content type and wrap it in a
 * TestProcess. Callers chain setUp calls to adjust that builder, then call exec. The request only
 * runs when the returned TestResult is read.
 */
package com.ralvalor.framework.tests;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = {"classpath*:spring-*.xml"})
@WebAppConfiguration
public class BaseControllerTests {

    @Resource
    protected WebApplicationContext wac;

    protected MockMvc mvc;

    @Before
    public void setup() {
        // The @Before hook runs after wac is injected, so each test gets a fresh MockMvc over the
        // shared context.
        this.mvc = MockMvcBuilders.webAppContextSetup(this.wac).build();
    }

    //基础测试流程
    private TestProcess test(final MockHttpServletRequestBuilder builder) {
        // setUp changes the captured builder directly, so every change made before a result
        // accessor is read goes into the request.
        return new TestProcess() {
            @Override
            public TestProcess setUp(TestProcessSetUp testProcessSetUp) {
                testProcessSetUp.setUp(builder);
                return this;
            }

            @Override
            public TestResult exec() {
                return new TestResult() {
                    @Override
                    ResultActions getResultActions() throws Exception {
                        // This performs the request anew on every call, so each accessor call
                        // sends it again.
                        return mvc.perform(builder);
                    }
                };
            }
        };
    }

    //初始化配置
    protected MockHttpServletRequestBuilder initDefaultSetting(MockHttpServletRequestBuilder builder) {
        //初始化内容格式
        builder.contentType(MediaType.APPLICATION_JSON_UTF8);

        return builder;
    }

    //构造get请求
    protected TestProcess testGet(String api) {
        return test(initDefaultSetting(MockMvcRequestBuilders.get(api)));
    }

    //构造post请求
    protected TestProcess testPost(String api) {
        return test(initDefaultSetting(MockMvcRequestBuilders.post(api)));
    }

    //构造put请求
    protected TestProcess testPut(String api) {
        return test(initDefaultSetting(MockMvcRequestBuilders.put(api)));
    }

    //构造delete请求
    protected TestProcess testDelete(String api) {
        return test(initDefaultSetting(MockMvcRequestBuilders.delete(api)));
    }

}
