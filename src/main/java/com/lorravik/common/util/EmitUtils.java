/*
 * Builds display text: the join helpers put a delimiter between the string forms of their
 * arguments, and the wrapper helpers surround one value with brackets, parentheses, braces or
 * double quotes. All but prefix return a StringBuilder, so callers can keep appending.
 */
package com.lorravik.common.util;

import java.util.List;

/**
 * placeholder for all common emit related methods
 */
public class EmitUtils {

    public static StringBuilder toSpacedString(Object ... objects) {
        return insertDelim(" ", objects);
    }

    public static StringBuilder toCommaString(Object ... objects) {
        return insertDelim(", ", objects);
    }

    public static StringBuilder toCommaLineString(Object ... objects) {
        return insertDelim(",\n", objects);
    }

    public static StringBuilder insertDelim(String delim, Object ... objects) {
        // A lone List argument is spread into its elements, so a list can be joined directly.
        if(objects.length == 1 && objects[0] instanceof java.util.List) {
            List objs = (List) objects[0];
            objects = objs.toArray();
        }

        StringBuilder ret = new StringBuilder();
        for(int i = 0; i < objects.length; i++) {
            // Null items and items whose string form is empty are skipped.
            if(objects[i] == null || objects[i].toString().isEmpty()) continue;
            ret.append(objects[i]);
            if(i != objects.length - 1) ret.append(delim);
        }
        return ret;
    }

    public static StringBuilder Brackets(Object obj) {
        return new StringBuilder().append("[").append(obj).append("]");
    }

    public static StringBuilder Paran(Object obj) {
        return new StringBuilder().append("(").append(obj).append(")");
    }

    public static StringBuilder Curley(Object obj) {
        return new StringBuilder().append("{").append(obj).append("}");
    }

    public static StringBuilder DQ(String str) {
        return new StringBuilder().append("\"").append(str).append("\"");
    }

    public static String prefix(String prefix, String name) {
        // A null or empty prefix leaves the name as is; otherwise prefix("a", "b") gives a_b.
        return prefix == null || prefix.isEmpty() ? name : prefix + "_" + name;
    }

}
