/*
 * Holds the settings one estimation run passes to an algorithm. Every field is final, and each
 * assoc method builds a new instance through the all-args constructor, copying the fields and
 * swapping the named ones. The assocFWB_A_CM variants derive a child context: they take a new
 * frequency, bits, roles and one word form, and raise rdepth by one. The child's banking type is
 * forced to UB, its activity factor and error correction are set to NONE, and it gets
 * cell-specific flop and clock-gate stages. The assocFWB_A_MM variants do the same, then replace
 * the bank count limits using dropDimensions.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.build.Mode;
import com.lorravik.common.filter.CellFilter;
import com.lorravik.common.filter.LibFilter;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoGroup;
import com.lorravik.estimator.common.ActivityFactor;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.BankingType;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.ClockGateStage;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.common.EffortLevel;
import com.lorravik.estimator.common.ErrorCorrection;
import com.lorravik.estimator.common.ExclLibs;
import com.lorravik.estimator.common.FlopStage;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.SmurfCell;
import com.lorravik.estimator.common.SubPackingType;
import com.lorravik.estimator.common.UseLibs;
import com.lorravik.estimator.common.WSPType;
import com.lorravik.estimator.common.Words;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok generates the constructor with parameters in field declaration order, so every positional
 * argument list below must follow that order; adding or moving a field means editing each
 * constructor call. Equality ignores mode, a and isUserInp, so contexts differing only in those
 * compare equal.
 */
@ToString
@EqualsAndHashCode(exclude = {"mode", "a", "isUserInp"})
@AllArgsConstructor
public final class AlgoContext implements Summarizable {
    public final Mode mode;
    public final String a;
    // Word counts passed through calcWC are rounded up to a multiple of this value; assocWords and
    // the Words-taking CM variants apply it, but array word forms are stored unrounded.
    public final int wgcd;
    public final boolean efopt;
    public final Frequency f;
    // The derivation methods set only one of w, ws and w2s per derived context and pass null for
    // the other two, so callers must check which form is present.
    public final Words w;
    public final WordsArray ws;
    public final Words2DArray w2s;
    public final Bits b;
    public final BankCount lpbc;
    public final CostFunction c;
    // Derived contexts keep this only when the cost function is POWER_ONLY; otherwise they reset
    // it to 1.
    public final int nr;
    public final SmurfCell smurf;
    public final WSPType wspt;
    public final BankingType bnkt;
    public final SubPackingType subpt;
    public final boolean fm;
    public final BankCountLimits bcl;
    public final CellCountLimits ccl;
    public final ActivityFactor af;
    public final UseLibs ul;
    public final ExclLibs el;
    public final LibFilter lf;
    public final CellFilter cf;
    public final File uc;
    public final File ec;
    public final AlgoGroup ag;
    public final boolean dlpr;
    public final FlopStage flopStage;
    public final ClockGateStage clockGateStage;
    public final ErrorCorrection ecc;
    public final Roles roles;
    // Raised by one on each CM or MM derivation and copied unchanged by assocWords, assocAlgo and
    // assocBcl, so it counts nested derivations from the starting context.
    public final int rdepth;
    public final Cut.IsUserInp isUserInp;
    // vendor, tech and ef take part in equality but are left out of summary, as are uc and ec.
    public final String vendor;
    public final String tech;
    public final EffortLevel ef;

    /** Rounds the word count up to a multiple of wgcd. */
    public static Words calcWC(Words w, int wgcd) {
        // Example: for w = 100 and wgcd = 8, Utils.ceil(100, 8) gives 13 under the documented
        // rounding, and the result is 8 * 13 = 104 words; a count already divisible, such as 96,
        // stays 96.
        return new Words(wgcd * Utils.ceil(w.intValue(), wgcd));
    }

    @Override
    public String summary() {
        // Joins the field summaries with "|", in the same order as the constructor's first fields
        // up to isUserInp. It includes mode, a and isUserInp, which equality ignores, and omits
        // uc, ec, vendor, tech and ef.
        return Utils.join("|", Utils.summaries(this.mode, this.a, this.wgcd, this.efopt, this.f, this.w, this.ws, this.w2s, this.b, this.lpbc, this.c, this.nr,
                this.smurf, this.wspt, this.bnkt, this.subpt, this.fm, this.bcl, this.ccl, this.af, this.ul, this.el, this.lf, this.cf, this.ag, this.dlpr,
                this.flopStage, this.clockGateStage, this.ecc, this.roles, this.rdepth, this.isUserInp));
    }

