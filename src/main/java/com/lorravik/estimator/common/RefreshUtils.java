/*
 * Decides whether a memory cell's refresh requirement fits its refresh period, and computes the
 * blocking refresh frequency it can sustain. Cell-based overloads pull concurrent-refresh count,
 * sub-cell count, words per sub-cell, column mux decode and refresh period from the cell, derive
 * rows per bank and refresh banks, then delegate to primitive overloads. checkForRefresh passes
 * only if both the concurrent check (cycle budget) and the blocking check (frequency at least 1.5)
 * pass. The port capability picks a one-, two- or three-stage search, each stepping a candidate
 * frequency up to REFRFREQ_MAX.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

public class RefreshUtils  {
	/**
	 * Upper bound for every frequency search; results are capped at REFRFREQ_MAX - 1, and
	 * RefreshFrequency maps values at or above it to 1.
	 */
	static final double REFRFREQ_MAX = 100000;
	
	public static boolean checkForRefresh(Cell cell, Frequency freq, boolean withDLpr) {
		PortCapability pc = cell.getPortCapability();
		int ccr = cell.getNumConcurrentRefresh();
		int banks = cell.getSubCellCount().intValue();
		int bankSize = cell.getSubCellWords().intValue();
		int columnMuxDecode = cell.getColumnMuxDecode();
		Period refrPeriod = cell.getRefreshPeriod();
		return checkForRefresh(freq, withDLpr, pc, ccr, banks, bankSize,	columnMuxDecode, refrPeriod);
	}
	
	public static boolean checkForRefresh(long freqInMhz, boolean withDLpr, String portCapStr, int numConcurrentRefresh, int numRefreshBanks, 
			int subCellWords, int columnMuxDecode, long refrPeriodInNS) {
		// Wraps the primitives: the frequency is read as MHz, the period as nanoseconds, and the
		// port capability is parsed from its string form.
		return checkForRefresh(new Frequency(freqInMhz/*MHz*/, Frequency.FrequencyUnit.MHz), withDLpr, PortCapability.portCap(portCapStr), numConcurrentRefresh, numRefreshBanks, 
				subCellWords, columnMuxDecode, new Period(refrPeriodInNS, Period.PeriodUnit.ns));
	}
	
	public static boolean checkForRefresh(Frequency freq, boolean withDlpr, PortCapability portCap, int numConcurrentRefresh, int numRefreshBanks, 
			int subCellWords, int columnMuxDecode, Period refrPeriod) {
		// Zero concurrent refresh means the cell needs no refresh, so it passes without computing
		// rows.
		if(numConcurrentRefresh == 0) {
			return true;
		}
		
		int numRefreshRows = getRefreshRows(subCellWords, columnMuxDecode);
		
		boolean v1 = checkForConcurrentRefresh(freq, withDlpr, portCap, numConcurrentRefresh, numRefreshBanks, 
				numRefreshRows, refrPeriod);
		
		// blocking refresh is only checked when the concurrent refresh check passes
		return v1 && checkForBlockingRefresh(freq, withDlpr, portCap, numConcurrentRefresh, numRefreshBanks,
				numRefreshRows, refrPeriod);
	}

	/**
	 * Checks whether the refresh period holds enough cycles to refresh all rows of all refresh banks,
	 * where the number of refresh banks is ceiling(number of sub cells / number of concurrent refresh).
	 * If the number of concurrent refresh is 0, no refresh needs to be performed.
	 */
	static boolean checkForConcurrentRefresh(Frequency freq, boolean useDlpr, PortCapability portCap, int numConcurrentRefresh, int numSubCells, int numRefreshRows, Period refrPeriod) {
		if(numConcurrentRefresh == 0) {
			return true;
		}

		double freqDbl = freq.getNormalizedValue(); // in Hz
		int mulfactor;
		
		// The two-port 1RW capability doubles the required cycle count.
		if(portCap.equals(PortCapability.PC_1RW2p)) {
			mulfactor = 2;
		} else {
			mulfactor = 1;
		}
		
		double REFRPRD = refrPeriod.valueInS(); // in sec

		double dlprsCellCnt = Math.ceil((double)numSubCells/numConcurrentRefresh);

		// Cycles in one refresh period, e.g. 1000 ns at 1 GHz gives 1000.
		double value = REFRPRD*freqDbl;
		// One setup cycle plus rows for every refresh bank; 8 sub-cells, 2 concurrent and 64 rows
		// give 1 + 4*64 = 257, or 514 when doubled.
		double condition = mulfactor*(1+dlprsCellCnt*numRefreshRows);
		if(value < condition) {
			return false;
		}
		
		return true;
	}
	
	static boolean checkForBlockingRefresh(Frequency freq, boolean useDlpr, PortCapability portCap, int numConcurrentRefresh, int numSubCells, int numRefreshRows, Period refrPeriod) {
		RefreshFrequency rf = getBlockingRefreshFreq(freq, useDlpr, portCap, numConcurrentRefresh, numSubCells, numRefreshRows, refrPeriod);
		// Passes only for a frequency of at least 1.5, so a result clamped to 1 fails.
		if(rf.getValue() < 1.5) {
			return false;
		}
		return true;
	}
	/**
	 * Finds the largest frequency whose cycle threshold still fits in time, where the threshold
	 * switches formula once the frequency reaches the bank count.
	 */
	public static double getRefrFreq1Stage(double NUMSBNK, double NUMRROW, double time, boolean withDlpr) {
		double REFFREQ=0.0;

		if(withDlpr) {
			REFFREQ = 1;
			// Capped at REFRFREQ_MAX so a very long period cannot loop without end; reaching the
			// cap returns REFRFREQ_MAX - 1.
			while (REFFREQ <= REFRFREQ_MAX) {
				// Example with 4 banks, 10 rows and 100 cycles: thresholds run 40, 42, 44, 46, 57
				// … 90 at 8, then 101 at 9 breaks, so 8 is returned.
				if (time < (REFFREQ >= NUMSBNK?
						(REFFREQ*NUMRROW+REFFREQ+NUMSBNK-2):
							(NUMSBNK*NUMRROW+REFFREQ+REFFREQ-2))) {
					break;
				}
				REFFREQ = REFFREQ + 1;
			} 
			return Math.min(REFFREQ-1, REFRFREQ_MAX - 1);
		}
		
		REFFREQ = 1.0;
		// Without DLPR the candidate moves in half steps; whole and half values use different
		// thresholds.
		while(REFFREQ <= REFRFREQ_MAX) {
			if(REFFREQ - Math.floor(REFFREQ)>0) {
				int floor = (int) Math.floor(REFFREQ);
				if(time < (floor >= NUMSBNK ? NUMRROW%2 == 1 ? (2*floor+1)*(NUMRROW/2)+2*floor+2 : (2*floor+1)*(NUMRROW/2)+floor+1 : NUMSBNK*NUMRROW+floor+1))
					break;
			} else { // integer 
				int REFFREQ_int = (int) REFFREQ;
				if(time < (REFFREQ_int >= NUMSBNK? (REFFREQ_int*NUMRROW+REFFREQ_int):NUMSBNK*NUMRROW+REFFREQ_int))
					break;
			}

			REFFREQ += 0.5;
		}
		
		// The loop stops one half step past the last value that fit, so step back.
		REFFREQ -= 0.5;
		return Math.min(REFFREQ, REFRFREQ_MAX - 1);
	}

	/**
	 * Calculate the blocking refresh frequency for a two stage (1R1W) cell
	 * 
	 * @param NUMSBNK : number of refresh banks
	 * @param NUMRROW : rows to refresh per bank
	 * @param time : refresh period in cycles
	 * @return
	 */
	public static double getRefrFreq2Stage(double NUMSBNK, double NUMRROW, double time, boolean withDlpr) {

		if(NUMSBNK == 1.0) {
			return 0; // no refresh in 1R1W
		}

		double REFFREQ=0.0;

		REFFREQ = 1;

		while (REFFREQ <= REFRFREQ_MAX) {
			// Two banks use 21*R - 1 for 10 rows; with 100 cycles R = 4 gives 83 and R = 5 gives
			// 104, returning 4.
			if (time < (NUMSBNK == 2.0? 2*(REFFREQ*NUMRROW)+REFFREQ-1 
					: (2*REFFREQ) >= NUMSBNK? 2*(REFFREQ*NUMRROW+REFFREQ) : NUMSBNK*NUMRROW+2*REFFREQ)) {
				break;
			}
			REFFREQ = REFFREQ + 1;
		} 
		return Math.min(REFFREQ-1, REFRFREQ_MAX - 1);
	}

	/**
	 * Calculate the blocking refresh frequency for a three stage (1RW 2 port) cell
	 * 
	 * @param NUMVBNK : number of refresh banks
	 * @param NUMRROW : rows to refresh per bank
	 * @param time : refresh period in cycles
	 * @return
	 */
	public static double getRefrFreq3Stage(double NUMVBNK, double NUMRROW, double time, boolean withDlpr) {

		if(NUMVBNK == 1.0) {
			return 0; // single bank needs no refresh frequency
		}

		double REFFREQ=0.0;

		REFFREQ = 1;

		while (REFFREQ <= REFRFREQ_MAX) {
			// Thresholds differ for two, three and more banks; beyond three the formula depends on
			// whether 3*(R+1) exceeds the bank count.
			double expr = (NUMVBNK == 2.0? (2*REFFREQ+2)*(2*NUMRROW+1)-1
					:NUMVBNK == 3.0 ? (2*REFFREQ+2)*(3*NUMRROW+2)-1
							:3*(REFFREQ+1) > NUMVBNK ? (2*REFFREQ+2)*(3*NUMRROW+3)+1
									:2*NUMVBNK*NUMRROW+6*(REFFREQ+1)+1
					);
			
			if (time < expr) {
				break;
			}
			REFFREQ = REFFREQ + 1;
		} 
		return Math.min(REFFREQ-1, REFRFREQ_MAX - 1);
	}

	public static RefreshFrequency getBlockingRefreshFreq(Cell cell, Frequency freq, boolean useDlpr) {
		// Null or zero concurrent refresh yields the zero frequency, meaning no refresh.
		if(cell.getNumConcurrentRefresh() == null || cell.getNumConcurrentRefresh() == 0) {
			return new RefreshFrequency(0);
		}
		PortCapability pc = cell.getPortCapability();
		int ccr = cell.getNumConcurrentRefresh();
		int numBanks = cell.getSubCellCount().intValue();
		int bankSize = cell.getSubCellWords().intValue();
		int columnMuxDecode = cell.getColumnMuxDecode();
		int refrRows = getRefreshRows(bankSize, columnMuxDecode);
		Period period = cell.getRefreshPeriod();
		return getBlockingRefreshFreq(freq, useDlpr, pc, ccr, numBanks, refrRows,  period);		
	}
	
	public static RefreshFrequency getBlockingRefreshFreq(Frequency freq, boolean useDlpr, PortCapability pc, int numConcurrentRefresh, int numSubCells, int numRefreshRows, Period refrPeriod) {
		if(numConcurrentRefresh == 0) {
			return new RefreshFrequency(0);
		}

		double ret = 0;

		double NUMRBNK = getNumRefreshBanks(numConcurrentRefresh, numSubCells);
		double NUMRROW = numRefreshRows;
		// Refresh period converted from nanoseconds into a count of clock cycles.
		double time = getPeriodForFreq(refrPeriod.valueInNs()/*ns*/, freq.getNormalizedValue()/*in Hz*/);

		if(pc.equals(PortCapability.PC_1RW) ) {
			ret = getRefrFreq1Stage( NUMRBNK, NUMRROW, time, useDlpr);
		} else if(pc.equals(PortCapability.PC_1R1W1p)) {
			ret = getRefrFreq2Stage( NUMRBNK, NUMRROW, time, useDlpr);
		} else if(pc.equals(PortCapability.PC_1RW2p)) {
			ret = getRefrFreq3Stage( NUMRBNK, NUMRROW, time, useDlpr);
		} else if(pc.equals(PortCapability.PC_1RW4p)) {
			// These capabilities skip the search and take the largest allowed value.
			ret = REFRFREQ_MAX - 1;
		} else if(pc.equals(PortCapability.PC_1R1W2p)) {
			ret = REFRFREQ_MAX - 1;
		} else if(pc.equals(PortCapability.PC_1RW2pNADJ)) {
			ret = REFRFREQ_MAX - 1;
		} else if(pc.equals(PortCapability.PC_1R1W1pNADJ)) {
			ret = REFRFREQ_MAX - 1;
		} else {
			// Any capability not listed above is rejected.
			throw new RuntimeException("No support for PC yet -- " + pc.summary());
		}

		// A result below 1, including the 0 returned for a single bank, is raised to 1.
		if(ret < 1.0) {
			ret = 1;
		}

		return new RefreshFrequency(ret);
	}

	public static double getPeriodForFreq(long refrPeriodinNS, long freq) {
		// Nanoseconds times Hz over 1e9 gives cycles, e.g. 1000 ns at 1e9 Hz is 1000.
		return ((double) refrPeriodinNS*freq)/1e9;
	}

	public static int getNumRefreshBanks(Cell cell) {
		return getNumRefreshBanks(cell.getNumConcurrentRefresh(), cell.getSubCellCount().intValue());
	}

	public static int getNumRefreshBanks(int numConcurrentRefresh, int numBanks) {
		// A single sub-cell (or fewer) is one bank; otherwise sub-cells per concurrent refresh,
		// rounded up, e.g. 8 and 3 give 3.
		return numBanks <= 1 ? 1 : (int) Math.ceil((double)numBanks/numConcurrentRefresh);
	}

	public static int getRefreshRows(Cell cell) {
		return getRefreshRows(cell.getSubCellWords().intValue(), cell.getColumnMuxDecode());
	}

	public static int getRefreshRows(int bankSize, int columnMuxDecode) {
		// Rounded up, so 250 words with mux 4 give 63 rows.
		return (int) Math.ceil((double)bankSize / columnMuxDecode);
	}

	public static double getREFRFREQ_MAX() {
		return REFRFREQ_MAX;
	}

	public static class RefreshFrequency implements  Comparable<RefreshFrequency>, Summarizable {

		private final double value;
		public RefreshFrequency(double value) {
			// Zero is kept as "no refresh"; values below 1 or at the cap become 1.
			if(value == 0) {
			} else if(value < 1 || value >= REFRFREQ_MAX) {
				value = 1;
			}
			this.value = value;
		}

		
		public String summary() {
			return "RF=" + value;
		}
		/**
		 * Zero ranks above any nonzero value; otherwise the difference is truncated to int, so 3.5
		 * versus 3.0 gives 0.
		 */
		public int compareTo(RefreshFrequency o) {
			double compVal = o == null ? 0 : o.value;
			if(value == 0) {
				return (int) compVal;
			} else if(compVal == 0) {
				return (int) (0-value);
			} else {
				return (int)(value - compVal);
			}
		}
		public double getValue() {
			return value;
		}
	}
}
