/*
 * Holds what was read from one validation annotation on a field: the annotation itself, the
 * validator class that checks it and, for a binding, its name and the fields that take that
 * binding.
 */
package com.ralvalor.framework.validation.metadata;

import com.ralvalor.framework.validation.validator.Validator;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * 校验注解元数据
 */
public class AnnotationMetadata {

    /**
     * ClassMetadataHelper compares this annotation's annotationType with the types a group selects
     * for the field.
     */
    private Annotation annotation;

    /**
     * Matched against a group's validator list when the group selects by validator instead of by
     * annotation type.
     */
    private Class<? extends Validator> validatorClass;

    /**
     * @Binding 的名称，其他注解为null
     */
    private String bindingName;

    /**
     * 通过@InjectBinding 注入此绑定的字段
     */
    private List<FieldMetadata> bindingFields = new ArrayList<>();

    public Annotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }

    public Class<? extends Validator> getValidatorClass() {
        return validatorClass;
    }

    public void setValidatorClass(Class<? extends Validator> validatorClass) {
        this.validatorClass = validatorClass;
    }

    public String getBindingName() {
        return bindingName;
    }

    public void setBindingName(String bindingName) {
        this.bindingName = bindingName;
    }

    /**
     * Initialized to an empty list and has no setter, so callers add binding fields through the
     * list returned here.
     */
    public List<FieldMetadata> getBindingFields() {
        return bindingFields;
    }
}
