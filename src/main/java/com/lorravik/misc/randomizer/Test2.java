/*
 * Simulates a clock-driven mapping of grpcnt positions to grpcnt values and checks, for each
 * grpcnt from 1 to 24, whether the output sequence repeats with a period in which every position
 * sees every value equally often. AtPosedgeClk builds each output from register values captured
 * before the update. AddStats checks and records each output. PrintStats finds a period that
 * starts at an identity output, replays that window on a fresh instance and reports whether the
 * counts are equal. The stride tables are static and are checked once when the class loads.
 */
package com.lorravik.misc.randomizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Test2 {

	
	public static void main(String[] args) {
		
		
		// grpcnt must stay within 1..24, because the stride tables have 24 rows and step2_d0 has
		// 24 entries.
		for (int j = 1; j <= maxbnk; ++j) {
				
			Test2 t = new Test2(j);
			
			for (int i = 0; i < 3000; ++i) {
			
				t.AddStats(t.AtPosedgeClk());
			}
		
			t.PrintStats();
		}
	}
	
	
	final int grpcnt;
	
	final int[][] stats;
	
	/**
	 * With curr1 = 0, step2_t0 = 1 and step2_d0[i] = i, the first output is the identity
	 * 0..grpcnt-1; pointers is filled with the identity map and the shown code never writes it
	 * again.
	 */
	public Test2(int grpcnt) {
		
		this.grpcnt = grpcnt;
		stats = new int[grpcnt][grpcnt];
		
		for (int i = 0; i < numvbnk; ++i) {
			
			step2_d0[i] = i;
		}
		
		pointers = new int[grpcnt];
		
		for (int i = 0 ; i < grpcnt; ++i) {
			
			pointers[i] = i;
		}
	}
	
	/**
	 * Set only when FindPeriod succeeds; otherwise they stay 0.
	 */
	int delta;
	
	int period;
	
	
	/**
	 * Prints one tab-separated row: grpcnt, the number of distinct outputs in this instance's run,
	 * delta, period, and whether one replayed period gives equal counts.
	 */
	private void PrintStats() {
		
		System.out.print(grpcnt);
		
		FindPeriod();
		
		// A fresh instance restarts from the same initial state, so stepping it delta times skips
		// the outputs before index delta. If no period was found, both loops run zero times and
		// allEqualStats sees an all-zero table, which gives true.
		Test2 t = new Test2(grpcnt);
		
		for (int i = 0; i < delta; ++i) {
			
			t.AtPosedgeClk();
		}
		
		for (int i = 0; i < period; ++i) {
			
			t.AddStats(t.AtPosedgeClk());
		}
		
		// unique belongs to this instance's 3000-output run, not to t.
		System.out.print( "\t" + unique.size());
		System.out.print( "\t" + delta + "\t" + period);
		
		if (t.allEqualStats()) {
			System.out.println("\ttrue");			
			
		} else {
			
			System.out.println("\tfalse");
		}
	}


	/**
	 * Tries pairs of identity positions i < j in order. A distance diff = j - i is accepted when
	 * the block of diff outputs starting at i repeats at j and again at j + diff, so three equal
	 * blocks must fit inside history. For example, identities at 0, 6 and 12 with a true period of
	 * 6 give diff 6 from the pair (0, 6). delta is one past the block start, so the replay window
	 * is that period rotated by one output. Returns -1 and leaves delta and period untouched when
	 * no pair fits.
	 */
	private int FindPeriod() {
		
		for (int i = 0; i < identityIdx.size(); ++i) {
			
			int toMatchStart = identityIdx.get(i),
				searchStart,
				diff;
			
			for (int j = i + 1; j < identityIdx.size(); ++j) {
				
				searchStart = identityIdx.get(j);
						
				diff = searchStart - toMatchStart;
						
				if (IsMatch(toMatchStart, searchStart, diff)) {
								
					if (IsMatch(searchStart, searchStart + diff, diff)) {
								
						delta = toMatchStart + 1;
						period = diff;
						return diff;
					}
				}
				
			}
		}
		
		return -1;
	}

	/**
	 * Returns false unless both windows lie inside history; it then compares each pair of lists
	 * with List.equals, which compares the Integer values.
	 */
	private boolean IsMatch(int toMatchStart, int searchStart, int delta) {
		
		if (searchStart + delta > history.size() ||
				toMatchStart + delta > history.size()) {
			
			return false;
		}
		
		for (int i = 0; i < delta; ++i) {
			
            if (!history.get(toMatchStart + i).equals( 
            		history.get(searchStart + i))) {
            	
                return false;
            }   
        }
		
		return true;
	}


	/**
	 * count goes up once per output. unique keeps each distinct output once, in first-seen order.
	 * history keeps every output, and identityIdx holds the history indices of identity outputs,
	 * which are FindPeriod's only candidate starts.
	 */
	int count = 0;
	List<List<Integer>> unique = new LinkedList<>();
	List<List<Integer>> history = new ArrayList<>();
	List<Integer> identityIdx = new ArrayList<>();
    
	private void AddStats(Integer[] a) {
		
		// Runs first, so a non-permutation throws before anything is recorded; stats[i][v] counts
		// how often position i held value v.
		checkIsPerm(a);
		
		for (int i = 0; i < grpcnt; ++i) {
			
			stats[i][a[i]]++;
		}
		
		count ++;
		    
		// Arrays.asList wraps a without copying, which works here because AtPosedgeClk allocates a
		// new array for each output.
		List<Integer> temp = Arrays.asList(a);
		
		if (!unique.contains(temp)) {
			
			unique.add(temp);
		}
        
        history.add(temp);
        
        if (isIdentity(a)) {
        	
        	identityIdx.add(history.size() - 1);	        	
        }
	}



	/**
	 * A balanced period of P outputs puts P / grpcnt in every cell; for example, P = 12 and grpcnt
	 * = 4 gives 3 in each cell.
	 */
	private boolean allEqualStats() {
		
		int t = stats[0][0];
		
		for (int i = 0; i < grpcnt; ++i) {
			
			for (int j = 0; j < grpcnt; ++j) {
				
				if (stats[i][j] != t) return false;
			}
		}
			
			return true;
	}
	

	/**
	 * Each value from 0 to length-1 must occur exactly once; on failure this prints the array and
	 * throws a RuntimeException with no message.
	 */
	private static void checkIsPerm(Integer[] a) {
		
		for (int i = 0; i < a.length; ++i) {
			
			int match = 0;
			
			for (int ai : a) {
				
				if (ai == i) match++;
			}
			
			if (match != 1) {
				
				printArray(a);
				
				throw new RuntimeException();
			}
		}
	}
	
	
	private static boolean isIdentity(Integer[] a) {
		
		for (int i = 0; i < a.length; ++i) {
			
			// a[i] is unboxed to compare with the int i, so values are compared, not references.
			if (a[i] != i) return false;
		}
		
		return true;
	}

	
	/**
	 * Adds an extra space after values up to 9 so that one- and two-digit numbers line up in
	 * columns.
	 */
	private  static void printArray(final int[] a) {
		
		for (int i = 0; i < a.length; ++i) {
			
			System.out.print(a[i] + "  " + (a[i] > 9 ? "" : " "));
		}
		
		System.out.println();
	}
	
	
	private  static void printArray(final Integer[] a) {
		
		for (int i = 0; i < a.length; ++i) {
			
			System.out.print(a[i] + "  " + (a[i] > 9 ? "" : " "));
		}
		
		System.out.println();
	}		    		    
	

	
	///////////////////   CUSTOM BOX /////////////////////////////


	int curr1 = 0, step1 = 0, step2 = 0, numvbnk = 24, curr1_nxt = 0, step2_t0 = 1;
	
	/**
	 * Holds the per-position offsets (i * stride) % grpcnt. Only the first grpcnt entries are
	 * read. numvbnk is declared above this field and field initializers run in textual order, so
	 * it is already 24 when the array is allocated.
	 */
	int[] step2_d0 = new int[numvbnk];
	

	
	int[] pointers;
	
	
	boolean step2_change = false;



	/**
	 * Must not exceed the 24 rows of the stride tables.
	 */
	final static int maxbnk = 24;


	/**
	 * Every register is read through an _old snapshot, so changes made in this call appear only in
	 * later outputs. Position i gets pointers[(curr1_old + step2_d0_old[i]) % grpcnt]; with grpcnt
	 * = 4, curr1_old = 1 and stride 3, this gives 1, 0, 3, 2. The result is a permutation only
	 * when the stride shares no factor with grpcnt.
	 */
	public Integer[] AtPosedgeClk() {
				
		/////////////////////////////
		
		final int
			curr1_old = curr1,
			step1_old = step1,
			step2_old = step2,
			
			step2_t0_old = step2_t0;
			
		// The copy is needed because the loop below overwrites step2_d0 before the output is
		// built.
		final int[]
			step2_d0_old = Arrays.copyOfRange(step2_d0, 0, numvbnk);
		
		/////////////////////////////
		
		curr1_nxt = (curr1_old + step1mem[grpcnt - 1][step1_old]) % grpcnt;
		
		// curr1 advances by the current step1 stride, and step1 moves to the next stride only when
		// curr1 wraps to 0. For grpcnt = 3 (strides 1 and 2), curr1 runs 1, 2, 0, then 2, 1, 0,
		// and step1 is back at 0.
		curr1 = curr1_nxt;
		
		
		if (curr1_nxt == 0) {
			
			step1 = (step1_old +  1) % step1cnt[grpcnt - 1];
			
			
		}
		
		
		// step2 advances on every edge. A stride reaches the output two edges after step2_t0 is
		// loaded, so outputs 0 and 1 use stride 1 and output 2 uses step2mem[grpcnt - 1][0].
		step2 = (step2_old + 1) % step2cnt[grpcnt - 1];
		
		if (step1_old != 0) {
		
			step2_change = true;
		}
			
			step2_t0 = step2mem[grpcnt - 1][step2_old];

		
		
		
		
		for (int i = 0; i < numvbnk; ++i) {
			
			step2_d0[i] = (i * step2_t0_old) % grpcnt;
		}
		
		
		Integer[] cust_reg = new Integer[grpcnt];
		
		for (int i = 0; i < grpcnt; ++i) {
			
			cust_reg[i] =
					pointers[(curr1_old + step2_d0_old[i]) % grpcnt];
		}
		
		return cust_reg;
		
			
	}
	

	/**
	 * Row grpcnt - 1 holds that group's strides, and step1cnt/step2cnt give how many entries are
	 * used. Rows have room for 8, so no count may exceed 8.
	 */
	static int[][] step1mem = new int[24][8];
	static int[] step1cnt = new int[24];
	
	
	static int[][] step2mem = new int[24][8];
	static int[] step2cnt = new int[24];
	
	static {
		
		  
		// Entries past a row's count keep the 0 from array creation, which the check below
		// requires.
		step1mem[0][0] = 1; step1cnt[0] = 1;   
		step2mem[0][0] = 1; step2cnt[0] = 1;   
			   
			   
		step1mem[1][0] = 1;  step1cnt[1] = 1;   
		step2mem[1][0] = 1; step2cnt[1] = 1;   
			  
			   
		step1mem[2][0] = 1; step1mem[2][1] = 2; step1cnt[2] = 2;   
		step2mem[2][0] = 1; step2mem[2][1] = 2; step2mem[2][2] = 2; step2mem[2][3] = 1; step2cnt[2] = 4;   
			 
			   
		step1mem[3][0] = 1; step1mem[3][1] = 3; step1cnt[3] = 2;   
		step2mem[3][0] = 1; step2mem[3][1] = 3; step2mem[3][2] = 1; step2cnt[3] = 3;   
		   
			   
		step1mem[4][0] = 1; step1mem[4][1] = 2; step1mem[4][2] = 3; step1mem[4][3] = 4; step1cnt[4] = 4;   
		step2mem[4][0] = 1; step2mem[4][1] = 2; step2mem[4][2] = 4; step2cnt[4] = 3;   
		   
			   
		step1mem[5][0] = 1; step1mem[5][1] = 5; step1mem[5][2] = 5; step1mem[5][3] = 1; step1cnt[5] = 4;   
		step2mem[5][0] = 1; step2mem[5][1] = 1; step2mem[5][2] = 5; step2mem[5][3] = 5; step2cnt[5] = 4;   
			   
		 
		step1mem[6][0] = 1; step1mem[6][1] = 2; step1mem[6][2] = 3; step1mem[6][3] = 4; step1mem[6][4] = 5; step1mem[6][5] = 6; step1cnt[6] = 6;   
		step2mem[6][0] = 6; step2mem[6][1] = 5; step2mem[6][2] = 4; step2mem[6][3] = 3; step2mem[6][4] = 1; step2cnt[6] = 5;   
		   
			   
		step1mem[7][0] = 1; step1mem[7][1] = 3; step1mem[7][2] = 5; step1mem[7][3] = 7; step1cnt[7] = 4;   
		step2mem[7][0] = 1; step2mem[7][1] = 3; step2mem[7][2] = 5;  step2cnt[7] = 3;   
		   
			   
		step1mem[8][0] = 1; step1mem[8][1] = 2; step1mem[8][2] = 4; step1mem[8][3] = 5; step1mem[8][4] = 7; step1mem[8][5] = 8; step1cnt[8] = 6;   
		step2mem[8][0] = 1; step2mem[8][1] = 2; step2mem[8][2] = 4; step2mem[8][3] = 5; step2mem[8][4] = 7; step2cnt[8] = 5;   
			   
			   
		step1mem[9][0] = 1; step1mem[9][1] = 3; step1mem[9][2] = 7; step1mem[9][3] = 9; step1cnt[9] = 4;   
		step2mem[9][0] = 1; step2mem[9][1] = 3; step2mem[9][2] = 7; step2cnt[9] = 3;   
		   
			   
		step1mem[10][0] = 1; step1mem[10][1] = 2; step1mem[10][2] = 3; step1mem[10][3] = 4; step1mem[10][4] = 5; step1mem[10][5] = 7; step1mem[10][6] = 8; step1mem[10][7] = 9;  step1cnt[10] = 8;   
		step2mem[10][0] = 1; step2mem[10][1] = 4; step2mem[10][2] = 5; step2mem[10][3] = 8; step2mem[10][4] = 3; step2mem[10][5] = 6; step2mem[10][6] = 7; step2cnt[10] = 7;   
			   
			   
		step1mem[11][0] = 1; step1mem[11][1] = 5; step1mem[11][2] = 7; step1mem[11][3] = 11; step1cnt[11] = 4; 
		step2mem[11][0] = 1; step2mem[11][1] = 5; step2mem[11][2] = 11; step2mem[11][3] = 7; step2mem[11][4] = 1; step2cnt[11] = 5;
			   
			   
		step1mem[12][0] = 1; step1mem[12][1] = 2; step1mem[12][2] = 3; step1mem[12][3] = 4; step1mem[12][4] = 5; step1mem[12][5] = 6; step1mem[12][6] = 7; step1mem[12][7] = 8; step1cnt[12] = 8;   
		step2mem[12][0] = 1; step2mem[12][1] = 3; step2mem[12][2] = 7; step2mem[12][3] = 4; step2mem[12][4] = 11; step2cnt[12] = 5;   
			   
			   
		step1mem[13][0] = 1; step1mem[13][1] = 3; step1mem[13][2] = 5; step1mem[13][3] = 9; step1mem[13][4] = 11; step1mem[13][5] = 13;  step1cnt[13] = 6;   
		step2mem[13][0] = 1; step2mem[13][1] = 3; step2mem[13][2] = 5; step2mem[13][3] = 9; step2mem[13][4] = 11; step2cnt[13] = 5;   
			   
			   
		step1mem[14][0] = 1; step1mem[14][1] = 2; step1mem[14][2] = 4; step1mem[14][3] = 7; step1mem[14][4] = 8; step1mem[14][5] = 11; step1mem[14][6] = 13; step1mem[14][7] = 14;  step1cnt[14] = 8;   
		step2mem[14][0] = 1; step2mem[14][1] = 2; step2mem[14][2] = 4; step2mem[14][3] = 7; step2mem[14][4] = 8; step2mem[14][5] = 11; step2mem[14][6] = 13; step2cnt[14] = 7;   
			   
			   
		step1mem[15][0] = 1; step1mem[15][1] = 3; step1mem[15][2] = 5; step1mem[15][3] = 7; step1mem[15][4] = 9; step1mem[15][5] = 11; step1mem[15][6] = 13; step1mem[15][7] = 15;  step1cnt[15] = 8;   
		step2mem[15][0] = 1; step2mem[15][1] = 3; step2mem[15][2] = 5; step2mem[15][3] = 7; step2mem[15][4] = 9; step2mem[15][5] = 11; step2mem[15][6] = 13; step2cnt[15] = 7;   
			   
			   
		step1mem[16][0] = 1; step1mem[16][1] = 2; step1mem[16][2] = 4; step1mem[16][3] = 6; step1mem[16][4] = 8; step1mem[16][5] = 10; step1mem[16][6] = 12; step1mem[16][7] = 14;  step1cnt[16] = 8;   
		step2mem[16][0] = 1; step2mem[16][1] = 3; step2mem[16][2] = 5; step2mem[16][3] = 7; step2mem[16][4] = 9; step2mem[16][5] = 11; step2mem[16][6] = 13; step2cnt[16] = 7;   
			   
			   
		step1mem[17][0] = 1; step1mem[17][1] = 5; step1mem[17][2] = 7; step1mem[17][3] = 11; step1mem[17][4] = 13; step1mem[17][5] = 17; step1cnt[17] = 6; 
		   
		step2mem[17][0] = 1; step2mem[17][1] = 13; step2mem[17][2] = 11; step2mem[17][3] = 7; step2mem[17][4] = 5;  step2cnt[17] = 5;   
			   
			   
		step1mem[18][0] = 1; step1mem[18][1] = 2; step1mem[18][2] = 4; step1mem[18][3] = 6; step1mem[18][4] = 8; step1mem[18][5] = 10; step1mem[18][6] = 12; step1mem[18][7] = 14; step1cnt[18] = 8;   
		step2mem[18][0] = 1; step2mem[18][1] = 13; step2mem[18][2] = 5; step2mem[18][3] = 11; step2mem[18][4] = 8; step2cnt[18] = 5;	   
			   
			   
		step1mem[19][0] = 1; step1mem[19][1] = 3; step1mem[19][2] = 7; step1mem[19][3] = 9; step1mem[19][4] = 11; step1mem[19][5] = 13; step1mem[19][6] = 17; step1mem[19][7] = 19;  step1cnt[19] = 8; 
		step2mem[19][0] = 1; step2mem[19][1] = 3; step2mem[19][2] = 7; step2cnt[19] = 3;   
			   
			   
		step1mem[20][0] = 1; step1mem[20][1] = 2; step1mem[20][2] = 4; step1mem[20][3] = 5; step1mem[20][4] = 8; step1mem[20][5] = 10; step1mem[20][6] = 11; step1mem[20][7] = 13; step1cnt[20] = 8;   
		step2mem[20][0] = 1; step2mem[20][1] = 2; step2mem[20][2] = 4; step2mem[20][3] = 5; step2mem[20][4] = 8; step2cnt[20] = 5;   
			   
			   
		step1mem[21][0] = 1; step1mem[21][1] = 3; step1mem[21][2] = 5; step1mem[21][3] = 7; step1mem[21][4] = 9; step1mem[21][5] = 13; step1mem[21][6] = 15; step1mem[21][7] = 17;  step1cnt[21] = 8;
		step2mem[21][0] = 1; step2mem[21][1] = 3; step2mem[21][2] = 5; step2mem[21][3] = 7; step2mem[21][4] = 9; step2cnt[21] = 5;
			  
			   
		step1mem[22][0] = 1; step1mem[22][1] = 3; step1mem[22][2] = 5; step1mem[22][3] = 7; step1mem[22][4] = 9; step1mem[22][5] = 11; step1mem[22][6] = 13; step1mem[22][7] = 15;  step1cnt[22] = 8;   
		step2mem[22][0] = 1; step2mem[22][1] = 3; step2mem[22][2] = 5; step2mem[22][3] = 7; step2mem[22][4] = 9; step2cnt[22] = 5;   
			   
	 
		step1mem[23][0] = 1; step1mem[23][1] = 5; step1mem[23][2] = 7; step1mem[23][3] = 11; step1mem[23][4] = 13; step1mem[23][5] = 17; step1mem[23][6] = 19; step1mem[23][7] = 23;  step1cnt[23] = 8; 
		step2mem[23][0] = 1; step2mem[23][1] = 5; step2mem[23][2] = 7; step2mem[23][3] = 11; step2mem[23][4] = 13; step2cnt[23] = 5;   
		  
		
		// every row must be filled with positive values exactly up to its count and zero after it
		for (int i = 0; i < 24; ++i) {
		
			for (int j = 0; j < 8; ++j) {
				
				if (j < step1cnt[i]) {
					
					if (step1mem[i][j] <= 0) throw new RuntimeException("1");
					
				} else {
					
					if (step1mem[i][j] != 0) throw new RuntimeException("2 " + i + " " + j);					
				}
				
				if (j < step2cnt[i]) {
					
					if (step2mem[i][j] <= 0) throw new RuntimeException("3 " + i + " " + j);
					
				} else {
					
					if (step2mem[i][j] != 0) throw new RuntimeException("4");					
				}
			}
		}
	}
}
