/*
 * Marks a method, readable at runtime by reflection, with a name (value) and notes, each empty
 * unless given.
 */
package com.melvavio.sso.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口方法说明
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiOperation {

	String value() default "";

	String notes() default "";
}
