/*
 * Reads a simulation log and, for each block that starts with a line whose first word is NumBanks,
 * parses 2900 rows of bank numbers, checks that each row is a permutation of 0..n-1, and searches
 * the rows for a period. ReadFile passes the shared reader to calculateStats, which reads the
 * whole block before the outer loop goes on. FindPeriod anchors the period on identity rows. It
 * then prints the bank count, the number of distinct rows, the start, the period, and whether
 * every position held every value equally often.
 */
package com.lorravik.misc.randomizer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Test3 {
	public static void main(String[] args){
		try {
			ReadFile();
		} catch (IOException e) {
			throw new RuntimeException();
		}
	}
	private static void ReadFile() throws IOException {
		BufferedReader br = new BufferedReader(new FileReader("E:\\sim.log"));
		String line;
		while ((line=br.readLine())!=null){
			String[] words = line.split("\\s+");
			// The bank count is the last whitespace-separated word of the NumBanks line.
			if(words[0].equals("NumBanks"))
				calculateStats(Integer.parseInt(words[words.length-1]),br);
		}
	}
	
	private static void calculateStats(int numbnk, BufferedReader br) throws IOException {
		//skip 6 lines
		for (int i = 0; i < 6; i++) {
			br.readLine();
		}
		List<List<Integer>> history = new ArrayList<>();
		
		for (int i = 0; i < 2900; i++) {
			// Each row needs at least numbnk numbers, and any extra words are ignored.
			String[] words = br.readLine().trim().split("\\s+");
			LinkedList<Integer> arr = new LinkedList<Integer>();
			
			for (int t = 0; t < numbnk; t++) {
				arr.add(Integer.parseInt(words[t]));
			}
			checkIsPerm(arr);
			
			history.add(arr);
		}
		
		FindPeriod(history,numbnk);
	}
	private static void FindPeriod(List<List<Integer>> history, int numbnk) {
		int delta=0;
		int period=0;
		
		List<Integer> identityIdx = getIdentityIdx(history);
		List<List<Integer>> unique = new LinkedList<>();
		
		for (int i = 0; i < identityIdx.size(); i++) {
			int toMatchStart = identityIdx.get(i);
			if(delta != 0) break;
			// A candidate period is the gap between two identity rows, accepted only if the block
			// of that length repeats twice in a row; the first accepted pair wins and the outer
			// loop stops once delta is set.
			for (int j = i+1; j < identityIdx.size(); j++) {
				int searchStart = identityIdx.get(j);
				int diff = searchStart-toMatchStart;
				if(IsMatch(history, toMatchStart, searchStart,diff) &&
						IsMatch(history, searchStart, searchStart+diff,diff)){
					// Counting starts one row after the matched identity row.
					delta = toMatchStart+1;
					period = diff;
					break;
				}
			}
		}
		
		
		int[][] stats = new int[numbnk][numbnk];

		// With no match, delta and period stay 0, no row is counted, and the all-zero table
		// reports true.
		for(int i = delta; i < delta+period; i++) {
			int j = 0;
			// Position j holding value t bumps stats[j][t], so row [2,0,1] adds to stats[0][2],
			// stats[1][0] and stats[2][1].
			for(int t : history.get(i))
				stats[j++][t]++;
			if(!unique.contains(history.get(i)))
				unique.add(history.get(i));
		}
		System.out.print(numbnk+"\t"+unique.size());
		System.out.print("\t"+delta+"\t"+period);
		if(allEqualStats(stats))
			System.out.println("\ttrue");
		else	
			System.out.println("\tfalse");
	}

	private static List<Integer> getIdentityIdx(List<List<Integer>> history) {
		List<Integer> ret = new ArrayList<>();
		for (int i = 0; i < history.size(); i++) {
			if(isIdentity(history.get(i)))
				ret.add(i);
		}
		return ret;
	}
	
	private static boolean isIdentity(List<Integer> a) {
		int i=0;
		for(int t:a)
			if(t!=i++)
				return false;
		return true;
	}

	private static boolean IsMatch(List<List<Integer>> history, int toMatchStart, int searchStart, int delta) {
		// A block that would run past the end of history cannot match.
		if((searchStart+delta)>history.size() || (toMatchStart+delta)>history.size())
			return false;
		for (int i = 0; i < delta; i++) {
			if(!history.get(toMatchStart+i).equals(history.get(searchStart+i)))
				return false;
		}
		return true;
	}
	
	private static boolean allEqualStats(int[][] stats) {
		// Every cell is compared with stats[0][0], so numbnk must be at least 1.
		int t = stats[0][0];
		for (int i = 0; i < stats.length; i++) {
			for (int j = 0; j < stats.length; j++) {
				if(stats[i][j]!=t)
					return false;
			}
		}
		return true;
	}

	private static void checkIsPerm(List<Integer> a) {
		// Each value 0..size-1 must occur exactly once, so [0,0,2] throws at value 0.
		for (int i = 0; i < a.size(); i++) {
			int match = 0;
			for(int ai:a){
				if(ai == i)
					match++;
				}
			if (match!=1)
				throw new RuntimeException();
		}
	}
}
