/*
 * Generates cell CSV files, with no database, for one vendor and technology or for every one found
 * on disk. With no arguments it walks each vendor directory under ../libs and each tech directory
 * inside it; with two arguments it takes vendor and tech directly. In both cases a tech is
 * processed only when ../configs/<vendor>/ holds a file whose name, minus its last four
 * characters, equals the tech name. DumpCSV then writes the output under
 * ../common/CellDBCSV/<vendor>/<tech>.
 */
package com.lorravik.common.db;

import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.estimator.common.Library;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CellDBGui {

    public static void main (String[] args) throws IOException, InterruptedException {
        /*
            args:
            0 -> No args
            2 -> vendor tech
         */
        if (args.length != 0 && args.length != 2) {
            System.out.println("Expected number of arguments = 0 or 2, got = " + args.length);
            System.exit(1);
        }
        // All paths here are relative to the working directory, so the program must be started
        // from a directory whose parent holds libs, configs and common.
        if (args.length==0) {
            // read all directories
            final File folder = new File("../libs/");

            for (final File fileEntry : folder.listFiles()) {
                String vendor = fileEntry.getName();
                if (fileEntry.isDirectory()) {
                    File configfolder = new File("../configs/" + vendor + "/");
                    File vendorfolder = new File("../libs/" + vendor + "/");
                    for (final File techs : vendorfolder.listFiles()) {
                        if (techs.isDirectory()) {
                            String tech = techs.getName();
                            // The tech name is printed with no newline; the println after the tech
                            // loop ends each vendor's line.
                            System.out.print(tech);
                            boolean jsonPresent = false;
                            for(File jsonfile : configfolder.listFiles()) {
                                String jsonfilename = jsonfile.getName();
                                // Drops the last four characters, so a config file named "n7.cfg"
                                // matches tech "n7".
                                jsonfilename = jsonfilename.substring(0, jsonfilename.length() - 4);
                                if(jsonfilename.equals(tech)) {
                                    jsonPresent = true;
                                    break;
                                }
                            }
                            if(jsonPresent) {
                                System.out.println("Reading libs for " + vendor + " " + tech);
                                LibContext libctx = ReadVendorTechConfigFile.getConfig(vendor, tech);
                                LibraryManager libmgr = LibraryManager.newProviderfromLibContext(libctx).newLibMgr();
                                DumpCSV(vendor, tech, libmgr);
                            }
                        }
                    }
                    System.out.println();
                }
            }

        } else if (args.length == 2) {
            String vendor = args[0], tech = args[1];
            File configfolder = new File("../configs/" + vendor + "/");
            boolean jsonPresent = false;
            for(File jsonfile : configfolder.listFiles()) {
                String jsonfilename = jsonfile.getName();
                jsonfilename = jsonfilename.substring(0, jsonfilename.length() - 4);
                if(jsonfilename.equals(tech)) {
                    jsonPresent = true;
                    break;
                }
            }
            if(jsonPresent) {
                System.out.println("Reading libs for " + vendor + " " + tech);
                LibContext libctx = ReadVendorTechConfigFile.getConfig(vendor, tech);
                LibraryManager libmgr = LibraryManager.newProviderfromLibContext(libctx).newLibMgr();
                DumpCSV(vendor, tech, libmgr);
            }
        }
        System.out.println("CSV Files have been generated.");
    }

    /**
     * Creates CellDBCSV, then its vendor and tech subdirectories one level at a time, because
     * mkdir makes only the last directory of a path. mkdir on an existing directory just returns
     * false, so reruns reuse the same directories.
     */
    private static void DumpCSV(String vendor, String tech, LibraryManager libmgr) throws IOException{
        final List<Library> libs = libmgr.getGlobalLibraryList();
        System.out.println("Writing files ..");
        File file = new File("../common/CellDBCSV");
        file.mkdir();
        File file1 = new File(file + "/" + vendor);
        file1.mkdir();
        File file2 = new File(file1 + "/" + tech);
        file2.mkdir();
        BulkInsertLibs.writeLibsAndCellsToFileForCellDbGui(vendor, tech, libs, file2);
    }
}
