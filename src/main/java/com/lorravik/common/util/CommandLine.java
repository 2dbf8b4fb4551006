/*
 * Holds parsed arguments: option names mapped to their values, plus the names of valueless
 * switches. A switch counts as present but has no value, so getOptionValue returns null for it.
 */
package com.lorravik.common.util;

import java.util.Map;
import java.util.Set;

public class CommandLine {
    private final Map<String, String> optsNVals;
    private final Set<String> switches;

    protected CommandLine(Map<String, String> optsNVals, Set<String> switches) {
        this.optsNVals = optsNVals;
        this.switches = switches;
    }

    public boolean hasOption(String arg) {
        return optsNVals.containsKey(arg) || switches.contains(arg);
    }

    public String getOptionValue(String arg) {
        return optsNVals.get(arg);
    }

    public String getOptionValue(String arg, String def) {
        return hasOption(arg) ? getOptionValue(arg) : def;
    }
}
