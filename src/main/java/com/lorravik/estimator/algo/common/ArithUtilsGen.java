/*
 * Generates the source of a final class ArithUtils from a text spec of arithmetic operations. It
 * writes one static two-argument method per operation name and type signature. main reads the spec
 * line by line: a header line lists operation names and ends in a colon, and it is followed by
 * signature lines of the form 'A, B -> R', each with an optional '[vv]' suffix.
 * methodParamsToMethod builds each method body, choosing between Java operators, an instance call
 * on one argument, or a Utils helper, depending on the argument types.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PathUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArithUtilsGen {
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        BufferedReader br = new BufferedReader(new FileReader(PathUtils.getRelativeEstimatorInTree("src/com/lorravik/estimator/algo/common/arith_ops.txt")));
        BufferedWriter bw = new BufferedWriter(new FileWriter(PathUtils.getRelativeEstimatorInTree("src/com/lorravik/estimator/algo/common/ArithUtils.java")));

        bw.write("package com.lorravik.estimator.algo.common;\n\n");
        bw.write("import com.lorravik.estimator.common.*;\n\n");
        bw.write("import com.lorravik.common.util.Utils;\n");
        bw.write("public final class ArithUtils{\n");
        bw.write("    // AUTO GENERATED CLASS by "+ArithUtilsGen.class.getName()+"\n");

        // The line that ends a block of signatures stays in line and is checked here again as the
        // next header. A non-empty line that is not a header ends generation, so everything after
        // it in the spec is ignored.
        for(String line = br.readLine(); true; ) {
            if(line == null) { break; }
            if(line.isEmpty()) { line = br.readLine(); continue; }
            Matcher m = methodListMatcher(line);
            if(!m.matches()) { break; }
            String[] methods = methodListMatcherToMethods(m);

            List<Matcher> oneMethodMatchers = Utils.newArrList();
            while(true) {
                line = br.readLine();
                if(line == null) { break; }
                if(line.isEmpty()) { continue; }
                Matcher m1 = oneMethodMatcher(line);
                if(!m1.matches()) { break; }
                oneMethodMatchers.add(m1);
            }

            // Every operation named in the header gets every signature in the block, so a header
            // 'add, sub:' followed by three signatures yields six methods, or more with [vv].
            for(String mName : methods) {
                bw.write("\n    /* "+mName+" */\n");
                for(Matcher m1 : oneMethodMatchers) {
                    bw.write(oneMethodMatcherToMethods(mName, m1));
                }
            }
        }
        bw.write("}\n");
        br.close();
        bw.close();
    }

    /**
     * Types must be bare word characters, so a generic or qualified type name fails the match and
     * ends the block.
     */
    private static final Pattern oneMethodPattern = Pattern.compile("^\\s*(\\w+)\\s*,\\s*(\\w+)\\s*->\\s*(\\w+)\\s*(\\[vv\\])?\\s*");
    private static Matcher oneMethodMatcher(String line) {
        return oneMethodPattern.matcher(line);
    }
    private static String oneMethodMatcherToMethods(String mName, Matcher m) {
        String fA = m.group(1);
        String sA = m.group(2);
        String r = m.group(3);
        // Group 4 can only capture the literal [vv], so this only records whether the suffix was
        // present.
        boolean vv = m.group(4) != null && "[vv]".equals(m.group(4));
        String s = methodParamsToMethod(mName, r, fA, sA);
        // [vv] also emits the mirror overload with the argument types swapped: 'Integer, Foo ->
        // Foo [vv]' gives name(Integer, Foo) and name(Foo, Integer).
        if(vv) {
            s += methodParamsToMethod(mName, r, sA, fA);
        }
        return s;
    }

    private static String methodParamsToMethod(String mName, String r, String fA, String sA) {
        String fa = "o1";
        String sa = "o2";
        String s="    public static " + r + " " + mName + "(" + fA + " " + fa + ", " + sA + " " + sa + "){ ";
        // When both arguments are Integer or both are Double, the body relies on unboxing and uses
        // operators, Math or Utils helpers directly.
        if (("Integer".equals(fA) && "Integer".equals(sA)) || ("Double".equals(fA) && "Double".equals(sA))) {
            if ("add".equals(mName)) {
                s += "return " + fa + "+" + sa + ";";
            } else if ("sub".equals(mName)) {
                s += "return " + fa + "-" + sa + ";";
            } else if ("mult".equals(mName)) {
                s += "return " + fa + "*" + sa + ";";
            } else if ("div".equals(mName)) {
                s += "return " + fa + "/" + sa + ";";
            } else if ("ceil".equals(mName)) {
                s += "return Utils.ceil(" + fa + "," + sa + ");";
            } else if ("floor".equals(mName)) {
                s += "return Utils.floor(" + fa + "," + sa + ");";
            } else if ("rem".equals(mName)) {
                s += "return Utils.rem(" + fa + "," + sa + ");";
            } else if ("compare".equals(mName)) {
                s += "return " + fa + ".compareTo(" + sa + ");";
            } else if ("min".equals(mName)) {
                s += "return Math.min(" + fa + "," + sa + ");";
            } else if ("max".equals(mName)) {
                s += "return Math.max(" + fa + "," + sa + ");";
            }
        } else if (mName.matches("^add|mult$")) {
            if ("Integer".equals(fA)) {
                String t = fa;
                fa = sa;
                sa = t;
            }
            s += "return " + fa + "." + mName + "(" + sa + ");";
        } else if (mName.matches("^sub|div|ceil|floor|rem$")) {
            if ("Integer".equals(fA)) {
                fa = sA + ".of(" + fa + ")";
            }
            s += "return " + fa + "." + mName + "(" + sa + ");";
        } else if (mName.matches("^compare$")) {
            if ("Integer".equals(fA)) {
                fa = sA + ".of(" + fa + ")";
            } else if ("Integer".equals(sA)) {
                sa = fA + ".of(" + sa + ")";
            }
            s += "return " + fa + ".compareTo(" + sa + ");";
        } else if (mName.matches("^max|min$")) {
            if ("Integer".equals(fA)) {
                fa = sA + ".of(" + fa + ")";
            } else if ("Integer".equals(sA)) {
                sa = fA + ".of(" + sa + ")";
            }
            s += "return Utils." + mName + "(" + fa + "," + sa + ");";
        }
        s += " }\n";
        return s;
    }

    /**
     * A header is any colon-free text followed by a colon; its names are split on commas, with the
     * surrounding spaces dropped.
     */
    private static final Pattern methodListPattern = Pattern.compile("^([^:]+):\\s*$");
    private static Matcher methodListMatcher(String line) {
        return methodListPattern.matcher(line);
    }
    private static String[] methodListMatcherToMethods(Matcher m) {
        return m.group(1).split("\\s*,\\s*");
    }
}
