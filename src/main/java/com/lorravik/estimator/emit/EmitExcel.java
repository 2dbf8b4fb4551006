/*
 * Turns an estimator session, parsed from JSON into nested maps, into an .xlsx workbook. The
 * public entry parses the JSON once, adds an Output_Internal sheet when the mode is internal, then
 * always adds an Output_External sheet. Both JSON-driven builders bind each column to a ColP that
 * holds its index, width, header and value styles and an extractor function. They then write one
 * header row with frozen panes, add rows per cut, per macro result and per diagnostic, and finally
 * size the columns. getMacroList flattens nested type trees for the logical-bit total, and
 * isArgsHasDBAndJobId decides whether the external sheet prints the command line.
 * createInternalSheetOld instead builds a sheet with live formulas directly from an
 * EstimatorSession's objects.
 */
package com.lorravik.estimator.emit;

import com.google.common.base.Throwables;
import com.lorravik.common.build.Mode;
import com.lorravik.common.util.PoiExcelWrapper;
import com.lorravik.common.util.PoiExcelWrapper.CellThing;
import com.lorravik.common.util.PoiExcelWrapper.ColP;
import com.lorravik.common.util.PoiExcelWrapper.FontP;
import com.lorravik.common.util.PoiExcelWrapper.StyleP;
import com.lorravik.common.util.Utils;
import com.lorravik.common.version.Version;
import com.lorravik.estimator.common.ActivityFactor;
import com.lorravik.estimator.common.AlgorithmIP;
import com.lorravik.estimator.common.Area;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.CellCountBreakup.CellKey;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.common.DynamicPowerBreakup;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemType;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Power;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Words;
import com.lorravik.estimator.run.EstimatorCmdLineArgsProcessor.Arg;
import com.lorravik.estimator.run.EstimatorSession;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers and no instance state. Each sheet builder adds its sheet to the
 * Workbook it is given and returns the new Sheet, which the callers here ignore because the sheet
 * stays reachable through the workbook.
 */
public class EmitExcel {
  /**
   * Used by readSessionFromJson to announce the dump.
   */
  static private final Logger L = LoggerFactory.getLogger(EmitExcel.class);

