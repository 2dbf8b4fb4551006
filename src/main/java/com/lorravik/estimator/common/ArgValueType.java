/*
 * Lists the kinds of argument values, each tied to a lowercase external name. of converts that
 * name back into the constant, and getValue returns it. Lookup accepts only String input and
 * exact, case-sensitive matches.
 */
package com.lorravik.estimator.common;

public enum ArgValueType {
	  POSITIVE_INTEGER("positive_integer"),
      SIMPLE_OPTVALUE("simple_opt_value"),    
      NUMERIC_VALUE("numeric_value"),    
      INTEGER_TYPE("integer"), 
      REAL_TYPE("real"),       
      STRING_VALUE_TYPE("string_value"),
      NUMERIC_RANGE_TYPE("numeric_range"),
      NUMERIC_STRIDE_TYPE("numeric_stride"),
      HASHKEY_VALUE_TYPE("hash_key"),
      FIELD_VALUE_TYPE("field_value"),
      STRIDING_VALUE_TYPE("striding_value"),
      AGGREGATE_VALUE_TYPE("aggregate_value"),
      GRID_VALUE_TYPE("grid_value"),
      INVALID_TYPE("invalid");
    
    private final String value;
    
    private ArgValueType(String value) {
        this.value = value;
    }
 
    /**
     * Scans all constants in order: "numeric_range" yields NUMERIC_RANGE_TYPE. An unknown name,
     * even "INVALID" in capitals, throws instead of returning INVALID_TYPE.
     */
    public static ArgValueType of(String value) {
        for (ArgValueType a: ArgValueType.values()) {
            if (a.value.equals(value)) {
                return a;
            }
        }
        throw new RuntimeException("Invalid choice for Argument Value Type :" + value);
    }
    
    public static ArgValueType of(Object o) {
    	if (o instanceof String)
  	      return of((String)o);
  	    else
  	      throw new RuntimeException("Can't make ArgValueType " + o);
    }

    public String getValue() {
        return value;
    }
}
