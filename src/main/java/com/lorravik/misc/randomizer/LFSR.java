/*
 * Galois linear feedback shift register over an int state: getNext advances the state, and
 * getPeriod steps until the state equals init again, counting each value's low byte into numbnk
 * buckets and printing the counts.
 */
package com.lorravik.misc.randomizer;

public class LFSR {

	
	public static void main(String[] args) {
		
		System.out.println(new LFSR(0x0000_ACE1, 0x0000_B400, 24).getPeriod());
	}
	
	
	private final int init;
	private final int toggle;
	
	private int value;
	
	/**
	 * dist is never reset, so repeated getPeriod calls add to earlier counts.
	 */
	private final int[] dist;
	private final int numbnk;
	
	public LFSR(int init, int toggle, int numbnk) {
		
		this.init = init;
		this.value = init;
		this.toggle = toggle;
		this.numbnk = numbnk;
		dist = new int[numbnk];
	}
	
	// Galois-style step: shift right, apply the toggle mask when a 1 was shifted out
	public int getNext() {
		
		final int lsb = value & 1;
		
		value >>= 1;
		
		if (lsb == 1) {
			
			value ^= toggle;
		}
		
		return value;
	}

	public int getPeriod() {
		
		int period = 0;
		
		do {
			
			// Low byte modulo numbnk: for example, 0x1F3 gives 243, and 243 % 24 gives bucket 3.
			dist[(getNext() & 255) % numbnk]++;
			
			period++;
			
			
		} while (value != init);
		
		printArray(dist);
		
		
		return period;
	}
	
	
	private  static void printArray(final int[] a) {
		
		for (int i = 0; i < a.length; ++i) {
			
			System.out.print(a[i] + "  " + (a[i] > 9 ? "" : " "));
		}
		
		System.out.println();
	}
}
