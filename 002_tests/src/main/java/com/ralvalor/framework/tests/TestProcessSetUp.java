/*
 * A callback that changes the request builder before the request is performed.
 */
package com.ralvalor.framework.tests;

import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public interface TestProcessSetUp {
    void setUp(MockHttpServletRequestBuilder builder);
}
