/*
 * Models a memory macro for algorithm "1K1L_A405" made of up to thirteen sub-macros
 * (type1..type13), each with a count. The constructor stores these along with sizing values and
 * puts each (macro, count) pair into an ordered map, which is the only state equals and hashCode
 * compare. getMacroDynamicPower builds "1R", "1W" and "1R1W" power totals from the read and write
 * breakups of type1, type2 and type3 and caches them until reset. Non-flopped latency is the
 * maximum over type1 to type4.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.common.util.Utils.newArrList;
import static com.lorravik.common.util.Utils.newLinkedHashMap;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

public class MM_1K1L_A405 extends MM_1K1L_ABSTRACT implements MacroLike {

	
	/**
	 * Role "BASE"; supplies RB and WB to the power model, and its latency is included in
	 * getNonFloppedLatency.
	 */
	final private MacroLike type1;
	final private int type1_n;
	public static final Roles type1_roles = new Roles("BASE");

	/**
	 * type2 supplies RC and WC to the power model; type3 below supplies RS and WS.
	 */
	final private MacroLike type2;
	final private int type2_n;
	public static final Roles type2_roles = new Roles("UNDEFINED");

	final private MacroLike type3;
	final private int type3_n;
	public static final Roles type3_roles = new Roles("UNDEFINED");

	final private MacroLike type4;
	final private int type4_n;
	public static final Roles type4_roles = new Roles("UNDEFINED");

	/**
	 * type5 to type13 only reach _types and toString; neither the power model nor the latency
	 * reads them.
	 */
	final private MacroLike type5;
	final private int type5_n;
	public static final Roles type5_roles = new Roles("UNDEFINED");

	final private MacroLike type6;
	final private int type6_n;
	public static final Roles type6_roles = new Roles("UNDEFINED");

	final private MacroLike type7;
	final private int type7_n;
	public static final Roles type7_roles = new Roles("UNDEFINED");

	final private MacroLike type8;
	final private int type8_n;
	public static final Roles type8_roles = new Roles("UNDEFINED");

	final private MacroLike type9;
	final private int type9_n;
	public static final Roles type9_roles = new Roles("UNDEFINED");

	final private MacroLike type10;
	final private int type10_n;
	public static final Roles type10_roles = new Roles("UNDEFINED");

	final private MacroLike type11;
	final private int type11_n;
	public static final Roles type11_roles = new Roles("UNDEFINED");

	final private MacroLike type12;
	final private int type12_n;
	public static final Roles type12_roles = new Roles("UNDEFINED");

	final private MacroLike type13;
	final private int type13_n;
	public static final Roles type13_roles = new Roles("UNDEFINED");

	/**
	 * The sizing values from here to wordsQP are stored and printed by toString; nothing in this
	 * class computes with them.
	 */
	final private BankCount bankCount;
	final private Bits bitsY;
	final private Bits bitsYP;
	final private Bits bitsBP;
	final private Bits bitsP;
	final private Bits bitsR;
	final private Bits bitsL;
	final private Bits bitsS;
	final private Words wordsQ;
	final private Words wordsQP;

	final private NumBanks numBanks;
	final private Double gateCount;
	/**
	 * Maps "type1" to "type13", in constructor order, to (macro, count) pairs; equality and
	 * hashing use only this map, so the sizing fields do not affect them.
	 */
	final private LinkedHashMap<String,Pair<Object,Integer>> _types;
	/**
	 * Empty until the first hashCode call fills it in.
	 */
	private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

    /**
     * Holds the finished MacroDynamicPower so later calls skip the rebuild; it is reset through
     * the list from allRefsToCleanupBeforeReporting.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();

    @Override
	public String getAlgo() {
		return "1K1L_A405";
	}
	
    @Override
	public String getActualAlgo() {
		return "1K1L_A405";
	}

	@Override
	public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
		// Takes the superclass's references and adds the power cache, so a reset before reporting
		// also drops the stored power figures.
		List<AtomicReference<?>> ret = newArrList(super.allRefsToCleanupBeforeReporting());
		ret.add(_dpRef);
		return ret;
	}

	@Override
	public int hashCode() {
		Integer hashCode = _hashCodeRef.get();
		// Computed from _types on the first call and then reused; two threads racing here both
		// hash the same map.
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
		// Requires the exact same class, so a subclass or sibling class never compares equal even
		// when the maps match.
		if (getClass() != obj.getClass())
			return false;
		MM_1K1L_A405 other = (MM_1K1L_A405) obj;
		return _types.equals(other._types);
	}



	
	/**
	 * Sub-macros and counts come in pairs after the sizing values; type1 to type4 must not be null
	 * because getNonFloppedLatency calls getLatency on them.
	 */
	public MM_1K1L_A405(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits
		, BankCount bankCount
		, Bits bitsY
		, Bits bitsYP
		, Bits bitsBP
		, Bits bitsP
		, Bits bitsR
		, Bits bitsL
		, Bits bitsS
		, Words wordsQ
		, Words wordsQP
		, NumBanks numBanks
		, Double gateCount
		, MacroLike type1
		, int type1_n
		, MacroLike type2
		, int type2_n
		, MacroLike type3
		, int type3_n
		, MacroLike type4
		, int type4_n
		, MacroLike type5
		, int type5_n
		, MacroLike type6
		, int type6_n
		, MacroLike type7
		, int type7_n
		, MacroLike type8
		, int type8_n
		, MacroLike type9
		, int type9_n
		, MacroLike type10
		, int type10_n
		, MacroLike type11
		, int type11_n
		, MacroLike type12
		, int type12_n
		, MacroLike type13
		, int type13_n) {
		super(ar,ax,frequency,words,bits);
		this.type1=type1;
		this.type1_n=type1_n;
		this.type2=type2;
		this.type2_n=type2_n;
		this.type3=type3;
		this.type3_n=type3_n;
		this.type4=type4;
		this.type4_n=type4_n;
		this.type5=type5;
		this.type5_n=type5_n;
		this.type6=type6;
		this.type6_n=type6_n;
		this.type7=type7;
		this.type7_n=type7_n;
		this.type8=type8;
		this.type8_n=type8_n;
		this.type9=type9;
		this.type9_n=type9_n;
		this.type10=type10;
		this.type10_n=type10_n;
		this.type11=type11;
		this.type11_n=type11_n;
		this.type12=type12;
		this.type12_n=type12_n;
		this.type13=type13;
		this.type13_n=type13_n;
		this.bankCount=bankCount;
		this.bitsY=bitsY;
		this.bitsYP=bitsYP;
		this.bitsBP=bitsBP;
		this.bitsP=bitsP;
		this.bitsR=bitsR;
		this.bitsL=bitsL;
		this.bitsS=bitsS;
		this.wordsQ=wordsQ;
		this.wordsQP=wordsQP;
		this.numBanks=numBanks;
		this.gateCount=gateCount;
		// Insertion order puts type1 first and type13 last when iterating types().
		this._types = newLinkedHashMap();
		_types.put("type1", new Pair<Object, Integer>(type1,type1_n));
		_types.put("type2", new Pair<Object, Integer>(type2,type2_n));
		_types.put("type3", new Pair<Object, Integer>(type3,type3_n));
		_types.put("type4", new Pair<Object, Integer>(type4,type4_n));
		_types.put("type5", new Pair<Object, Integer>(type5,type5_n));
		_types.put("type6", new Pair<Object, Integer>(type6,type6_n));
		_types.put("type7", new Pair<Object, Integer>(type7,type7_n));
		_types.put("type8", new Pair<Object, Integer>(type8,type8_n));
		_types.put("type9", new Pair<Object, Integer>(type9,type9_n));
		_types.put("type10", new Pair<Object, Integer>(type10,type10_n));
		_types.put("type11", new Pair<Object, Integer>(type11,type11_n));
		_types.put("type12", new Pair<Object, Integer>(type12,type12_n));
		_types.put("type13", new Pair<Object, Integer>(type13,type13_n));
	}

	@Override
	public LinkedHashMap<String,Pair<Object,Integer>> types() {
		return this._types;
	}

    @Override
	public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        // Returns the cached object if one exists, so the composition below runs at most once
        // until the cache is reset.
        if (mdyn != null) return mdyn;

        mdyn = new MacroDynamicPower();
        CellCountBreakup cellCount = getCellCountBreakup();
        
        // "NOOP" receives a DynamicPowerBreakup built only from the cell count.
        mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(cellCount));

        DynamicPowerBreakup RS = AlgoUtils.dpb(type3,"1R",cellCount);
        // One write needs three type3 "1W" operations, so WS applies factor 3; RS is one type3
        // "1R".
        DynamicPowerBreakup WS = AlgoUtils.mult(3,AlgoUtils.dpb(type3,"1W",cellCount),cellCount);

        DynamicPowerBreakup RB = AlgoUtils.dpb(type1,"1R",cellCount);
        DynamicPowerBreakup WB = AlgoUtils.dpb(type1,"1W",cellCount);

        
        DynamicPowerBreakup RC = AlgoUtils.dpb(type2,"1R",cellCount);
        // WC applies factor 2 to a type2 "1W" breakup; RC is one type2 read.
        DynamicPowerBreakup WC = AlgoUtils.mult(2,AlgoUtils.dpb(type2,"1W",cellCount),cellCount);

        // A read combines one read from each of type3, type2 and type1.
        DynamicPowerBreakup g1R_G = AlgoUtils.add(AlgoUtils.add(RS,RC,cellCount),RB,cellCount);
        // A write is RS + WS + RC + WC + WB: it reads type3 and type2, writes type3 three times,
        // writes type2 twice and writes type1 once.
        DynamicPowerBreakup g1W_G = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RS,WS,cellCount),RC,cellCount),WC,cellCount),WB,cellCount);
        // Twice the "1W" figure; it feeds only the unused sum below, so no "2W" capability is
        // registered.
        DynamicPowerBreakup g2W_G = AlgoUtils.mult(2,g1W_G,cellCount);
        // "1R1W" is the "1R" figure plus the "1W" figure.
        DynamicPowerBreakup g1R1W_G = AlgoUtils.add(g1R_G,g1W_G,cellCount);
        AlgoUtils.add(g1R_G,g2W_G,cellCount);
        
        mdyn = mdyn.addForTotal(portCap("1R"), g1R_G);
        mdyn = mdyn.addForTotal(portCap("1W"), g1W_G);
        mdyn = mdyn.addForTotal(portCap("1R1W"), g1R1W_G);

        
        // Each capability lacking a total gets one from its read and write breakups: read alone if
        // there is no write, write alone if there is no read, otherwise read.add(write). An entry
        // with only a write breakup, for example, uses that breakup as its total.
        for (PortCapability pc : mdyn.portCapSet()) {
            if (mdyn.getForTotal(pc) == null) {
                DynamicPowerBreakup r = mdyn.getForRead(pc);
                DynamicPowerBreakup w = mdyn.getForWrite(pc);
                mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, cellCount));
            }
        }
        // Stored only after every total is complete, so cached readers see the finished figures.
        _dpRef.set(mdyn);
        return mdyn;
    }


    @Override
	public Latency getNonFloppedLatency() {
         // type5 to type13 play no part; the result is the largest of four latencies.
         return AlgoUtils.max(type1.getLatency(),type2.getLatency(),type3.getLatency(),type4.getLatency());
	}





	@Override
	public NumBanks getNumBanks() {
		return this.numBanks;
	}

	@Override
	public Double getGateCount() {
		return this.gateCount;
	}

	@Override
	public String toString() {
		return "MM_1K1L_A405(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", type4=" + this.type4 + ", type4_n=" + this.type4_n + ", type5=" + this.type5 + ", type5_n=" + this.type5_n + ", type6=" + this.type6 + ", type6_n=" + this.type6_n + ", type7=" + this.type7 + ", type7_n=" + this.type7_n + ", type8=" + this.type8 + ", type8_n=" + this.type8_n + ", type9=" + this.type9 + ", type9_n=" + this.type9_n + ", type10=" + this.type10 + ", type10_n=" + this.type10_n + ", type11=" + this.type11 + ", type11_n=" + this.type11_n + ", type12=" + this.type12 + ", type12_n=" + this.type12_n + ", type13=" + this.type13 + ", type13_n=" + this.type13_n + ", n=" + this.bankCount + ", y=" + this.bitsY + ", yP=" + this.bitsYP + ", bP=" + this.bitsBP + ", p=" + this.bitsP + ", r=" + this.bitsR + ", l=" + this.bitsL + ", s=" + this.bitsS + ", q=" + this.wordsQ + ", qP=" + this.wordsQP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
	}

}
