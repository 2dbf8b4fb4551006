/*
 * Maps filter-language keywords to Java expressions that read a value from a variable named macro,
 * the parameter of the generated isValid method. For example, bits becomes macro.getBits(), and
 * macro maps to itself. The table is fixed once at class initialisation.
 */
package com.lorravik.estimator.postfilter.constructs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KeywordMapper {
    private final static Map<String, String> keywordMap;
    static {
        final Map<String, String> aMap = new HashMap<String, String>();
	aMap.put("bankcount", "macro.getNumBanks().totalBanks()");
        aMap.put("frequency", "macro.getFrequency()");
        aMap.put("words", "macro.getWords()");
	aMap.put("bits", "macro.getBits()");
        aMap.put("pc", "macro.getPortCapability()");
        aMap.put("latency", "macro.getLatency()");
        aMap.put("area", "macro.getArea()");
        aMap.put("cellcount", "macro.getCellCount()");
	aMap.put("macro", "macro");
        keywordMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * An unknown keyword yields null rather than an exception.
     */
    public static String getCorrespondingFor(final String key){
	return keywordMap.get(key);
    }


}
