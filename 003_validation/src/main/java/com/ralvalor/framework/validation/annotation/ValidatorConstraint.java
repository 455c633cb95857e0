/*
 * Meta-annotation, kept at runtime, that ties an annotation type to the Validator implementation
 * class named in value.
 */
package com.ralvalor.framework.validation.annotation;

import com.ralvalor.framework.validation.validator.Validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * value has no default, so every annotation marked with this one must name a validator class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface ValidatorConstraint {

    /**
     * 验证器的实现类
     *
     * @return
     */
    Class<? extends Validator> value();

}
