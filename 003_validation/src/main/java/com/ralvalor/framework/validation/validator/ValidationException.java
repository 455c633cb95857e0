/*
 * Unchecked, so validation calls need no throws clause; the test expects it for invalid
 * declarations.
 */
package com.ralvalor.framework.validation.validator;

/**
 * 校验配置或执行出错
 */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
