/*
 * Builds Filter objects from text and applies them. A spec string holds comma-separated groups,
 * each a role and an expression joined by a colon. parseandadd sends each expression through
 * formFilter (ANTLR lexer, parser, then TreeTransform) and stores the Filter under its TypeRole.
 * matchingFilters later gathers the stored filters for a set of roles. The other helpers merge
 * spec strings with AND or OR, look up FilterProp-annotated getters by name, and test IFilterable
 * elements, where a null filter lets every element pass.
 */
package com.lorravik.common.filter;

import com.lorravik.common.filter.LogicalData.LogicalOP;
import com.lorravik.common.filter.antlr.TreeTransform;
import com.lorravik.common.filter.antlr.filterexpressionLexer;
import com.lorravik.common.filter.antlr.filterexpressionParser;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.common.FilterProp;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.Roles.TypeRole;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterUtils {
	
	private static final Logger L = LoggerFactory.getLogger(Filter.class);
	private static final String GROUP_DELIMITER = ",";
	private static final String SUB_GROUP_DELIMITER = ":";
	
	public static void parseandadd(Class<? extends IFilterable> clazz, HashMap<TypeRole, List<Filter>> map, String input){
		
		final List<String> groups = Utils.getGroups(input, GROUP_DELIMITER);
		for (String group : groups) {
			Pair<String, String> pair = Utils.splitInTwo(group, SUB_GROUP_DELIMITER);
			// TypeRole.valueOf throws IllegalArgumentException for an unknown role name. It sits
			// outside the try, so it ends the whole call, and filters added for earlier groups
			// stay in the map.
			final TypeRole role = TypeRole.valueOf( pair.first() );
			
			try {
				Filter filter = formFilter(clazz, pair.second());
				
				List<Filter> filtersForRole = map.get(role);
				if (filtersForRole == null) {
					filtersForRole = Utils.newArrList();
					map.put(role, filtersForRole);
				}
				
				filtersForRole.add(filter);
				
			} catch (RecognitionException e) {
				L.error("Error creating Filter from String :" + input + ", for class " + clazz.getName());
				L.error(e.getMessage());
			}
		}
	}
	
	
	/**
	 * Wraps each role's expression in parentheses and joins it to any existing entry with the
	 * operator. For example, with AND, merging "ALL:a=1" and then "ALL:b=2" gives "(a=1) AND
	 * (b=2)" under key ALL. The passed map is changed in place and also returned.
	 */
	public static HashMap<String,String> combineFilterStringsByOp(HashMap<String,String> filters, String filterString, LogicalOP op){
		
		final List<String> groups = Utils.getGroups(filterString, GROUP_DELIMITER);
		for (String group : groups) {
			
			Pair<String, String> pair = Utils.splitInTwo(group, SUB_GROUP_DELIMITER);
			
			if( filters.containsKey(pair.first())) {
				String tFtr = filters.get(pair.first());
				filters.put(pair.first(), tFtr +" "+ op.name() + " ("+pair.second()+")");
				continue;
			}
			filters.put(pair.first(), "("+pair.second()+")");
		}
		
		return filters;
	}
	
	
	/**
	 * Rebuilds the comma-separated role:expression format that combineFilterStringsByOp reads; a
	 * HashMap gives no fixed order of roles.
	 */
	public static String getMergedFilterString(HashMap<String,String> filters) {
		
		StringBuilder mergedFilter = new StringBuilder();
		for(String role: filters.keySet()) {
			if(mergedFilter.length() > 0) mergedFilter.append(",");
			mergedFilter.append(role + ":" + filters.get(role));
		}
		
		return mergedFilter.toString();
	}
	
	public static List<Filter> matchingFilters(Roles roles, HashMap<TypeRole, List<Filter>> map) {
		
		List<Filter> filterlist = Utils.newArrList();
		
			if( roles == null ){
				roles = new Roles("ALL");
			}
			
			// ALL is added to the caller's Roles object, so filters stored under ALL are returned
			// for every role set, and the argument is altered by this call.
			roles.getRoles().add(TypeRole.ALL);

			for(TypeRole role : roles.getRoles()) {
				if(map.containsKey(role)) {
					filterlist.addAll(map.get(role));
				}
			}

		
		return filterlist;

	}
	
	/**
	 * Maps each FilterProp name to its input type and description in getMethods order; with a
	 * LinkedHashMap, a repeated name keeps its first position but takes the later method's values.
	 */
	public static Map<String, Pair<String, String>> filterProp(Class<?> clazz) {
		final Map<String, Pair<String, String>> ret = Utils.newLinkedHashMap();

		final List<Method> methods = getAllFilterPropMethods(clazz);
		for (final Method method : methods) {
			final FilterProp filterprop = method.getAnnotation(FilterProp.class);
			ret.put(filterprop.name(), Pair.of(filterprop.inputType(), filterprop.description()));
		}

		return ret;
	}
	
	public static List<Method> getAllFilterPropMethods(Class<?> clazz) {

		final List<Method> methods = new ArrayList<>(Arrays.asList(clazz.getMethods()));

		final Iterator<?> iterator = methods.iterator();
		while (iterator.hasNext()) {
			final Method method = (Method) iterator.next();
			if (method.isAnnotationPresent(FilterProp.class) == false) {
				iterator.remove();
			}
		}
		return methods;
	}
	
	/**
	 * Returns display unchanged when some annotated method has exactly that name, so in effect it
	 * checks the name; otherwise it throws RuntimeException.
	 */
	public static String displayStringtoIdentifier(Class<?> clazz, String display) {
		
		final List<Method> methods = getAllFilterPropMethods(clazz);
		for (final Method method : methods) {
			final FilterProp filterprop = method.getAnnotation(FilterProp.class);
			if(filterprop.name().equals(display)) {
				return filterprop.name();
			}
		}
		
		throw new RuntimeException("No matching identifier found for " + display);
}
	

	/**
	 * When two annotated methods share a name, the one iterated later replaces the earlier one.
	 */
	public static Map<String, Method> createFiltersMap(Class<?> clazz) {
		
		final Map<String, Method> m = new HashMap<String, Method>();
		final List< Method > methods = new ArrayList<> ( Arrays.asList( clazz.getMethods() ) );
		for( Method method : methods ) {
			if ( method.isAnnotationPresent ( FilterProp.class ) ) {
				final FilterProp filterprop  = method.getAnnotation( FilterProp.class );
				m.put ( filterprop.name(), method );
			}
		}
		
		return m;
	}	
	
	
	/**
	 * Converts a filter expression from string to Filter Object
	 * @param input The filter expression as a string
	 * @return A filter object corresponding to the input expression
	 * @throws RecognitionException If the filter expression is not in proper format
	 */
	public static Filter formFilter(Class<? extends IFilterable> clazz, String input) throws RecognitionException {
		
		// The ANTLR steps turn characters into tokens, the parser rule line builds a CommonTree,
		// and TreeTransform converts that tree into a Filter checked against clazz.
		final filterexpressionLexer lex = new filterexpressionLexer(new ANTLRStringStream(input));
		final CommonTokenStream tokens = new CommonTokenStream(lex);
	    final filterexpressionParser parser = new filterexpressionParser(tokens);
	    
		filterexpressionParser.line_return r = parser.line();
		final CommonTree tree=(CommonTree)r.getTree();
		
		final TreeTransform tt = new TreeTransform(tree);
		
		return tt.getFilter(clazz);
		
	}
	
	
	/**
	 * Returns the return type of the getter function for the identifier id and
	 * in the input class
	 */
	public static Class<?> whatreturntype(String identifier, Class<? extends IFilterable> clazz) {

		// The method map is rebuilt on every call; an identifier with no annotated getter throws
		// RuntimeException.
		final Map<String, Method> m = createFiltersMap(clazz);
		Method ret = m.get(identifier);
		if (ret == null) {
			throw new RuntimeException("No getter for id:" + identifier + " in class:" + clazz.getName());

		} else
			return ret.getReturnType();
	}

	/**
	 * Extracts a sub list based on filter
	 */
	public static <E extends IFilterable> ArrayList<E> filterList(List<E> list, Filter f){
		
		ArrayList<E> filteredList = new ArrayList<E>();
		
		for(E element : list){
			if(filterPasses(f, element)){
				filteredList.add(element);
			}
		}
		
		return filteredList;
	}
	
	/**
	 * Checks if a element passes a filter
	 */
	public static <E extends IFilterable> boolean filterPasses(Filter f, E e) {
		// A null filter counts as passing, so filterList with a null filter returns a new list of
		// every element.
		return (f == null || f.applyFilter(e));
	}	
	


}
