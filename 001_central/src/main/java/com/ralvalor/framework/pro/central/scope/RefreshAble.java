/*
 * Marks a class or bean method as living in the scope named "RefreshAbleScope".
 */
package com.ralvalor.framework.pro.central.scope;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

/**
 * Bean 是否是刷新的
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Scope("RefreshAbleScope")
@Documented
public @interface RefreshAble {

    // Defaults to a class-based proxy, so injection points resolve the scoped instance on each
    // call.
    ScopedProxyMode proxyMode() default ScopedProxyMode.TARGET_CLASS;
}
