/*
 * Builds a queryable cell database for one vendor and technology. main reads the vendor/tech
 * configuration and builds a LibraryManager from it. It writes the library and cell CSV files into
 * the relative "classes" directory, then starts HSQLDB, creates text tables over those CSV names
 * and opens the database manager. The CSV files are written before the database starts or any
 * table is created. The process then stays alive in a sleep loop until it is killed with Ctrl-C.
 */
package com.lorravik.common.db;

import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.estimator.common.Library;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

public class CellDB {
    private static final String libCsv = "libs.csv";
    private static final String libs = "libs";
    private static final String cells = "cells";

    /**
     * Takes exactly two arguments, vendor then tech; any other count prints the count received and
     * exits with status 1.
     */
    public static void main (String[] args) throws IOException, InterruptedException{
        if (args.length != 2) {
            System.out.println("Expected number of arguments = 2, got = " + args.length);
            System.exit(1);
        }
        String vendor = args[0], tech = args[1];
        System.out.println("Reading libs for " + vendor + " " + tech);
        LibContext libctx = ReadVendorTechConfigFile.getConfig(vendor, tech);
        LibraryManager libmgr = LibraryManager.newProviderfromLibContext(libctx).newLibMgr();
        DumpCSV(vendor, tech, libmgr);
        // The warning covers StartDB and SetupDB, during which each table is dropped and then
        // recreated.
        System.out.println("DO NOT INTERUPT. DO NOT PRESS CTRL+C till DB is initialized.");
        HSQLDBUtils.StartDB();
        SetupDB(libmgr);
        HSQLDBUtils.StartDBManager();
        System.out.println("Please press Ctrl-C for terminating the program.");
        // Nothing ever leaves this loop; it only keeps main alive, sleeping ten seconds at a time,
        // so the process ends only when it is killed.
        while(true) {
            Thread.sleep(10000L);
        }
    }

    /**
     * Must run after HSQLDBUtils.StartDB, because it takes its connection from HSQLDBUtils; the
     * libs table is created before the cell tables.
     */
    private static void SetupDB(LibraryManager libmgr) {
        System.out.println("Connecting to database...");
        Connection conn = HSQLDBUtils.getSQLConn();
        System.out.println("Creating Libs Table");
        CreateLibsTable(conn);
        System.out.println("Creating Cells Table");
        CreateCellsTable(conn, libmgr);
        System.out.println("Table Creation Finished.");
    }

    /**
     * Creates one table named "cells" plus one per library, named by its library name, all with
     * the same columns; for example, two libraries give three tables. Each table is dropped first,
     * so a rerun replaces it. memoirName is the primary key, so one table cannot hold two rows
     * with the same memoirName.
     */
    private static void CreateCellsTable(Connection conn, LibraryManager libmgr) {
        List<String> tableList = new LinkedList<>();
        tableList.add(cells);
        for (Library lib: libmgr.getGlobalLibraryList()){
            tableList.add(lib.getProperties().getLibraryName());
        }
        for (String table: tableList){
            HSQLDBUtils.dropTable(conn, table);
            final String createTable = "CREATE TEXT TABLE " + table +
                " ("+
                    "vendor              varchar(64) NULL," +
                    "tech                varchar(64) NULL," +
                    "lib				    varchar(64) NULL," +
                    "memoirName			varchar(256) NOT NULL PRIMARY KEY," +
                    "name				varchar(256) NULL," +
                    "portcap				varchar(32)	NULL," +
                    "bits				int			NULL," +
                    "words				int			NULL," +
                    "decode              int         NULL," +
                    "tco				int			NULL," +
                    "area				float		NULL," +
                    "maxFreq				int			NULL," +
                    "minFreq				int			NULL," +
                    "readPower			float		NULL," +
                    "writePower			float		NULL," +
                    "staticPower			float		NULL," +
                    "subCellCount        int         NULL," +
                    "subCellWords        int         NULL," +
                    "writeGranularity    int         NULL," +
                    "readGranularity     int         NULL," +
                    "readDelayCycles     int         NULL" +
                    ")";
            HSQLDBUtils.exec(conn, createTable);
            // Each table is passed to setSource with the CSV file named after it, e.g. cells.csv
            // for the cells table.
            HSQLDBUtils.setSource(conn, table, table + ".csv");
        }
    }

    /**
     * Holds one row per vendor, tech and library, keyed on all three together; its source file
     * name is libs.csv.
     */
    private static void CreateLibsTable(Connection conn) {
        HSQLDBUtils.dropTable(conn, libs);
        final String createTable = "CREATE TEXT TABLE " + libs +
                "("+
                "vendor			    varchar(64) NOT NULL," +
                "tech                varchar(64) NOT NULL," +
                "lib				    varchar(64) NOT NULL," +
                "unitGateArea        float       NULL," +
                "PRIMARY KEY (vendor, tech, lib)" +
                ")";
        HSQLDBUtils.exec(conn, createTable);
        HSQLDBUtils.setSource(conn, libs, libCsv);
    }

    /**
     * Hands the full library list to BulkInsertLibs together with the relative directory "classes"
     * as the output location.
     */
    private static void DumpCSV(String vendor, String tech, LibraryManager libmgr) throws IOException{
        final List<Library> libs = libmgr.getGlobalLibraryList();
        System.out.println("Writing files ..");
        BulkInsertLibs.writeLibsAndCellsToFile(vendor, tech, libs, new File("classes"));
    }

}
