package com.lorravik.common.filter;

/**
 * Any Object of a class implementing this interface can be used
 * to be filtered for a Filter
 *
 */
public interface IFilterable {
	
    /**
     * Extracts the appropriate property suggested by input
     * @param identifier
     * @return The property extracted
     */
    public Comparable<?> extractProperty( String identifier );  
   
}
