/*
 * Locates the Verilog, .lib, .db and LEF files of a memory cell inside a vendor/tech library tree.
 * Two JSON maps are loaded once, when the class is initialised. vtMap, from lib_cfg.jsn, maps a
 * "vendor_tech" key to candidate top directories. vtCornerMap, from stdlibs.jsn, maps the same key
 * to settings whose "corner" entry names a standard corner. Each lookup resolves the top directory
 * through getLibTopDir, then descends kind/lib/words (with a corner level for lib and db files),
 * returning null as soon as a level fails its check. The Cell overloads take vendor, tech,
 * library, word count and file stem from the Cell.
 */
package com.lorravik.common.db;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.JsonUtils;
import com.lorravik.estimator.common.Cell;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class CellDbUtils {

    /**
     * Keyed by vendor + "_" + tech; each value is an ordered array of candidate paths. The lookups
     * below treat a null map as no match.
     */
    private static final HashMap<String, String[]> vtMap;
    /**
     * Uses the same key; the inner map's "corner" value is cast to String and used as the standard
     * corner, so the lookups that read it need an entry for the key.
     */
    private static final HashMap<String, HashMap<String, Object>> vtCornerMap;
    static {
        File libConfigFile = new File("../ipgen/cfg/lib_cfg.jsn");
        vtMap = JsonUtils.ReadJson(new TypeReference<HashMap<String, String[]>>(){}, libConfigFile, false);
        File vtCornerMapFile = new File("../ipgen/cfg/stdlibs.jsn");
        vtCornerMap = JsonUtils.ReadJson(new TypeReference<HashMap<String, HashMap<String, Object>>>(){}, vtCornerMapFile, false);
    }

    /**
     * Returns the first listed path for the pair without checking that it exists, or null when the
     * map or key is absent; e.g. v "v1" and t "t1" look up key "v1_t1".
     */
    public static String getLibTopDirStr(String v, String t) {
        String vtKey = v + "_" + t;
        if (vtMap == null) return null;
        if (!vtMap.containsKey(vtKey)) return null;
        return vtMap.get(vtKey)[0];
    }

    /**
     * Walks the candidate paths in order and returns the first non-empty one that exists on disk,
     * so later entries act as fallbacks; returns null if none exists.
     */
    public static File getLibTopDir(String v, String t) {
        String vtKey = v + "_" + t;
        if (vtMap == null) return null;
        if (!vtMap.containsKey(vtKey)) return null;
        for (String filePath : vtMap.get(vtKey)) {
            if (filePath != null && !filePath.isEmpty()) {
                File f = new File(filePath);
                if(f.exists()){
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Resolves <top>/verilog/<lib>/<word>/<memoirname>.v, falling back to the .v.gz name when the
     * plain file is absent; word is used as the directory name as given.
     */
    public static File getVerilogFile(String vendor, String tech, String lib, String word, String memoirname) {
        File libTop = getLibTopDir(vendor, tech);
        if(FileUtils.NotExists(libTop, false)) return null;
        File verilogTop = new File(libTop,"verilog");
        if(FileUtils.NotExists(verilogTop, true)) return null;
        File libType = new File(verilogTop, lib);
        if(FileUtils.NotExists(libType, true)) return null;
        File words = new File(libType, word);
        if(FileUtils.NotExists(words, true)) return null;
        File ret = new File(words, memoirname + ".v");
        if(!ret.exists()){
            ret = new File(words, memoirname + ".v.gz");
        }
        if(FileUtils.NotExists(ret, true)) return null;
        return ret;
    }

    /**
     * Returns one file per corner: first for the requested corner, then for the pair's standard
     * corner, both under <top>/lib/<corner>/<lib>/<word>/ and named <memoirname>_<corner>.lib or
     * .lib.gz. If any level is missing for either corner, the whole result is null, so a caller
     * gets both files or nothing. When the two corners are equal, the same file appears twice.
     */
    public static List<File> getLibFile(String vendor, String tech, String lib, String word, String memoirname, String corner) {
        List<File> cornerFiles = new ArrayList<>();
        ArrayList<String> corners = new ArrayList<>();
        String vt = vendor + "_" + tech;
        System.out.println(vt);
        System.out.println(vtCornerMap);
        System.out.println(".get(vt) is "+vtCornerMap.get(vt));
        System.out.println(".get(corner) is"+vtCornerMap.get(vt).get("corner"));
        corners.add(corner);
        File libTop = getLibTopDir(vendor, tech);
        if(FileUtils.NotExists(libTop, false)) return null;
        File libFilesTop = new File(libTop,"lib");
        if(FileUtils.NotExists(libFilesTop, true)) return null;
        corners.add((String) vtCornerMap.get(vt).get("corner"));
        for(String cor : corners) {
            File cornerTop = new File(libFilesTop, cor);
            if (FileUtils.NotExists(cornerTop, true)) return null;
            File libType = new File(cornerTop, lib);
            if (FileUtils.NotExists(libType, true)) return null;
            File words = new File(libType, word);
            if (FileUtils.NotExists(words, true)) return null;
            // For example, memoirname "m1" with corner "c1" tries m1_c1.lib, then m1_c1.lib.gz.
            String fileName = memoirname + "_" + cor;
            File ret = new File(words, fileName + ".lib");
            if (!ret.exists()) {
                ret = new File(words, fileName + ".lib.gz");
            }
            if (FileUtils.NotExists(ret, true)) return null;
            cornerFiles.add(ret);
        }
        return cornerFiles;
    }

    /**
     * Works like the string getLibFile, but under <top>/db with .db and .db.gz names. The standard
     * corner is read only after the top and db directories are found, so a missing tree returns
     * null without touching vtCornerMap.
     */
    public static List<File> getDbFile(String vendor, String tech, String lib, String word, String memoirname, String corner) {
        List<File> cornerFiles = new ArrayList<>();
        ArrayList<String> corners = new ArrayList<>();
        corners.add(corner);
        File libTop = getLibTopDir(vendor, tech);
        if(FileUtils.NotExists(libTop, false)) return null;
        File libFilesTop = new File(libTop,"db");
        if(FileUtils.NotExists(libFilesTop, true)) return null;
        String vt = vendor + "_" + tech;
        corners.add((String) vtCornerMap.get(vt).get("corner"));
        for(String cor : corners) {
            File cornerTop = new File(libFilesTop, cor);
            if (FileUtils.NotExists(cornerTop, true)) return null;
            File libType = new File(cornerTop, lib);
            if (FileUtils.NotExists(libType, true)) return null;
            File words = new File(libType, word);
            if (FileUtils.NotExists(words, true)) return null;
            String fileName = memoirname + "_" + cor;
            File ret = new File(words, fileName + ".db");
            if (!ret.exists()) {
                ret = new File(words, fileName + ".db.gz");
            }
            if (FileUtils.NotExists(ret, true)) return null;
            cornerFiles.add(ret);
        }
        return cornerFiles;
    }

    /**
     * Tries four names in order (.plef, .plef.gz, .lef.gz, .lef) and keeps the first that exists.
     * If none exists, ret ends as the .lef name and the final check returns null.
     */
    public static File getLefFile(String vendor, String tech, String lib, String word, String memoirname) {
        File libTop = getLibTopDir(vendor, tech);
        if(FileUtils.NotExists(libTop, false)) return null;
        File libFilesTop = new File(libTop,"lef");
        if(FileUtils.NotExists(libFilesTop, true)) return null;
        File libType = new File(libFilesTop, lib);
        if(FileUtils.NotExists(libType, true)) return null;
        File words = new File(libType, word);
        if(FileUtils.NotExists(words, true)) return null;
        File ret = new File(words, memoirname + ".plef");
        if(!ret.exists()){
            ret = new File(words, memoirname + ".plef.gz");
        }
        if(!ret.exists()){
            ret = new File(words, memoirname + ".lef.gz");
        }
        if(!ret.exists()){
            ret = new File(words, memoirname + ".lef");
        }
        if(FileUtils.NotExists(ret, true)) return null;
        return ret;
    }

    //Cell based functions
    public static File getVerilogFile(Cell c) {
        // Vendor comes from the vendor name and tech from the vendor node of the cell's library
        // properties. The word directory is the integer word count (1024 words gives "1024"), and
        // the file stem is the wrapper tie-off name.
        String v = c.getLibraryProperties().getVendorName();
        String t = c.getLibraryProperties().getVendorNode();
        File libTop = getLibTopDir(v, t);
        if(FileUtils.NotExists(libTop, false)) return null;
        File verilogTop = new File(libTop,"verilog");
        if(FileUtils.NotExists(verilogTop, true)) return null;
        File libType = new File(verilogTop, c.getLibraryProperties().getLibraryName());
        if(FileUtils.NotExists(libType, true)) return null;
        File words = new File(libType, "" + c.getWords().intValue());
        if(FileUtils.NotExists(words, true)) return null;
        File ret = new File(words, c.getWrapperTieoffName() + ".v");
        if(!ret.exists()){
            ret = new File(words, c.getWrapperTieoffName() + ".v.gz");
        }
        if(FileUtils.NotExists(ret, true)) return null;
        return ret;
    }

    /**
     * Follows the string getLibFile with values taken from the cell; the requested corner comes
     * first in the result and the standard corner second.
     */
    public static List<File> getLibFile(Cell c, String corner) {
        List<File> cornerFiles = new ArrayList<>();
        ArrayList<String> corners = new ArrayList<>();
        corners.add(corner); // add files for requested corner
        String v = c.getLibraryProperties().getVendorName();
        String t = c.getLibraryProperties().getVendorNode();
        File libTop = getLibTopDir(v, t);
        if(FileUtils.NotExists(libTop, false)) return null;
        File libFilesTop = new File(libTop,"lib");
        if(FileUtils.NotExists(libFilesTop, true)) return null;
        String vt = v + "_" + t;
        corners.add((String) vtCornerMap.get(vt).get("corner")); // add files for standard corner
        for(String cor : corners) {
            File cornerTop = new File(libFilesTop, cor);
            if (FileUtils.NotExists(cornerTop, true)) return null;
            File libType = new File(cornerTop, c.getLibraryProperties().getLibraryName());
            if (FileUtils.NotExists(libType, true)) return null;
            File words = new File(libType, "" + c.getWords().intValue());
            if (FileUtils.NotExists(words, true)) return null;
            // For example, wrapper name "w" with corner "c1" looks for w_c1.lib, then w_c1.lib.gz.
            String fileName = c.getWrapperTieoffName() + "_" + cor;
            File ret = new File(words, fileName + ".lib");
            if (!ret.exists()) {
                ret = new File(words, fileName + ".lib.gz");
            }
            if (FileUtils.NotExists(ret, true)) return null;
            cornerFiles.add(ret);
        }
        return cornerFiles;
    }

    /**
     * The db counterpart of getLibFile(Cell, String), with the same corner order and the same
     * all-or-nothing null result.
     */
    public static List<File> getDbFile(Cell c, String corner) {
        List<File> cornerFiles = new ArrayList<>();
        ArrayList<String> corners = new ArrayList<>();
        corners.add(corner);  // add files for requested corner
        String v = c.getLibraryProperties().getVendorName();
        String t = c.getLibraryProperties().getVendorNode();
        File libTop = getLibTopDir(v, t);
        if(FileUtils.NotExists(libTop, false)) return null;
        File libFilesTop = new File(libTop,"db");
        if(FileUtils.NotExists(libFilesTop, true)) return null;
        String vt = v + "_" + t;
        corners.add((String) vtCornerMap.get(vt).get("corner")); // add files for standard corner
        for(String cor : corners) {
            File cornerTop = new File(libFilesTop, cor);
            if (FileUtils.NotExists(cornerTop, true)) return null;
            File libType = new File(cornerTop, c.getLibraryProperties().getLibraryName());
            if (FileUtils.NotExists(libType, true)) return null;
            File words = new File(libType, "" + c.getWords().intValue());
            if (FileUtils.NotExists(words, true)) return null;
            String fileName = c.getWrapperTieoffName() + "_" + cor;
            File ret = new File(words, fileName + ".db");
            if (!ret.exists()) {
                ret = new File(words, fileName + ".db.gz");
            }
            if (FileUtils.NotExists(ret, true)) return null;
            cornerFiles.add(ret);
        }
        return cornerFiles;
    }

    /**
     * Uses the same four-name search as the string getLefFile, with the cell's library name, word
     * count and wrapper tie-off name.
     */
    public static File getLefFile(Cell c) {
        String v = c.getLibraryProperties().getVendorName();
        String t = c.getLibraryProperties().getVendorNode();
        File libTop = getLibTopDir(v, t);
        if(FileUtils.NotExists(libTop, false)) return null;
        File libFilesTop = new File(libTop,"lef");
        if(FileUtils.NotExists(libFilesTop, true)) return null;
        File libType = new File(libFilesTop, c.getLibraryProperties().getLibraryName());
        if(FileUtils.NotExists(libType, true)) return null;
        File words = new File(libType, "" + c.getWords().intValue());
        if(FileUtils.NotExists(words, true)) return null;
        File ret = new File(words, c.getWrapperTieoffName() + ".plef");
        if(!ret.exists()){
            ret = new File(words, c.getWrapperTieoffName() + ".plef.gz");
        }
        if(!ret.exists()){
            ret = new File(words, c.getWrapperTieoffName() + ".lef.gz");
        }
        if(!ret.exists()){
            ret = new File(words, c.getWrapperTieoffName() + ".lef");
        }
        if(FileUtils.NotExists(ret, true)) return null;
        return ret;
    }
}
