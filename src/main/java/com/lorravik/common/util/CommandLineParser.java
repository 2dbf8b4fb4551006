/*
 * Parses single-dash arguments against registered names into a CommandLine. Each name is
 * registered either as a switch, which takes no value, or as an option, which consumes the next
 * argument as its value. The registry is a static map, so every parser instance shares and adds to
 * the same names.
 */
package com.lorravik.common.util;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class CommandLineParser {
    private static final Map<String, Boolean> options = Utils.newHashMap();

    public CommandLineParser addOption(String arg, boolean isSwitch) {
        options.put(arg, isSwitch);
        return this;
    }

    public CommandLine parse(String[] args) {
        Map<String, String> optsNVals = Utils.newHashMap();
        Set<String> switches = Utils.newHashSet();
        _parse(args, 0, optsNVals, switches);
        return new CommandLine(optsNVals, switches);
    }

    /**
     * Recurses once per consumed argument, skipping null or empty entries. For args -v -out f.txt
     * with v a switch and out an option, v goes into switches and out maps to f.txt, while --x or
     * x is rejected.
     */
    private void _parse(String[] args, int idx, Map<String, String> optsNVals, Set<String> switches) {
        if(idx >= args.length)
            return;

        String opt = args[idx];
        if(!Strings.isNullOrEmpty(opt)) {
            if (!opt.startsWith("-"))
                throw new IllegalArgumentException("IllegalState: " + genericMsg(args, idx));

            if (opt.startsWith("--"))
                throw new IllegalArgumentException("-- style not supported: " + genericMsg(args, idx));

            opt = opt.substring(1);
            if (!isPresent(opt))
                throw new IllegalArgumentException("Unrecognized option: " + genericMsg(args, idx));

            if(isSwitch(opt)) { switches.add(opt); }
            else {
                idx++;
                if (idx == args.length)
                    throw new IllegalArgumentException("Missing value: " + genericMsg(args, (idx - 1)));
                optsNVals.put(opt, args[idx]);
            }
        }
        _parse(args, (idx + 1), optsNVals, switches);
    }

    private boolean isPresent(String opt) { return options.containsKey(opt); }

    private boolean isSwitch(String opt) { return options.get(opt); }

    private String genericMsg(String[] args, int idx) {
        return "option parsing failed at '" + args[idx] + "' for args: " + Arrays.toString(args);
    }

    /**
     * Matches yes/y and no/n ignoring case; anything else throws, naming the argument.
     */
    public static boolean parseYes(String arg, final String s) {
        if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y"))
            return true;
        else if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("n"))
            return false;

        throw new RuntimeException("Only yes/no are allowed valued for argument -" + arg);
    }
}