    @SuppressWarnings("unused")
    public AlgoContext assocWords(Words neww) {
        // Keeps rdepth, banking type, activity factor, error correction and the stages unchanged,
        // unlike the CM variants. It only rounds the new word count and clears both array forms.
        return new AlgoContext(this.mode, this.a, this.wgcd, this.efopt,
                this.f,
                calcWC(neww, this.wgcd),
                null, null,
                this.b, this.lpbc, this.c, this.nr, this.smurf, this.wspt, this.bnkt, this.subpt, this.fm,
                this.bcl, this.ccl, this.af, this.ul, this.el, this.lf, this.cf, this.uc, this.ec, this.ag, this.dlpr, this.flopStage, this.clockGateStage, this.ecc, this.roles,
                this.rdepth, this.isUserInp, this.vendor, this.tech, this.ef);
    }

    // Replaces only the algorithm name. Because a is excluded from equals and hashCode, the result
    // compares equal to this context.
    public AlgoContext assocAlgo(String newa) {
        return new AlgoContext(this.mode, newa, this.wgcd, this.efopt,
                this.f,
                this.w,
                this.ws, this.w2s, this.b,
                this.lpbc, this.c, this.nr, this.smurf, this.wspt, this.bnkt, this.subpt, this.fm, this.bcl,
                this.ccl, this.af, this.ul, this.el, this.lf, this.cf, this.uc, this.ec, this.ag, this.dlpr,
                this.flopStage, this.clockGateStage, this.ecc, this.roles,
                this.rdepth, this.isUserInp, this.vendor, this.tech, this.ef);
    }

    // Private helper used by the MM variants to swap the bank count limits on a context already
    // derived by a CM variant.
    private AlgoContext assocBcl(BankCountLimits newbcl) {
        return new AlgoContext(this.mode, this.a, this.wgcd, this.efopt,
                this.f,
                this.w,
                this.ws, this.w2s, this.b,
                this.lpbc, this.c, this.nr, this.smurf, this.wspt, this.bnkt, this.subpt, this.fm, newbcl,
                this.ccl, this.af, this.ul, this.el, this.lf, this.cf, this.uc, this.ec, this.ag, this.dlpr,
                this.flopStage, this.clockGateStage, this.ecc, this.roles,
                this.rdepth, this.isUserInp, this.vendor, this.tech, this.ef);
    }

    public AlgoContext assocFWB_A_CM(Frequency newf, Words neww, Bits newb, Roles newroles) {
        // Both stages are derived from this context's stages before the child is built, so the
        // child never shares the parent's stage settings as given.
        FlopStage cellSpecificFlopStage = FlopStage.createCellSpecificFlopStage(this.flopStage);
        ClockGateStage cellSpecificClockGateStage = ClockGateStage.createCellSpecificClockGateStage(this.clockGateStage);
        // Calls c.equals, so c must be non-null here. With c POWER_ONLY and nr 4 the child keeps
        // 4; with any other cost function it gets 1. lpbc and bcl are carried over unchanged.
        return new AlgoContext(this.mode, this.a, this.wgcd, this.efopt, newf,
                calcWC(neww, this.wgcd), null, null,
                newb, this.lpbc, this.c, this.c.equals(CostFunction.POWER_ONLY) ? this.nr : 1, this.smurf, this.wspt, BankingType.UB, this.subpt, this.fm, this.bcl, this.ccl,
                ActivityFactor.NONE, this.ul, this.el, this.lf, this.cf, this.uc, this.ec, this.ag, this.dlpr, cellSpecificFlopStage, cellSpecificClockGateStage, ErrorCorrection.NONE, newroles,
                this.rdepth + 1, this.isUserInp, this.vendor, this.tech, this.ef);
    }

