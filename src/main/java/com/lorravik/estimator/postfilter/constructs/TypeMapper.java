/*
 * Maps filter-language type names to Java type names for generated code, such as BanksType to
 * List<CompoundLibraryMacro>. The names Integer, Double and String map to themselves. The table is
 * fixed once at class initialisation.
 */
package com.lorravik.estimator.postfilter.constructs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TypeMapper {
    private static final Map<String, String> typeMap;
    static {
	final Map<String, String> aMap = new HashMap<String, String>();
	aMap.put("BanksType", "List<CompoundLibraryMacro>");
        aMap.put("CellsType", "List<Cell>");
        aMap.put("FrequencyType", "Frequency");
        aMap.put("WordsType", "Words");
        aMap.put("BitsType", "Bits");
        aMap.put("AreaType", "Area");
        aMap.put("PortCapabilityType", "PortCapability");
        aMap.put("LatencyType", "Latency");
        aMap.put("Integer", "Integer");
        aMap.put("Double", "Double");
        aMap.put("String", "String");
        typeMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * Unknown type names return null instead of throwing.
     */
    public static String getCorrespondingFor(final String key) {
        return typeMap.get(key);
    }
}
