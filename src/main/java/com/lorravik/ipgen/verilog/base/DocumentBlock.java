/*
 * Opens a file for writing, creating or truncating it, and writes a first line of // followed by
 * the file name, with no trailing newline. Both public constructors reach the private File
 * constructor, which turns an IOException into a RuntimeException.
 */
package com.lorravik.ipgen.verilog.base;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DocumentBlock {

    private final PrintWriter out;
    private final String fileName;

    public DocumentBlock(String baseDir, String fileName) {
        this(new File(baseDir, fileName));
    }

    public DocumentBlock(String fullPath) {
        this(new File(fullPath));
    }

    private DocumentBlock(File file) {
        try {
            fileName = file.getName();
            FileWriter outFile = new FileWriter(file);
            out = new PrintWriter(outFile);
            out.print("//" + fileName);
            out.flush();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}
