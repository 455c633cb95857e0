/*
 * A two-step test flow: setUp adjusts the request, and exec gives its result.
 */
package com.ralvalor.framework.tests;

public interface TestProcess {
    //构造参数
    TestProcess setUp(TestProcessSetUp testProcessSetUp);

    //执行
    TestResult exec();
}
