/*
 * Renders a plain-text datasheet table with one row for a cut and one estimator result, converting
 * raw JSON units into sqmm, thousands of gates and mW.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.common.emit.formatter.ASCIIFormatter;
import com.lorravik.common.emit.formatter.TextTable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Area;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Power;

public class EstimatorUtils {

  public static StringBuilder mkDataSheetFromEstimatorOutput(CutInfo cut, CutResult m) {
    StringBuilder sb = new StringBuilder();

    TextTable tt = new TextTable(Utils.asListNonNull("Memory core", "Instances", "Area\n(sqmm)", "Gates\n(k)", "Static\n(mW)", "Max Rd\n(mW)", "Max Wr\n(mW)", "Latency"));

    // Label joins a, then words by bits with the frequency summary on the next line, then c; w
    // 1024 and b 32 read "1024x32".
    String cutstr = Utils.join(" ", cut.a, cut.w + "x" + cut.b + "\n" + new Frequency(cut.f).summary(), cut.c);
    boolean added = false;
    // One breakup entry per line, filling the Instances column.
    Object ccb = Utils.join("\n", Utils.summaries(m.cellCountBreakup.entrySet()));
    Object area = Utils.roundup(Area.fromJsonValue(m.area).valueInSqmm(), 4);
    // Includes flops and is scaled to thousands to match the Gates (k) header, rounded to three
    // places.
    Object gates = Utils.roundup(m.gateCountWithFlops / 1000, 3);
    Object staticp = Utils.roundup(Power.fromJsonValue(m.staticPower).valueInMW(), 2);
    Object maxRDyn = Utils.roundup(Power.fromJsonValue(m.maxDynamicPowerRead).valueInMW(), 2);
    Object maxWDyn = Utils.roundup(Power.fromJsonValue(m.maxDynamicPowerWrite).valueInMW(), 2);
    Object latency = m.latency;
    tt.addrow(Utils.summaries(added ? "" : cutstr, ccb, area, gates, staticp, maxRDyn, maxWDyn, latency));
    added = true;

    ASCIIFormatter formatter = new ASCIIFormatter(tt).autoSizeColumns();
    sb.append(formatter.displayString());
    return sb;
  }
}
