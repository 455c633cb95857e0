package com.ralvalor.framework.validation.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * 校验结果
 */
public class ValidationResult {

    /**
     * Errors in the order they were found. A failing validator adds its error here before
     * returning false.
     */
    private List<ValidationError> errors = new ArrayList<>();

    public List<ValidationError> getErrors() {
        return errors;
    }
}
