/*
 * Estimates a 1R4W memory macro made of a type1 base bank array, a type2 macro with base and spare
 * roles, and a type3 MT macro. The constructor stores each sub-macro with its count in the ordered
 * map _types, and equals and hashCode depend only on that map. getMacroDynamicPower combines the
 * read and write costs of the three kinds into a per-port-capability power table. It builds the
 * table once and caches it in _dpRef, which allRefsToCleanupBeforeReporting exposes for resetting.
 * Every entry charges the larger of the type1 and type2 costs plus type3 read and write terms that
 * grow with the number of writes. Latency is the slower of type1 and type2 plus type3.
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

/**
 *  1R4W macro built from base banks (type1), a base/spare bank (type2) and an MT macro (type3).
 **/
public class MM_1R4W_A209 extends MM_1R4W_ABSTRACT implements MacroLike {

    /**
     * Base bank array; its read and write costs are always taken together with type2's through a
     * max, never summed with them.
     */
    private final MacroArray<MacroLike> type1;
    /**
     * Counts are stored with their sub-macro in _types, so they affect equals and hashCode but no
     * power or latency value here.
     */
    private final int type1_n;
    /**
     * Role tags per sub-macro kind: type1 is BASE, type2 is BASE and SPARE, and type3 is MT; they
     * are public constants that this class never reads.
     */
    public static final Roles type1_roles =
            new Roles("BASE");
    private final MacroLike type2;
    private final int type2_n;
    public static final Roles type2_roles =
            new Roles("BASE", "SPARE");
    private final MacroLike type3;
    private final int type3_n;
    public static final Roles type3_roles =
            new Roles("MT");
    /**
     * n, ws, bP, wP and p are read only by toString; numBanks and gateCount are also returned by
     * their getters.
     */
    private final BankCount n;
    private final WordsArray ws;
    private final Bits bP;
    private final Words wP;
    private final Bits p;
    private final NumBanks numBanks;
    /**
     * Boxed, so it may be null; it is stored as passed and returned unchanged by getGateCount.
     */
    private final Double gateCount;

    @Override
    public String getAlgo() {
        return "1R4W_A209";
    }

    @Override
    public String getActualAlgo() {
        return "1R4W_A209";
    }

    /**
     * Adds the power cache to the parent's list; once a caller sets it back to null, the next
     * getMacroDynamicPower call recomputes every entry from the sub-macros.
     */
    @Override
    public List<
            AtomicReference<?>
            > allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * Ordered map from "type1", "type2", "type3" to (sub-macro, count), filled once in the
     * constructor and the sole basis for equality and hashing.
     */
    private final LinkedHashMap<
            String,
            Utils.Pair<
            Object,
            Integer
            >
            > _types;

    @Override
    public LinkedHashMap<
            String,
            Utils.Pair<
            Object,
            Integer
            >
            > types() {
        return _types;
    }

    @Override
    public int hashCode() {
        // The hash is computed lazily from _types and cached; concurrent first calls compute the
        // same number from the same map, so the order of the stores does not matter.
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
        // Exact class match, so subclass instances never compare equal to this class even when
        // their _types match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1R4W_A209 other = (MM_1R4W_A209) obj;
        return _types.equals(other._types);
    }

