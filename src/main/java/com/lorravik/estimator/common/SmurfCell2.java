/*
 * Builds a single smurf cell from an empirical area formula, with a fixed 2 GHz limit and
 * zero-cycle latency instead of SmurfCell's parsed spec. When the operating frequency exceeds that
 * limit no cell is made and the diag records the filtering; otherwise one Cell2 is wrapped in a 1
 * by 1 SuperPackedCell. The result map always has one entry under the fixed latency.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SmurfCell2 {

    public static final  Frequency maxF = Frequency.of("2GHz");
    private static final Diag      EMPTY_DIAG = Diag.NEW_EMPTY();

    public static RV<TreeMap<Latency,List<GeneralSuperPackedCell>>> getSmurfCells(CostFunction cf, PortCapability fmulPC, PortCapability cellPC, Frequency fOrig, Frequency opf,
                                                                                  Words wl, Bits bl, Words wActual, Bits bActual, WSPType wspt, Integer flopmem, Integer flopcmd) {

        List<GeneralSuperPackedCell> cells = new ArrayList<>();
        Diag diag = EMPTY_DIAG;
        Latency lat = SmurfCell.FIXED_SMURF_LATENCY;
        if (opf.compareTo(maxF) > 0)
            diag = Diag.of(Diag.Msg.MAXF_FILTERED_ALL_CELLS, opf);
        else {
            long w = wActual.intValue();
            long b = bActual.intValue();
            // Read-write ports are added to both the write count wt and the read count rd used by
            // the formula.
            int rw = cellPC.numReadWritePorts();
	    int wt = rw + cellPC.numWritePorts();
	    int rd = rw + cellPC.numReadPorts();
	    // Empirical area fit over word count, bit width and port counts
	    double area = 4336 + wt * wt * b + 5.959 * wt * wt * w + 3.449 * rd * w * b +
		(-6.476 * b) / (rd - 5.959) + (96.81 * w + 96.81 * wt * w - 9639) / rd ;
	    Cell2 c = new Cell2();
            String name = "Smurf_"+cellPC.summary()+"_"+wActual.intValue()+"x"+bActual.intValue();
            c.setName(name);
            c.setMemoirName(name);
            c.setWords(wActual);
            c.setSubCellCount(BankCount.ONE);
            c.setSubCellWords(wActual);
            c.setBits(bActual);
            c.setArea(new Area(area));
            c.setMaxFrequency(maxF);
            c.setMinFrequency(Frequency.ONE_MHZ);
            c.setPortCapability(cellPC);
            // Unlike SmurfCell, this cell takes a default large power rather than zero and always
            // writes the full width.
            c.setSomeDefaultLargePower();
            c.setWriteGranularity(bActual);
            c.setReadGranularity(bActual);
            c.setReadDelayCycles(lat);
            GeneralSuperPackedCell spc = new SuperPackedCell(c, 1, 1, flopmem, flopcmd);
            cells.add(spc);
        }
        TreeMap<Latency,List<GeneralSuperPackedCell>> ret = Utils.treeMap(lat, cells);
        return RV.of(ret, diag);
    }

}
