/*
 * Renders every file ending in .st in a scan directory as a StringTemplate with % delimiters,
 * filling VERSION and VT, and writes each result as a .txt file of the same base name into a
 * staging directory. The four arguments are the staging directory, the scan directory and the two
 * values that form VT.
 */
package com.lorravik.common.build;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.MiscUtils;
import com.lorravik.common.version.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;

import org.stringtemplate.v4.ST;

public class PrePackage {

    public static void main(String[] args) throws FileNotFoundException {
        System.out.println("Running PrePackaging...");

        if (args.length != 4) {
            throw new IllegalArgumentException("Mismatch in number of args.");
        }
        final String docStagingDirPath = args[0];
        final String docScanDirPath = args[1];
        final String v = MiscUtils.RemoveSpecialChars(args[2]);
        final String t = MiscUtils.RemoveSpecialChars(args[3]);
        // VT joins the two cleaned values with an underscore and uppercases them, so cleaned
        // values "ab" and "cd" give "AB_CD".
        final String vt = (v + "_" + t).toUpperCase();
        final File docStagingDir = new File(docStagingDirPath);
        docStagingDir.mkdirs();
        final File docDir = new File(docScanDirPath);
        for (final String stFileName : docDir.list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.endsWith(".st");
            }
        })) {
            final File stFile = new File(docDir, stFileName);
            final ST st = new ST(FileUtils.ReadFromFile(new FileInputStream(stFile)), '%', '%');
            st.add("VERSION", Version.getVersionString()).add("VT", vt);

            // Drops the three-character ".st" suffix, so "notes.st" becomes "notes.txt".
            final String newFileName = stFileName.substring(0, stFileName.length() - 3).concat(".txt");
            final File newFile = new File(docStagingDir, newFileName);
            FileUtils.WriteFile(newFile, st.render());
        }
    }
}
