/*
 * Models a two-read, two-write memory macro assembled from four kinds of sub-macros, estimates its
 * dynamic power for each read/write port mix, and reports a gate count supplied at construction.
 * The constructor hands the shared parameters to MM_2R2W_ABSTRACT and stores the (sub-macro,
 * count) pairs in an insertion-ordered map. That map alone decides equality, hashing and types().
 * getMacroDynamicPower builds per-capability totals once and caches them in _dpRef, which
 * allRefsToCleanupBeforeReporting lists with the parent's references. For the full two-read,
 * two-write mix, a separate WB_R term replaces one of the doubled base write paths.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.Words2DArray;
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

import lombok.ToString;

/**
 * Lombok builds toString from every instance field, including gateCount and both cache references.
 */
@ToString
public class MM_2R2W_2p_RL extends MM_2R2W_ABSTRACT implements MacroLike
{
    final private Macro2DArray<MacroLike> type1;
    final private int                       type1_n;
    public static final Roles               type1_roles = new Roles("BASE");
    final private MacroArray<MacroLike>   type2;
    final private int                       type2_n;
    public static final Roles               type2_roles = new Roles("BASE");
    final private MacroLike type3;
    final private int                       type3_n;
    public static final Roles               type3_roles = new Roles("UNDEFINED");
    final private MacroLike type4;
    final private int                       type4_n;
    public static final Roles               type4_roles = new Roles("UNDEFINED");
    /**
     * m sets how many type1 reads RR, WB and WB_R charge, and picks the WB_R branch.
     */
    final private BankCount m;
    final private BankCount n;
    final private Words2DArray ws;
    final private Bits bP;
    final private Words wPP;
    final private WordsArray wc;
    final private WordsArray wr;
    final private Words wPPP;
    final private Bits p;
    final private NumBanks numBanks;
    /**
     * Stored as a boxed Double and returned unchanged, so a null given here comes back as null.
     */
    final private Double       gateCount;

    /**
     * getAlgo and getActualAlgo return the same label for this class.
     */
    @Override
    public String getAlgo () {
        return "2R2W_2p_RL";
    }

    @Override
    public String getActualAlgo () {
        return "2R2W_2p_RL";
    }

