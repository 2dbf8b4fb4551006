/*
 * Holds the AND or OR operator stored as the data of a logical filter node.
 */
package com.lorravik.common.filter;

import lombok.EqualsAndHashCode;

/**
 * Stores the data related to a LogicalNode. All data related to a logical
 * operator
 * 
 */
@EqualsAndHashCode(callSuper=true)
public class LogicalData extends NodeData {

	public enum LogicalOP {
		OR("OR"), AND("AND")
		;

		private final String symbol;

		public final String getSymbol() {
			return symbol;
		}

		private LogicalOP(String symbol) {
			this.symbol = symbol;
		}
		
        /**
         * Matches by exact, case-sensitive comparison, so "and" throws RuntimeException, and a
         * null input throws NullPointerException.
         */
        public static LogicalOP fromString( String input ) {

            for( LogicalOP lop : values() ) {
                if( input.compareTo( lop.symbol ) == 0 ) {
                    return lop;
                }
            }
            
            throw new RuntimeException( "Invalid input String" );
        }
        
        /**
         * Uses the same comparison but returns false instead of throwing, so callers can test a
         * token before calling fromString.
         */
        public static boolean isLogicalOP( String input ) {

            for( LogicalOP lop : values() ) {
                if( input.compareTo( lop.symbol ) == 0 ) {
                    return true;
                }
            }
            return false;
        }		
	}

	public LogicalOP lop;
	
	public LogicalData(LogicalOP lop) {
		super();
		this.lop = lop;
	}
	

	@Override
	public String toString() {
		// Gives the enum constant name, which here equals its symbol, for example AND.
		return lop.toString();
	}

}