  /**
   * Builds Output_Internal from live session objects rather than JSON. For each cut it writes two
   * rows of bean properties. Then, for each macro, it writes a merged summary block, a cell table
   * with count×area and count×static formulas and their totals, and a port-access table whose
   * formulas multiply port counts by per-MHz dynamic power and frequency. Diagnostics close each
   * cut. Row r only ever grows, so blocks stack downwards.
   */
  @SuppressWarnings({ "unchecked", "unused" })
  private static Sheet createInternalSheetOld(EstimatorSession session, Workbook wb) {
    // The font and the three styles are made once and shared by every cell written below.
    // mSummaryStyl combines the monospaced font, top alignment and wrapping so multi-line macro
    // summaries keep their layout inside the merged block.
    Font consolas = PoiExcelWrapper.font(wb, FontP.NAME, "Consolas", FontP.HEIGHT_IN_POINTS, (short)10);

    CellStyle defStyl = PoiExcelWrapper.cellStyle(wb, StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT);
    // wrapTxtStyl is used only for the two total labels, so their text wraps inside a single
    // column.
    CellStyle wrapTxtStyl = PoiExcelWrapper.cellStyle(wb, StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT, StyleP.WRAP_TEXT, true);
    CellStyle mSummaryStyl = PoiExcelWrapper.cellStyle(wb, StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT, StyleP.VERTICAL_ALIGN, CellStyle.VERTICAL_TOP, StyleP.WRAP_TEXT, true, StyleP.FONT, consolas);

    // createSafeSheetName replaces characters that Excel does not allow in sheet names.
    Sheet s = wb.createSheet(WorkbookUtil.createSafeSheetName("Output_Internal"));

    // r and c form the write cursor. c stays 0 in this method, so offsets such as c+1 are absolute
    // column indexes.
    int r = 0, c = 0;
    PoiExcelWrapper.doCell(s, r, c, CellThing.STYLE, defStyl, CellThing.VALUE, "Cmdline");
    // The command line is merged across the 16 columns c+1..c+16 so long text has room.
    s.addMergedRegion(new CellRangeAddress(r, r, c+1, c+1+15));
    PoiExcelWrapper.doCell(s, r, c+1, CellThing.STYLE, defStyl, CellThing.VALUE, Utils.join(" ", Arrays.asList(session.getArgs())));
    // Leaves one blank row after the command line.
    r += 2;

    // Lists the bean getters of Cut once. Position cp in this list is used both as the column and
    // as the order of each name/value pair.
    List<Map.Entry<String, Method>> cutMethods = Utils.newArrList(Utils.extractAllBeanMethods(Cut.class).entrySet());
    for (Cut cut : session.getCuts()) {
      for (int cp = 0; cp < cutMethods.size(); ++cp) {
        String fieldName = cutMethods.get(cp).getKey();
        Method getter = cutMethods.get(cp).getValue();
        Object value;
        try {
          // Each value goes through Utils.summary and is then offered to Long, then to Double, so
          // numeric properties land as numbers; text that neither parses stays a string. Any
          // exception in this outer try, including from the getter or the casts, replaces the
          // value with its stack trace text, so one bad property does not stop the sheet.
          value = Utils.summary(getter.invoke(cut));
          try {
            value = Long.parseLong((String)value);
          } catch (NumberFormatException numberFormatExceptionL) {
            try {
              value = Double.parseDouble((String)value);
            } catch (NumberFormatException numberFormatExceptionD) {
              // keep string value here
            }
          }
        } catch (Exception e) {
          value = Utils.extractStackTrace(e);
        }
        // Property names go on row r and their values directly below on r+1.
        PoiExcelWrapper.doCell(s, r, c+cp, CellThing.STYLE, defStyl, CellThing.VALUE, fieldName);
        PoiExcelWrapper.doCell(s, r+1, c+cp, CellThing.STYLE, defStyl, CellThing.VALUE, value);
      }
      // Two rows are used, plus one blank row.
      r += 3;

      // The cut's macro list and its diagnostics arrive together in one RV.
      RV<List<MacroLike>> cutResult = session.getCutResult(cut);
      List<MacroLike> macros = cutResult.rv();
      for (int macroIdx = 0; macroIdx < macros.size(); ++macroIdx) {
        MacroLike macro = macros.get(macroIdx);
        String msummary = macro.summary();
        // Merges as many rows as the summary has lines. A 4-line summary is merged over rows
        // r+1..r+4 and columns c+1..c+16, and r then moves past it with one blank row on each
        // side, to r+6.
        int numRowsToMerge = msummary.split("\n").length;
        s.addMergedRegion(new CellRangeAddress(r+1, r+1+numRowsToMerge-1, c+1, c+1+15));
        PoiExcelWrapper.doCell(s, r+1, c+1, CellThing.STYLE, mSummaryStyl, CellThing.VALUE, msummary);

        r += 1 + numRowsToMerge + 1;

        // Filled while the cell table is written. For each cell key, it records the sheet location
        // of that cell's per-MHz dynamic power for each port capability. The port-access formulas
        // further down look these locations up.
        Map<CellKey, Map<PortCapability, CellReference>> pCells = Utils.newHashMap(); // cell -> portcap -> loc
        CellCountBreakup ccb = macro.getCellCountBreakup();
        // Collects every sub port capability of every cell in the breakup, sorted by
        // printingComparator. This set fixes the dynamic-power columns of both tables in the same
        // order.
        Set<PortCapability> cellPorts = new TreeSet<>(PortCapability.printingComparator);
        for (CellKey ck : ccb.cellKeySet()) {
          for (PortCapability pc : ck.cell().getPortCapability().subPortCaps()) {
            cellPorts.add(pc);
          }
        }

        // The cell name is merged over 3 columns, so per-cell columns start at offset 3 from c+1.
        int numColsForCellKey = 3;
        int rstart, cstart, rend, cend;
        int i;
        // rstart is one row above the header, so the outline also covers the dynamic-power title
        // that is written on row r-1.
        rstart = r-1;
        cstart = c+1;
        s.addMergedRegion(new CellRangeAddress(r, r, c+1, c+1+numColsForCellKey-1));
        PoiExcelWrapper.doCell(s, r, c+1, CellThing.STYLE, defStyl, CellThing.VALUE, "Cells");
        i = numColsForCellKey;
        // Each header write uses c+1+i and then increments i, so i always names the next free
        // offset.
        PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, "Freq (MHz)");
        PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, "Size");
        PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, "Portcap");
        PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, "Num Cells");
        PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, "Area (sqmm)");
        // Trace with c=0: i starts at 3, so Freq through Num Cells take columns 4..7 and Area
        // takes column 8, giving ctarea=8. After Static at column 9, ctstat=9, and the port
        // columns start at column 10.
        int ctarea = i;
        PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, "Static (mW)");
        int ctstat = i;
        // The title above the port columns is merged on the row over the header and spans
        // cellPorts.size() columns starting at c+1+i.
        s.addMergedRegion(new CellRangeAddress(r-1, r-1, c+1+i, c+1+i+cellPorts.size()-1));
        PoiExcelWrapper.doCell(s, r-1, c+1+i, CellThing.STYLE, defStyl, CellThing.VALUE, "Dynamic Power (all values in mW/MHz)");
        for (PortCapability pc : cellPorts) {
          PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, pc.summary());
        }
        // Marks the last port column, which is c+9+P for P port columns when c=0.
        cend = c+i;

        ++r;

        List<CellReference> areaRefs = Utils.newArrList();
        List<CellReference> statRefs = Utils.newArrList();
        // Each cell key takes two rows: raw values on row r and the derived formulas on row r+1.
        for (CellKey ck : ccb.cellKeySet()) {
          pCells.put(ck, new HashMap<PortCapability, CellReference>());

          s.addMergedRegion(new CellRangeAddress(r, r, c+1, c+1+numColsForCellKey-1));
          PoiExcelWrapper.doCell(s, r, c+1, CellThing.STYLE, defStyl, CellThing.VALUE, ck.cell().summary());
          i = numColsForCellKey;
          // Frequency is written as a number in MHz, which is the same unit the port-access
          // formulas multiply by.
          PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, ck.opf().valueInMHz());
          PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, ck.cell().formattedCellSizeString());
          PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, ck.cell().getPortCapability().summary());
          PoiExcelWrapper.doCell(s, r, c+1+i++, CellThing.STYLE, defStyl, CellThing.VALUE, ccb.cellKeyCount(ck));
          // i was just incremented, so c+i is the column just written (Num Cells); with c=0 that
          // is column 7. The area goes to column 8, and its formula on r+1 multiplies the two. For
          // example, 4 cells of 0.002 sqmm give 0.008.
          CellReference ccnt = new CellReference(r, c+i);
          PoiExcelWrapper.doCell(s, r, c+1+i, CellThing.STYLE, defStyl, CellThing.VALUE, ck.cell().getArea().valueInSqmm());
          CellReference carea = new CellReference(r, c+1+i);
          PoiExcelWrapper.doCell(s, r+1, c+1+i++, CellThing.STYLE, defStyl, CellThing.FORMULA, ccnt.formatAsString()+"*"+carea.formatAsString());
          // Remembers the product cell for the total-area sum. The static column repeats the same
          // pattern one column to the right.
          areaRefs.add(new CellReference(r+1, c+i));
          PoiExcelWrapper.doCell(s, r, c+1+i, CellThing.STYLE, defStyl, CellThing.VALUE, ck.cell().getStaticPower().valueInMW());
          CellReference cstat = new CellReference(r, c+1+i);
          PoiExcelWrapper.doCell(s, r+1, c+1+i++, CellThing.STYLE, defStyl, CellThing.FORMULA, ccnt.formatAsString()+"*"+cstat.formatAsString());
          statRefs.add(new CellReference(r+1, c+i));
          // A reference is recorded for every port column. The per-MHz dynamic power is written
          // only where the cell's own capability compares at least equal to pc.
          for (PortCapability pc : cellPorts) {
            pCells.get(ck).put(pc, new CellReference(r, c+1+i));
            if (ck.cell().getPortCapability().compareTo(pc) >= 0) {
              PoiExcelWrapper.doCell(s, r, c+1+i, CellThing.STYLE, defStyl, CellThing.VALUE, ck.cell().getDynamicPowerForOp(pc, Frequency.ONE_MHZ).valueInMW());
            }
            ++i;
          }
          // Each cell key uses two rows.
          r += 2;
        }
        // rend is the formula row of the last cell key.
        rend = r-1;

        // RegionUtil draws each side on the outer edge of the range, so these four calls outline
        // the whole cell table.
        RegionUtil.setBorderBottom(CellStyle.BORDER_THIN, new CellRangeAddress(rstart, rend, cstart, cend), s, wb);
        RegionUtil.setBorderTop(CellStyle.BORDER_THIN, new CellRangeAddress(rstart, rend, cstart, cend), s, wb);
        RegionUtil.setBorderLeft(CellStyle.BORDER_THIN, new CellRangeAddress(rstart, rend, cstart, cend), s, wb);
        RegionUtil.setBorderRight(CellStyle.BORDER_THIN, new CellRangeAddress(rstart, rend, cstart, cend), s, wb);

        // With c=0, ctarea-1 is the Num Cells column, so the label sits beside the total, which
        // goes under the Area column on the row after the table. The total is a plain '+' chain of
        // every product cell, for example I10+I12+I14.
        PoiExcelWrapper.doCell(s, r, ctarea-1, CellThing.STYLE, wrapTxtStyl, CellThing.VALUE, "Total Area (sqmm)");
        String totalAreaFormula = Utils.join("+", Utils.map(new Utils.fn1<String, CellReference>() { public String invoke(CellReference ref) { return ref.formatAsString(); }}, areaRefs));
        PoiExcelWrapper.doCell(s, r, ctarea, CellThing.STYLE, defStyl, CellThing.FORMULA, totalAreaFormula);

        PoiExcelWrapper.doCell(s, r, ctstat-1, CellThing.STYLE, wrapTxtStyl, CellThing.VALUE, "Total Static (mW)");
        String totalStatFormula = Utils.join("+", Utils.map(new Utils.fn1<String, CellReference>() { public String invoke(CellReference ref) { return ref.formatAsString(); }}, statRefs));
        PoiExcelWrapper.doCell(s, r, ctstat, CellThing.STYLE, defStyl, CellThing.FORMULA, totalStatFormula);

        // Leaves one blank row before the port-access table.
        r += 2;

        int rdynstart, cdynstart, rdynend, cdynend;
        int tcstart, tcend;
        // The port-access table starts one column further right: c+1 holds the port label, and the
        // cell columns begin at c+2.
        rdynstart = r;
        cdynstart = c+1;
        PoiExcelWrapper.doCell(s, r, c+1, CellThing.STYLE, defStyl, CellThing.VALUE, "Port Access");
        s.addMergedRegion(new CellRangeAddress(r, r, c+2, c+2+numColsForCellKey-1));
        PoiExcelWrapper.doCell(s, r, c+2, CellThing.STYLE, defStyl, CellThing.VALUE, "Cells");
        i = numColsForCellKey;
        PoiExcelWrapper.doCell(s, r, c+2+i++, CellThing.STYLE, defStyl, CellThing.VALUE, "Freq (MHz)");
        for (PortCapability pc : cellPorts) {
          PoiExcelWrapper.doCell(s, r, c+2+i++, CellThing.STYLE, defStyl, CellThing.VALUE, pc.summary());
        }
        PoiExcelWrapper.doCell(s, r, c+2+i++, CellThing.STYLE, defStyl, CellThing.VALUE, "Total/Cell");
        PoiExcelWrapper.doCell(s, r, c+2+i++, CellThing.STYLE, defStyl, CellThing.VALUE, "Total Port Power (mW)");
        // Outlines the header row only; each port group gets its own outline below.
        RegionUtil.setBorderBottom(CellStyle.BORDER_THIN, new CellRangeAddress(r, r, c+1, c+2+i-1), s, wb);
        RegionUtil.setBorderTop(CellStyle.BORDER_THIN, new CellRangeAddress(r, r, c+1, c+2+i-1), s, wb);
        RegionUtil.setBorderLeft(CellStyle.BORDER_THIN, new CellRangeAddress(r, r, c+1, c+2+i-1), s, wb);
        RegionUtil.setBorderRight(CellStyle.BORDER_THIN, new CellRangeAddress(r, r, c+1, c+2+i-1), s, wb);

        ++r;

        // Maps each port capability of the macro to the dynamic-power breakup of the total. Its
        // key set drives one group of rows per port, sorted the same way as the columns.
        Map<PortCapability, DynamicPowerBreakup> dpbm = new HashMap<>();
        MacroDynamicPower mdyn = macro.getMacroDynamicPower();
        for (PortCapability pc : mdyn.portCapSet()) {
          dpbm.put(pc, mdyn.getForTotal(pc));
        }
        Set<PortCapability> mPorts = new TreeSet<>(PortCapability.printingComparator);
        mPorts.addAll(dpbm.keySet());
        // Each group lists two rows per cell key present in that breakup: the frequency, the port
        // counts, their power products and a per-cell sum. The last row of the group also gets the
        // group total.
        for (PortCapability mpc : mPorts) {
          int rmpcstart, cmpcstart, rmpcend, cmpcend;
          rmpcstart = r;
          cmpcstart = c+1;
          // The port label is written once, on the group's first row.
          PoiExcelWrapper.doCell(s, r, c+1, CellThing.STYLE, defStyl, CellThing.VALUE, mpc.summary());
          DynamicPowerBreakup dpb = dpbm.get(mpc);
          for (CellKey ck : ccb.cellKeySet()) {
            // Cell keys absent from this port's breakup get no rows; the row order still follows
            // the cell count breakup.
            if (!dpb.cellKeySet().contains(ck)) continue;
            s.addMergedRegion(new CellRangeAddress(r, r, c+2, c+2+numColsForCellKey-1));
            s.addMergedRegion(new CellRangeAddress(r+1, r+1, c+2, c+2+numColsForCellKey-1));
            PoiExcelWrapper.doCell(s, r, c+2, CellThing.STYLE, defStyl, CellThing.VALUE, ck.cell().summary());
            i = numColsForCellKey;
            // Frequency cell of this row, used as the multiplier in every port formula on the row
            // below.
            CellReference fCellRef = new CellReference(r, c+2+i);
            PoiExcelWrapper.doCell(s, r, c+2+i++, CellThing.STYLE, defStyl, CellThing.VALUE, ck.opf().valueInMHz());
            Map<PortCapability, Integer> cellPortCntMap = dpb.cellKeyPortCountMap(ck);
            tcstart = c+2+i;
            for (PortCapability pc : cellPorts) {
              Integer cnt = cellPortCntMap.get(pc);
              // A missing or zero count leaves both the count cell and the formula cell empty, and
              // the SUM skips those blanks.
              if (cnt != null && cnt != 0) {
                PoiExcelWrapper.doCell(s, r, c+2+i, CellThing.STYLE, defStyl, CellThing.VALUE, cnt);
                // Computes power in mW as count × mW/MHz × MHz, using the per-MHz cell recorded in
                // pCells for this cell key and port. For example, 2 accesses × 0.01 mW/MHz × 500
                // MHz = 10 mW.
                PoiExcelWrapper.doCell(s, r+1, c+2+i, CellThing.STYLE, defStyl, CellThing.FORMULA, new CellReference(r, c+2+i).formatAsString()+"*"+pCells.get(ck).get(pc).formatAsString()+"*"+fCellRef.formatAsString());
              }
              ++i;
            }
            // Trace with c=0 and P port columns: frequency is at column 5, the ports span 6..5+P,
            // so tcend=5+P and the Total/Cell SUM goes to column 6+P.
            tcend = c+2+i-1;
            AreaReference ar = new AreaReference(new CellReference(r+1, tcstart), new CellReference(r+1, tcend));
            // The per-cell sum sits on the formula row, in the Total/Cell column.
            PoiExcelWrapper.doCell(s, r+1, c+2+i++, CellThing.STYLE, defStyl, CellThing.FORMULA, "SUM("+ar.formatAsString()+")");
            r += 2;
          }
          // cmpcend is the Total/Cell column (6+P when c=0). The group total sums that column over
          // all of the group's rows and sits one column to the right, on the group's last row.
          rmpcend = r-1;
          cmpcend = c+2+i-1;
          AreaReference ar = new AreaReference(new CellReference(rmpcstart,cmpcend), new CellReference(rmpcend,cmpcend));
          PoiExcelWrapper.doCell(s, rmpcend, cmpcend+1, CellThing.STYLE, defStyl, CellThing.FORMULA, "SUM("+ar.formatAsString()+")");
          cmpcend++;
          RegionUtil.setBorderBottom(CellStyle.BORDER_THIN, new CellRangeAddress(rmpcstart, rmpcend, cmpcstart, cmpcend), s, wb);
          RegionUtil.setBorderTop(CellStyle.BORDER_THIN, new CellRangeAddress(rmpcstart, rmpcend, cmpcstart, cmpcend), s, wb);
          RegionUtil.setBorderLeft(CellStyle.BORDER_THIN, new CellRangeAddress(rmpcstart, rmpcend, cmpcstart, cmpcend), s, wb);
          RegionUtil.setBorderRight(CellStyle.BORDER_THIN, new CellRangeAddress(rmpcstart, rmpcend, cmpcstart, cmpcend), s, wb);
        }
        // cdynend uses the i left over from the last group. These two calls add a vertical line
        // right of the port label column and left of column cdynend, across every group row.
        rdynend = r-1;
        cdynend = c+2+i;
        RegionUtil.setBorderRight(CellStyle.BORDER_THIN, new CellRangeAddress(rdynstart, rdynend, cdynstart, cdynstart), s, wb);
        RegionUtil.setBorderLeft(CellStyle.BORDER_THIN, new CellRangeAddress(rdynstart, rdynend, cdynend, cdynend), s, wb);

        // Leaves a blank gap of one row before the next macro's summary.
        r += 2;
      }

      // Diagnostics are written one per row in column c+1, after the cut's last macro block.
      Set<String> diag = cutResult.diag().diagnostics();
      for (String d : diag) {
        PoiExcelWrapper.doCell(s, r++, c+1, CellThing.STYLE, defStyl, CellThing.VALUE, d);
      }
    }

    return s;
  }

  /**
   * Builds Output_External from the JSON session map. Columns are ColP objects placed left to
   * right in the order they are constructed (c++), so position follows construction order, not the
   * map a column is registered in. For example, Memory Type, when present, lands between Noop
   * Activity and Latency even though it sits in xtraM. Cut values go on each cut's first row. Each
   * macro then gets one row plus one row per cell-count entry, followed by diagnostic rows, all
   * numbered 'cut.row'.
   */
  @SuppressWarnings("unchecked")
  private static Sheet createExternalSheet(Map<String, Object> session, final Workbook wb, Mode mode, String version) {
    // Cell library entries, keyed by the first part of a parsed cell key. The extractors read
    // 'name', 'words' and 'bits' from them.
    final Map<String, Map<String, Object>> cells = (Map<String, Map<String, Object>>) session.get("cells");

    Sheet s = wb.createSheet(WorkbookUtil.createSafeSheetName("Output_External"));

    // Style specs are flat property/value arrays handed to ColP and PoiExcelWrapper.cellStyle. The
    // H variants are bold headers and the V variants are plain values. The *2 variants turn
    // wrapping off so the Cmd args and Version text runs across neighbouring empty cells. vStylMem
    // sets a 10-point font for the base memory column.
    Object[] defHStyl = new Object[] {
      StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT,
      StyleP.WRAP_TEXT, true,
      StyleP.FONT, PoiExcelWrapper.font(wb, FontP.BOLD, Font.BOLDWEIGHT_BOLD)
    };
    Object[] defVStyl = new Object[] {
      StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT,
      StyleP.WRAP_TEXT, true
    };
    Object[] defHSty2 = new Object[] {
      StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT,
      StyleP.WRAP_TEXT, false,
      StyleP.FONT, PoiExcelWrapper.font(wb, FontP.BOLD, Font.BOLDWEIGHT_BOLD)
    };
    Object[] defVSty2 = new Object[] {
      StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT,
      StyleP.WRAP_TEXT, false
    };
    Object[] vStylMem = new Object[] {
      StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT,
      StyleP.FONT, PoiExcelWrapper.font(wb, FontP.HEIGHT_IN_POINTS, (short)10)
    };

    // Default column widths passed to ColP. Use Libs and Flop get 6400 instead, and Base Memory
    // gets three times defCeCw.
    final int defCutcw = 2*1024;
    final int defCeCw = 2*1024+512;
    final int defMmCw = 2*1024+512;

    int rinit, cinit, r, c;
    rinit = 0;
    cinit = 0;
    r = rinit; c = cinit;

    final LinkedHashMap<String, ColP> xtraM = Utils.newLinkedHashMap();
    // Sr No receives strings such as '3.05' and stores them as numbers. The zero padding chosen
    // per cut keeps numeric order equal to row order: with 12 rows, '3.09' < '3.10' (3.1) <
    // '3.11'.
    ColP srnoCol = new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        return Double.valueOf((String)inputs[0]);
      }});
    xtraM.put("Sr No", srnoCol);

    // Cut columns read the cut map passed as inputs[0]; their values are written only on each
    // cut's first row.
    final LinkedHashMap<String, ColP> cutM = Utils.newLinkedHashMap();
    cutM.put("Cut ID", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0]; return (String)c.get("cid"); }}));
    cutM.put("Mem Type", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0]; return AlgorithmIP.pcOfAlgos((String)c.get("a")); }}));
    cutM.put("Words", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        // The (Integer) casts rely on Jackson's default of producing Integer for JSON whole
        // numbers that fit in an int.
        Map<String, Object> c = (Map<String, Object>) inputs[0]; return new Words((Integer)c.get("w")).intValue(); }}));
    cutM.put("Bits", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0]; return new Bits((Integer)c.get("b")).intValue(); }}));
    cutM.put("Inst", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0]; return (Integer)c.get("numinst"); }}));
    cutM.put("Freq (MHz)", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        // Frequency is stored in the JSON in a form read back by Frequency.fromJsonValue and shown
        // in MHz.
        Map<String, Object> c = (Map<String, Object>) inputs[0]; return Frequency.fromJsonValue(c.get("f")).valueInMHz(); }}));
    cutM.put("Use Libs", new ColP(wb, s, c++, 6400, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0]; return (String)c.get("ul"); }}));
    cutM.put("Cost Fn", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0]; return (String)c.get("c"); }}));
    cutM.put("Ecc", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0]; return (String)c.get("ecc"); }}));
    // Joins the flop stages with a positive count as name=count, separated by ':'. For example,
    // a=1, b=0, c=2 gives 'a=1:c=2'. A missing flopStage map gives an empty string.
    cutM.put("Flop", new ColP(wb, s, c++, 6400, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0]; 
        Map<String, Object> flops = (Map<String, Object>)c.get("flopStage");
        StringBuilder sb = new StringBuilder();
        if (flops != null) {
          for (String s : flops.keySet()) {
            if ((Integer)flops.get(s) > 0) {
              if (sb.length() > 0)
                sb.append(":");
              sb.append(s + "=" + flops.get(s));
            }
          } 
        } 
        return sb.toString();
      }}));
    cutM.put("Target Latency", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0];
        return (Integer) c.get("tl"); }}));
    cutM.put("Num Results", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0];
        return (Integer) c.get("nr"); }}));
    // ActivityFactor.NONE shows as an empty cell; otherwise the column shows the read factor, and
    // the next column shows the write factor.
    cutM.put("AF Read", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0];
        ActivityFactor af = ActivityFactor.fromJsonValue(c.get("af"));
        return ActivityFactor.NONE.equals(af) ? "" : af.readAF(); }}));
    cutM.put("AF Write", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> c = (Map<String, Object>) inputs[0];
        ActivityFactor af = ActivityFactor.fromJsonValue(c.get("af"));
        return ActivityFactor.NONE.equals(af) ? "" : af.writeAF(); }}));

    final LinkedHashMap<String, ColP> mM = Utils.newLinkedHashMap();
    // Macro columns read the macro map as inputs[0] and, when a value is scaled per instance, the
    // cut map as inputs[1].
    mM.put("Result Id", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> m = (Map<String, Object>) inputs[0]; return m.get("rid"); }}));

    final LinkedHashMap<String, ColP> ceM = Utils.newLinkedHashMap();
    final LinkedHashMap<String, ColP> ceMA = Utils.newLinkedHashMap();
    // The Base Memory column index is kept so diagCol can reuse it.
    int baseMemCol = c++;
    int baseMemColw = 3*defCeCw;
    Object[] baseMemHStyl = defHStyl;
    Object[] baseMemVStyl = vStylMem;
    ceM.put("Base Memory", new ColP(
          wb, s, 
          baseMemCol, baseMemColw, baseMemHStyl, baseMemVStyl, 
          new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
            // ceM extractors receive a cell-count-breakup entry as inputs[0], whose key is a cell
            // key string and whose value is a count. parseCellKey splits the key into the cell id
            // (first) and the operating frequency (second).
            Map.Entry<String, Object> e = (Map.Entry<String, Object>) inputs[0]; 
            return (String)(cells.get(CellKey.parseCellKey(e.getKey()).first()).get("name")); 
          }}));
    // diagnostics share the base memory column
    ColP diagCol = new ColP(
          wb, s,
          baseMemCol, baseMemColw, baseMemHStyl, baseMemVStyl, 
          new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
            String d = (String) inputs[0]; return d;
          }});
    ceM.put("Operating Freq (MHz)", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        // The frequency shown comes from the cell key itself, not from the cut.
        Map.Entry<String, Object> e = (Map.Entry<String, Object>) inputs[0]; return CellKey.parseCellKey(e.getKey()).second().valueInMHz(); }}));
    ceM.put("Words", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map.Entry<String, Object> e = (Map.Entry<String, Object>) inputs[0]; return new Words((Integer)(cells.get(CellKey.parseCellKey(e.getKey()).first()).get("words"))).intValue(); }}));
    ceM.put("Bits", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map.Entry<String, Object> e = (Map.Entry<String, Object>) inputs[0]; return new Bits((Integer)(cells.get(CellKey.parseCellKey(e.getKey()).first()).get("bits"))).intValue(); }}));
    ceM.put("Inst", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        // Instances of this cell are the cut's instances times the cell's count in this macro. For
        // example, 4 instances × 3 cells = 12.
        Map.Entry<String, Object> e = (Map.Entry<String, Object>) inputs[0];
        Map<String, Object> c = (Map<String, Object>) inputs[1];
        return (Integer)c.get("numinst") * (Integer)e.getValue(); }}));
    // ceMA extractors receive the activity breakup as inputs[0] and the breakup entry as
    // inputs[1]. A macro without activityBreakup shows empty cells; otherwise the column shows the
    // READ value for the same cell key, passed through Utils.roundup to 3 places.
    ceMA.put("Read Activity", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Map<String, Double>> acb = (Map<String,Map<String,Double>>) inputs[0];
        Map.Entry<String, Integer> e = (Map.Entry<String, Integer>) inputs[1];
        return acb == null ? "" : Utils.roundup(acb.get(e.getKey()).get("READ"), 3); }}));
    ceMA.put("Write Activity", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Map<String, Double>> acb = (Map<String,Map<String,Double>>) inputs[0];
        Map.Entry<String, Integer> e = (Map.Entry<String, Integer>) inputs[1];
        return acb == null ? "" : Utils.roundup(acb.get(e.getKey()).get("WRITE"), 3); }}));
    ceMA.put("Noop Activity", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Map<String, Double>> acb = (Map<String,Map<String,Double>>) inputs[0];
        Map.Entry<String, Integer> e = (Map.Entry<String, Integer>) inputs[1];
        return acb == null ? "" : Utils.roundup(acb.get(e.getKey()).get("NOOP"), 3); }}));

    // The Memory Type column exists only when the mode check passes. It takes a memoryType name
    // and prints the toString of the matching MemType constant.
    ColP ampCol = null;
    if (mode.isInternalOrIBM()) {
      ampCol = new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        return MemType.valueOf((String)inputs[0]).toString(); }});
      xtraM.put("Memory Type", ampCol);
    }

    mM.put("Latency", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String, Object> m = (Map<String, Object>) inputs[0]; return m.get("latency"); }}));
    mM.put("Overhead Gates (k)", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
      Map<String,Object> m = (Map<String, Object>)inputs[0]; 
      Map<String,Object> c = (Map<String, Object>)inputs[1];
      // Prefers gateCountWithFlops over gateCount, shows the count in thousands to 3 places and
      // scales it by the cut's instances. For example, 12345 gates with 2 instances gives 12.345 ×
      // 2 = 24.69.
      return (Integer)c.get("numinst") * Utils.roundup((Double)(m.get("gateCountWithFlops") == null ? m.get("gateCount") : m.get("gateCountWithFlops"))/1000.0,3); }}));
    mM.put("Solution Area (sqmm)", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
      Map<String,Object> m = (Map<String, Object>)inputs[0]; 
      Map<String,Object> c = (Map<String, Object>)inputs[1];
      // The solution columns scale each per-instance value by numinst. Area is rounded to 4 places
      // and the powers to 3.
      return (Integer)c.get("numinst") * Utils.roundup(Area.fromJsonValue((Double)m.get("area")).valueInSqmm(),4); }}));
    mM.put("Solution Static Power (mW)", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
      Map<String,Object> m = (Map<String, Object>)inputs[0]; 
      Map<String,Object> c = (Map<String, Object>)inputs[1];
      return (Integer)c.get("numinst") * Utils.roundup(Power.fromJsonValue((Double)m.get("staticPower")).valueInMW(),3); }}));
    mM.put("Solution Max Dynamic Power (mW)", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
      Map<String,Object> m = (Map<String, Object>)inputs[0];
      Map<String,Object> c = (Map<String, Object>)inputs[1];
      return (Integer)c.get("numinst") * Utils.roundup(Power.fromJsonValue((Double)m.get("maxDynamicPowerTotal")).valueInMW(),3); }}));
    mM.put("Solution Avg Dynamic Power (mW)", new ColP(wb, s, c++, defCeCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
      Map<String,Object> m = (Map<String, Object>)inputs[0];
      Map<String,Object> c = (Map<String, Object>)inputs[1];
      // Average dynamic power is optional in the JSON; when it is absent the cell is empty rather
      // than 0.
      return m.get("actvityDynamicPowerTotal") != null ? 
        (Integer)c.get("numinst") * Utils.roundup(Power.fromJsonValue(((Double)m.get("actvityDynamicPowerTotal")).doubleValue()).valueInMW(),3)
        : ""; }}));

    // Gathers every column of every group for the header row and the final width pass. ampCol is
    // included, through xtraM, only when it was created.
    Set<Entry<String, ColP>> allE = Utils.union(
        xtraM.entrySet(),
        Utils.union(
          cutM.entrySet(),
          Utils.union(
            ceM.entrySet(), 
            Utils.union(
              ceMA.entrySet(), 
              Utils.union(
                mM.entrySet()
              )
            )
          )
        )
    );
   
    // The command line is printed unless it carries both the DB and the job-id options.
    if (!isArgsHasDBAndJobId(session.get("args"))) {
      PoiExcelWrapper.doCell(s, r, cinit, CellThing.STYLE, PoiExcelWrapper.cellStyle(wb, defHSty2), CellThing.VALUE, "Cmd args:");
      PoiExcelWrapper.doCell(s, r, cinit+1, CellThing.STYLE, PoiExcelWrapper.cellStyle(wb, defVSty2), CellThing.VALUE, session.get("args"));
      ++r;
    }
    // The version row is always written, after the optional command-line row.
    PoiExcelWrapper.doCell(s, r, cinit, CellThing.STYLE, PoiExcelWrapper.cellStyle(wb, defHSty2), CellThing.VALUE, "Version:");
    PoiExcelWrapper.doCell(s, r, cinit+1, CellThing.STYLE, PoiExcelWrapper.cellStyle(wb, defVSty2), CellThing.VALUE, version);
    // Leaves a blank row before the header.
    r += 2;

    for (Entry<String, ColP> e : allE) {
      e.getValue().writeHeader(r, e.getKey());
    }
    // createFreezePane(0, r+1) freezes no columns and every row up to and including the header.
    s.createFreezePane(cinit, r+1);
    ++r;

    int cutNo = 0;
    // Each cut entry carries 'cut', an optional 'macros' list and an optional 'diag' list. cutNo
    // starts at 1 and becomes the prefix of the Sr No.
    for (Map<String, Object> cutEntry : (List<Map<String, Object>>)session.get("cuts")) {
      ++cutNo;
      Map<String, Object> cut = (Map<String, Object>)cutEntry.get("cut");
      for (Entry<String, ColP> e : cutM.entrySet()) {
        e.getValue().writeValue(r, cut);
      }

      List<Map<String, Object>> macros = (List<Map<String,Object>>)cutEntry.get("macros");
      if (macros == null) {
        macros = new ArrayList<>();
      }
      List<String> diag = (List<String>) cutEntry.get("diag");
      int numRows = 0;
      // A cut without "macros" is treated as having an empty list, as in the internal sheet.
      for (Map<String,Object> macro : macros) {
        // numRows counts exactly the rows that receive a Sr No: one per macro, one per cell-count
        // entry and one per diagnostic. Blank separator rows are not counted.
        numRows = numRows 
                + 1    // for 1 row of memory info
                + ((Map<String,Integer>)macro.get("cellCountBreakup")).size();  // additional row corresponding to each cell type
      }
      if (diag != null) {
        numRows = numRows + diag.size();
      }
      // The pad width is the digit count of numRows. For example, 12 rows give '%02d' and numbers
      // 00..11; with 0 rows the width is 1 and nothing is formatted.
      int numZeros = new Integer(numRows).toString().length();
      String fmt = "%0" + numZeros+"d";
      int intRowNum = 0;
      for (Map<String,Object> macro : macros) {
        for (Entry<String, ColP> e : mM.entrySet()) {
          // Macro columns receive both the macro and the cut so the instance-scaled values can
          // read numinst.
          e.getValue().writeValue(r, macro, cut);
        }
        if (ampCol != null) {
          ampCol.writeValue(r,  macro.get("memoryType"));
        }

        // The first macro row shares row r with the cut values written above.
        srnoCol.writeValue(r, cutNo+"."+String.format(fmt, intRowNum));
        ++r;
        ++intRowNum;

        Map<String, Integer> ccb = (Map<String,Integer>)macro.get("cellCountBreakup");
        Map<String, Map<String,Double>> acb = (Map<String,Map<String,Double>>)macro.get("activityBreakup");
        // Writes one row per cell type in the breakup, under the macro row. acb may be null, which
        // the activity extractors turn into empty cells.
        for (Entry<String, Integer> e : ccb.entrySet()) {
          for (Entry<String, ColP> e1 : ceM.entrySet()) {
            e1.getValue().writeValue(r, e, cut);
          }     
          for (Entry<String, ColP> e1 : ceMA.entrySet()) {
            e1.getValue().writeValue(r, acb, e, cut);
          }
          srnoCol.writeValue(r, cutNo+"."+String.format(fmt, intRowNum));
          ++r;
          ++intRowNum;
        }
        // Leaves a blank row after each macro's block. r advances but intRowNum does not, so the
        // numbering continues without a gap.
        ++r;
      }

      if (diag != null) {
        for (String d : diag) {
          // Diagnostics go in the Base Memory column and continue the same Sr No sequence.
          diagCol.writeValue(r, d);
          srnoCol.writeValue(r, cutNo+"."+String.format(fmt, intRowNum));
          ++r;
          ++intRowNum;
        }
        ++r;
      }
      // Adds one more blank row between cuts.
      ++r;
    }

    // Applies each column's width once all rows are written.
    for (Entry<String, ColP> e : allE) {
      e.getValue().setColWidth(); 
    }

    return s;
  }

  /**
   * Builds Output_Internal from the JSON session. It writes library columns from 'libctx', one
   * column per Cut.CUT_MAP_KEYS entry with raw values, then macro columns with unscaled per-macro
   * numbers and text breakdowns. Each cut starts at the current row with library and cut values,
   * then adds one row per macro and one per diagnostic. A cut with neither still takes one row.
   * Unlike the external sheet, there are no blank separator rows and no serial numbers.
   */
  @SuppressWarnings("unchecked")
  private static Sheet createInternalSheet(Map<String, Object> session, final Workbook wb) {
    final Map<String, Map<String, Object>> cells = (Map<String, Map<String, Object>>) session.get("cells");

    Sheet s = wb.createSheet(WorkbookUtil.createSafeSheetName("Output_Internal"));

    Object[] defHStyl = new Object[] {
      StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT,
      StyleP.WRAP_TEXT, false,
      StyleP.FONT, PoiExcelWrapper.font(wb, FontP.BOLD, Font.BOLDWEIGHT_BOLD)
    };
    Object[] defVStyl = new Object[] {
      StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT,
      StyleP.WRAP_TEXT, false
    };
    Object[] vStylMem = new Object[] {
      StyleP.HORIZONTAL_ALIGN, CellStyle.ALIGN_LEFT,
      StyleP.WRAP_TEXT, true,
      StyleP.FONT, PoiExcelWrapper.font(wb, FontP.HEIGHT_IN_POINTS, (short)10)
    };
    Object[] baseMemVStyl = vStylMem;

    // summaryColCw is 25 × 1536 = 38400. The breakdown columns get the wider ccbColCw and acbColCw
    // because they hold one line per cell.
    final int defCutcw = 1536;
    final int defMmCw = 2048;
    final int ccbColCw = 8960;
    final int acbColCw = 17920;
    final int summaryColCw = 25*defCutcw;

    int rinit, cinit, r, c;
    rinit = 0;
    cinit = 0;
    r = rinit; c = cinit;

    // Library vendor and tech come from the session-wide 'libctx', so every cut row repeats them.
    LinkedHashMap<String, ColP> libM = Utils.newLinkedHashMap();
    libM.put("vendor", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
          Map<String,Object> l = (Map<String, Object>)inputs[0];
          return l.get("v");
      }}));
    libM.put("tech", new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String,Object> l = (Map<String, Object>)inputs[0];
        return l.get("t");
      }}));

    LinkedHashMap<String, ColP> cutM = Utils.newLinkedHashMap();
    // Creates one column per key, in CUT_MAP_KEYS order. The key is final so each anonymous
    // extractor keeps its own copy.
    for (final String key : Cut.CUT_MAP_KEYS) {
      cutM.put(key, new ColP(wb, s, c++, defCutcw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
          Map<String,Object> c = (Map<String,Object>)inputs[0];
          return c.get(key);
        }}));
    }   

    int mColStart = c;
    LinkedHashMap<String, ColP> mM = Utils.newLinkedHashMap();
    mM.put("rid", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return m.get("rid");
  }}));
    mM.put("latency", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return m.get("latency");
  }}));
    mM.put("area", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return Area.fromJsonValue((Double)m.get("area")).valueInSqmm();
  }}));
    mM.put("cellArea", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return Area.fromJsonValue((Double)m.get("cellArea")).valueInSqmm();
  }}));
    mM.put("gateCount", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    // Uses the same preference as the external sheet, gateCountWithFlops when present and
    // gateCount otherwise, but the value is neither divided nor scaled here.
    return m.get("gateCountWithFlops") == null ? m.get("gateCount") : m.get("gateCountWithFlops");
  }}));
    mM.put("cellCount", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return m.get("cellCount");
  }}));
    mM.put("numBanks", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return m.get("numBanks");
  }}));
    mM.put("staticPower", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return Power.fromJsonValue((Double)m.get("staticPower")).valueInMW();
  }}));
    mM.put("maxDynamicPowerTotal", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return Power.fromJsonValue((Double)m.get("maxDynamicPowerTotal")).valueInMW();
  }}));
    mM.put("actvityDynamicPowerTotal", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
      Map<String,Object> m = (Map<String, Object>)inputs[0];
      // A missing activity total gives an empty cell, matching the external sheet.
      return m.get("actvityDynamicPowerTotal") != null ? Power.fromJsonValue(((Double)m.get("actvityDynamicPowerTotal")).doubleValue()).valueInMW() : "";
    }}));
    mM.put("maxPower", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return Power.fromJsonValue((Double)m.get("maxPower")).valueInMW();
  }}));
    mM.put("actualAlgo", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return m.get("actualAlgo");
  }}));

    // Column of cellCountBreakup, reused by diagCol so diagnostics appear under it.
    final int ccbCol = c;
    mM.put("cellCountBreakup", new ColP(wb, s, c++, ccbColCw, defHStyl, baseMemVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    // Lists 'cellName:count' for each breakup entry, one per line; the wrapping style makes every
    // line visible.
    Map<String, Integer> ccb = (Map<String,Integer>)m.get("cellCountBreakup");
    List<String> ccbs = Utils.newArrList();
    for (Entry<String, Integer> e : ccb.entrySet()) {
      String name = (String)(cells.get(CellKey.parseCellKey(e.getKey()).first()).get("name"));
      int num = e.getValue();
      ccbs.add(name+":"+num);
    }
    return Utils.join("\n", ccbs);
  }}));
    mM.put("memoryType", new ColP(wb, s, c++, defMmCw, defHStyl, defVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return m.get("memoryType");
  }}));
    mM.put("summary", new ColP(wb, s, c++, summaryColCw, defHStyl, baseMemVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    return m.get("summary");
  }}));
    mM.put("activityBreakup", new ColP(wb, s, c++, acbColCw, defHStyl, baseMemVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
    Map<String,Object> m = (Map<String, Object>)inputs[0];
    // Each line is 'cellName:' followed by the activity map with values rounded to 3 places,
    // printed by the map's toString, for example 'cellX:{READ=0.125, WRITE=0.5}'. A missing
    // breakup gives an empty string.
    Map<String, Map<String, Double>> acb = (Map<String,Map<String,Double>>)m.get("activityBreakup");
    List<String> acbs = Utils.newArrList();
    if (acb != null) {
      for (Entry<String, Map<String, Double>> e : acb.entrySet()) {
        String name = (String)(cells.get(CellKey.parseCellKey(e.getKey()).first()).get("name"));
        Map<String, Double> activities = Utils.updateValues(new Utils.fn1<Double, Double>() { public Double invoke(Double value) {
          return Utils.roundup(value, 3);
        }}, e.getValue(), new LinkedHashMap<String, Double>());
        acbs.add(name+":"+activities);
      }
    }
    return Utils.join("\n", acbs);
  }}));

    mM.put("totalLogicalBits", new ColP(wb, s, c++, ccbColCw, defHStyl, baseMemVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> m = (Map<String, Object>)inputs[0];
        Map<String, Object> types = (Map<String, Object>)m.get("types");
        // Sums words × bits × count over the macro list flattened from 'types'. For example, one
        // leaf of 64 words × 32 bits with count 2 gives 4096.
        List<Map.Entry<Object, Integer>> macrosList = getMacroList(types);
        int logicalBits = 0;
        for( Map.Entry<Object, Integer> macro : macrosList) {
          Integer words = (Integer)((Map)macro.getKey()).get("words");
          Integer bits = (Integer)((Map)macro.getKey()).get("bits");
          Integer count = macro.getValue();
          logicalBits += words * bits * count;
        }
        return logicalBits;
    }}));

    mM.put("totalPhysicalBits", new ColP(wb, s, c++, ccbColCw, defHStyl, baseMemVStyl, new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
        Map<String, Object> m = (Map<String, Object>)inputs[0];
        // Sums the cell's words × bits × its count over the cell-count breakup. For example, a 512
        // × 64 cell used 3 times gives 98304.
        Map<String, Integer> ccb = (Map<String,Integer>)m.get("cellCountBreakup");
        List<String> ccbs = Utils.newArrList();
        int physicalBits = 0;
        for (Entry<String, Integer> e : ccb.entrySet()) {
          String key = CellKey.parseCellKey(e.getKey()).first();
          int num = (int)e.getValue();
          physicalBits += (int)(cells.get(key).get("words")) * (int)(cells.get(key).get("bits")) * (int)e.getValue();
        }
        return physicalBits;
    }}));

    final ColP diagCol = new ColP(
          wb, s,
          ccbCol, ccbColCw, defHStyl, baseMemVStyl,
          new Utils.fn1<Object, Object[]>() { public Object invoke(Object[] inputs) {
            String d = (String) inputs[0]; return d;
          }});

    // The command line is always printed here, followed by one blank row.
    PoiExcelWrapper.doCell(s, r, cinit, CellThing.STYLE, PoiExcelWrapper.cellStyle(wb, defHStyl), CellThing.VALUE, "Cmd args:");
    PoiExcelWrapper.doCell(s, r, cinit+1, CellThing.STYLE, PoiExcelWrapper.cellStyle(wb, defVStyl), CellThing.VALUE, session.get("args"));
    r += 2;

    for (Entry<String, ColP> e : Utils.union(libM.entrySet(), Utils.union(cutM.entrySet(), mM.entrySet()))) {
      e.getValue().writeHeader(r, e.getKey());
    }
    // Freezes the rows up to and including the header.
    s.createFreezePane(0, r+1);
    ++r;

    for (Map<String, Object> cutEntry : (List<Map<String, Object>>)session.get("cuts")) {
      // libctx is read for each cut, but it is the same session value every time.
      Map<String, Object> libctx = (Map<String,Object>)session.get("libctx");
      for (Entry<String, ColP> e : libM.entrySet()) {
        e.getValue().writeValue(r, libctx);
      }

      Map<String, Object> cut = (Map<String, Object>)cutEntry.get("cut");
      for (Entry<String, ColP> e : cutM.entrySet()) {
        e.getValue().writeValue(r, cut);
      }      

      // rinc counts the rows this cut used. A cut with no macros and no diagnostics still advances
      // one row so the next cut does not overwrite its values.
      int rinc = 0;
      List<Map<String,Object>> macros = (List<Map<String,Object>>)cutEntry.get("macros");
      if (macros != null) {
        for (Map<String,Object> macro : macros) {
          for (Entry<String, ColP> e : mM.entrySet()) {
            e.getValue().writeValue(r, macro);
          }
          ++r;
          ++rinc;
        }
      }

      List<String> diag = (List<String>) cutEntry.get("diag");
      if (diag != null) {
        for (String d : diag) {
          // Diagnostics go under the cellCountBreakup column, one per row.
          diagCol.writeValue(r, d);
          ++r;
          ++rinc;
        }
      }
      if (rinc == 0) {
        ++r;
      }
    }

    for (Entry<String, ColP> e : Utils.union(libM.entrySet(), Utils.union(cutM.entrySet(), mM.entrySet()))) {
      e.getValue().setColWidth(); 
    }

    return s;
  }

  /**
   * Multiplies each entry's count in place and returns the same list. getMacroList passes only
   * lists it has just built, so no entry outside that call changes.
   */
  private static List<Map.Entry<Object, Integer>> scale(List<Map.Entry<Object, Integer>> macros, int count) {
    for (Map.Entry<Object, Integer> m : macros) {
      m.setValue(m.getValue() * count);
    }
    return macros;
  }

  /**
   * Flattens a 'types' map into pairs of (leaf macro map, total count). Each type is checked for
   * macro2DArray, then macroArray (both lists of tallies, each with a macro and a count), then
   * macro; the first one present is used, and a type with none of them throws
   * IllegalArgumentException. A leaf's count is the tally count times the type count. For example,
   * type count 2 with a tally of 4 nested macros, each holding a leaf of count 3, yields (leaf,
   * 24).
   */
  private static List<Map.Entry<Object, Integer>> getMacroList(Map<String, Object> types) {
    List<Map.Entry<Object, Integer>> macros = new ArrayList<Map.Entry<Object, Integer>>();

    for (Map.Entry<String, Object> typesEntry: types.entrySet()) {
      Map<String, Object> type_n = (Map<String, Object>)typesEntry.getValue();
      if (type_n.get("macro2DArray") != null) {
        Map<String, Object> macroArray = (Map<String, Object>)type_n.get("macro2DArray");
        List<Map<String, Object>> macroTallies = (List<Map<String, Object>>)macroArray.get("macroTallies");
        for (int i = 0; i < macroTallies.size(); i++) {
          Map<String, Object> macro = (Map<String, Object>)macroTallies.get(i).get("macro");
          if (macro.get("types") != null) {
            // Nested entries are multiplied by the tally count times the type count, as leaf entries are.
            macros.addAll(scale(getMacroList((Map)macro.get("types")), (int)(macroTallies.get(i).get("count")) * (int)type_n.get("count")));
          } else {
            macros.add(new AbstractMap.SimpleEntry(macro, 
                                                   (int)(macroTallies.get(i).get("count")) * (int)type_n.get("count")));
          }
        }
      } else if (type_n.get("macroArray") != null) {
        Map<String, Object> macroArray = (Map<String, Object>)type_n.get("macroArray");
        List<Map<String, Object>> macroTallies = (List<Map<String, Object>>)macroArray.get("macroTallies");
        for (int i = 0; i < macroTallies.size(); i++) {
          Map<String, Object> macro = (Map<String, Object>)macroTallies.get(i).get("macro");
          if (macro.get("types") != null) {
            macros.addAll(scale(getMacroList((Map)macro.get("types")), (int)(macroTallies.get(i).get("count")) * (int)type_n.get("count")));
          } else {
            macros.add(new AbstractMap.SimpleEntry(macro, 
                                                   (int)(macroTallies.get(i).get("count")) * (int)type_n.get("count")));
          }
        }
      } else if (type_n.get("macro") != null) {
        // A single macro has no tally, so only the type count applies.
        Map<String, Object> macro = (Map<String, Object>)type_n.get("macro");
        if (macro.get("types") != null ) {
          macros.addAll(scale(getMacroList((Map)macro.get("types")), (int)type_n.get("count")));
        } else {
          macros.add(new AbstractMap.SimpleEntry(macro, (int)type_n.get("count")));
        }
      } else {
          throw new IllegalArgumentException("Don't understand type of object: "+type_n);
      }
    }
    return macros;
  }

  /**
   * Splits the command line on runs of spaces and counts tokens equal to '-' plus the DB or JOB_ID
   * option name. Each match also skips its value token, so a value is never counted as an option.
   * Returns true only when the count is exactly 2; a null line or one without matches gives false.
   */
  @SuppressWarnings("unchecked")
  private static boolean isArgsHasDBAndJobId(Object object) {
    String cmdLine = (String) object;
    if (cmdLine != null) {
      String[] args = cmdLine.split("[ ]+");
      int cnt = 0;
      int i = 0;
      while (i < args.length) {
        if (args[i].equals("-" + Arg.DB.arg) || args[i].equals("-" + Arg.JOB_ID.arg)) {
          // skip the option together with its value
          i += 2;
          ++cnt;
        } else {
          ++i;
        }
      }
      return cnt == 2 ? true : false;       
    }
    return false;
  }

  /**
   * Parses the whole JSON into nested maps and lists with Jackson's ObjectMapper. Any failure is
   * rethrown unchecked through Throwables.propagate, so callers see a RuntimeException or Error
   * rather than a checked exception.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> readSessionFromJson(Reader json) {
    L.info("Generating excel dump of session ..");
    Map<String, Object> session = null;
    try {
      session = (Map<String, Object>)new ObjectMapper().readValue(json, new TypeReference<Map<String, Object>>() { });
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
    return session;
  }

  /**
   * Public entry point. The internal sheet is created first, so when present it is the workbook's
   * first sheet. The workbook is returned without being written anywhere.
   */
  public static Workbook xlsxDumpofEstimatorSession(Reader json, Mode mode, String version) {
    Map<String, Object> session = readSessionFromJson(json);

    Workbook wb = new XSSFWorkbook();
    if (mode.isInternal()) {
      createInternalSheet(session, wb);
    }
    createExternalSheet(session, wb, mode, version);
    return wb;
  }

  /**
   * Reads result.jsn from the working directory and writes result.xlsx beside it. replaceAll
   * treats 'jsn' as a regex and replaces every occurrence. Runs with Mode.INTERNAL and the build's
   * version string.
   */
  public static void main(String[] args) throws Exception {
    String jsonFile = "result.jsn";
    String xlsxFile = jsonFile.replaceAll("jsn", "xlsx");
    System.out.println("Reading "+jsonFile+" and producing workbook ..");
    Workbook wb = xlsxDumpofEstimatorSession(new FileReader(jsonFile), Mode.INTERNAL, Version.getVersionString());
    System.out.println("Dumping workbook to "+xlsxFile);
    Utils.writeWorkbookToFile(new File(xlsxFile), wb);
  }
}
