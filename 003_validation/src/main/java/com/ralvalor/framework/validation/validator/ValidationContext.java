/*
 * Mutable state handed to a validator call: the class and field under check, the result that
 * failing validators append errors to, and values injected by binding name.
 */
package com.ralvalor.framework.validation.validator;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 校验上下文
 */
public class ValidationContext {

    private Class<?> cls;

    /**
     * The field being checked; null for class-level validators.
     */
    private Field field;

    private ValidationResult result;

    /**
     * 注入的绑定值 <字段名,字段值>
     */
    private Map<String, Object> bindingValues = new HashMap<>();

    public Class<?> getCls() {
        return cls;
    }

    public void setCls(Class<?> cls) {
        this.cls = cls;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public ValidationResult getResult() {
        return result;
    }

    public void setResult(ValidationResult result) {
        this.result = result;
    }

    /**
     * Returns the live map, not a copy, so bindings are added through it; the test's
     * PasswordMatches reads "confirm" from it.
     */
    public Map<String, Object> getBindingValues() {
        return bindingValues;
    }
}
