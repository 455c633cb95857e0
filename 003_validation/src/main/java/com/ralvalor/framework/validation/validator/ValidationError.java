/*
 * One failure message; validators store it with the {field} placeholder, which the message
 * interpolator later replaces.
 */
package com.ralvalor.framework.validation.validator;

/**
 * 一条校验失败信息
 */
public class ValidationError {

    private String errorMsg;

    public ValidationError(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
