/*
 * Runtime annotation for fields that lists binding names; bindingName has no default, so every use
 * must supply at least an array.
 */
package com.ralvalor.framework.validation.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectBinding {

    /**
     * 注入对象的名称,可以通过ValidationContext.getBindingValues()获取
     */
    String[] bindingName();
}