    // Unlike the Words overload, the words array is stored as given, without rounding to wgcd, and
    // w and w2s are set to null.
    public AlgoContext assocFWB_A_CM(Frequency newf, WordsArray newws, Bits newb, Roles newroles) {
        FlopStage cellSpecificFlopStage = FlopStage.createCellSpecificFlopStage(this.flopStage);
        ClockGateStage cellSpecificClockGateStage = ClockGateStage.createCellSpecificClockGateStage(this.clockGateStage);
        return new AlgoContext(this.mode, this.a, this.wgcd, this.efopt, newf, null,
                newws, null, newb, this.lpbc, this.c, this.c.equals(CostFunction.POWER_ONLY) ? this.nr : 1, this.smurf, this.wspt, BankingType.UB, this.subpt, this.fm, this.bcl, this.ccl,
                ActivityFactor.NONE, this.ul, this.el, this.lf, this.cf, this.uc, this.ec, this.ag, this.dlpr, cellSpecificFlopStage, cellSpecificClockGateStage, ErrorCorrection.NONE, newroles,
                this.rdepth + 1, this.isUserInp, this.vendor, this.tech, this.ef);
    }

    // Same derivation as the Words overload, but it stores the 2D words array unrounded and nulls
    // w and ws.
    public AlgoContext assocFWB_A_CM(Frequency newf, Words2DArray neww2s, Bits newb, Roles newroles) {
        FlopStage cellSpecificFlopStage = FlopStage.createCellSpecificFlopStage(this.flopStage);
        ClockGateStage cellSpecificClockGateStage = ClockGateStage.createCellSpecificClockGateStage(this.clockGateStage);
        return new AlgoContext(this.mode, this.a, this.wgcd, this.efopt, newf,
                null, null, neww2s,
                newb, this.lpbc, this.c, this.c.equals(CostFunction.POWER_ONLY) ? this.nr : 1, this.smurf, this.wspt, BankingType.UB, this.subpt, this.fm, this.bcl, this.ccl,
                ActivityFactor.NONE, this.ul, this.el, this.lf, this.cf, this.uc, this.ec, this.ag, this.dlpr, cellSpecificFlopStage, cellSpecificClockGateStage,
                ErrorCorrection.NONE, newroles,
                this.rdepth + 1, this.isUserInp, this.vendor, this.tech, this.ef);
    }

    // Same as the Words overload without a bank count, except the child's lpbc is replaced by
    // newlpbc instead of copying the parent's.
    public AlgoContext assocFWB_A_CM(Frequency newf, Words neww, Bits newb, BankCount newlpbc, Roles newroles) {
        FlopStage cellSpecificFlopStage = FlopStage.createCellSpecificFlopStage(this.flopStage);
        ClockGateStage cellSpecificClockGateStage = ClockGateStage.createCellSpecificClockGateStage(this.clockGateStage);
        return new AlgoContext(this.mode, this.a, this.wgcd, this.efopt, newf,
                calcWC(neww, this.wgcd), null, null,
                newb, newlpbc, this.c, this.c.equals(CostFunction.POWER_ONLY) ? this.nr : 1, this.smurf, this.wspt, BankingType.UB, this.subpt, this.fm, this.bcl, this.ccl,
                ActivityFactor.NONE, this.ul, this.el, this.lf, this.cf, this.uc, this.ec, this.ag, this.dlpr, cellSpecificFlopStage, cellSpecificClockGateStage, ErrorCorrection.NONE, newroles,
                this.rdepth + 1, this.isUserInp, this.vendor, this.tech, this.ef);
    }

    // Array form with a replacement lpbc; the array is stored unrounded, and the banking, activity
    // factor and error correction resets still apply.
    public AlgoContext assocFWB_A_CM(Frequency newf, WordsArray newws, Bits newb, BankCount newlpbc, Roles newroles) {
        FlopStage cellSpecificFlopStage = FlopStage.createCellSpecificFlopStage(this.flopStage);
        ClockGateStage cellSpecificClockGateStage = ClockGateStage.createCellSpecificClockGateStage(this.clockGateStage);
        return new AlgoContext(this.mode, this.a, this.wgcd, this.efopt, newf, null,
                newws, null, newb, newlpbc, this.c, this.c.equals(CostFunction.POWER_ONLY) ? this.nr : 1, this.smurf, this.wspt, BankingType.UB, this.subpt, this.fm, this.bcl, this.ccl,
                ActivityFactor.NONE, this.ul, this.el, this.lf, this.cf, this.uc, this.ec, this.ag, this.dlpr, cellSpecificFlopStage, cellSpecificClockGateStage, ErrorCorrection.NONE, newroles,
                this.rdepth + 1, this.isUserInp, this.vendor, this.tech, this.ef);
    }

