/*
 * Renders a session as plain text in two layouts. The internal layout lists the args, the library
 * context summary, then for each cut a header, its macros numbered and its diagnostics prefixed
 * "[E]". The external layout builds a TextTable with one row per macro, plus one row for
 * diagnostics and one fallback row for a cut with neither, and adds a memory type column when
 * mode.isIBM(); ASCIIFormatter sizes the columns and draws the table.
 */
package com.lorravik.estimator.emit;

import com.lorravik.common.build.Mode;
import com.lorravik.common.emit.formatter.ASCIIFormatter;
import com.lorravik.common.emit.formatter.TextTable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.run.EstimatorSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmitText {
  @SuppressWarnings("unused")
  private static final Logger L = LoggerFactory.getLogger(EmitText.class);

  // text dump of session
  public static String txtDumpOfEstimatorSessionInternal(final EstimatorSession session) {
    StringBuilder sb = new StringBuilder();
    sb.append("Args: " + Utils.join(" ", Arrays.asList(session.getArgs())) + "\n");
    sb.append(session.getLibctx().summary() + "\n");
    for (Cut cut : session.getCuts()) {

      sb.append("\nCut:--- " + cut.summary() + "\n");
      RV<List<MacroLike>> result = session.getCutResult(cut);

      int i = 0;
      for (MacroLike m : result.rv()) {
        // Numbering restarts at 1 for each cut because i is reset inside the cut loop.
        sb.append("" + (++i) + ". " + m.summary() + "\n");
      }
      for (String d : result.diag().diagnostics()) {
        sb.append("[E] " + d + "\n");
      }
    }
    return sb.toString();
  }

  public static String txtDumpOfEstimatorSessionExternal(final EstimatorSession session, final Mode mode) {
    final StringBuilder sb = new StringBuilder();
    sb.append("Args: " + Utils.join(" ", Arrays.asList(session.getArgs())) + "\n");
    sb.append(session.getLibctx().summary() + "\n");
    List<String> cols = Utils.arrList("Memory core", "Instances", "Area\n(sqmm)", "Gates\n(k)", "Static\n(mW)",
        "Max Rd\n(mW)", "Max Wr\n(mW)", "Latency");
    // The optional column comes last, so every row type below appends one trailing cell under the
    // same condition to keep all rows the same width.
    if (mode.isIBM())
      cols.add("Mem\nType");
    TextTable tt = new TextTable(cols);

    // Each cut's label joins cid, a, "w x b" with f's summary on a new line, and c; for example
    // w=32 and b=16 give "32x16".
    for (Cut cut : session.getCuts()) {
      // cut str
      String cutstr =
          Utils.join(
              " ",
              Utils.summaries(cut.cid, cut.a,
                  (cut.w.intValue() + "x" + cut.b.intValue() + "\n" + cut.f.summary()), cut.c));

      RV<List<MacroLike>> result = session.getCutResult(cut);

      // added records whether this cut's label has been placed, so only the first row of a cut
      // shows it and later rows leave that cell blank.
      boolean added = false;
      for (MacroLike m : result.rv()) {

        // compose row
        List<Object> lrow = new ArrayList<Object>();
        lrow.add(!added ? cutstr : "");

        Object ccb = Utils.
            join("\n", Utils.summaries(m.getCellCountBreakup().cellEntrySet()));
        lrow.add(ccb);

        Object area = Utils.roundup(m.getArea().valueInSqmm(), 4);
        lrow.add(area);
        // Gate count is divided by 1000.0 to match the "(k)" header; for example 12345 gates
        // become 12.345.
        Object gates = Utils.roundup(m.getGateCountWithFlops() / 1000.0, 3);
        lrow.add(gates);
        Object staticp = Utils.roundup(m.getStaticPower().valueInMW(), 2);
        lrow.add(staticp);

        // Latency is computed here but appended after both power columns, matching the header
        // order Max Rd, Max Wr, Latency.
        Object latency = Utils.roundup(m.getLatency().intValue(), 2);

        Object maxRDyn = Utils.roundup(m.getMaxDynamicPowerRead().valueInMW(), 2);
        Object maxWDyn = Utils.roundup(m.getMaxDynamicPowerWrite().valueInMW(), 2);

        lrow.add(maxRDyn);
        lrow.add(maxWDyn);

        lrow.add(latency);
        if (mode.isIBM()) {
          lrow.add(m.getMemoryType());
        }
        tt.addrow(Utils.summaries(lrow));
        added = true;
      }
      Collection<String> diag = result.diag().diagnostics();
      if (diag.size() > 0) {
        // Diagnostics go into the Instances column as one newline-joined block, with empty strings
        // padding the other six columns.
        List<String> row =
            Utils.arrList(!added ? cutstr : "", Utils.join("\n", diag), "", "", "", "", "",
                "");
        if (mode.isIBM())
          row.add("");
        tt.addrow(Utils.summaries(row));
        added = true;
      }
      // A cut with neither macros nor diagnostics still gets one row showing only its label.
      if (!added) {
        List<String> row = Utils.arrList(cutstr, "", "", "", "", "", "", "");
        if (mode.isIBM())
          row.add("");
        tt.addrow(Utils.summaries(row));
      }
    }

    final ASCIIFormatter formatter = 
        new ASCIIFormatter(tt).autoSizeColumns();
    sb.append(formatter.displayString());
    return sb.toString();
  }

}
