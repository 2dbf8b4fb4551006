/*
 * Holds optional algorithm-specific settings: ranges on frequency, words, bits and bank count,
 * plus type choices, flags and library and cell filters. A config is built either from raw
 * UnNormalized input, which is converted to typed values, or directly from typed values.
 * algoContextOk checks a context against the ranges, treating a null range as no limit.
 * mergedAlgoContext copies a context, replacing a setting with the algo value only when that value
 * is non-null and the user did not supply the setting, with the cell filter merged through
 * getMergedCf.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.filter.CellFilter;
import com.lorravik.common.filter.LibFilter;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.BankingType;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Limit;
import com.lorravik.estimator.common.SubPackingType;
import com.lorravik.estimator.common.WSPType;
import com.lorravik.estimator.common.Words;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class AlgoConfig implements Summarizable {
    private final Limit<Frequency> f;
    private final Limit<Words> w;
    private final Limit<Bits> b;
    private final Limit<BankCount> lpbc;
    private final WSPType wspt;

    private final  BankingType bnkt;

    private final SubPackingType subpt;

    private final Boolean fm;
    private final BankCountLimits bcl;
    private final LibFilter lf;
    private final CellFilter cf;
    private final Boolean potw;

    @Override
    public String summary() {
    	// Joins the summaries of every setting except potw with "|".
    	return Utils.join("|", Utils.summaries(f, w, b, lpbc, wspt, bnkt, subpt, fm, bcl, lf, cf));
    }

    public boolean algoContextOk(AlgoContext ax) {
        // A context passes only if each non-null range accepts its matching value.
        return
            (f == null || f.accepts(ax.f)) &&
                (w == null || w.accepts(ax.w)) &&
                (b == null || b.accepts(ax.b)) &&
                (lpbc == null || lpbc.accepts(ax.lpbc));
    }

    //when merging let the user settings have higher preference over the algo-settings
    public AlgoContext mergedAlgoContext(AlgoContext ax) {
        return new AlgoContext(
                ax.mode, ax.a, ax.wgcd, ax.efopt, ax.f, ax.w, ax.ws, ax.w2s, ax.b, ax.lpbc,
                ax.c, ax.nr, ax.smurf,
                !(wspt == null || ax.isUserInp.wspt) ? wspt : ax.wspt,
                !(bnkt == null || ax.isUserInp.bnkt) ? bnkt : ax.bnkt,
                !(subpt == null || ax.isUserInp.subpt) ? subpt : ax.subpt,
                !(fm == null || ax.isUserInp.fm) ? fm.booleanValue() : ax.fm,
                !(bcl == null || ax.isUserInp.bcl) ? bcl : ax.bcl,
                ax.ccl, ax.af, ax.ul, ax.el, !(lf == null || ax.isUserInp.lf) ? lf : ax.lf,
                getMergedCf(cf, ax.cf, potw, ax.isUserInp.cf),
                ax.uc, ax.ec, ax.ag, ax.dlpr, ax.flopStage, ax.clockGateStage, ax.ecc, ax.roles, ax.rdepth, ax.isUserInp, ax.vendor, ax.tech,
                ax.ef
        );
    }

    public AlgoConfig(UnNormalized un) {
        // Each raw range becomes a typed Limit; a missing bound stays null and so leaves that side
        // open, e.g. w {min 64, max null} becomes Limit(Words(64), null).
        this.f = un.f == null ? null : new Limit<>(un.f.min == null ? null : new Frequency(un.f.min), un.f.max == null ? null : new Frequency(un.f.max));
        this.w = un.w == null ? null : new Limit<>(un.w.min == null ? null : new Words(un.w.min), un.w.max == null ? null : new Words(un.w.max));
        this.b = un.b == null ? null : new Limit<>(un.b.min == null ? null : new Bits(un.b.min), un.b.max == null ? null : new Bits(un.b.max));
        this.lpbc = un.lpbc == null ? null : new Limit<>(un.lpbc.min == null ? null : new BankCount(un.lpbc.min), un.lpbc.max == null ? null : new BankCount(un.lpbc.max));
        // Each pair of flags becomes one type, and the type is null only when both flags are
        // absent.
        this.wspt = (un.nowsp == null && un.potwsp == null) ? null :  WSPType.fromUserInp(un.nowsp, un.potwsp);
        this.bnkt = (un.fb == null && un.ubr == null) ? null :  BankingType.fromUserInp(un.fb, un.ubr);
        this.subpt = (un.ns == null && un.nsnb == null) ? null : SubPackingType.fromUserInp(un.ns, un.nsnb);
        this.fm = un.fm;
        this.bcl = un.bcl == null ? null : BankCountLimits.of(un.bcl);
        this.lf = un.lf == null ? null : LibFilter.of(un.lf);
        this.cf = un.cf == null ? null : CellFilter.of(un.cf);
        this.potw = un.potw == null ? null : un.potw;
    }

    /**
     * Names the constructor parameters for java.beans tools, so a config can be rebuilt from
     * properties that match the getters.
     */
    @ConstructorProperties({"f", "w", "b", "lpbc", "wspt", "bnkt", "subpt", "fm", "bcl", "lf", "cf", "potw"})
    public AlgoConfig(Limit<Frequency> f, Limit<Words> w, Limit<Bits> b, Limit<BankCount> lpbc, WSPType wspt,
            BankingType bnkt, SubPackingType subpt, Boolean fm, BankCountLimits bcl, LibFilter lf, CellFilter cf,
            Boolean potw) {
        this.f = f;
        this.w = w;
        this.b = b;
        this.lpbc = lpbc;
        this.wspt = wspt;
        this.bnkt = bnkt;
        this.subpt = subpt;
        this.fm = fm;
        this.bcl = bcl;
        this.lf = lf;
        this.cf = cf;
        this.potw = potw;
    }

    public CellFilter getMergedCf(CellFilter cfAlgCf, CellFilter cfUsrInp, Boolean potw, Boolean isUserInpCf) {
        //with potw, the POTW filter is ANDed with the user's (or else the algo's) cell filter;
        //otherwise the algo's filter is used unless the user provided one
        if (potw != null && potw) {
            // With potw, a user filter gets the POTW filter ANDed on, otherwise the algo filter
            // does, and with neither only the POTW filter applies.
            if (isUserInpCf)
                return CellFilter.joinCellFiltersByAnd(cfUsrInp, getCfForPOTW());
            else if (cfAlgCf != null)
                return CellFilter.joinCellFiltersByAnd(cfAlgCf, getCfForPOTW());
            else
                return getCfForPOTW();
        } else {
            // Without potw, the user filter, which may be null, wins whenever the user supplied
            // one or the algo has none.
            return (cfAlgCf == null || isUserInpCf) ? cfUsrInp : cfAlgCf;
        }
    }

    public CellFilter getCfForPOTW() {
        //allow only power-of-two word counts up to the limit
        int limit = 32768;
        StringBuilder sb = new StringBuilder();

        // Doubling from 1 to 32768 gives 16 clauses, producing "ALL:(words=1) OR (words=2) OR … OR
        // (words=32768)".
        for (int words = 1; words <= limit; words *= 2) {
            sb.append(sb.length() == 0 ?
                    "(words=" + words + ")" : (" OR (words=" + words + ")"));
        }
        return CellFilter.of("ALL:" + sb.toString());
    }

    @EqualsAndHashCode
    public static class UnNormalized {
        public Limit.UnNormalized<Integer> f;
        public Limit.UnNormalized<Integer> w;
        public Limit.UnNormalized<Integer> b;
        public Limit.UnNormalized<Integer> lpbc;
        public Boolean nowsp;
        public Boolean potwsp;
        public Boolean ubr  ;
        public Boolean fb    ;
        public Boolean ns  ;
        public Boolean nsnb;
        public  Boolean fm ;
        public String bcl;
        public  String lf ;
        public  String cf ;
        public Boolean potw;

    }
}
