/*
 * Holds one bank count per dimension, with at least one dimension, and can be built from BankCount
 * values, ints, mixed numbers or a list. The add methods return a new instance with the counts
 * appended rather than changing this one. Ordering, equality and hashing follow the array
 * contents.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.BankCount;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class NumBanks implements Summarizable, Serializable, Comparable<NumBanks> {

	@JsonProperty
	private final BankCount[] value;

	public NumBanks( BankCount...bs) {
		if (bs.length == 0 ) {
			throw new IllegalArgumentException( "Atleast one bankCount required" );
		}
		value = bs;
	}

	/**
	 * Numbers are truncated with intValue, so 2.7 becomes bank count 2; anything that is neither a
	 * Number nor a BankCount raises IllegalArgumentException.
	 */
	private static BankCount[] toBCs( Object[] os) {
		BankCount[] bs = new BankCount[ os.length ];
		for (int i = 0; i < os.length; i++) {
			BankCount b;
			if (os[i] instanceof Number) {
				b = BankCount.of( ((Number) os[i]).intValue()  );
			} else if (os[i] instanceof BankCount) {
				b = (BankCount) os[i];
			} else {
				throw new IllegalArgumentException("Cannot convert " + os[i] + " to bank count");
			}
			bs[i] = b;
		}
		return bs;
	}
	
	private static BankCount[] toBCs( int[] is) {
		BankCount[] bs = new BankCount[ is.length ];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = BankCount.of( is[i] );
		}
		return bs;
	}
	
	public NumBanks(int i) {
		this(toBCs( new int[]{ i } ) );
	}

	public NumBanks(int... is) {
		this(toBCs(is));
	}

	public NumBanks( Object...os) {
		this(toBCs(os));
	}
	  
	public NumBanks( List<BankCount> bs) {
		this(bs.toArray(new BankCount[0]));
	}
	
	public NumBanks add( BankCount b ) {
		BankCount[] bs = new BankCount[ value.length + 1 ];
		for (int i = 0; i < value.length; i++) {
			bs[i] = value[i];
		}
		bs[bs.length - 1] = b;
		return new NumBanks( bs );
	}

	/**
	 * Concatenates in order, so (2) plus (3,4) gives (2,3,4).
	 */
	public NumBanks add( NumBanks nb ) {
		BankCount[] bs = new BankCount[ value.length + nb.value.length ];
		for (int i = 0; i < value.length; i++) {
			bs[i] = value[i];
		}
		for (int i = value.length; i < bs.length; i++) {
			bs[i] = nb.value[i - value.length];
		}
		return new NumBanks( bs );
	}
	
	public int dimensions() {
		return value.length;
	}

	public BankCount at(int dim) {
		return value[dim];
	}
	
	@Override
	public String summary() {
		if (dimensions() == 1)
			return Utils.summary( at( 0 ) );
		else
			return Utils.summary(":", Arrays.asList( value ));
	}

	@Override
	public int compareTo(NumBanks o) {
		// Fewer dimensions sort first, so (8) precedes (1,1); with equal dimensions the counts are
		// compared one by one, so (1,4) sorts after (1,2).
		int c = dimensions() - o.dimensions();
		if (c == 0) {
			for (int i = 0; i < dimensions(); i++) {
				c =  (at(i).intValue() - o.at(i).intValue());
				if (c != 0) 
					return c;
			}
			return c;
		} else {
			return c;
		}
	}
	
	/**
	 * Adds the counts across dimensions, so (2,3,4) gives 9.
	 */
	public int totalBanks() {
		int ret = 0;
		for (BankCount bc:value) {
			 ret += bc.getValue();
		}
		return ret;
	}
		@java.lang.Override
	public java.lang.String toString() {
		return "NumBanks(value=" + java.util.Arrays.deepToString(this.value) + ")";
	}

		@java.lang.Override
	public boolean equals(java.lang.Object o) {
		if (o == this) return true;
		if (!(o instanceof NumBanks)) return false;
		final NumBanks other = (NumBanks) o;
		if (!other.canEqual((java.lang.Object) this)) return false;
		// Compares the arrays element by element, so the same counts in the same order are equal.
		if (!java.util.Arrays.deepEquals(this.value, other.value)) return false;
		return true;
	}

	protected boolean canEqual(java.lang.Object other) {
		return other instanceof NumBanks;
	}

	@java.lang.Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + java.util.Arrays.deepHashCode(this.value);
		return result;
	}


}
