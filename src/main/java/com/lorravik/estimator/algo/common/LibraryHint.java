/*
 * Summarises a cell library in public final fields: whether it is generic, its unit area, a
 * combined word divisor, the distinct latencies and port capabilities present, and the vendor and
 * tech strings from the context. instanceFrom reads a generic library from its GenericCellConfig.
 * Otherwise it makes one pass over every cell from the LibraryManager, folding word counts through
 * Utils.gcd and collecting latencies and port capabilities.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.GenericCellConfig;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.UnitArea;

import java.beans.ConstructorProperties;
import java.util.Iterator;
import java.util.Set;

public class LibraryHint {
    public final boolean isGeneric;
    public final UnitArea unitArea;
    public final int gcdWords;
    public final Set<Latency> distinctLatencies;
    public final Set<PortCapability> distinctPortcaps;
    public final String vendor;
    public final String tech;

    public static LibraryHint instanceFrom(LibContext libctx, LibraryManager libmgr) {
        boolean isGeneric = libctx.isGeneric();
        if (isGeneric) {
            final GenericCellConfig gcc = libctx.getGcc();
            // Generic libraries always report gcdWords 1 and the single fixed latency.
            return new LibraryHint(true, gcc.getUnitArea(), 1, Utils.hashSet(GenericCellConfig.FIXED_LATENCY), gcc.allPortCaps(), libctx.getV(), libctx.getT());
        } else {
            // These are the defaults for a library with no cells: gcdWords 1 and empty sets.
            int gcdWords = 1;
            Set<Latency> distinctLatencies = Utils.newLinkedHashSet();
            // Linked sets keep latencies and port capabilities in the order the cells first show
            // them.
            Set<PortCapability> distinctPortcaps = Utils.newLinkedHashSet();
            Iterator<Cell> cells = libmgr.getAllCells().iterator();
            if (cells.hasNext()) {
                // The first cell seeds the fold with its own word count rather than combining it
                // with the default of 1.
                Cell cell = cells.next();
                gcdWords = cell.getWords().intValue();
                distinctLatencies.add(cell.getLatency());
                distinctPortcaps.add(cell.getPortCapability());
                while (cells.hasNext()) {
                    cell = cells.next();
                    gcdWords = Utils.gcd(gcdWords, cell.getWords().intValue());
                    distinctLatencies.add(cell.getLatency());
                    distinctPortcaps.add(cell.getPortCapability());
                }
            }
            return new LibraryHint(false, libmgr.getUnitArea(), gcdWords, distinctLatencies, distinctPortcaps, libctx.getV(), libctx.getT());
        }
    }

    @ConstructorProperties({"isGeneric", "unitArea", "gcdWords", "distinctLatencies", "distinctPortcaps", "vendor", "tech"})
    public LibraryHint(boolean isGeneric, UnitArea unitArea, int gcdWords, Set<Latency> distinctLatencies, Set<PortCapability> distinctPortcaps, String vendor, String tech) {
        this.isGeneric = isGeneric;
        this.unitArea = unitArea;
        this.gcdWords = gcdWords;
        this.distinctLatencies = distinctLatencies;
        this.distinctPortcaps = distinctPortcaps;
        this.vendor = vendor;
        this.tech = tech;
    }
}
