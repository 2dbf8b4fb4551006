/*
 * Models a 2R1Ws macro on a single base macro, type1, with count type1_n, and differs from the S70
 * variant in two places. A 2R read is costed as two base 1R reads, and non-flopped latency is the
 * base latency combined with itself. Equality and hashing depend only on the _types pair, so they
 * ignore frequency, words and bank or gate figures. Dynamic power is built once and kept in
 * _dpRef, which the cleanup list exposes so reporting can force a rebuild.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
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

import lombok.Getter;
import lombok.ToString;

@ToString
public class MM_2R1Ws_S700 extends MM_2R1Ws_ABSTRACT implements MacroLike {
    private final MacroLike type1; 
    /**
     * Besides type1 itself, only this count feeds _types, so these two values alone decide
     * equality.
     */
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final BankCount n; 
    private final Words wP; 
    
    
    /**
     * Both values come straight from the constructor, and the Lombok getters satisfy the
     * base-class queries.
     */
    @Getter private final NumBanks numBanks;
    @Getter private final Double gateCount;
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Once set, the cached hash is never cleared, because only _dpRef appears in the cleanup list.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    public String getAlgo() {return "2R1Ws_S700";}

    public String getActualAlgo() {return "2R1Ws_S700";}

    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        final List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        // Returning _dpRef here lets cleanup discard the cached power, so the next call rebuilds
        // it from the current cell-count breakup.
        ret.add(_dpRef);
        return ret;
    }

    // Lazily computed from _types and cached.
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // The single "type1" entry decides the value, which matches the fields that equals
            // compares.
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Instances of the S70 class, or of any subclass, fail this check even when their _types
        // match.
        if (getClass() != obj.getClass())
            return false;
        MM_2R1Ws_S700 other = (MM_2R1Ws_S700) obj;
        return _types.equals(other._types);
    }

    public MM_2R1Ws_S700(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, com.lorravik.estimator.common.Bits b, BankCount n, Words wP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // _types holds only the "type1" key, so types() gives callers one base macro and its
        // count.
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    }

    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {return _types;}

    // Computed once and cached in _dpRef; two reads cost twice a single read.
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            final CellCountBreakup _c = getCellCountBreakup();
            // The NOOP total is set first from the cell counts, so the totals loop does not touch
            // it.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            
            mdyn = mdyn.addForRead(PortCapability.portCap("1R"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R"), null);
            // This is where S700 departs from S70: the base 1R read power is scaled by 2 through
            // AlgoUtils.mult instead of using the base's own 2R figure.
            mdyn = mdyn.addForRead(PortCapability.portCap("2R"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1W"), null);
            mdyn = mdyn.addForWrite(PortCapability.portCap("1W"), AlgoUtils.dpb(type1, "1W", _c));
            mdyn = mdyn.addForRead(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1R", _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("1R1W"), AlgoUtils.dpb(type1, "1W", _c));
            // 2R1W reuses the doubled 1R read, paired with the base 1W write.
            mdyn = mdyn.addForRead(PortCapability.portCap("2R1W"), AlgoUtils.mult(2, AlgoUtils.dpb(type1, "1R", _c), _c));
            mdyn = mdyn.addForWrite(PortCapability.portCap("2R1W"), AlgoUtils.dpb(type1, "1W", _c));
            
            // Totals are filled only where none exists yet, from whichever of read and write is
            // non-null, or from their sum when both are present. For example, the 2R1W total is
            // twice the base 1R read plus the base 1W write.
            for (final PortCapability pc : mdyn.portCapSet()) if (mdyn.getForTotal(pc) == null) {{ final DynamicPowerBreakup r = mdyn.getForRead(pc), w = mdyn.getForWrite(pc); mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));}};
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    /**
     * The base latency is passed twice to AlgoUtils.add, mirroring how two base reads make up the
     * 2R read power.
     */
    public Latency getNonFloppedLatency() {return AlgoUtils.add(type1.getLatency(), type1.getLatency());}
}
