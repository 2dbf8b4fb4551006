/*
 * Builds signal names by joining an optional prefix and suffix to a base name with underscores, in
 * four casing styles. A one-letter alphabetic suffix is detected once in the constructor; fixW and
 * suffix then append it uppercase with no underscore, while fix and fixP always use an underscore.
 */
package com.lorravik.ipgen.verilog.port;

public abstract class Prefixable {
	private final String prefix, suffix;
	private final boolean charSuffix;
	
    public Prefixable(final String prefix, final String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
		
		// charSuffix is true only for exactly one ASCII letter: "a" qualifies, while "a1" or "1"
		// do not.
		if((suffix != null) && (suffix.length() == 1) && suffix.matches("[a-zA-Z]")) {
			charSuffix = true;
		} else charSuffix = false;
	}
    
    /**
     * The prefix and suffix are used as given, so prefix "mem", suffix "a" and input "dout" give
     * "mem_dout_a". A null or empty part adds nothing.
     */
    public String fix(final String input) {
    	String ret = input;

		if((prefix != null) && !prefix.isEmpty()) ret = prefix + "_" + ret;
		if((suffix != null) && !suffix.isEmpty()) ret = ret + "_" + suffix;
		
		return ret;
    } 
    
    public String fixP(final String input) {
    	String ret = input;

		if((prefix != null) && !prefix.isEmpty()) ret = prefix.toUpperCase() + "_" + ret;
		if((suffix != null) && !suffix.isEmpty()) ret = ret + "_" + suffix.toUpperCase();
		
		return ret;
    } 

    public String fixW(final String input) {
    	String ret = input;

		if((prefix != null) && !prefix.isEmpty()) ret = prefix.toLowerCase() + "_" + ret;
		// With prefix "Mem" and suffix "a", input "dout" gives "mem_doutA"; with suffix "P1" it
		// gives "mem_dout_p1".
		if((suffix != null) && !suffix.isEmpty()) ret = ret + ((charSuffix) ? "" :"_") + ((charSuffix) ? suffix.toUpperCase() : suffix.toLowerCase());
		
		return ret;
    } 
    
    public String suffix(final String input) {
    	String ret = input;

		// This applies the same suffix rule as fixW and ignores the prefix: "dout" with suffix "b"
		// gives "doutB".
		if((suffix != null) && !suffix.isEmpty()) ret = ret  + ((charSuffix) ? "" : "_") + ((charSuffix) ? suffix.toUpperCase() : suffix.toLowerCase());
		
		return ret;
    } 
}
