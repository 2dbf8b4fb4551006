/*
 * Estimates a 1R4W memory macro made of three sub-macro kinds: a type1 bank array, a type2 macro
 * and a type3 stage. The constructor records each sub-macro with its count in the ordered map
 * _types, and equals and hashCode depend only on that map. getMacroDynamicPower builds a table of
 * dynamic power per port capability on its first call and caches it in _dpRef.
 * allRefsToCleanupBeforeReporting exposes that cache so it can be reset. Both power and latency
 * charge the type3 stage plus the larger of type1 and type2.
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
 *  1R4W macro: every access goes through the type3 stage plus the larger of the type1/type2 banks.
 **/
public class MM_1R4W_1p_MT extends MM_1R4W_ABSTRACT implements MacroLike {

    /**
     * Bank array sub-macro; its costs and latency are always weighed against type2's through a
     * max, never summed with them.
     */
    private final MacroArray<MacroLike> type1;
    /**
     * Counts paired with each sub-macro in _types, so they take part in equals and hashCode; no
     * power or latency formula here reads them.
     */
    private final int type1_n;
       /**
        * Role tags for each sub-macro kind, kept as public constants and not read anywhere in this
        * class.
        */
       public static final Roles type1_roles =
               new Roles("BASE");
       private final MacroLike type2;
       private final int type2_n;
       public static final Roles type2_roles =
               new Roles("BASE");
       private final MacroLike type3;
       private final int type3_n;
       public static final Roles type3_roles =
               new Roles("UNDEFINED");
       /**
        * n, ws, bP, p and wP are read only by toString here; numBanks is also returned by
        * getNumBanks.
        */
       private final BankCount n;
       private final WordsArray ws;
       private final Bits bP;
       private final Bits p;
       private final Words wP;
       private final NumBanks numBanks;

    /**
     * getAlgo and getActualAlgo return the same fixed name.
     */
    @Override
    public String getAlgo() {
        return "1R4W_1p_MT";
    }

    @Override
    public String getActualAlgo() {
        return "1R4W_1p_MT";
    }

    /**
     * Adds the power cache to the parent's list; if a caller sets it back to null, the next
     * getMacroDynamicPower call rebuilds the table from the sub-macros.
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
     * constructor and the only input to equality and hashing.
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
        // The hash is computed lazily and cached; two threads racing here both derive it from the
        // same map, so either store leaves the same number.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;}
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass never equals this one even when its
        // _types are equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_1R4W_1p_MT other = (MM_1R4W_1p_MT) obj;
        return _types.equals(other._types);
    }

    /**
     * Stores arguments as given without checks; the parent receives f, w and b, and _types is
     * filled in type1, type2, type3 order, which fixes its iteration order.
     */
    public MM_1R4W_1p_MT(
            AlgoRunner _ar,
            AlgoContext _ax,
            Frequency f, // total frequency
            Words w, //total words
            Bits b, //total bits
            BankCount n, // bank count
            WordsArray ws, // per bank words
            Bits bP, // bits per bank
            Bits p, // pebble, splice factor 
            Words wP, // pebble words
            NumBanks numBanks, //number banks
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
        this.p = p;
        this.wP = wP;
        this.numBanks = numBanks;
        this._types = Utils.newLinkedHashMap();
        _types.put( "type1", new Utils.Pair<>(type1, type1_n));
        _types.put( "type2", new Utils.Pair<>(type2, type2_n));
        _types.put( "type3", new Utils.Pair<>(type3, type3_n));

    }
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<>();

    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();
    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        // Built once and cached; later calls return the same table until _dpRef is cleared.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // RS and WS are the type3 stage's read and write costs; RB and WB take the larger of
            // the type1 and type2 costs for the same operation.
            DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
            DynamicPowerBreakup WS = AlgoUtils.dpb(type3, "1W", _c);
            DynamicPowerBreakup RB = AlgoUtils.max(
                    AlgoUtils.dpb(type1, "1R", _c),
                    AlgoUtils.dpb(type2, "1R", _c)
            );
            // A single read costs RS + RB, while a single write costs RS + WS + WB, so each write
            // pays for both a type3 read and a type3 write.
            DynamicPowerBreakup WB = AlgoUtils.max(
                    AlgoUtils.dpb(type1, "1W", _c),
                    AlgoUtils.dpb(type2, "1W", _c)
            );

//1R
            DynamicPowerBreakup t1R = AlgoUtils.add(
                    RS,

                    RB , _c);

//1W
            DynamicPowerBreakup t1W = AlgoUtils.add(
                    AlgoUtils.add(
                            RS,
                            WS, _c),
                    WB , _c);
//1W 1R
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), t1R);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), t1W);
            // Write-only capabilities scale the single write linearly: with t1W = 7, 2W = 14, 3W =
            // 21 and 4W = 28.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"),
                    AlgoUtils.mult(
                            2,
                            t1W, _c
                    )
                    );
            mdyn = mdyn.addForTotal(PortCapability.portCap("3W"),
                    AlgoUtils.mult(
                            3,
                            t1W, _c
                    )
                    );
            mdyn = mdyn.addForTotal(PortCapability.portCap("4W"),
                    AlgoUtils.mult(
                            4,
                            t1W, _c
                    )
                    );
            // Mixed capabilities add one t1R to k writes; with t1R = 5 and t1W = 7, 1R1W = 12,
            // 1R2W = 5 + 14 = 19 and 1R4W = 5 + 28 = 33.
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),
                    AlgoUtils.add(
                            t1R,
                            t1W, _c
                    )
                    );
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"),
                    AlgoUtils.add(
                            t1R,
                            AlgoUtils.mult(2, t1W, _c), _c
                    ));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"),
                    AlgoUtils.add(
                            t1R,
                            AlgoUtils.mult(3, t1W, _c), _c)
                    );
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"),
                    AlgoUtils.add(
                            t1R,
                            AlgoUtils.mult(4, t1W, _c), _c)
                    );

            // Fills any capability still lacking a total: the write part alone if there is no read
            // part, the read part alone if there is no write part, and otherwise read plus write.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r==null?
                            w:
                            w==null?
                                    r:
                                    r.add(w, _c));
                }
            }
            // Published only after the table is complete; two concurrent first callers may each
            // build one, and the later set wins.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }
    @Override
    public Latency getNonFloppedLatency() {
        return
        AlgoUtils
                .add(
                        type3.getLatency(),
                AlgoUtils.max(
                    type1.getLatency() ,
                    type2.getLatency()
                ));
    }

    @Override
    public String toString() {
        // Prints every field, including the cache reference objects themselves rather than only
        // their values.
        return "MM_1R4W_1p_MT(type1=" + this.type1 + ", type1_n=" + this.type1_n + ", type2=" + this.type2 + ", type2_n=" + this.type2_n + ", type3=" + this.type3 + ", type3_n=" + this.type3_n + ", n=" + this.n + ", ws=" + this.ws + ", bP=" + this.bP + ", p=" + this.p + ", wP=" + this.wP + ", numBanks=" + this.getNumBanks() + ", _types=" + this._types + ", _hashCodeRef=" + this._hashCodeRef + ", _dpRef=" + this._dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks() {
        return this.numBanks;
    }
    
}
