/*
 * Maps a port capability plus two flags, separate clock and cell, to a logging wrapper template
 * file and loads it as a StringTemplate. Only combinations in the static table resolve. Every
 * entry has the cell flag false and only 1R1W has a separate-clock entry, so all other requests
 * return null.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PortCapability;

import java.util.HashMap;
import java.util.Map;

import org.stringtemplate.v4.ST;

public class LoggingTemplateRegistry {
    private static Map<Utils.Tuple3<PortCapability, Boolean, Boolean>, String> registryMap = new HashMap<>();

    static {
        registryMap.put(Utils.Tuple3.of(PortCapability.PC_1R1W, false, false), "ramwrap_1r1w_logging.v");
        registryMap.put(Utils.Tuple3.of(PortCapability.PC_1RW, false, false), "ramwrap_1rw_logging.v");
        registryMap.put(Utils.Tuple3.of(PortCapability.PC_1R2W, false, false), "ramwrap_1r2w_logging.v");
        registryMap.put(Utils.Tuple3.of(PortCapability.PC_2R2W, false, false), "ramwrap_2r2w_logging.v");
        registryMap.put(Utils.Tuple3.of(PortCapability.PC_2R1W, false, false), "ramwrap_2r1w_logging.v");
        registryMap.put(Utils.Tuple3.of(PortCapability.PC_2RW, false, false), "ramwrap_2rw_logging.v");
        registryMap.put(Utils.Tuple3.of(PortCapability.PC_1R1W, true, false), "ramwrap_1r1w_async_logging.v");

    }

    /**
     * Reads the file as a resource relative to this class's package and uses % as both delimiters,
     * so template expressions are written as %name%.
     */
    private static ST loadSTfrom(String fileName) {
        String template = FileUtils.ReadFromFile(LoggingTemplateRegistry.class.getResourceAsStream(fileName));
        ST st = new ST(template, '%', '%');
        return st;
    }

    /**
     * Loads and returns a new ST on each call, or null when the triple is not registered, so
     * callers must check for null.
     */
    public static ST from(PortCapability pc, Boolean sepClk, Boolean cell) {
        String filename = registryMap.get(Utils.Tuple3.of(pc, sepClk, cell));
        if (filename != null) {
            return loadSTfrom(filename);
        }
        return null;
    }
}
