/*
 * Exports the libraries of a LibraryManager and their cells as comma-separated rows, then loads
 * those files into the libs and cells database tables. main builds the manager for a fixed vendor
 * and technology pair and calls bulkInsertLibMgr. That method writes libs.csv, cells.csv and one
 * file per library into the working directory before bulk-inserting the first two. Two cell row
 * layouts exist: a 21-column row, and a 46-column row for the cell database GUI filled by
 * makeList, which writes "null" for any column whose value cannot be reached.
 */
package com.lorravik.common.db;

import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.LibraryProperties;
import com.lorravik.estimator.common.PortCapability;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BulkInsertLibs {

    public static void main(final String[] args) throws Exception {
        final String vendor = "synopsys";
        final String tech = "tsmc45nm";
        // Reads the configuration for the vendor and technology pair, builds a provider from it,
        // and builds a library manager from that provider.
        final LibContext libctx = ReadVendorTechConfigFile.getConfig(vendor, tech);
        final LibraryManager libmgr = LibraryManager.newProviderfromLibContext(libctx).newLibMgr();

        bulkInsertLibMgr(vendor, tech, libmgr);
    }

    public static void bulkInsertLibMgr(final String vendor, final String tech, final LibraryManager libmgr) throws Exception {
        // These relative paths resolve against the working directory, the same place
        // writeLibsAndCellsToFile writes to when given ".", so the names on both sides must stay
        // in step.
        final File libsFile = new File("libs.csv");
        final File cellsFile = new File("cells.csv");

        System.out.println("Reading libs ..");
        final List<Library> libs = libmgr.getGlobalLibraryList();

        System.out.println("Writing files ..");
        writeLibsAndCellsToFile(vendor, tech, libs, new File("."));

        System.out.println("Bulk insert ..");
        bulkInsertLibsIntoSQLServer(libsFile, cellsFile); // for SQL server
    }

    public static void bulkInsertLibsIntoSQLServer(final File libsFile, final File cellsFile)
            throws ClassNotFoundException, SQLException, IOException {
        // The finally block closes the connection even when an insert fails. libs is loaded before
        // cells, and a failure on libs skips cells.
        final Connection conn = SQLServerUtils.getSQLConn();
        try {
            SQLServerUtils.bulkInsert(conn, "libs", libsFile);
            SQLServerUtils.bulkInsert(conn, "cells", cellsFile);
        } finally {
            conn.close();
        }
    }

    public static void bulkInsertLibsIntoMySQL(final File libsFile, final File cellsFile)
            throws ClassNotFoundException, SQLException, IOException {
        // Same sequence as the SQL Server variant, using the MySQL helpers.
        final Connection conn = MySQLUtils.getSQLConn();
        try {
            MySQLUtils.bulkInsert(conn, "libs", libsFile);
            MySQLUtils.bulkInsert(conn, "cells", cellsFile);
        } finally {
            conn.close();
        }
    }

    /**
     * Writes three kinds of file under topDir: libs.csv with one row per library, cells.csv with
     * every cell of every library, and a file named after each library holding only that library's
     * cells. Rows are joined with commas and end with CRLF. Existing files with these names are
     * overwritten.
     */
    public static void writeLibsAndCellsToFile(final String vendor, final String tech, final List<Library> libs, final File topDir) throws IOException {
        /* Library rows */
        BufferedWriter bw = new BufferedWriter(new FileWriter(new File(topDir, "libs.csv")));
        try {
            for (final Library lib : libs) {
                final String librow = Utils.join(",", libPropertiesToLibRow(vendor, tech, lib.getProperties()));
                bw.write(librow + "\r\n");
            }
        } finally {
            bw.close();
        }

        /* Cell rows */
        bw = new BufferedWriter(new FileWriter(new File(topDir, "cells.csv")));
        BufferedWriter lw = null;
        try {
            for (final Library lib : libs) {
                final List<Cell> cells = lib.getCells();
                // Each library gets its own writer, closed after its cells are written. A library
                // name repeated in the list maps to the same file, so the later library's cells
                // replace the earlier ones.
                lw = new BufferedWriter(new FileWriter(new File(topDir, lib.getProperties().getLibraryName() + ".csv")));
                for (final Cell cell : cells) {
                    final String cellrow = Utils.join(",", cellToCellRow(vendor, tech, lib.getProperties().getLibraryName(), cell));
                    bw.write(cellrow + "\r\n");
                    lw.write(cellrow + "\r\n");
                }
                lw.close();
            }
        } finally {
            // If an exception stops the loop, this still closes cells.csv and whichever
            // per-library file is open at that moment.
            if (bw != null)
                bw.close();
            if (lw != null)
                lw.close();
        }
    }

    /**
     * Builds the 21-column cell row. Concatenating with "" turns each value into a string and a
     * null value into "null", but a null object whose method is called, such as a missing Tco or
     * frequency, throws instead. Dynamic power is taken for a single read and a single write
     * operation at one MHz.
     */
    public static List<String> cellToCellRow(final String vendor, final String tech, final String lib, final Cell c) {
        return Utils.arrList(new String[] {
                "" + vendor,
                "" + tech,
                "" + lib,
                "" + c.getMemoirName(),
                "" + c.getName(),
                "" + c.getPortCapability().toString(),
                "" + c.getBits().intValue(),
                "" + c.getWords().intValue(),
                "" + c.getColumnMuxDecode(),
                "" + c.getTco().getNormalizedValue(),
                "" + c.getArea().getNormalizedValue(),
                "" + c.getMaxFrequency().valueInMHz(),
                "" + c.getMinFrequency().valueInMHz(),
                "" + c.getDynamicPowerForOp(PortCapability.PC_1R, Frequency.ONE_MHZ).getNormalizedValue(),
                "" + c.getDynamicPowerForOp(PortCapability.PC_1W, Frequency.ONE_MHZ).getNormalizedValue(),
                "" + c.getStaticPower().getNormalizedValue(),
                "" + c.getSubCellCount().intValue(),
                "" + c.getSubCellWords().intValue(),
                "" + c.getWriteGranularity().intValue(),
                "" + c.getReadGranularity().intValue(),
                "" + c.getReadDelayCycles().intValue()
        });
    }

    /**
     * Same file layout as writeLibsAndCellsToFile, but each cell row comes from
     * cellToCellRowForCellDbGui, which replaces unreachable values with "null".
     */
    public static void writeLibsAndCellsToFileForCellDbGui(final String vendor, final String tech, final List<Library> libs, final File topDir) throws IOException {
        /* Library rows */
        BufferedWriter bw = new BufferedWriter(new FileWriter(new File(topDir, "libs.csv")));
        try {
            for (final Library lib : libs) {
                final String librow = Utils.join(",", libPropertiesToLibRow(vendor, tech, lib.getProperties()));
                bw.write(librow + "\r\n");
            }
        } finally {
            bw.close();
        }

        /* Cell rows */
        bw = new BufferedWriter(new FileWriter(new File(topDir, "cells.csv")));
        BufferedWriter lw = null;
        try {
            for (final Library lib : libs) {
                final List<Cell> cells = lib.getCells();
                lw = new BufferedWriter(new FileWriter(new File(topDir, lib.getProperties().getLibraryName() + ".csv")));
                for (final Cell cell : cells) {
                    final String cellrow = Utils.join(",", cellToCellRowForCellDbGui(vendor, tech, lib.getProperties().getLibraryName(), cell));
                    bw.write(cellrow + "\r\n");
                    lw.write(cellrow + "\r\n");
                }
                lw.close();
            }
        } finally {
            if (bw != null)
                bw.close();
            if (lw != null)
                lw.close();
        }
    }

    /**
     * Starts filling at column 0 into a fresh list. A cell whose getters fail only with
     * NullPointerException yields exactly 46 entries.
     */
    public static List<String> cellToCellRowForCellDbGui(final String vendor, final String tech, final String lib, final Cell c) {
        final List<String> list = new ArrayList<String>();
        int inserted = 0;
        makeList(vendor, tech, lib, c, list, inserted);
        return list;
    }

    /**
     * Fills the row starting at column {@code inserted}. A column whose value
     * throws a NullPointerException is written as "null" and filling resumes
     * at the next column.
     */
    public static void makeList(final String vendor, final String tech, final String lib, final Cell c, final List<String> list, int inserted) {
        try {
            // The cases have no break until case 45, so entering at column k appends columns k
            // through 45 in order.
            switch (inserted) {

                case 0:
                    list.add(vendor);
                case 1:
                    list.add(tech);
                case 2:
                    list.add(lib);
                case 3:
                    list.add(c.getMemoirName());
                case 4:
                    list.add(c.getName());
                case 5:
                    list.add(c.getPortCapability().toString());
                case 6:
                    // Columns 6 to 8 call toString on nested values, so a missing VT or power
                    // corner triggers the null fallback for that column only.
                    list.add("" + c.getPeriphVt().getValue().toString());
                case 7:
                    list.add("" + c.getWrapVt().getValue().toString());
                case 8:
                    list.add("" + c.getPower().getPvtf().getProcessCorner().toString());
                case 9:
                    list.add("" + c.getBits().intValue());
                case 10:
                    list.add("" + c.getWords().intValue());
                case 11:
                    list.add("" + c.getColumnMuxDecode());
                case 12:
                    list.add("" + c.getTco().getNormalizedValue());
                case 13:
                    list.add("" + c.getArea().getNormalizedValue());
                case 14:
                    list.add("" + c.getMaxFrequency().valueInMHz());
                case 15:
                    list.add("" + c.getMinFrequency().valueInMHz());
                case 16:
                    list.add("" + c.getDynamicPowerForOp(PortCapability.PC_1R, Frequency.ONE_MHZ).getNormalizedValue());
                case 17:
                    list.add("" + c.getDynamicPowerForOp(PortCapability.PC_1W, Frequency.ONE_MHZ).getNormalizedValue());
                case 18:
                    list.add("" + c.getStaticPower().getNormalizedValue());
                case 19:
                    list.add("" + c.getSubCellCount().intValue());
                case 20:
                    list.add("" + c.getSubCellWords().intValue());
                case 21:
                    list.add("" + c.getWriteGranularity().intValue());
                case 22:
                    list.add("" + c.getReadGranularity().intValue());
                case 23:
                    list.add("" + c.getReadDelayCycles().intValue());
                case 24:
                    list.add("" + c.getWidth().getNormalizedValue());
                case 25:
                    list.add("" + c.getDepth().getNormalizedValue());
                case 26:
                    list.add("" + c.getPowerGated());
                case 27:
                    list.add("" + c.getRegisteredReadData());
                case 28:
                    list.add("" + c.getRegisteredWriteData());
                case 29:
                    list.add("" + c.getEccBitsPresent());
                case 30:
                    list.add("" + c.getBistPresent());
                case 31:
                    list.add("" + c.getRedundancyPresent());
                case 32:
                    list.add("" + c.getPhysicalDesignPresent());
                case 33:
                    list.add("" + c.getNumConcurrentRefresh().intValue());
                case 34:
                    list.add("" + c.getRefreshPeriod().getNormalizedValue());
                case 35:
                    list.add("" + c.getTsetup().getNormalizedValue());
                case 36:
                    list.add("" + c.getRowRedundancy());
                case 37:
                    list.add("" + c.getColumnRedundancy());
                case 38:
                    list.add("" + c.getAsyncWriteThrough());
                case 39:
                    list.add("" + c.getPvt().getVoltage().getNormalizedValue());
                case 40:
                    list.add("" + c.getPvt().getTemperature().getNormalizedValue());
                case 41:
                    list.add("" + c.getPower().getPvtf().getVoltage().getNormalizedValue());
                case 42:
                    list.add("" + c.getPower().getPvtf().getFrequency().getNormalizedValue());
                case 43:
                    list.add("" + c.getReadAtoms().toString());
                case 44:
                    list.add("" + c.getWriteAtoms().toString());
                case 45:
                    list.add("" + c.getEccAtoms().toString());
                    break;
            }
        } catch (NullPointerException e) {
            list.add("null");
            makeList(vendor, tech, lib, c, list, list.size());
        }
    }

    /**
     * Builds the four-column library row. The last column is the normalized gate area taken from
     * the unit area, or an empty string when no unit area is set.
     */
    public static List<String> libPropertiesToLibRow(final String vendor, final String tech, final LibraryProperties props) {
        return Utils.arrList(new String[] {
                "" + vendor,
                "" + tech,
                "" + props.getLibraryName(),
                "" + (props.getUnitArea() == null ? "" : Double.valueOf(props.getUnitArea().getGate().getArea().getNormalizedValue()))
        });
    }
}
