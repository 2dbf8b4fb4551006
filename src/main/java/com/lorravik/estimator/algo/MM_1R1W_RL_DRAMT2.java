/*
 * Models a 1R1W macro built from four sub-macros, type1 to type4, each held with an instance
 * count, and derives its dynamic power and latency from theirs. The four (macro, count) pairs are
 * also copied into an ordered map, and only that map decides equality and the cached hash. Dynamic
 * power is built on the first request from the per-port figures of the sub-macros. It is then kept
 * in an atomic reference that is also handed out for cleanup before reporting. Whether type2
 * counts at all depends on whether r compares equal to zero.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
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

import lombok.ToString;

@ToString
public class MM_1R1W_RL_DRAMT2 extends MM_1R1W_ABSTRACT implements MacroLike {
    private final MacroLike type1;
    private final int type1_n;
    /**
     * Only type1 carries the BASE role; the roles of type2 to type4 are all UNDEFINED.
     */
    public static final Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles = new Roles("UNDEFINED");
    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles = new Roles("UNDEFINED");
    private final MacroLike type4;
    private final int type4_n;
    public static final Roles type4_roles = new Roles("UNDEFINED");

    private final Words wb;
    private final Bits bP;
    private final BankCount n;
    private final Words wp;
    private final Words wr;
    private final BankCount r;
    private final Bits p;
    private final NumBanks numBanks;

    /**
     * Insertion-ordered map from type1..type4 to (macro, count). equals and hashCode read only
     * this map, so fields such as wb, numBanks or the frequency given to super never affect
     * equality.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    @Override
    public String getAlgo() {
        return "1R1W_RL_DRAMT2";
    }

    @Override
    public String getActualAlgo() {
        return "1R1W_RL_DRAMT2";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * Lazily filled cache of _types.hashCode(). A race can at most compute and store the same
     * value twice. The cached value stays right only while the map's entries keep their hashes.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    @Override
    public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1R1W_RL_DRAMT2 other = (MM_1R1W_RL_DRAMT2) obj;
        return _types.equals(other._types);
    }

    /**
     * Memo for getMacroDynamicPower, added to the cleanup list by allRefsToCleanupBeforeReporting.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    public MM_1R1W_RL_DRAMT2(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits, Words wb, Bits bP, BankCount n, Words wp, Words wr, BankCount r, Bits p,
            NumBanks numBanks, MacroLike type1, int type1_n, MacroLike type2, int type2_n, MacroLike type3, int type3_n, MacroLike type4, int type4_n) {
        super(ar, ax, frequency, words, bits);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.type4 = type4;
        this.type4_n = type4_n;
        this.wb = wb;
        this.bP = bP;
        this.n = n;
        this.wp = wp;
        this.wr = wr;
        this.r = r;
        this.p = p;
        this.numBanks = numBanks;

        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
        this._types.put("type2", new Utils.Pair<Object, Integer>(type2, type2_n));
        this._types.put("type3", new Utils.Pair<Object, Integer>(type3, type3_n));
        this._types.put("type4", new Utils.Pair<Object, Integer>(type4, type4_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return this._types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = this._dpRef.get();

        // Built once; later calls return the stored object, so the sub-macros' figures must not
        // change after the first call.
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();

            CellCountBreakup _c = getCellCountBreakup();

            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // type4 (RS/WS) and type3 (RC/WC) writes are weighted by two through AlgoUtils.mult,
            // while reads are taken once.
            DynamicPowerBreakup RS = AlgoUtils.dpb(type4, "1R", _c);
            DynamicPowerBreakup WS = AlgoUtils.mult(2, AlgoUtils.dpb(type4, "1W", _c), _c);

            DynamicPowerBreakup RC = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.mult(2, AlgoUtils.dpb(type3, "1W", _c), _c);

            // When r is zero only type1 counts; otherwise the AlgoUtils.max of the type1 and type2
            // figures is used, for reads here and for writes on the next line.
            DynamicPowerBreakup RB = (ArithUtils.compare(r, 0) == 0) ? AlgoUtils.dpb(type1, "1R", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type2, "1R", _c));
            DynamicPowerBreakup WB = (ArithUtils.compare(r, 0) == 0) ? AlgoUtils.dpb(type1, "1W", _c) : AlgoUtils.max(AlgoUtils.dpb(type1, "1W", _c), AlgoUtils.dpb(type2, "1W", _c));

            // 1R pays RS + RB + RC. 1W pays RS + RC plus the larger of WB and WC, so a write also
            // charges the type4 and type3 reads.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), AlgoUtils.add(AlgoUtils.add(RS, RB, _c), RC, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), AlgoUtils.add(AlgoUtils.add(RS, RC, _c), AlgoUtils.max(WB, WC), _c));
            // 1R1W sums 2·RS + 2·RC + RB + WB + WS + WC. Treating each breakup as one number,
            // RS=1, RC=1, RB=3, WB=3 and type4 and type3 writes of 1 give WS=2 and WC=2, so the
            // total is 2+2+3+3+2+2=14.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"), AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), AlgoUtils.mult(2, RC, _c), _c), RB, _c), WB, _c), WS, _c), WC, _c));

            // Fills a missing total from the parts: read alone when write is null, write alone
            // when read is null, else read.add(write).
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);

                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }

            this._dpRef.set(mdyn);
        }

        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Worst of the sub-macro latencies. When r is zero, type2 is replaced by a zero latency,
        // so it cannot raise the result.
        return AlgoUtils.max(this.type1.getLatency(), (ArithUtils.compare(this.r, 0) == 0) ? AlgoUtils.lat(0) : this.type2.getLatency(), this.type3.getLatency(), this.type4.getLatency());
    }

    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }
}
