/*
 * Simulates a clocked permutation generator for group sizes 1 to 16 and runs 30000 clocks of each.
 * It reports the distinct outputs, the start and length of the period, and whether one period
 * gives every value at every position equally. Each AtPosedgeClk call latches the old state,
 * computes the next one and outputs a permutation built from the old state. AddStats records that
 * output in the history, the distinct list and the identity indices that FindPeriod searches.
 * PrintStats replays exactly one period on a fresh generator so its counts cover only that period.
 */
package com.lorravik.misc.randomizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TestMain {
	final int grpcnt;
	final int[][] stats;
	int delta, period;

	public static void main(String[] args) {
		int j;
		for (j = 1; j <= 16; j++) {
			TestMain t = new TestMain(j);
			
			for (int i = 0; i < 30000; i++) {
				t.AddStats(t.AtPosedgeClk());
			}
			t.PrintStats();
		}
	}

	private void PrintStats() {
		System.out.print(grpcnt + "\t" + unique.size());
		FindPeriod();
		// A fresh generator starts from the same initial state, so after skipping delta clocks its
		// outputs line up with history from index delta.
		TestMain t = new TestMain(grpcnt);
		System.out.print("\t" + delta + "\t" + this.period);
		for(int i=0; i<delta; i++)
			t.AtPosedgeClk();
			
		for (int i = 0; i < this.period; i++) {
			t.AddStats(t.AtPosedgeClk());
		}
		if (t.allEqualStats())
			System.out.println("\ttrue");
		else
			System.out.println("\tfalse");
	}

	private int FindPeriod() {
		// A candidate period is the gap between two identity outputs, accepted when that block
		// repeats twice; with no match it returns -1 and leaves delta and period at 0.
		for (int i = 0; i < identityIdx.size(); i++) {
			int toMatchStart = identityIdx.get(i);
			for (int j = i+1; j < identityIdx.size(); j++) {
				int searchStart = identityIdx.get(j);
				int diff = searchStart-toMatchStart;
				if(IsMatch(toMatchStart, searchStart,diff) &&
						IsMatch(searchStart, searchStart+diff,diff)){
					delta = toMatchStart+1;
					period = diff;
					return diff;
				}
			}
		}
		return -1;
	}

	private boolean IsMatch(int toMatchStart, int searchStart, int delta) {
		if((searchStart+delta)>history.size() || (toMatchStart+delta)>history.size())
			return false;
		for (int i = 0; i < delta; i++) {
			if(!history.get(toMatchStart+i).equals(history.get(searchStart+i)))
				return false;
		}
		return true;
	}

	int count = 0;
	List<List<Integer>> unique = new LinkedList<>();
	List<List<Integer>> history = new ArrayList<>();
	List<Integer> identityIdx = new ArrayList<>();

	private void AddStats(Integer[] a) {
		checkIsPerm(a);

		// stats[i][v] counts how often position i output value v.
		for (int i = 0; i < grpcnt; i++)
			stats[i][a[i]]++;
		
		count++;
		// The list is backed by the array, so the distinct check compares elements, not array
		// identity.
		List<Integer> temp = Arrays.asList(a);
		if (!unique.contains(temp))
			unique.add(temp);
		history.add(temp);
		if(isIdentity(a))
			identityIdx.add(history.size() - 1);
	}

	private boolean allEqualStats() {
		int t = stats[0][0];
		for (int i = 0; i < grpcnt; i++) {
			for (int j = 0; j < grpcnt; j++) {
				if (stats[i][j] != t)
					return false;
			}
		}
		return true;
	}

	private static void checkIsPerm(Integer[] a) {
		for (int i = 0; i < a.length; i++) {
			int match = 0;
			for (int ai : a) {
				if (ai == i)
					match++;
			}
			if (match != 1)
				throw new RuntimeException();
		}
	}

	private static boolean isIdentity(Integer[] a) {
		// For length 12 the accepted row is [1,2,...,11,0].
		for (int i = 0; i < a.length; i++) {
			// group sizes 15 and 12 count a rotation by one as identity
			if (a[i] != (i + ((a.length != 15 && a.length != 12) ? 0 : 1))
					% a.length)
				return false;
		}
		return true;

	}

	private static void printArray(int[] a) {
		for(int i=0; i<a.length; i++)
			System.out.print(a[i]+"  "+(a[i]>9 ? "" : " " ));
		System.out.println();
	}
	
	private static void printArray(Integer[] a) {
		for(int i=0; i<a.length; i++)
			System.out.print(a[i]+"  "+(a[i]>9 ? "" : " " ));
		System.out.println();
	}
	

	int curr1=0,step1=0,step2=0;
	int numvbnk=16;
	int curr1_nxt=0;
	
	int step2_t0=1;
	/**
	 * Instance fields initialize in textual order, so numvbnk is already 16 when this array is
	 * sized; entries at or past grpcnt are computed but never output.
	 */
	int step2_d0[] = new int[numvbnk];

	public TestMain(int grpcnt) {
		this.grpcnt = grpcnt;
		stats = new int[grpcnt][grpcnt];
		for (int i = 0; i < numvbnk; i++) {
			step2_d0[i]=i;
		}
	}
	
	public Integer[] AtPosedgeClk() {
		//----states at clk edge----
		int curr1_old = curr1;
		// Old values are copied first so every update below reads the state from before this
		// clock, as registers would.
		int step1_old = step1;
		int step2_old = step2;
		
		int curr1_nxt_old = curr1_nxt;
		
		int step2_t0_old = step2_t0;
		int step2_d0_old[] = Arrays.copyOfRange(step2_d0, 0, numvbnk);
		
		//-----transistion logic----
		curr1_nxt =
				step1_old == 0 ?	(curr1_old+1) 			%grpcnt : 
				step1_old == 1 ?	(curr1_old+(grpcnt%5 ==0 || grpcnt==12 ? 11 : 17))	%grpcnt : 
				step1_old == 2 ?	(curr1_old+19)			%grpcnt :
									(curr1_old+23)			%grpcnt ;
		//-----update states from transistion logic----
		curr1 = curr1_nxt_old;
		// curr1 takes the value computed on the previous clock, a one-clock delay; step1, which
		// picks the stride 1, 11 or 17, 19 or 23, advances only when that delayed value is 0.
		if(curr1_nxt_old == 0)
			step1 = (step1_old+1)%4;
		step2 = (step2_old+1)%3;
		// step2 cycles 0, 1, 2 and picks the next multiplier 1, 17 or 19, reduced mod grpcnt.
		step2_t0 = 
				step2_old == 0	?	 1 % grpcnt :	
				step2_old == 1	?	17 % grpcnt : 19 % grpcnt ;
		// This uses the old multiplier, so a multiplier reaches the output two clocks after its
		// step2 phase.
		for (int i = 0; i < numvbnk; i++)
			step2_d0[i] = (i*step2_t0_old) % grpcnt;

		//-----output logic-----
		Integer[] cust_reg=new Integer[grpcnt];
		// Initially curr1 is 0 and step2_d0[i] is i, so the first output is the identity
		// [0,1,...,grpcnt-1].
		for (int i = 0; i < grpcnt; i++) {
			// Position i gets curr1 plus i times a multiplier, mod grpcnt, which is a permutation
			// only when the multiplier is coprime with grpcnt; AddStats throws otherwise.
			cust_reg[i] =  ((curr1_old)+step2_d0_old[i])%grpcnt;
		}
		
		return cust_reg;
	}


}
