/*
 * Models a composite macro made of three sub-macro types with counts, and gives
 * per-port-capability dynamic power and latency derived from those sub-macros. The constructor
 * stores each type with its count in an ordered map, which alone determines equality and the
 * lazily cached hash. On its first call, getMacroDynamicPower combines each sub-macro's 1R and 1W
 * breakups into totals for NOOP, 1R, 1W to 4W and 1R1W to 1R4W, then stores the result in an
 * atomic reference. That reference is added to the parent's list of references to clean up before
 * reporting.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.algo.common.AlgoUtils.add;
import static com.lorravik.estimator.algo.common.AlgoUtils.dpb;
import static com.lorravik.estimator.algo.common.AlgoUtils.max;
import static com.lorravik.estimator.algo.common.AlgoUtils.mult;
import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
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

public class MM_1R4W_A211 extends MM_1R4W_ABSTRACT implements MacroLike {

    /**
     * All three slots hold a single MacroLike; each one is passed to dpb and asked for its
     * latency.
     */
    private final MacroLike type1;
    private final int type1_n;
    /**
     * Static role labels per slot; type2 is the only slot with two roles, BASE and SPARE.
     */
    public final static Roles type1_roles = new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public final static Roles type2_roles = new Roles("BASE", "SPARE");
    private final MacroLike type3;
    private final int type3_n;
    public final static Roles type3_roles = new Roles("MT");
    /**
     * n, m, ws, bP, wPP, wP and p are assigned in the constructor and read in this class only by
     * toString.
     */
    private final BankCount n;
    private final BankCount m;
    private final WordsArray ws;
    private final Bits bP;
    private final Words wPP;
    private final Words wP;
    private final Bits p;
    private final NumBanks numBanks;
    private final Double gateCount;
    /**
     * Slot name to (macro, count), inserted as type1, type2, type3; equals and hashCode compare
     * nothing else, so the fields passed to the parent do not affect identity.
     */
    private final LinkedHashMap<String,Pair<Object,Integer>> _types;
    /**
     * Set on the first hashCode call and returned afterwards without checking, so the map must not
     * change once it has been hashed.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
    /**
     * Empty until getMacroDynamicPower first runs; allRefsToCleanupBeforeReporting exposes it.
     */
    private final AtomicReference<MacroDynamicPower> _dpRef = 
        new AtomicReference<MacroDynamicPower>();

    @Override public String getAlgo() {
        return "1R4W_A211";
    }
    @Override public String getActualAlgo() {
        return "1R4W_A211";
    }

    /**
     * Adds the power cache to the parent's references.
     */
    @Override public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret =
            Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    @Override public int hashCode() {
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact runtime classes, so instances of any other class with the same types map
        // are not equal to this one.
        if (getClass() != obj.getClass())
            return false;
        MM_1R4W_A211 other = (MM_1R4W_A211) obj;
        return _types.equals(other._types);
    }
    /**
     * f, w and b go to the parent constructor; the macros and counts are stored as fields and also
     * entered into _types.
     */
    public MM_1R4W_A211(
            AlgoRunner _ar,AlgoContext _ax,
            Frequency f, Words w, Bits b,
            BankCount n, BankCount m,
            WordsArray ws,
            Bits bP,
            Words wPP,Words wP,Bits p,
            NumBanks numBanks, Double gateCount,
            MacroLike type1,int type1_n,
            MacroLike type2,int type2_n,
            MacroLike type3,int type3_n) {
        super(_ar,_ax,f,w,b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.n=n;
        this.m=m;
        this.ws = ws;
        this.bP=bP;
        this.wPP=wPP;
        this.wP=wP;
        this.p=p;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        this._types = Utils.newLinkedHashMap();
        this._types.put("type1", new Pair<Object,Integer>(type1, type1_n));
        this._types.put("type2", new Pair<Object,Integer>(type2, type2_n));
        this._types.put("type3", new Pair<Object,Integer>(type3, type3_n));
    }

    @Override public LinkedHashMap<String,Pair<Object,Integer>> types() {
        return _types;
    }

    /**
     * Concurrent first callers may each build a result; the later set replaces the earlier one.
     */
    @Override public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();

            CellCountBreakup _c = getCellCountBreakup();
            // NOOP is a breakup made from the cell counts alone.
            mdyn.addForTotal(portCap("NOOP"), new DynamicPowerBreakup(_c));
            // dpb takes a sub-macro, a capability name and _c; the resulting breakups are combined
            // below with the same _c.
            DynamicPowerBreakup RB = dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = dpb(type1, "1W", _c);
            DynamicPowerBreakup RC = dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = dpb(type2, "1W", _c);
            DynamicPowerBreakup RS = dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = dpb(type3, "1W", _c);

            DynamicPowerBreakup mb = max(WB,WC);

            // 1R is max(RB,RC) + RS.
            mdyn = mdyn.addForTotal(portCap("1R"),
                add(max(RB,RC), RS, _c)
            );

            // 1W is max(WB,WC) + RS, with no WS term.
            mdyn = mdyn.addForTotal(portCap("1W"),
                add(max(WB,WC),RS,_c)
            );

            // For k writes, the max and RS terms are multiplied by k and WS by k−1; with WB=5,
            // WC=3, RS=2 and WS=1 as plain numbers, 2W = 10 + 4 + 1 = 15.
            mdyn = mdyn.addForTotal(portCap("2W"),
                add(
                    add(
                        mult(2, max(WB,WC), _c),
                        mult(2, RS, _c), _c),
                    WS, _c
                )
            );

            // k=3: 3·max(WB,WC) + 3·RS + 2·WS; with the numbers above, 15 + 6 + 2 = 23.
            mdyn = mdyn.addForTotal(portCap("3W"),
                add(
                    add(
                        mult(3, max(WB,WC), _c),
                        mult(3, RS, _c), _c),
                    mult(2, WS, _c), _c
                )
            );

            // k=4: 4·max(WB,WC) + 4·RS + 3·WS; with the numbers above, 20 + 8 + 3 = 31.
            mdyn = mdyn.addForTotal(portCap("4W"),
                add(
                    add(
                        mult(4, max(WB,WC), _c),
                        mult(4, RS, _c), _c),
                    mult(3, WS, _c), _c
                )
            );

            // The 1RkW pattern with k=1, so WS is multiplied by zero and left out: max(RB,RC) +
            // max(WB,WC) + RS + RS.
            mdyn = mdyn.addForTotal(portCap("1R1W"),
                add(
                    add(
                        add(
                            max(RB,RC),
                            mult(1, max(WB,WC), _c), _c),
                        RS,
                        _c
                    ),
                    RS,
                    _c
                )
            );

            // 1RkW is max(RB,RC) + RS + k·max(WB,WC) + k·RS + (k−1)·WS; here k=2, so WS appears
            // once.
            mdyn = mdyn.addForTotal(portCap("1R2W"),
                add(
                    add(
                        add(
                            add(
                                max(RB,RC),
                                mult(2, max(WB,WC), _c), _c),
                            RS,
                            _c
                        ),
                        mult(2, RS, _c),
                        _c
                    ),
                    WS, _c)
            );

            // k=3: WS is multiplied by 2; with RB=4, RC=6 and the numbers above, 6 + 15 + 2 + 6 +
            // 2 = 31.
            mdyn = mdyn.addForTotal(portCap("1R3W"),
                add(
                    add(
                        add(
                            add(
                                max(RB,RC),
                                mult(3, max(WB,WC), _c), _c),
                            RS,
                            _c
                        ),
                        mult(3, RS, _c),
                        _c
                    ),
                    mult(2, WS, _c), _c)
            );

            // k=4: WS is multiplied by 3.
            mdyn = mdyn.addForTotal(portCap("1R4W"),
                add(
                    add(
                        add(
                            add(
                                max(RB,RC),
                                mult(4, max(WB,WC), _c), _c),
                            RS,
                            _c
                        ),
                        mult(4, RS, _c),
                        _c
                    ),
                    mult(3, WS, _c), _c)
            );

            // derive any missing total from its read and write parts
            for (PortCapability pc : mdyn.portCapSet()) {
                // Fills a total only where none is set, using the read part, the write part or
                // their sum; if both are null, a null total is stored.
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc,
                        r == null ? w : w == null ? r : r.add(w,_c));
                }
            }

            // Later calls return this cached object directly.
            _dpRef.set(mdyn);
        }

        return mdyn;
    }
    @Override public Latency getNonFloppedLatency() {
        // The larger of the type1 and type2 latencies, plus type3's latency.
        return add(max(type1.getLatency(),type2.getLatency()),type3.getLatency());
    }
    /**
     * Reads numBanks and gateCount through their getters and prints the cache references
     * themselves rather than their contents.
     */
    @Override public String toString() {
        return
            "MM_1R4W_A211(type1=" + this.type1 + ", type1_n=" + this.type1_n +
                ", type2=" + this.type2 + ", type2_n=" + this.type2_n +
                ", type3=" + this.type3 + ", type3_n=" + this.type3_n +
                ", n=" + this.n + ", m=" + this.m +
                ", ws=" + this.ws + ", bP=" + this.bP + ", wPP=" + this.wPP +
                ", wP=" + this.wP + ", p=" + this.p + ", numBanks=" + this.getNumBanks() +
                ", gateCount=" + this.getGateCount() + ", _types=" + this._types +
                ", _hashCodeRef=" + this._hashCodeRef +
                ", _dpRef=" + this._dpRef + ")";
    }

    @Override public NumBanks getNumBanks() {
        return numBanks;
    }
    @Override public Double getGateCount() {
        return gateCount;
    }
}
