/*
 * Wraps a non-negative int size that orders and summarizes Pins, while Lombok generates equality,
 * hashing and toString from it. The mutable UnNormalized holder carries the same size for
 * bean-style construction and converts back through Pin(UnNormalized).
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.beans.ConstructorProperties;
import java.io.Serializable;

@ToString
@EqualsAndHashCode
public class Pin implements Comparable<Pin>, Serializable, Summarizable {
	private static final long serialVersionUID = 6191359318073576644L;

	@EqualsAndHashCode
	public static class UnNormalized {
		public UnNormalized(Pin pin) {
			this(pin.size);
		}
		@ConstructorProperties("size")
		public UnNormalized(int size) {
			this.size = size;
		}
		public UnNormalized() { }

		public int size;
	}

	public Pin(UnNormalized unNormalized) {
		this(unNormalized.size);
	}
	public Pin(int size){
		this.size = size;
		// Rejects negative sizes, including ones that arrive through UnNormalized, with
		// IllegalArgumentException.
		if(this.size < 0) throw new IllegalArgumentException("Can't construct Pin with size: "+this.size);
	}
	public int getSize() {
		return size;
	}

	private int size;

	@Override
	public int compareTo(Pin other) {
		if(this.size == other.size) return 0;
		if(this.size < other.size) return -1;
		return 1;
	}
	@Override
	public String summary() {
		return "size: "+size;
	}
}
