/*
 * Models a 1K6L macro built from a macro array (type1) and one further macro (type2), each paired
 * with a count. The constructor records both pairs in _types, and _types alone decides equals and
 * hashCode. getMacroDynamicPower builds a power table per port capability from the read and write
 * breakups of the two parts, scaling writes by the number of write ports, and caches the table in
 * _dpRef. hashCode caches its value in _hashCodeRef. _dpRef is returned through
 * allRefsToCleanupBeforeReporting together with the superclass's references.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.DynamicPowerBreakup;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MM_1K6L_A114 extends MM_1K6L_ABSTRACT implements MacroLike {

		/**
		 * Each part is kept with its count. The roles constants hold the static labels BASE and
		 * UNDEFINED, and no code in this class reads them.
		 */
		private final MacroArray<MacroLike> type1;
		private final int type1_n;
		public static final Roles type1_roles = new Roles("BASE");

		private final MacroLike type2;
		private final int type2_n;
		public static final Roles type2_roles = new Roles("UNDEFINED");

		/**
		 * In this class these values are read only by the getters and by toString, so they play no
		 * part in equality or hashing.
		 */
		private final BankCount n;
		private final WordsArray ws;
		private final Bits bP;
		private final Words wP;
		private final NumBanks numBanks;
		private final Double gateCount;

		private final LinkedHashMap<String,Utils.Pair<Object,Integer>> _types;

		/**
		 * These are lazy caches, and null means the value has not been computed yet.
		 */
		private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
		private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

		@Override
		public String getAlgo() {
			return "1K6L_A114";
		}
		@Override
		public String getActualAlgo() {
			return "1K6L_A114";
		}

	  @Override
	  public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
	  	// Copies the superclass list first and then appends _dpRef, so the cached power table is
	  	// among the references returned.
	  	List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
	  	ret.add(_dpRef);
	  	return ret;
	  }

	  @Override
		public int hashCode() {
			// The hash is computed from _types on first use and stored, and later calls return the
			// stored value.
			Integer hashCode = _hashCodeRef.get();
			if (hashCode == null) {
				hashCode = _types.hashCode();
				_hashCodeRef.set(hashCode);
			}
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires an exact class match, so an instance of any subclass never compares equal
			// to this one.
			if (getClass() != obj.getClass())
				return false;
			final MM_1K6L_A114 other = (MM_1K6L_A114) obj;
			return _types.equals(other._types);
		}

		public MM_1K6L_A114(
				AlgoRunner _ar,
				AlgoContext _ax,
				final Frequency frequency,
				final Words words,
				final Bits bits,
				final BankCount n,
				final WordsArray ws,
				final Bits bP,
				final Words wP,
				final NumBanks numBanks,
				final Double gateCount,
				final MacroArray<MacroLike> type1, final int type1_n,
				final MacroLike type2, final int type2_n
		) {
			// The abstract parent fixes the port capability to 1K6L, so only frequency, words and
			// bits are passed on.
			super(_ar, _ax, frequency,words,bits);
			this.type1 = type1;
			this.type1_n = type1_n;
			this.type2 = type2;
			this.type2_n = type2_n;
			this.n = n;
			this.ws = ws;
			this.bP = bP;
			this.wP = wP;
			this.numBanks = numBanks;
			this.gateCount = gateCount;
			// type1 is inserted before type2, which fixes the map's iteration order and its
			// printed form.
			this._types = Utils.newLinkedHashMap();
			_types.put("type1",new Utils.Pair<Object,Integer>(type1,type1_n));
			_types.put("type2",new Utils.Pair<Object,Integer>(type2,type2_n));
		}

		@Override
		public LinkedHashMap<String,Utils.Pair<Object,Integer> > types() {
			// Returns the same map instance that equals and hashCode read.
			return _types;
		}

		/**
		 * @return the numBanks
		 */
		@Override
		public NumBanks getNumBanks() {
			return numBanks;
		}

		/**
		 * @return the gateCount
		 */
		@Override
		public Double getGateCount() {
			return gateCount;
		}
		@Override
		public MacroDynamicPower getMacroDynamicPower() {
			// The table is built on the first call only, and a stored table is returned unchanged.
			MacroDynamicPower mdyn = this._dpRef.get();
			if (mdyn == null) {
				mdyn = new MacroDynamicPower();

		        CellCountBreakup _c = getCellCountBreakup();

		        // The NOOP capability gets a breakup derived from the cell count breakup alone.
		        mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

		        // These are the single-read and single-write breakups of each part, looked up by
		        // the capability names 1R and 1W.
		        DynamicPowerBreakup RB = AlgoUtils.dpb(type1,"1R",_c);
		        DynamicPowerBreakup WB = AlgoUtils.dpb(type1,"1W",_c);
		        DynamicPowerBreakup RC = AlgoUtils.dpb(type2,"1R",_c);
		        DynamicPowerBreakup WC = AlgoUtils.dpb(type2,"1W",_c);

		        AlgoUtils.max(WB,WC);

		        // The two parts are merged per capability with AlgoUtils.max, so 1R uses
		        // max(RB,RC) and 1W uses max(WB,WC).
		        mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.max(RB,RC));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.max(WB,WC));

		        // For kW, AlgoUtils.mult scales the merged write breakup by k, with k from 2 to 6;
		        // for example, 4W is 4 times max(WB,WC).
		        mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2,AlgoUtils.max(WB,WC),_c));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3,AlgoUtils.max(WB,WC),_c));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4,AlgoUtils.max(WB,WC),_c));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("5W"), AlgoUtils.mult(5,AlgoUtils.max(WB,WC),_c));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("6W"), AlgoUtils.mult(6,AlgoUtils.max(WB,WC),_c));

		        // For 1RkW, the merged read breakup is added to k times the merged write breakup;
		        // for example, 1R3W is max(RB,RC) plus 3 times max(WB,WC).
		        mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.max(RB,RC), AlgoUtils.mult(1,AlgoUtils.max(WB,WC),_c),_c));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(AlgoUtils.max(RB,RC), AlgoUtils.mult(2,AlgoUtils.max(WB,WC),_c),_c));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(AlgoUtils.max(RB,RC), AlgoUtils.mult(3,AlgoUtils.max(WB,WC),_c),_c));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(AlgoUtils.max(RB,RC), AlgoUtils.mult(4,AlgoUtils.max(WB,WC),_c),_c));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("1R5W"), AlgoUtils.add(AlgoUtils.max(RB,RC), AlgoUtils.mult(5,AlgoUtils.max(WB,WC),_c),_c));
		        mdyn = mdyn.addForTotal(PortCapability.portCap("1R6W"), AlgoUtils.add(AlgoUtils.max(RB,RC), AlgoUtils.mult(6,AlgoUtils.max(WB,WC),_c),_c));

		        // Any capability in the table that still has no total gets read plus write, or
		        // whichever of the two is non-null. When both are null, null is passed as the
		        // total.
		        for(PortCapability pc: mdyn.portCapSet()) {
		        	if (mdyn.getForTotal(pc) == null) {
		        		DynamicPowerBreakup read = mdyn.getForRead(pc);
		        		DynamicPowerBreakup write = mdyn.getForWrite(pc);
		        		mdyn =  mdyn.addForTotal(pc,
		        				read == null ? write : 
		        					write == null ? read : 
		        							read.add(write, _c));
		        	}
		        }
				// The table is stored so that later calls skip the whole build.
				_dpRef.set(mdyn);
			}
			return mdyn;
		}
		@Override
		public Latency getNonFloppedLatency() {
			// The result is the larger of the two parts' latencies plus 2, so parts at 3 and 5
			// give 7.
			return AlgoUtils.add(AlgoUtils.max(type1.getLatency(), type2.getLatency()),2);
		}
		@Override
		public String toString() {
			// AtomicReference prints its held value, so the cached hash and power table appear
			// here, or null if not yet computed.
			return "MM_1K6L_A114(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
					+ ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", wP=" + wP + ", numBanks=" + getNumBanks()
					+ ", gateCount=" + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef="
					+ _dpRef + ")";
		}

}
