package com.ralvalor.framework.validation.annotation;

import com.ralvalor.framework.validation.validator.Validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <ul>
 * <li><b>description：</b>装载校验器，自定义校验使用</li>
 * </ul>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ValidatorBy {

    /** 校验标识 */
    String name() default "";

    /**
     * 实现校验器类, 必须自定义
     */
    Class<? extends Validator> value();

    /**
     * 注入类的顺序，将按注入类的被设置的优先级注入
     */
    public int order() default 1;
}
