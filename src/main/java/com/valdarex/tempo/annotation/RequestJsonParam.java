package com.valdarex.tempo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a handler parameter to the JSON text of the request parameter of the same name, read into
 * the parameter's declared (generic) type.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestJsonParam {

	/** The request parameter name; empty means the name of the method parameter. */
	String value() default "";

	/** Whether a missing parameter is an error. */
	boolean required() default true;
}
