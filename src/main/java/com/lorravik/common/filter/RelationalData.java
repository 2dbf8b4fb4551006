package com.lorravik.common.filter;

import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper=true)
public class RelationalData extends NodeData {

	public enum RelationalOP {

		EQUALS( "=" ), 
		NOTEQUALS( "!=" ), 
		GREATER( ">" ), 
		GREATEREQ( ">=" ), 
		LESS( "<" ), 
		LESSEQ( "<=" ), 
		IS( "IS" ), 
		LIKE("LIKE"), 
		/**
		 * The symbol contains a space, so a tokenizer must treat "NOT LIKE" as a single operator.
		 */
		NOTLIKE("NOT LIKE");
		
		private final String symbol;

		private RelationalOP( String symbol ) {
			this.symbol = symbol;
		}
		
		
		public final String getSymbol() {
			return symbol;
		}
		
        /**
         * The match is against the symbol, not the enum name. For example, "=" gives EQUALS, while
         * "EQUALS" throws.
         */
        public static RelationalOP fromString( String input ) {

            for( RelationalOP rop : values() ) {
                if( input.compareTo( rop.symbol ) == 0 ) {
                    return rop;
                }
            }
            throw new RuntimeException( "Invalid String" );
        }
            
        public static boolean isRelationalOP( String input ) {
            
            for( RelationalOP rop : values() ) {
                if( input.compareTo( rop.symbol ) == 0 ) {
                    return true;
                }
            }
            return false;
        }
		
	};

	public String identifier; 


	public Comparable<?> rhs;

	public RelationalOP rop;
	
	/**
	 * When exists only for like or 'not like' operation. Converts a like  
	 * expression to a java pattern for execution.
	 */
	@EqualsAndHashCode.Exclude
	public Pattern likePattern;
	
	public RelationalData(String identifier, RelationalOP rop, Comparable<?> rhs) {
		super();
		this.identifier = identifier;
		this.rhs = rhs;
		this.rop = rop;
		
		// The pattern is compiled once at construction, so the rhs must be non-null for LIKE and
		// NOT LIKE. It is excluded from equals and hashCode because Pattern has no value equality.
		if(this.rop == RelationalOP.LIKE || this.rop == RelationalOP.NOTLIKE) {
			likePattern = compileLikePattern(this.rhs.toString());
		}
	}
	
    
	/**
	 * Converts a String in like format to a String in java pattern format
	 * Escapes the pattern characters $ * + . ^ ( ) [ ] { } ? | and backslash in the input
	 * String and then replaces '%' with '.*' and '_' with '.'.
	 * @param regex Input String in like format
	 * @return Pattern in java format
	 */
	private static Pattern compileLikePattern(String regex) {
		
		final StringBuilder sb = new StringBuilder();
		// The pattern is anchored at both ends, so it must match the whole string.
		sb.append('^');
		int pos = 0;
		final int size = regex.length();
	
		while(pos < size){
			char curr = regex.charAt(pos);
		
			// A backslash before % or _ yields that character literally. A trailing backslash
			// falls through to the switch below.
			if(curr == '\\' && (pos < size - 1)) {
				char next = regex.charAt(pos + 1);
			
				if(next == '%' || next == '_') {
					sb.append(next);
					pos += 2;
					continue;
				}
			}
		
			switch (curr) {
				case '$' :
				case '*' :
				case '+' :
				case '.' :
				case '(' :
				case ')' :
				case '[' :
				case ']' :
				case '{' :
				case '}' :
				case '?' :
				case '|' :
				// No break here on purpose: these cases fall into default, which appends the
				// character after its escape. For example, "a.b%" becomes "^a\.b.*$".
				case '^' :
					sb.append("\\");
				default :
					sb.append(curr);
					break;
				// Regex metacharacters such as ( [ ? | are escaped above as well and match
				// literally.
				case '%' :
					sb.append(".*");
					break;
				case '_' :
					sb.append(".");
					break;
				case '\\':
					// A lone backslash becomes an escaped literal backslash.
					sb.append("\\\\");
					break;
			}
		
			pos++;
		}
	
		sb.append('$');
		return Pattern.compile(sb.toString());
}


	@Override
	public String toString() {
		
		return identifier + " " +rop + " " + rhs; 
	}

}
