/*
 * Marks a method parameter, readable at runtime, with a description (value) and a required flag
 * that defaults to false.
 */
package com.melvavio.sso.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口参数说明
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiParam {

	String value() default "";

	boolean required() default false;
}