    /**
     * Builds a fresh list from the parent's references and appends this class's power cache.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting () {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * Keys "type1" to "type4" map to (sub-macro, count) pairs. Since equals and hashCode read only
     * this map, the scalar parameters and gateCount play no part in equality.
     */
    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;
    /**
     * Caches the first computed hash. A racing first call recomputes the same value from the same
     * map.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<> ();
    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<> ();

    @Override
    public int hashCode () {
        // A null reference means the hash has not been computed. The value is then stored and
        // reused.
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            hashCode = _types.hashCode();
            _hashCodeRef.set(hashCode);
        }
        return hashCode;
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class comparison, so subclasses never compare equal to this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MM_2R2W_2p_RL other = (MM_2R2W_2p_RL) obj;
        return _types.equals(other._types);
    }

    /**
     * The unchecked suppression is needed for the raw Utils.Pair values. Insertion order
     * type1→type4 is the order types() iterates in.
     */
    @SuppressWarnings("unchecked")
    public MM_2R2W_2p_RL (
            AlgoRunner _ar,
            AlgoContext _ax,
            Frequency f,
            Words w,
            Bits b,
            BankCount m,
            BankCount n,
            Words2DArray ws,
            Bits bP,
            Words wPP,
            WordsArray wc,
            WordsArray wr,
            Words wPPP,
            Bits p,
            NumBanks numBanks,
            Double gateCount,
            Macro2DArray<MacroLike> type1,
            int type1_n,
            MacroArray<MacroLike> type2,
            int type2_n,
            MacroLike type3,
            int type3_n,
            MacroLike type4,
            int type4_n) {
        // Only _ar, _ax, f, w and b reach the parent constructor. The rest, gateCount included,
        // are kept here.
        super (_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.type2 = type2;
        this.type2_n = type2_n;
        this.type3 = type3;
        this.type3_n = type3_n;
        this.type4 = type4;
        this.type4_n = type4_n;
        this.m = m;
        this.n = n;
        this.ws = ws;
        this.bP = bP;
        this.wPP = wPP;
        this.wc = wc;
        this.wr = wr;
        this.wPPP = wPPP;
        this.p = p;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        this._types = Utils.newLinkedHashMap();
        _types.put ("type1", new Utils.Pair(type1, type1_n));
        _types.put ("type2", new Utils.Pair(type2, type2_n));
        _types.put ("type3", new Utils.Pair(type3, type3_n));
        _types.put ("type4", new Utils.Pair(type4, type4_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types () {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower () {
        // Returns the stored result when present. Otherwise all totals are built below before
        // anything is cached.
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower ();
            CellCountBreakup _c = getCellCountBreakup();
            // NOOP gets a breakup made only from the cell-count breakup, with no sub-macro access
            // added.
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));

            // Per-access building blocks: type4 (RS/WS), type3 (RC/WC) and the base banks (RB/RR/WB/WB_R)
            DynamicPowerBreakup RS = AlgoUtils.mult (2, AlgoUtils.dpb(type4, "1R", _c), _c);
            // Reads of type4 and type3 are scaled ×2 and writes ×4. For example, if a type3 read
            // costs 1, RC costs 2.
            DynamicPowerBreakup WS = AlgoUtils.mult (4, AlgoUtils.dpb(type4, "1W", _c), _c);
            DynamicPowerBreakup RC = AlgoUtils.mult (2, AlgoUtils.dpb(type3, "1R", _c), _c);
            DynamicPowerBreakup WC = AlgoUtils.mult (4, AlgoUtils.dpb(type3, "1W", _c), _c);
            DynamicPowerBreakup RB = AlgoUtils.dpb(type1, "1R", _c);
            // Example: with m = 3, RR is three type1 reads plus one type2 read.
            DynamicPowerBreakup RR = AlgoUtils.add (AlgoUtils.mult(m, AlgoUtils.dpb(type1, "1R", _c), _c), AlgoUtils.dpb(type2, "1R", _c), _c);
            // Example: with m = 3, WB is two type1 reads, a type1 write and a type2 write.
            DynamicPowerBreakup WB = AlgoUtils.add(
                    AlgoUtils.add(AlgoUtils.mult(ArithUtils.sub(m, 1), AlgoUtils.dpb(type1, "1R", _c), _c), AlgoUtils.dpb(type1, "1W", _c), _c),
                    AlgoUtils.dpb(type2, "1W", _c),
                    _c);
            DynamicPowerBreakup WB_R;
            // With m = 1, WB_R is one type1 read, one type1 write and one type2 write. That is WB
            // plus a type1 read, since WB then has zero type1 reads.
            if (ArithUtils.compare(m, 1) == 0) {
                WB_R = AlgoUtils.add(AlgoUtils.add (AlgoUtils.dpb(type1, "1R", _c), AlgoUtils.dpb(type1, "1W", _c), _c), AlgoUtils.dpb(type2, "1W", _c), _c);
            } else {
                // For other m, (m − 2) + 1 gives m − 1 type1 reads, plus a type1 write, a type2
                // read and a type2 write. Example: m = 3 gives two type1 reads, the same as WB,
                // plus one extra type2 read.
                WB_R = AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(
                                AlgoUtils.add(
                                        AlgoUtils.mult(ArithUtils.sub(m, 2), AlgoUtils.dpb(type1, "1R", _c), _c),
                                        AlgoUtils.dpb(type1, "1R", _c), _c),
                                AlgoUtils.dpb(type1, "1W", _c), _c),
                                AlgoUtils.dpb(type2, "1R", _c), _c),
                                AlgoUtils.dpb(type2, "1W", _c),
                                _c);
            }

            // One read pays a single pass through type4, the base and type3.
            mdyn = mdyn.addForTotal (PortCapability.portCap ("1R"), AlgoUtils.add (AlgoUtils.add(RS, RB, _c), RC, _c));
            // The base part is the larger of 2·RB and RR. Example: RB = 2 and RR = 3 give 4.
            mdyn = mdyn.addForTotal (PortCapability.portCap ("2R"),
                    AlgoUtils.add(
                            AlgoUtils.add(AlgoUtils.mult(2, RS, _c), AlgoUtils.mult(2, RC, _c), _c),
                            AlgoUtils.max(AlgoUtils.mult(2, RB, _c), RR),
                            _c
                    )
            );
            // For a single write, WS is added once, so type4 writes count 4 times.
            mdyn = mdyn.addForTotal (PortCapability.portCap ("1W"),
                    AlgoUtils.add(
                            AlgoUtils.add(
                                    AlgoUtils.add(
                                            AlgoUtils.add(RS, RC, _c),
                                            WB,
                                            _c
                                    ),
                                    WS, _c
                            ),
                            WC, _c
                    )
            );
            // Two writes double RS and RC and double the whole WB+WS+WC path.
            mdyn = mdyn.addForTotal (PortCapability.portCap ("2W"),
                    AlgoUtils.add(
                            AlgoUtils.add(AlgoUtils.mult(2, RS, _c), AlgoUtils.mult(2, RC, _c), _c),
                            AlgoUtils.mult(2, AlgoUtils.add(AlgoUtils.add(WB, WS, _c), WC, _c), _c),
                            _c
                    )
            );
            // A read with a write charges RS and RC twice, one direct base read, and one write
            // path.
            mdyn = mdyn.addForTotal (PortCapability.portCap ("1R1W"),
                    AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(2, RS, _c), AlgoUtils.mult(2, RC, _c), _c), RB, _c),
                            AlgoUtils.add(AlgoUtils.add(WB, WS, _c), WC, _c), _c
                    )
            );
            // Three-fold RS and RC cover one read and two writes. Each write pays the full write
            // path.
            mdyn = mdyn.addForTotal (PortCapability.portCap ("1R2W"),
                    AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(3, RS, _c), AlgoUtils.mult(3, RC, _c), _c), RB, _c),
                            AlgoUtils.mult(2, AlgoUtils.add(AlgoUtils.add(WB, WS, _c), WC, _c), _c), _c
                    )
            );
            // Three-fold RS and RC, the larger base read cost, and one write path.
            mdyn = mdyn.addForTotal (PortCapability.portCap ("2R1W"),
                    AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(3, RS, _c), AlgoUtils.mult(3, RC, _c), _c),
                            AlgoUtils.max(AlgoUtils.mult(2, RB, _c), RR), _c),
                            AlgoUtils.add(AlgoUtils.add(WB, WS, _c), WC, _c), _c
                    )
            );
            // The two writes here pay WB once and WB_R once, not 2·WB, while WS and WC are still
            // doubled. With m = 3 that is one type2 read more than 2·WB.
            mdyn = mdyn.addForTotal (PortCapability.portCap ("2R2W"),
                    AlgoUtils.add(
                            AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.add(AlgoUtils.mult(4, RS, _c), AlgoUtils.mult(4, RC, _c), _c),
                                    AlgoUtils.max(AlgoUtils.mult(2, RB, _c), RR), _c), WB, _c), WB_R, _c),
                            AlgoUtils.mult(2, AlgoUtils.add(WS, WC, _c), _c), _c
                    )
            );

            // Capabilities with read or write parts but no total get read + write, or the one side
            // present. They stay null if both are missing.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead (pc);
                    DynamicPowerBreakup w = mdyn.getForWrite (pc);
                    mdyn = mdyn.addForTotal (pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }
            // Cached only once every total is set. Concurrent first calls may each compute, and
            // the last set wins.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency () {
        // Each sub-macro must return a latency. The slowest of the four is the macro's non-flopped
        // latency.
        return AlgoUtils.max(type1.getLatency(), type2.getLatency(), type3.getLatency(), type4.getLatency());
    }

    @Override
    public NumBanks getNumBanks () {
        return numBanks;
    }

    /**
     * Returns the constructor argument as given; nothing here derives it from the sub-macros.
     */
    @Override
    public Double getGateCount () {
        return gateCount;
    }

}
