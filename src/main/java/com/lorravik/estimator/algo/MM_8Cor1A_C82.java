/*
 * Models a composite macro built from three sub-macros, each paired with a count, and derives its
 * dynamic power and latency from them. The constructor records the three (sub-macro, count) pairs
 * in the ordered map _types, and that map is the only input to equals and hashCode.
 * getMacroDynamicPower builds a port-capability table once, caches it in _dpRef, and later calls
 * return the cached table. allRefsToCleanupBeforeReporting exposes that cache alongside the
 * parent's references. If the cache is emptied, the next call rebuilds it.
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

public class MM_8Cor1A_C82 extends MM_8Cor1A_ABSTRACT implements MacroLike {

    @Override
    public String getAlgo() {
        // getAlgo and getActualAlgo return the same string because this class does the work
        // itself; the wrapper classes report their delegate's name as the actual algo instead.
        return "8Cor1A_C82";
    }

    @Override
    public String getActualAlgo() {
        return "8Cor1A_C82";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        // Copies the parent's list rather than appending to it, then adds the power-table cache.
        // getMacroDynamicPower recomputes whenever this reference holds null, so clearing it
        // forces a fresh table on the next call.
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(this._dpRef);
        return ret;
    }

    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");
    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("UNDEFINED");
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Bits p;
    private final Words wP;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Maps "type1", "type2" and "type3" to (sub-macro, count) pairs in that insertion order.
     * equals and hashCode read only this map, so two instances with equal pairs compare equal even
     * when n, ws, bP, p, wP, numBanks or gateCount differ.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Holds the hash code after its first computation. The cached value stays correct only while
     * _types is not changed after that, and types() hands out the live map.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    @Override
    public int hashCode() {
        Integer hashCode = this._hashCodeRef.get();
        // A race between threads at most computes the same value twice, because both read the same
        // final map.
        if (hashCode == null) {
            hashCode = _types.hashCode();
            this._hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so an instance of a subclass never equals an
        // instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MM_8Cor1A_C82 other = (MM_8Cor1A_C82) obj;
        return _types.equals(other._types);
    }

    /**
     * Cache for the dynamic power table. It is null until the first getMacroDynamicPower call, or
     * after a cleanup that clears it.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    public MM_8Cor1A_C82(
        AlgoRunner _ar,
        AlgoContext _ax,
        Frequency f,
        Words w,
        Bits b,
        BankCount n,
        WordsArray ws,
        Bits bP,
        Bits p,
        Words wP,
        NumBanks numBanks,
        Double gateCount,
        MacroArray<MacroLike> type1, int type1_n,
        MacroLike type2, int type2_n,
        MacroLike type3, int type3_n
    ) {

        // Only frequency, words and bits go to the parent constructor; every other argument is
        // kept in this class's fields.
        super(_ar, _ax, f, w, b);

        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.p = p;
        this.wP = wP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        this._types = Utils.newLinkedHashMap();

        this._types.put("type1", new Utils.Pair<>(type1, type1_n));
        this._types.put("type2", new Utils.Pair<>(type2, type2_n));
        this._types.put("type3", new Utils.Pair<>(type3, type3_n));

    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {

        // A null here means the table has not been built yet, or the cache was cleared, so the
        // block below rebuilds it.
        MacroDynamicPower mdyn = this._dpRef.get();

        if (mdyn == null) {
            mdyn = new MacroDynamicPower();

            // This one cell-count breakup is passed to every dpb, add and mult step below, so all
            // entries share the same basis.
            CellCountBreakup _c = getCellCountBreakup();

            // The "NOOP" entry is built from the cell counts alone, without any sub-macro read or
            // write term.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
        
        
            {
              // Takes the read ("1R") and write ("1W") breakups from each of type2, type3 and
              // type1, giving six terms that every port-capability entry below combines.
              DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
              DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);
              DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
              DynamicPowerBreakup WS = AlgoUtils.dpb(type3, "1W", _c);
              DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
              DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
              
              
          // "1C" sums the six terms once each, adding pairwise from left to right: RB, RC, RS, WB,
          // WC, WS.
          mdyn = mdyn.addForTotal(PortCapability.portCap("1C"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(RB, RC, _c), RS, _c), WB, _c), WC, _c), WS, _c));
          
          
            // The entries from "2C" through "8C" follow one pattern: each of the six terms is
            // passed through AlgoUtils.mult with the capability's digit as the factor, here 2, and
            // the results are summed in the same order as "1C".
            mdyn = mdyn.addForTotal(PortCapability.portCap("2C"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RB, _c), AlgoUtils.mult(2, RC, _c), _c), AlgoUtils.mult(2, RS, _c), _c), AlgoUtils.mult(2, WB, _c), _c), AlgoUtils.mult(2, WC, _c), _c), AlgoUtils.mult(2, WS, _c), _c));
          
          
            mdyn = mdyn.addForTotal(PortCapability.portCap("3C"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(3, RB, _c), AlgoUtils.mult(3, RC, _c), _c), AlgoUtils.mult(3, RS, _c), _c), AlgoUtils.mult(3, WB, _c), _c), AlgoUtils.mult(3, WC, _c), _c), AlgoUtils.mult(3, WS, _c), _c));
          
          
            mdyn = mdyn.addForTotal(PortCapability.portCap("4C"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(4, RB, _c), AlgoUtils.mult(4, RC, _c), _c), AlgoUtils.mult(4, RS, _c), _c), AlgoUtils.mult(4, WB, _c), _c), AlgoUtils.mult(4, WC, _c), _c), AlgoUtils.mult(4, WS, _c), _c));
          
          
            mdyn = mdyn.addForTotal(PortCapability.portCap("5C"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(5, RB, _c), AlgoUtils.mult(5, RC, _c), _c), AlgoUtils.mult(5, RS, _c), _c), AlgoUtils.mult(5, WB, _c), _c), AlgoUtils.mult(5, WC, _c), _c), AlgoUtils.mult(5, WS, _c), _c));
          
          
            mdyn = mdyn.addForTotal(PortCapability.portCap("6C"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(6, RB, _c), AlgoUtils.mult(6, RC, _c), _c), AlgoUtils.mult(6, RS, _c), _c), AlgoUtils.mult(6, WB, _c), _c), AlgoUtils.mult(6, WC, _c), _c), AlgoUtils.mult(6, WS, _c), _c));
          
          
            mdyn = mdyn.addForTotal(PortCapability.portCap("7C"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(7, RB, _c), AlgoUtils.mult(7, RC, _c), _c), AlgoUtils.mult(7, RS, _c), _c), AlgoUtils.mult(7, WB, _c), _c), AlgoUtils.mult(7, WC, _c), _c), AlgoUtils.mult(7, WS, _c), _c));
          
          
            mdyn = mdyn.addForTotal(PortCapability.portCap("8C"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(8, RB, _c), AlgoUtils.mult(8, RC, _c), _c), AlgoUtils.mult(8, RS, _c), _c), AlgoUtils.mult(8, WB, _c), _c), AlgoUtils.mult(8, WC, _c), _c), AlgoUtils.mult(8, WS, _c), _c));
          
          
            // "1A" uses the same factor 8 and the same six terms as "8C". The only difference is
            // that WC is added before WB.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1A"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(8, RB, _c), AlgoUtils.mult(8, RC, _c), _c), AlgoUtils.mult(8, RS, _c), _c), AlgoUtils.mult(8, WC, _c), _c), AlgoUtils.mult(8, WB, _c), _c), AlgoUtils.mult(8, WS, _c), _c));
          
            }
        
            // fill in missing totals from the read and write parts
            for (PortCapability pc: mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : (w == null ? r : r.add(w, _c)));
                }
            }
        
        
            // Concurrent first calls can each build a table; whichever set runs last is the one
            // kept.
            this._dpRef.set(mdyn);

        }

        return mdyn;

    }

    @Override
    public Latency getNonFloppedLatency() {
        // The latency is the slowest sub-macro's latency plus one. For example, sub-latencies of
        // 2, 3 and 1 give 3 + 1 = 4.
        return AlgoUtils.add(
                AlgoUtils.max(
                        type1.getLatency(), type2.getLatency(), type3.getLatency()
                ),
                1
        );
    }

    @Override
    public String toString() {
        // The text includes the cache references, so it differs depending on whether the hash or
        // the power table has been computed yet.
        return "MM_8Cor1A_C82("
                + "type1=" + type1 + ", "
                + "type1_n=" + type1_n + ", "
                + "type2=" + type2 + ", "
                + "type2_n=" + type2_n + ", "
                + "type3=" + type3 + ", "
                + "type3_n=" + type3_n + ", "
                + "n=" + n + ", "
                + "ws=" + ws + ", "
                + "bP=" + bP + ", "
                + "p=" + p + ", "
                + "wP=" + wP + ", "
                + "numBanks=" + this.getNumBanks() + ", "
                + "gateCount=" + this.getGateCount() + ", "
                + "_types=" + this._types + ", "
                + "_hashCodeRef=" + this._hashCodeRef + ", "
                + "_dpRef=" + this._dpRef
                + ")";
    }

    @Override
    public NumBanks getNumBanks() {
        // Returns the constructor argument as given, which may be null.
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }

}
