/*
 * Stand-in (stubs/) for the company framework's remote-call parameter annotation, which is not
 * to be had here: it names a service method's parameter for the remote call.
 */
package com.melvavio.scube.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScubeParam {

	String value();
}