    // 2D form with a replacement lpbc; as in every CM variant, rdepth rises by one and nr follows
    // the POWER_ONLY rule.
    public AlgoContext assocFWB_A_CM(Frequency newf, Words2DArray neww2s, Bits newb, BankCount newlpbc, Roles newroles) {
        FlopStage cellSpecificFlopStage = FlopStage.createCellSpecificFlopStage(this.flopStage);
        ClockGateStage cellSpecificClockGateStage = ClockGateStage.createCellSpecificClockGateStage(this.clockGateStage);
        return new AlgoContext(this.mode, this.a, this.wgcd, this.efopt, newf,
                null, null, neww2s,
                newb, newlpbc, this.c, this.c.equals(CostFunction.POWER_ONLY) ? this.nr : 1, this.smurf, this.wspt, BankingType.UB, this.subpt, this.fm, this.bcl, this.ccl,
                ActivityFactor.NONE, this.ul, this.el, this.lf, this.cf, this.uc, this.ec, this.ag, this.dlpr, cellSpecificFlopStage, cellSpecificClockGateStage,
                ErrorCorrection.NONE, newroles,
                this.rdepth + 1, this.isUserInp, this.vendor, this.tech, this.ef);
    }

    // Builds two objects: the CM child, then a copy whose limits come from
    // this.bcl.dropDimensions(nb). The parent's bcl is used, which equals the child's because the
    // CM step copies bcl unchanged.
    public AlgoContext assocFWB_A_MM(Frequency newf, Words neww, Bits newb, Roles newroles, NumBanks nb) {
        return this.assocFWB_A_CM(newf, neww, newb, newroles).assocBcl(this.bcl.dropDimensions(nb));
    }

    // Array form of the MM derivation; the array is stored unrounded before the limits are
    // replaced.
    public AlgoContext assocFWB_A_MM(Frequency newf, WordsArray newws, Bits newb, Roles newroles, NumBanks nb) {
        return this.assocFWB_A_CM(newf, newws, newb, newroles).assocBcl(this.bcl.dropDimensions(nb));
    }

    // 2D array form of the MM derivation, with the same two-step build.
    public AlgoContext assocFWB_A_MM(Frequency newf, Words2DArray neww2s, Bits newb, Roles newroles, NumBanks nb) {
        return this.assocFWB_A_CM(newf, neww2s, newb, newroles).assocBcl(this.bcl.dropDimensions(nb));
    }

    // Also replaces lpbc through the CM step; the limit change from nb is applied afterward, on
    // top of the new bank count.
    public AlgoContext assocFWB_A_MM(Frequency newf, Words neww, Bits newb, BankCount newlpbc, Roles newroles, NumBanks nb) {
        return this.assocFWB_A_CM(newf, neww, newb, newlpbc, newroles).assocBcl(this.bcl.dropDimensions(nb));
    }

    // Array form with a replacement lpbc, followed by the dropDimensions limit change.
    public AlgoContext assocFWB_A_MM(Frequency newf, WordsArray newws, Bits newb, BankCount newlpbc, Roles newroles, NumBanks nb) {
        return this.assocFWB_A_CM(newf, newws, newb, newlpbc, newroles).assocBcl(this.bcl.dropDimensions(nb));
    }

    // 2D form with a replacement lpbc. Like every MM variant, it needs bcl to be non-null, because
    // dropDimensions is called on it.
    public AlgoContext assocFWB_A_MM(Frequency newf, Words2DArray neww2s, Bits newb, BankCount newlpbc, Roles newroles, NumBanks nb) {
        return this.assocFWB_A_CM(newf, neww2s, newb, newlpbc, newroles).assocBcl(this.bcl.dropDimensions(nb));
    }
}
