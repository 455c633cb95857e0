package com.ralvalor.framework.validation.annotation;

import com.ralvalor.framework.validation.validator.Validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <ul>
 * <li><b>description：</b>注入对象</li>
 * </ul>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Binding {

    /**
     * 注入对象的名称,可以通过ValidationContext.getBindingValues()获取
     */
    String name();

    /**
     * 实现校验器类
     */
    Class<? extends Validator> value();

    /**
     * 注入类的顺序，将按注入类的被设置的优先级注入
     */
    public int order() default 1;
}
