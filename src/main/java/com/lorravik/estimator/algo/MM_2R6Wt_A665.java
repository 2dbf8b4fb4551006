/*
 * Models a 2R6Wt memory macro assembled from three sub-macros: an array of base macros (type1) and
 * two single macros (type2, type3), each with a count. The constructor records all three, with
 * their counts, in an ordered map that alone drives equals and the cached hashCode. Dynamic power
 * is built once from each sub-macro's one-read and one-write figures and combined into read and
 * write costs for capabilities up to 2R2W. The result is cached in an atomic reference listed for
 * clearing before reporting. Latency is the slowest sub-macro's latency plus 1.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

/**
 * Macro for algo "2R6Wt_A665", built from an array of base macros (type1)
 * and two further macros (type2, type3).
 */
public class MM_2R6Wt_A665 extends MM_2R6Wt_ABSTRACT
        implements MacroLike  // 2R6Wt
{
    private final MacroArray<MacroLike> type1;
    private final int type1_n;
    /**
     * Role tags are published per sub-macro slot: type1 is tagged BASE, and the other two slots
     * are tagged UNDEFINED.
     */
    public final static Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public final static Roles type2_roles = new Roles("UNDEFINED");
    private final MacroLike type3;
    private final int type3_n;
    public final static Roles type3_roles = new Roles("UNDEFINED");
    private final BankCount n;
    private final WordsArray ws;

    private final Bits p;
    private final Words wP;

    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * The constructor fixes the insertion order as type1, type2, type3; only these sub-macros and
     * their counts affect equals and hashCode.
     */
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    public String getAlgo() {
        return "2R6Wt_A665";
    }

    public String getActualAlgo() {
        return "2R6Wt_A665";
    }

    /**
     * Adds the power cache, so resetting it to null makes the next getMacroDynamicPower call
     * rebuild the table.
     */
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }


    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }


    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so subclass instances never compare equal to this class.
        if (getClass() != obj.getClass()) return false;
        MM_2R6Wt_A665 other = (MM_2R6Wt_A665) obj;
        return _types.equals(other._types);
    }

    public MM_2R6Wt_A665(AlgoRunner ar, AlgoContext ax,
                         Frequency frequency, Words words, Bits bits,
                         BankCount n,
                         WordsArray ws,
                         Bits p,
                         Words wP,
                         NumBanks numBanks,
                         Double gateCount,
                         MacroArray<MacroLike> type1, int type1_n,
                         MacroLike type2, int type2_n,
                         MacroLike type3, int type3_n) {
        super(ar, ax, frequency, words, bits);

        this.type1 = type1;
        this.type1_n = type1_n;

        this.type2 = type2;
        this.type2_n = type2_n;

        this.type3 = type3;
        this.type3_n = type3_n;

        this.n = n;
        this.ws = ws;

        this.p = p;
        this.wP = wP;

        this.numBanks = numBanks;
        this.gateCount = gateCount;

        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Pair(type1, type1_n));

        this._types.put("type2", new Pair(type2, type2_n));

        this._types.put("type3", new Pair(type3, type3_n));
    }

    public LinkedHashMap<String, Pair<Object, Integer>> types() {
        return _types;
    }

    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();


            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
            // RS, RB and RC are single reads of type3, type1 and type2. The write costs are
            // scaled: WS is 4 type3 writes, WB is 2 type1 writes and WC is 3 type2 writes.
            DynamicPowerBreakup RS = dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = mult(4, dpb(type3, "1W", _c), _c);
            DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = mult(2, dpb(type1, "1W", _c), _c);
            DynamicPowerBreakup RC = dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = mult(3, dpb(type2, "1W", _c), _c);

            // One logical read touches one read in each of the three sub-macros, and two reads
            // cost exactly twice that.
            DynamicPowerBreakup g1R_G = add(add(RS, RC, _c), RB, _c);
            DynamicPowerBreakup g2R_G = mult(2, g1R_G, _c);

            // One logical write also reads type3 and type2 alongside their writes, plus the type1
            // writes; with type3 1R=a, 1W=b, type2 1R=c, 1W=d and type1 1W=e, g1W_G =
            // a+4b+c+3d+2e.
            DynamicPowerBreakup g1W_G = add(add(add(add(RS, WS, _c), RC, _c), WC, _c), WB, _c);
            // The second write doubles only the type3 and type2 reads and the type1 writes, giving
            // g2W_G = 2a+4b+2c+3d+4e rather than twice g1W_G.
            DynamicPowerBreakup g2W_G = add(add(add(add(mult(2, RS, _c), WS, _c), mult(2, RC, _c), _c), WC, _c), mult(2, WB, _c), _c);

            // Capabilities run only up to two reads and two writes; read parts come from g1R_G or
            // g2R_G and write parts from g1W_G or g2W_G, with null for an absent port kind, so
            // "1R2W" maps to g1R_G and g2W_G.
            mdyn = mdyn.addForRead(portCap("1R"), g1R_G);
            mdyn = mdyn.addForWrite(portCap("1R"), null);
            mdyn = mdyn.addForRead(portCap("2R"), g2R_G);
            mdyn = mdyn.addForWrite(portCap("2R"), null);
            mdyn = mdyn.addForRead(portCap("1W"), null);
            mdyn = mdyn.addForWrite(portCap("1W"), g1W_G);
            mdyn = mdyn.addForRead(portCap("2W"), null);
            mdyn = mdyn.addForWrite(portCap("2W"), g2W_G);
            mdyn = mdyn.addForRead(portCap("1R1W"), g1R_G);
            mdyn = mdyn.addForWrite(portCap("1R1W"), g1W_G);
            mdyn = mdyn.addForRead(portCap("1R2W"), g1R_G);
            mdyn = mdyn.addForWrite(portCap("1R2W"), g2W_G);
            mdyn = mdyn.addForRead(portCap("2R1W"), g2R_G);
            mdyn = mdyn.addForWrite(portCap("2R1W"), g1W_G);
            mdyn = mdyn.addForRead(portCap("2R2W"), g2R_G);
            mdyn = mdyn.addForWrite(portCap("2R2W"), g2W_G);

            // fill in missing totals from the read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // A missing total becomes the single non-null part or the sum of both; "2W" gets
                // just g2W_G, while "2R1W" gets g2R_G added to g1W_G.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }
            _dpRef.set(mdyn);
        }
        return mdyn;
    }


    public Latency getNonFloppedLatency() {
        // Slowest of the three sub-macros plus 1; latencies 2, 4 and 3 give 4 + 1 = 5.
        return add(max(type1.getLatency(), type2.getLatency(), type3.getLatency()), 1);
    }


    public String toString() {

        return "MM_2R6Wt_A665(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    public NumBanks getNumBanks() {
        return this.numBanks;
    }

    public Double getGateCount() {
        return this.gateCount;
    }
}
