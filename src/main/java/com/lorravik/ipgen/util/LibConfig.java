/*
 * Resolves library files for a cell from a JSON table, loaded once from the classpath, that maps
 * "vendor_node" keys to arrays of candidate root directories. getLibTopDir picks the first
 * existing root, and each file getter then walks a fixed tree beneath it. That tree is a kind
 * folder (verilog, lib, db or lef), a corner folder for lib and db, the library name, the word
 * count, and finally a file named after the wrapper tie-off name. Each getter returns null at the
 * first missing level and prefers an uncompressed file over its .gz form.
 */
package com.lorravik.ipgen.util;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.JsonUtils;
import com.lorravik.estimator.common.Cell;

import java.io.File;
import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

public class LibConfig {

    /**
     * Filled in the static initializer; every lookup checks it for null before use.
     */
    private final static HashMap<String, String[]> vtMap;

    static {
        String libConfig = "/lib_cfg.jsn";
        vtMap = JsonUtils.ReadJson(new TypeReference<HashMap<String, String[]>>() {
        }, LibConfig.class.getResourceAsStream(libConfig), false);
    }

    public static String getLibTopDirStr(String v, String t) {
        // Keys are built from the raw, case-sensitive vendor name and node, so they must match the
        // JSON keys exactly.
        String vtKey = v + "_" + t;
        if (vtMap == null)
            return null;

        if (!vtMap.containsKey(vtKey)) {
            return null;
        }
        // Returns the first candidate as is, without the null, empty or existence checks that
        // getLibTopDir applies.
        return vtMap.get(vtKey)[0];
    }

    public static File getLibTopDir(String v, String t) {
        String vtKey = v + "_" + t;
        if (vtMap == null)
            return null;

        if (!vtMap.containsKey(vtKey)) {
            return null;
        }

        // Candidates are tried in array order; null or empty entries are skipped, the first
        // existing path wins, and null is returned if none exists.
        for (String filePath : vtMap.get(vtKey)) {
            if (filePath == null || filePath.isEmpty())
                continue;
            File f = new File(filePath);
            if (f.exists())
                return f;
        }
        return null;
    }

    public static File getVerilogFile(Cell c) {
        String v = c.getLibraryProperties().getVendorName();
        String t = c.getLibraryProperties().getVendorNode();
        File libTop = getLibTopDir(v, t);
        if (FileUtils.NotExists(libTop, false))
            return null;

        File verilogTop = new File(libTop, "verilog");
        if (FileUtils.NotExists(verilogTop, true))
            return null;

        File libType = new File(verilogTop, c.getLibraryProperties().getLibraryName());
        if (FileUtils.NotExists(libType, true))
            return null;

        File words = new File(libType, "" + c.getWords().intValue());
        if (FileUtils.NotExists(words, true))
            return null;

        // The plain .v file is tried first; if it is absent, the .v.gz path is kept and checked
        // below, so a null result means neither file exists.
        File ret = new File(words, c.getWrapperTieoffName() + ".v");
        if (!ret.exists())
            ret = new File(words, c.getWrapperTieoffName() + ".v.gz");

        if (FileUtils.NotExists(ret, true))
            return null;
        
        return ret;
    }

    public static File getLibFile(Cell c, String corner) {
        String v = c.getLibraryProperties().getVendorName();
        String t = c.getLibraryProperties().getVendorNode();
        File libTop = getLibTopDir(v, t);
        if (FileUtils.NotExists(libTop, false))
            return null;

        File libFilesTop = new File(libTop, "lib");
        if (FileUtils.NotExists(libFilesTop, true))
            return null;

        File cornerTop = new File(libFilesTop, corner);
        if (FileUtils.NotExists(cornerTop, true))
            return null;
        
        File libType = new File(cornerTop, c.getLibraryProperties().getLibraryName());
        if (FileUtils.NotExists(libType, true))
            return null;

        File words = new File(libType, "" + c.getWords().intValue());
        if (FileUtils.NotExists(words, true))
            return null;

        // Liberty files carry the corner both as a folder and as a name suffix, e.g. wrapper name
        // W at corner C gives W_C.lib, or W_C.lib.gz as the fallback.
        String fileName = c.getWrapperTieoffName() + "_" + corner;
        
        File ret = new File(words, fileName + ".lib");
        if (!ret.exists())
            ret = new File(words, fileName + ".lib.gz");

        if (FileUtils.NotExists(ret, true))
            return null;
        
        return ret;
    }
    
    public static File getDbFile(Cell c, String corner) {
        String v = c.getLibraryProperties().getVendorName();
        String t = c.getLibraryProperties().getVendorNode();
        File libTop = getLibTopDir(v, t);
        if (FileUtils.NotExists(libTop, false))
            return null;

        // Same layout and fallback as getLibFile, but under the db folder with .db extensions.
        File libFilesTop = new File(libTop, "db");
        if (FileUtils.NotExists(libFilesTop, true))
            return null;

        File cornerTop = new File(libFilesTop, corner);
        if (FileUtils.NotExists(cornerTop, true))
            return null;
        
        File libType = new File(cornerTop, c.getLibraryProperties().getLibraryName());
        if (FileUtils.NotExists(libType, true))
            return null;

        File words = new File(libType, "" + c.getWords().intValue());
        if (FileUtils.NotExists(words, true))
            return null;

        String fileName = c.getWrapperTieoffName() + "_" + corner;
        
        File ret = new File(words, fileName + ".db");
        if (!ret.exists())
            ret = new File(words, fileName + ".db.gz");

        if (FileUtils.NotExists(ret, true))
            return null;
        
        return ret;
    }
    
    public static File getLefFile(Cell c) {
        String v = c.getLibraryProperties().getVendorName();
        String t = c.getLibraryProperties().getVendorNode();
        File libTop = getLibTopDir(v, t);
        if (FileUtils.NotExists(libTop, false))
            return null;

        // Unlike lib and db, the LEF tree has no corner level.
        File libFilesTop = new File(libTop, "lef");
        if (FileUtils.NotExists(libFilesTop, true))
            return null;

        File libType = new File(libFilesTop, c.getLibraryProperties().getLibraryName());
        if (FileUtils.NotExists(libType, true))
            return null;

        File words = new File(libType, "" + c.getWords().intValue());
        if (FileUtils.NotExists(words, true))
            return null;

        // Four names are tried in turn: .plef, .plef.gz, .lef.gz, then .lef; only the last one
        // tried is tested by the final check.
        File ret = new File(words, c.getWrapperTieoffName() + ".plef");
        if (!ret.exists())
            ret = new File(words, c.getWrapperTieoffName() + ".plef.gz");
        if (!ret.exists())
            ret = new File(words, c.getWrapperTieoffName() + ".lef.gz");
        if (!ret.exists())
            ret = new File(words, c.getWrapperTieoffName() + ".lef");

        if (FileUtils.NotExists(ret, true))
            return null;
        
        return ret;
    }

}
