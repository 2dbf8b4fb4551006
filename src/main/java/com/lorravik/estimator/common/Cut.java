package com.lorravik.estimator.common;

import com.google.common.collect.ImmutableSet;
import com.lorravik.common.build.Mode;
import com.lorravik.common.filter.CellFilter;
import com.lorravik.common.filter.LibFilter;
import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoGroup;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.BankCountLimits;
import com.lorravik.estimator.algo.common.CellCountLimits;
import com.lorravik.estimator.algo.common.LibraryHint;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * One memory core asked for: what to build (a, f, w, b) and how to search for it. Built from a map
 * of option names (the estimator's cut options, or the columns of an input file) to their text.
 * Cuts are map keys for their results; the cid is left out of equality, so the same request under
 * two ids shares one result.
 */
@Getter
@ToString
@EqualsAndHashCode(exclude = "cid")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class Cut implements Summarizable, Serializable {
  private static final long serialVersionUID = -3176236573213584529L;

  /**
   * The keys a cut map may hold, in the order the emitters show them.
   */
  public static final Set<String> CUT_MAP_KEYS = ImmutableSet.of(
      "cid", "a", "w", "b", "f", "c", "tl", "nr", "numinst", "ecc", "flop", "cg", "af", "ef",
      "bcl", "ccl", "ul", "el", "lf", "cf", "uc", "ec", "ag", "noalg", "smurf",
      "nowsp", "potwsp", "ubr", "fb", "fm", "us", "nsnb", "dlpr", "dr");

  /**
   * Which of the options that algorithm configs may also set were given by the user; the user's
   * value wins over the algorithm's.
   */
  @ToString
  @EqualsAndHashCode
  @AllArgsConstructor
  public static final class IsUserInp implements Summarizable, Serializable {
    private static final long serialVersionUID = 4484046713004372520L;

    /**
     * wspt is set when either nowsp or potwsp was given, bnkt for fb or ubr, subpt for us or nsnb,
     * even when the value given is false.
     */
    public final boolean wspt;
    public final boolean bnkt;
    public final boolean subpt;
    public final boolean fm;
    public final boolean bcl;
    public final boolean lf;
    public final boolean cf;

    @Override
    public String summary() {
      return Utils.join(",", Utils.summaries(wspt, bnkt, subpt, fm, bcl, lf, cf));
    }
  }

  public final Mode mode;
  public final String cid;
  public final AlgorithmIP a;
  public final Frequency f;
  public final Words w;
  public final Bits b;
  public final CostFunction c;
  public final Latency tl;
  public final int nr;
  public final int numinst;
  public final ErrorCorrection ecc;
  public final FlopStage flopStage;
  public final ClockGateStage clockGateStage;
  public final ActivityFactor af;
  public final EffortLevel ef;
  public final BankCountLimits bcl;
  public final CellCountLimits ccl;
  public final UseLibs ul;
  public final ExclLibs el;
  public final LibFilter lf;
  public final CellFilter cf;
  public final File uc;
  public final File ec;
  public final AlgoGroup ag;
  public final boolean noalg;
  public final SmurfCell smurf;
  public final boolean nowsp;
  public final boolean potwsp;
  public final boolean ubr;
  public final boolean fb;
  public final boolean fm;
  public final boolean us;
  public final boolean nsnb;
  public final boolean dlpr;
  public final String dr;
  public final IsUserInp isUserInp;

  /**
   * a, f, w and b are required; every other key falls back to its default: cost a=1, any latency,
   * one result, one instance, no ECC, flops, clock gates or activity factor, effort none, every
   * library and cell, all algorithm groups (the base ones alone with noalg; ag wins over noalg).
   * Frequency is in MHz. The cid defaults to a name made of the values that options with strides
   * may vary, so cuts of one command line get distinct ids.
   */
  public static Cut fromMap(Mode mode, Map<String, String> m) {
    // Each required value is trimmed, and a missing or blank one throws before any default is
    // looked at.
    AlgorithmIP a = AlgorithmIP.of(required(m, "a"));
    Frequency f = freq(required(m, "f"));
    Words w = Words.of(required(m, "w"));
    Bits b = Bits.of(required(m, "b"));
    CostFunction c = m.containsKey("c") ? CostFunction.of(m.get("c")) : CostFunction.AREA_ONLY;
    Latency tl = m.containsKey("tl") ? Latency.of(m.get("tl")) : Latency.ANY;
    // Non-word characters are stripped from the name and cost parts, e.g. an algorithm named 2P,
    // 1024x32 at 500 MHz with latency 3 gives 2P_1024x32_500MHz_ plus the cost summary and _tl3.
    String cid = m.containsKey("cid") ? m.get("cid")
        : a.name().replaceAll("\\W", "") + "_" + w.intValue() + "x" + b.intValue() + "_" + f.valueInMHz() + "MHz_"
          + c.summary().replaceAll("\\W", "") + (tl.isUnbounded() ? "" : "_tl" + tl.intValue());
    // Read ahead of the constructor call because the ag default depends on it.
    boolean noalg = bool(m, "noalg");
    // Arguments are positional and must follow the field order. nr and numinst go through
    // Integer.parseInt, so non-numeric text throws NumberFormatException here rather than in
    // validate. dr stays null when absent.
    return new Cut(
        mode, cid, a, f, w, b, c, tl,
        m.containsKey("nr") ? Integer.parseInt(m.get("nr")) : 1,
        m.containsKey("numinst") ? Integer.parseInt(m.get("numinst")) : 1,
        m.containsKey("ecc") ? ErrorCorrection.of(m.get("ecc")) : ErrorCorrection.NONE,
        m.containsKey("flop") ? FlopStage.of(m.get("flop")) : FlopStage.DEFAULT_FLOPSTAGE,
        m.containsKey("cg") ? ClockGateStage.of(m.get("cg")) : ClockGateStage.DEFAULT_CGSTAGE,
        m.containsKey("af") ? ActivityFactor.of(m.get("af")) : ActivityFactor.NONE,
        m.containsKey("ef") ? EffortLevel.of(m.get("ef")) : EffortLevel.NONE,
        m.containsKey("bcl") ? BankCountLimits.of(m.get("bcl")) : BankCountLimits.DEFAULT,
        m.containsKey("ccl") ? CellCountLimits.of(m.get("ccl")) : CellCountLimits.NO_LIMIT,
        m.containsKey("ul") ? UseLibs.of(m.get("ul")) : UseLibs.USE_LIBS_ALL,
        ExclLibs.of(m.containsKey("el") ? m.get("el") : ""),
        m.containsKey("lf") ? LibFilter.of(m.get("lf")) : LibFilter.EMPTY,
        m.containsKey("cf") ? CellFilter.of(m.get("cf")) : CellFilter.EMPTY,
        m.containsKey("uc") ? new File(m.get("uc")) : null,
        m.containsKey("ec") ? new File(m.get("ec")) : null,
        m.containsKey("ag") ? AlgoGroup.of(m.get("ag")) : (noalg ? AlgoGroup.BASE_AG : AlgoGroup.ALL),
        noalg,
        m.containsKey("smurf") ? SmurfCell.of(m.get("smurf")) : SmurfCell.NONE,
        bool(m, "nowsp"), bool(m, "potwsp"), bool(m, "ubr"), bool(m, "fb"), bool(m, "fm"),
        bool(m, "us"), bool(m, "nsnb"), bool(m, "dlpr"),
        m.get("dr"),
        new IsUserInp(
            m.containsKey("nowsp") || m.containsKey("potwsp"),
            m.containsKey("fb") || m.containsKey("ubr"),
            m.containsKey("us") || m.containsKey("nsnb"),
            m.containsKey("fm"),
            m.containsKey("bcl"),
            m.containsKey("lf"),
            m.containsKey("cf")));
  }

  private static String required(Map<String, String> m, String k) {
    String v = m.get(k);
    // Whitespace-only text counts as missing.
    if (v == null || v.trim().isEmpty())
      throw new IllegalArgumentException("Missing required option: " + k);
    return v.trim();
  }

  private static boolean bool(Map<String, String> m, String k) {
    // An absent key is false; a present one is true only for text equal to "true" ignoring case,
    // so "yes" or "1" read as false.
    return m.containsKey(k) && Boolean.parseBoolean(m.get(k).trim());
  }

  /**
   * A bare number is in MHz, as the -f option takes it; else the text must carry its unit.
   */
  private static Frequency freq(String s) {
    // Only all-digit text counts as bare: "500" gives 500 MHz, while "1.5" or "500MHz" go to
    // Frequency.of.
    return s.matches("\\d+") ? new Frequency(Long.parseLong(s), "MHz") : Frequency.of(s);
  }

  /**
   * Checks what a cut needs whatever the library: a size and frequency above zero, and at least
   * one result and one instance.
   */
  public void validate() {
    if (w.intValue() <= 0 || b.intValue() <= 0)
      throw new IllegalArgumentException("Words and bits must be positive: " + w.summary() + "x" + b.summary());
    // Compared on the normalized value, so the unit given does not matter.
    if (f.getNormalizedValue() <= 0)
      throw new IllegalArgumentException("Frequency must be positive: " + f.summary());
    if (nr < 1)
      throw new IllegalArgumentException("Number of results must be at least 1: " + nr);
    if (numinst < 1)
      throw new IllegalArgumentException("Number of instances must be at least 1: " + numinst);
  }

  /**
   * Checks the cut against the library's limits (frequency, words, bits, words x bits, and bits
   * under ECC) and its filters against the properties the library lets filters use.
   */
  public void validateFrom(LibContext libctx) {
    check(libctx.getFrequencyLimit(), f, "Frequency");
    check(libctx.getWordsLimit(), w, "Words");
    check(libctx.getBitsLimit(), b, "Bits");
    // The product is wrapped as Bits so it can be checked against a bits-typed limit, e.g. 1024 x
    // 32 is checked as 32768.
    check(libctx.getWordsxbitsLimit(), new Bits(w.intValue() * b.intValue()), "Words x bits");
    // The ECC bits limit applies only when some ECC is asked for.
    if (ecc != ErrorCorrection.NONE)
      check(libctx.getEccBitsLimit(), b, "Bits with " + ecc.getValue());
    // A library that lists no valid properties (null) lets any filter through.
    if (libctx.getValidCellFilterProps() != null && !cf.validate(libctx.getValidCellFilterProps()))
      throw new IllegalArgumentException("Cell filter uses properties this library does not have: " + cf.summary());
    if (libctx.getValidLibFilterProps() != null && !lf.validate(libctx.getValidLibFilterProps()))
      throw new IllegalArgumentException("Library filter uses properties this library does not have: " + lf.summary());
  }

  private static <T extends Comparable<? super T> & Summarizable> void check(Limit<T> l, T v, String what) {
    // A null limit means the library sets none, so any value passes.
    if (l != null && !l.accepts(v))
      throw new IllegalArgumentException(what + " " + v.summary() + " outside the library's limits [" + l.summary() + "]");
  }

  /**
   * The context that the top algorithm of this cut starts from: depth 0, no roles yet, the library
   * hint's word granularity, vendor and technology.
   */
  public AlgoContext createAlgoContext(LibraryHint libh) {
    // tl, numinst and dr do not reach the context; noalg acts only through ag, and the raw nowsp,
    // potwsp, fb, ubr, us and nsnb flags are folded into the three type values.
    return new AlgoContext(mode, a.name(), libh.gcdWords, true,
        f, w, null, null, b, BankCount.ONE, c, nr, smurf,
        WSPType.fromUserInp(nowsp, potwsp), BankingType.fromUserInp(fb, ubr), SubPackingType.fromUserInp(us, nsnb),
        fm, bcl, ccl, af, ul, el, lf, cf, uc, ec, ag, dlpr, flopStage, clockGateStage, ecc,
        Roles.UNDEFINED, 0, isUserInp, libh.vendor, libh.tech, ef);
  }

  /**
   * The same cut under another cost function.
   */
  public Cut assocCostFunction(CostFunction newc) {
    // Every field but c is carried over, cid included.
    return new Cut(mode, cid, a, f, w, b, newc, tl, nr, numinst, ecc, flopStage, clockGateStage, af, ef,
        bcl, ccl, ul, el, lf, cf, uc, ec, ag, noalg, smurf, nowsp, potwsp, ubr, fb, fm, us, nsnb, dlpr, dr,
        isUserInp);
  }

  public static int maxWordsFromCuts(List<Cut> cuts) {
    // Returns 0 for an empty list.
    int max = 0;
    for (Cut cut : cuts) {
      max = Math.max(max, cut.w.intValue());
    }
    return max;
  }

  @Override
  public String summary() {
    // Covers only the main fields, so two cuts with the same summary may still differ in other
    // options.
    return Utils.join("|", Utils.summaries(cid, a, w, b, f, c, tl, nr));
  }

  /**
   * The JSON form: one plain value under each key of CUT_MAP_KEYS (frequency in Hz, the others as
   * their summaries), and the flops also as a map of each flop to its count, under "flopStage".
   */
  @JsonValue
  public Map<String, Object> toJsonMap() {
    Map<String, Object> j = new LinkedHashMap<String, Object>();
    j.put("cid", cid);
    j.put("a", a.summary());
    j.put("w", w.intValue());
    j.put("b", b.intValue());
    // This normalized value is not the MHz that fromMap assumes for a bare number.
    j.put("f", f.getNormalizedValue());
    j.put("c", c.summary());
    j.put("tl", tl.intValue());
    j.put("nr", nr);
    j.put("numinst", numinst);
    j.put("ecc", ecc.getValue());
    j.put("flop", flopStage.summary());
    j.put("cg", clockGateStage.summary());
    j.put("af", af.summary());
    j.put("ef", ef.getValue());
    j.put("bcl", bcl.summary());
    j.put("ccl", ccl.summary());
    j.put("ul", ul.summary());
    j.put("el", el.summary());
    j.put("lf", lf.summary());
    j.put("cf", cf.summary());
    // uc and ec are null when not given; the key is still written, with a null value.
    j.put("uc", uc == null ? null : uc.getPath());
    j.put("ec", ec == null ? null : ec.getPath());
    j.put("ag", ag.summary());
    j.put("noalg", noalg);
    j.put("smurf", smurf.summary());
    j.put("nowsp", nowsp);
    j.put("potwsp", potwsp);
    j.put("ubr", ubr);
    j.put("fb", fb);
    j.put("fm", fm);
    j.put("us", us);
    j.put("nsnb", nsnb);
    j.put("dlpr", dlpr);
    j.put("dr", dr);
    Map<String, Integer> flops = new LinkedHashMap<String, Integer>();
    flops.put(FlopStage.FlopKey.flopin.name(), flopStage.getflopin());
    flops.put(FlopStage.FlopKey.flopout.name(), flopStage.getflopout());
    flops.put(FlopStage.FlopKey.flopmem.name(), flopStage.getflopmem());
    flops.put(FlopStage.FlopKey.flopecc.name(), flopStage.getflopecc());
    flops.put(FlopStage.FlopKey.flopcmd.name(), flopStage.getflopcmd());
    flops.put(FlopStage.FlopKey.flopcrc.name(), flopStage.getflopcrc());
    j.put("flopStage", flops);
    return j;
  }
}
