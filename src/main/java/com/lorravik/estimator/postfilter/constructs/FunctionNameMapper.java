/*
 * Translates selector names from the filter language into fully qualified Operators method names
 * for generated code. A fixed lookup table is built once in the static initializer, and
 * getCorrespondingFor prefixes each mapped name with "Operators.". Every entry maps a name to
 * itself except banksubpf, which becomes subpf.
 */
package com.lorravik.estimator.postfilter.constructs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FunctionNameMapper {
    private final static Map<String, String> fnMap;
    private final static String prefix = "Operators.";
    static {
        final Map<String, String> aMap = new HashMap<String, String>();
	aMap.put("banks", "banks");
        aMap.put("banksubpf", "subpf");
        aMap.put("bankcc", "bankcc");
        aMap.put("bankwspf", "bankwspf");
        aMap.put("bankbspf", "bankbspf");
        aMap.put("banklatency", "banklatency");
        aMap.put("bankwords", "bankwords");
        aMap.put("bankbits", "bankbits");
        aMap.put("bankpf", "bankpf");
        aMap.put("bankpc", "bankpc");
	aMap.put("cells", "cells");
        aMap.put("type", "type");
        aMap.put("name", "name");
        aMap.put("cellwords", "cellwords");
	aMap.put("cellbits", "cellbits");
        aMap.put("colmux", "colmux");
        aMap.put("maxf", "maxf");
        aMap.put("minf", "minf");
        aMap.put("cellpc", "cellpc");
        aMap.put("pg", "pg");
        aMap.put("eccpresent", "eccpresent");
        aMap.put("bistpresent", "bistpresent");
        aMap.put("celllatency", "celllatency");
        aMap.put("pdpresent", "pdpresent");
        aMap.put("writegran", "writegran");
        aMap.put("readgran", "readgran");
        aMap.put("subcellcount", "subcellcount");
        aMap.put("subcellwords", "subcellwords");
        aMap.put("numcrefresh", "numcrefresh");
        aMap.put("refreshperiod", "refreshperiod");
        aMap.put("tco", "tco");
        aMap.put("tsetup", "tsetup");
        // Wrapping the map as unmodifiable keeps the table fixed after class initialisation.
        fnMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * For example, cells gives Operators.cells and banksubpf gives Operators.subpf. Unlike
     * KeywordMapper and TypeMapper, an unknown name is an error here: it throws
     * IllegalArgumentException with the key appended directly to the message.
     */
    public static String getCorrespondingFor(final String key) {
        if(fnMap.containsKey(key)){
            return prefix + fnMap.get(key);
        }
        throw new IllegalArgumentException("Invalid Method" + key);
    }
}
