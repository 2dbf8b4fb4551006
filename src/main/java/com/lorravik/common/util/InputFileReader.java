/*
 * Reads a CSV file into one result per non-blank data row. The first non-blank row is the header
 * and is handed to a header callback; each later row becomes a map from header name to cell, which
 * an extraction function turns into the result, also given the raw cells and the row number. Only
 * paths ending in csv are accepted.
 */
package com.lorravik.common.util;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Map;

/**
 * This class reads a csv input file, and converts each line in the file into a Map of header->columnValue strings
 */
public class InputFileReader {

    /**
     * Default extraction that returns the header-to-cell map unchanged.
     */
    private static final Utils.fn3<Map<String, String>, Map<String, String>, String[], Integer> identityExtractionFn = new Utils.fn3<Map<String, String>, Map<String, String>, String[], Integer>() {
        public Map<String, String> invoke(Map<String, String> line, String[] rawline, Integer lineNum) { return line; }
    };

    private static final Utils.fn2<Void, String[], Integer> nullHeaderFn = new Utils.fn2<Void, String[], Integer>() {
        @Override public Void invoke(String[] header, Integer lineNum) { return null; }
    };

    public static List<Map<String, String>> extractLines(String filePath) {
        return extractLines(nullHeaderFn, identityExtractionFn, filePath);
    }

    public static <R> List<R> extractLines(Utils.fn2<Void, String[], Integer> headerFn, Utils.fn3<R, Map<String, String>, String[], Integer> extractionFn, String filePath) {
        final File file = new File(filePath);
        if (file.exists() && file.canRead()) {
            // The type is whatever follows the last dot in the whole path and must equal csv
            // exactly, so data.CSV is rejected as unsupported.
            String[] parts = filePath.split("\\.");
            if (parts.length <= 1) {
                throw new RuntimeException("Unable to determine fileType of input file: " + filePath);
            } else {
                final String fileType = parts[parts.length - 1];
                if ("csv".equals(fileType)) {
                    return extractLinesFromCSV(headerFn, extractionFn, file);
                } else {
                    throw new RuntimeException("Reading input file of type " + fileType + " not supported.");
                }
            }
        } else {
            throw new RuntimeException("File: " + filePath + " not a valid readable input file.");
        }
    }

    private static <R> List<R> extractLinesFromCSV(Utils.fn2<Void, String[], Integer> headerFn, Utils.fn3<R, Map<String, String>, String[], Integer> extractionFn, File file) {
        try {
            // The reader closes in finally once every row is collected; any failure, checked or
            // not, is rethrown unchecked.
            final BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                CSVReader csv = new CSVReader(br);
                return extractLinesFromCSV(headerFn, extractionFn, csv);
            } finally { br.close(); }
        } catch (Throwable t) { throw Throwables.propagate(t); }
    }

    private static <R> List<R> extractLinesFromCSV(Utils.fn2<Void, String[], Integer> headerFn, Utils.fn3<R, Map<String, String>, String[], Integer> extractionFn, CSVReader csv) throws Exception {
        // Row numbers count CSV records from 1, blank ones included.
        Integer lineNum = 0;
        final Utils.Pair<String[], Integer> headerP = nextNonBlankLine(csv, lineNum);
        if (headerP == null) { throw new IllegalArgumentException("Cannot find header line in the csv"); }
        lineNum = headerP.second();
        final String[] header = headerP.first();
        headerFn.invoke(header, lineNum);
        final Utils.fn1<Map<String, String>, String[]> linefn = new Utils.fn1<Map<String, String>, String[]>() {
            public Map<String, String> invoke(String[] line) {
                final Map<String, String> m = Utils.newHashMap();
                // Cells past the header width are dropped and missing ones are simply absent;
                // empty cells are left out, except under a header named smurf, where they are kept
                // as empty strings.
                int maxCol = Math.min(line.length, header.length); // ignore blank trailing columns
                for (int i = 0; i < maxCol; i++) {
                    if( line[i].isEmpty() == false || ( line[i].isEmpty() && header[i].equals("smurf") ) ) {
                        m.put(header[i], line[i]);
                    }
                }
                return m;
            }
        };
        List<R> lines = Utils.newArrList();

        Utils.Pair<String[], Integer> next;
        String[] rawline;
        while ((next = nextNonBlankLine(csv, lineNum)) != null) {
            lineNum = next.second();
            rawline = next.first();
            // With the default extraction the list holds these maps themselves.
            lines.add(extractionFn.invoke(linefn.invoke(rawline), rawline, lineNum));
        }
        return lines;
    }

    /**
     * Integer is immutable, so the caller's count is untouched and the new number comes back in
     * the pair: starting from 1, a blank record then a data record returns 3.
     */
    private static Utils.Pair<String[], Integer> nextNonBlankLine(final CSVReader csv, Integer lineNum) throws Exception {
        String[] next;
        while ((next = csv.readNext()) != null) {
            if (isBlank(next) == false) {
                return Utils.Pair.of(next, ++lineNum);
            }
            lineNum++;
        }
        return null;
    }

    /**
     * A row is blank only when every cell is the empty string; a cell holding spaces counts as
     * content.
     */
    private static boolean isBlank(final String[] line) {
        for (String col : line) { if(col.isEmpty() == false) return false; }
        return true;
    }

}
