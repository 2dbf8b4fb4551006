/*
 * Runtime-kept annotation for methods, so a method's filter name, input type and description can
 * be read by reflection.
 */
package com.lorravik.estimator.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to describe the filter property
 *
 */
@Target(value={ElementType.METHOD})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface FilterProp {
	String name();
	String inputType();
	// Used when a method gives no description.
	String description() default "Description not available";
}
