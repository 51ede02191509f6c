/*
 * Marks a class, readable at runtime by reflection, with a name (value) and a description, each
 * empty unless given.
 */
package com.melvavio.sso.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口说明
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Api {

	String value() default "";

	String description() default "";
}
