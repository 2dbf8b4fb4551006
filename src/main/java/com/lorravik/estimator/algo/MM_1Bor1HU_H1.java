/*
 * Models a 1Bor1HU macro built from type1_n instances of a base macro type1, with bank count and
 * gate count supplied by the caller rather than derived. Dynamic power is derived from type1's
 * per-port breakups on the first request and cached in _dpRef, which is also listed among the
 * references to clean up before reporting. Equality and the cached hash code read only _types,
 * which holds the single "type1" entry.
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

public class MM_1Bor1HU_H1 extends MM_1Bor1HU_ABSTRACT implements MacroLike {

    private final MacroLike type1;
    private final int type1_n;
    public static final Roles type1_roles = new Roles("BASE");
    private final BankCount n;
    private final Bits bP;
    private final Words wP;
    private final BankCount nP;
    private final NumBanks numBanks;
    private final Double gateCount;

    @Override
    public String getAlgo() {
        return "1Bor1HU_H1";
    }

    @Override
    public String getActualAlgo() {
        return "1Bor1HU_H1";
    }

    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
        List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());
        ret.add(_dpRef);
        return ret;
    }

    /**
     * Lazily filled hash cache; nothing in this class resets it once set.
     */
    private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();

    @Override
    public int hashCode() {
        // computed from _types on first use and cached
        Integer hashCode = _hashCodeRef.get();
        if (hashCode == null) {
            // Two threads racing here both compute the same value from _types and store equal
            // results.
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
        MM_1Bor1HU_H1 other = (MM_1Bor1HU_H1) obj;
        // Only the "type1" pair is compared, so two H1 macros with the same type1 and type1_n are
        // equal even if n, bP, wP, nP, numBanks or gateCount differ.
        return this._types.equals(other._types);
    }

    public MM_1Bor1HU_H1(AlgoRunner _ar, AlgoContext _ax, Frequency f, Words w, Bits b, BankCount n, Bits bP, Words wP,
            BankCount nP, NumBanks numBanks, Double gateCount, MacroLike type1, int type1_n) {
        super(_ar, _ax, f, w, b);
        this.type1 = type1;
        this.type1_n = type1_n;
        this.n = n;
        this.bP = bP;
        this.wP = wP;
        this.nP = nP;
        this.numBanks = numBanks;
        this.gateCount = gateCount;
        // _types is filled after all other fields and is the map that types(), equals and hashCode
        // read.
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<Object, Integer>(type1, type1_n));
    }

    @Override
    public LinkedHashMap<String, Utils.Pair<Object, Integer>> types() {
        return _types;
    }

    private final LinkedHashMap<String, Utils.Pair<Object, Integer>> _types;

    private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<>();

    @Override
    public MacroDynamicPower getMacroDynamicPower() {
        MacroDynamicPower mdyn = _dpRef.get();
        if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            // The 1B read cost is nP times type1's "1R" breakup; for example with nP of 4 and a
            // base read breakup r it is 4r.
            mdyn = mdyn.addForRead(PortCapability.portCap("1B"), AlgoUtils.mult(nP, AlgoUtils.dpb(type1, "1R", _c), _c));
            // A null breakup marks a side with no cost, which the totals loop below treats as
            // absent.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1B"), null);
            mdyn = mdyn.addForRead(PortCapability.portCap("1HU"), null);
            // A 1HU write costs nP base reads plus one base write: with nP of 4 and a base write
            // breakup w it is 4r + w.
            mdyn = mdyn.addForWrite(PortCapability.portCap("1HU"),
                    AlgoUtils.add(AlgoUtils.mult(nP, AlgoUtils.dpb(type1, "1R", _c), _c), AlgoUtils.dpb(type1, "1W", _c), _c));
            // Fills a total for each capability that lacks one, using read alone, write alone, or
            // their sum, so 1B gets 4r and 1HU gets 4r + w; if both sides are null the total stays
            // null.
            for (PortCapability pc : mdyn.portCapSet()) {
                if (mdyn.getForTotal(pc) == null) {
                    DynamicPowerBreakup r = mdyn.getForRead(pc);
                    DynamicPowerBreakup w = mdyn.getForWrite(pc);
                    mdyn = mdyn.addForTotal(pc, r == null ? w : w == null ? r : r.add(w, _c));
                }
            }
            // Stored only after every total is set, so no partial result is published through
            // _dpRef; concurrent first calls may each build and store an equal object.
            _dpRef.set(mdyn);
        }
        return mdyn;
    }

    @Override
    public Latency getNonFloppedLatency() {
        // Uses type1's full getLatency, so the unflopped latency equals one base macro's latency
        // regardless of type1_n.
        return type1.getLatency();
    }

    @Override
    public String toString() {
        // Reads numBanks and gateCount through their getters, so an override of those would show
        // here.
        return "MM_1Bor1HU_H1(type1=" + type1 + ", type1_n=" + type1_n + ", n=" + n + ", bP=" + bP + ", wP=" + wP
                + ", nP=" + nP + ", numBanks=" + getNumBanks() + ", gateCount=" + getGateCount() + ", _types=" + _types
                + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef=" + _dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks() {
        return numBanks;
    }

    @Override
    public Double getGateCount() {
        return gateCount;
    }

}
