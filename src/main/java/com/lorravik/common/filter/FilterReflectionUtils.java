/*
 * Reflects over a class's public methods to keep only the static ones, or to collect the names
 * given in each FilterProp annotation, so callers can list which properties of Cell and
 * LibraryProperties may appear in filter expressions.
 */
package com.lorravik.common.filter;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.FilterProp;
import com.lorravik.estimator.common.LibraryProperties;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FilterReflectionUtils {
	
	/**
	 * Gets all static methods from the specified class
	 */
	public static List<Method> getAllStaticMethods( Class<?> clazz ) {
		
		// Arrays.asList returns a fixed-size list, so it is copied into a LinkedList before the
		// iterator below removes elements from it.
		final List< Method > methods = 
				new LinkedList< > (
				Arrays.asList( clazz.getMethods() )
				);
		
		final Iterator< ? > iterator = methods.iterator();
		while ( iterator.hasNext() ) {
			final Method method = ( Method ) iterator.next();
			if ( !Modifier.isStatic( method.getModifiers() ) ) {
				iterator.remove();
			}
		}

		return methods;
	}	
	
	public static List<String> getAllFilterableProperties(Class<?> clazz) {
		
		final List<String> ret = Utils.newArrList();
		
		final List< Method > methods = 
				new LinkedList< > (
				Arrays.asList( clazz.getMethods() )
				);
		
		// getMethods includes inherited public methods; a name used on two annotated methods is
		// added twice.
		for ( Method m : methods ) {
			
			if(m.isAnnotationPresent(FilterProp.class)) {
				FilterProp f = m.getAnnotation(FilterProp.class);
				ret.add(f.name());
			}
		}		
		return ret;
	}	
	
	public static List<String> getAllCellFilterableProps() {
		return getAllFilterableProperties(Cell.class);
	}
	
	public static List<String> getAllLibFilterableProps() {
		return getAllFilterableProperties(LibraryProperties.class);
	}	
	
	
	/**
	 * Prints both name lists as a quick manual check.
	 */
	public static void main(String args[]) {
		
		System.out.println(Utils.summary(getAllFilterableProperties(Cell.class)));
		System.out.println(Utils.summary(getAllFilterableProperties(LibraryProperties.class)));
		
		
	}

}