    /**
     * Here wP comes before p, and gateCount sits between numBanks and type1; the parent gets only
     * f, w and b, and nothing is validated.
     */
    public MM_1R4W_A209(
            AlgoRunner _ar,
            AlgoContext _ax,
            Frequency f, // total frequency
            Words w, //total words
            Bits b, //total bits
            BankCount n, // bank count
            WordsArray ws, // per bank words
            Bits bP, // bits per bank
            Words wP, // pebble words
            Bits p, // pebble, splice factor 
            NumBanks numBanks, //number banks
            Double gateCount,
            MacroArray<MacroLike> type1,
            int type1_n,
            MacroLike type2,
            int type2_n,
            MacroLike type3,
            int type3_n
    ) {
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
        this.wP = wP;
        this.p = p;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        this._types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<>(type1, type1_n));
        _types.put("type2", new Utils.Pair<>(type2, type2_n));
        _types.put("type3", new Utils.Pair<>(type3, type3_n));

    }
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Computed on first call and cached; later calls reuse it until _dpRef is reset.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // RB and WB are type1's read and write costs, RC and WC are type2's, and RS and WS
            // belong to the type3 MT stage.
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            DynamicPowerBreakup WB = AlgoUtils.dpb(type1, "1W", _c);
            DynamicPowerBreakup RC = AlgoUtils.dpb(type2, "1R", _c);
            DynamicPowerBreakup WC = AlgoUtils.dpb(type2, "1W", _c);
            DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = AlgoUtils.dpb(type3, "1W", _c);
            DynamicPowerBreakup WBC = AlgoUtils.max(WB, WC);

            // A read costs the larger of the two bank reads plus one type3 read; with max(RB,RC) =
            // 5 and RS = 2, 1R = 7.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"),
                AlgoUtils.add(
                    AlgoUtils.max(RB,
                            RC),
                    RS
                    , _c)
            );
            // 1W is max(WB,WC) + RS with no WS term. The kW entries below follow k·max(WB,WC) +
            // k·RS + (k−1)·WS, which gives this same value at k = 1. With max(WB,WC) = 4, RS = 2
            // and WS = 3: 1W = 6, 2W = 8 + 4 + 3 = 15, 3W = 12 + 6 + 6 = 24 and 4W = 16 + 8 + 9 =
            // 33.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"),
            AlgoUtils.add(
                    AlgoUtils.max(WB,
                            WC),
                    RS, _c)
                    );
            //2W: 2 x max(WB, WC), 2RS and WS
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),
                    AlgoUtils.
                            add(
                                    AlgoUtils.add(
                            AlgoUtils.mult(2,
                                    AlgoUtils.max(WB,
                                            WC), _c),
                            AlgoUtils.mult(2, RS, _c),
                            _c
                    ),
                            WS, _c)
            );
            //3W: 3 x max(WB, WC), 3RS and 2WS
            mdyn = mdyn.addForTotal(PortCapability.portCap("3W"),
                    AlgoUtils
                            .add(
                                            AlgoUtils.add(
                                                    AlgoUtils.mult(3,
                                                            AlgoUtils.max(WB,
                                                                    WC), _c),
                                                    AlgoUtils.mult(3, RS, _c),
                                                    _c
                                            ),
                                            AlgoUtils.mult(2,
                                                    WS, _c
                                            ), _c)
            );
            //4W: 4 x max(WB, WC), 4RS and 3WS
            mdyn = mdyn.addForTotal(PortCapability.portCap("4W"),
                    AlgoUtils
                            .add(
                                            AlgoUtils.add(
                                                    AlgoUtils.mult(4,
                                                            AlgoUtils.max(WB,
                                                                    WC), _c),
                                                    AlgoUtils.mult(4, RS, _c),
                                                    _c
                                            ),
                                            AlgoUtils.mult(3,
                                                    WS, _c), _c)
            );
            // 1R1W is max(RB,RC) + max(WB,WC) + RS + RS, and the multiply by 1 leaves the write
            // term unchanged. It equals the 1R entry plus the 1W entry: with the numbers above, 5
            // + 4 + 2 + 2 = 13 = 7 + 6.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
                    AlgoUtils
                            .add(
                                    AlgoUtils.add(
                                            AlgoUtils.
                                                    add(
                                                            AlgoUtils.max(RB,
                                                                    RC),
                                                            AlgoUtils.mult(1, AlgoUtils.max(WB, WC), _c), _c
                                                    ),
                                            RS, _c),
                                    RS, _c)
            );
            // Each 1RkW entry is max(RB,RC) + k·max(WB,WC) + (k+1)·RS + (k−1)·WS, which is the 1R
            // entry plus the kW entry. For k = 2 this gives 5 + 8 + 2 + 4 + 3 = 22 = 7 + 15.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"),
                    AlgoUtils
                            .add(
                                    AlgoUtils.add(
                                            AlgoUtils.add(
                                                    AlgoUtils.
                                                            add(
                                                                    AlgoUtils.max(RB,
                                                                            RC),
                                                                    AlgoUtils.mult(2, AlgoUtils.max(WB, WC), _c), _c
                                                            ),
                                                    RS, _c),
                                            AlgoUtils.mult(2, RS, _c),
                                            _c
                                    ), WS, _c)
            );
            // For k = 3: 5 + 12 + 2 + 6 + 6 = 31, matching 1R (7) plus 3W (24).
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"),
                    AlgoUtils
                            .add(
                                    AlgoUtils.add(
                                            AlgoUtils.add(
                                                    AlgoUtils.
                                                            add(
                                                                    AlgoUtils.max(RB,
                                                                            RC),
                                                                    AlgoUtils.mult(3, AlgoUtils.max(WB, WC), _c), _c
                                                            ),
                                                    RS, _c),
                                            AlgoUtils.mult(3, RS, _c),
                                            _c
                                    ), AlgoUtils.mult(2, WS, _c), _c)
            );
            // For k = 4: 5 + 16 + 2 + 8 + 9 = 40, matching 1R (7) plus 4W (33); this is the
            // macro's full-port capability.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"),
                    AlgoUtils
                                .add(
                                    AlgoUtils.add(
                                        AlgoUtils.add(
                                                AlgoUtils.
                                                        add(
                                            AlgoUtils.max(RB,
                                                    RC),
                                                        AlgoUtils.mult(4, AlgoUtils.max(WB, WC), _c), _c
                                                ),
                                                RS, _c),
                                        AlgoUtils.mult(4, RS, _c),
                                        _c
                                ), AlgoUtils.mult(3, WS, _c), _c)
            );

            // Backfills any capability that has read or write parts but no total: one side alone
            // when the other is null, and otherwise their sum.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null
                            ? w
                            : w == null
                            ? r
                            : r.add(w, _c));
                }
            }
            // Stored only after every entry is filled; if two threads build the table at once, the
            // later set replaces the earlier one.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        return AlgoUtils
                .add(
                        AlgoUtils.max(
                                type1.getLatency(),
                                type2.getLatency()
                        ),
                        type3.getLatency()
                );
    }

    @Override
    public String toString() {
        // Includes gateCount through its getter and prints the cache reference objects themselves.
        return "MM_1R4W_A209(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", wP=" + this.wP + ", p=" + this.p + ", numBanks=" + this.getNumBanks() + ", gateCount=" + this.getGateCount() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks() {
        return this.numBanks;
    }

    /**
     * Returns the value given to the constructor, which may be null.
     */
    @Override
    public Double getGateCount() {
        return this.gateCount;
    }

}
