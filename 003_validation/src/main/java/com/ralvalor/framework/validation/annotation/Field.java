/*
 * Meta-annotation, kept at runtime and allowed only on annotation types. It attaches a field name,
 * constraint annotation types, validator classes and group names to the annotation it marks.
 */
package com.ralvalor.framework.validation.annotation;

import com.ralvalor.framework.validation.validator.Validator;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Every member except name has an empty default, so marking an annotation requires only the name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Field {

    /**
     * 字段名称，用于错误消息插值的替换
     *
     * @return
     * @see String
     */
    String name();

    /**
     * 注解字段级别校验约束
     *
     * @return
     * @see Annotation
     */
    Class<? extends Annotation>[] annotations() default {};
    
    /**
     * 注解字段级别验证器
     * @return
     */
    Class<? extends Validator>[] validators() default {};

    /**
     * 分组名称，不需要分组可不指定
     *
     * @return
     * @see String
     */
    String[] groups() default {};

}
