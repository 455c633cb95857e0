/*
 * Class-level annotation naming a validation group that holds either one class-level validator or
 * a set of field entries; the nested List annotation carries several groups on one class, since
 * Group itself is not declared repeatable.
 */
package com.ralvalor.framework.validation.annotation;

import com.ralvalor.framework.validation.validator.Validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分组：一个类级别校验器，或一组字段及其校验约束
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Group {

    /**
     * 分组名称
     */
    String name();

    /**
     * 类级别校验器，最多一个，与fields不可同时指定
     */
    Class<? extends Validator>[] validators() default {};

    /**
     * 分组中的字段
     */
    Field[] fields() default {};

    /**
     * 多个分组，不可与Group同时使用
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface List {
        Group[] value();
    }
}
