/*
 * Accepts file names ending in any of the given extensions, ignoring case, by joining them into
 * one regular expression; with no extensions nothing is accepted.
 */
package com.lorravik.common.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * File filter for matching list of extensions
 */
public class FileExtensionFilter implements FilenameFilter {
    private final Pattern pattern;

    public FileExtensionFilter(String[] exts) {
        if (exts != null && exts.length > 0) {
            String all = "";
            int count = 0;
            for (String ext : exts) {
                // The first run of dots is removed, so .csv and csv both become csv; {"csv",
                // ".TXT"} yields (?i).*\.(csv|TXT)$.
                ext = ext.replaceFirst("\\.+", "");
                if (count > 0) {
                    all += "|";
                }
                all += ext;
                count++;
            }
            pattern = Pattern.compile("(?i).*\\.(" + all + ")$");
        }
        else {
            pattern = null;
        }
    }

    public boolean accept(File dir, String name) {
        if (pattern != null)
            return pattern.matcher(name).matches();
        else
            return false;
    }
}
