/*
 * Parses a tag filter expression into an OR of AND clauses, each term optionally negated, and
 * tests tag lists against it. The constructor splits the string once, on commas into clauses and
 * each clause on plus signs into terms, and stores the names and negation flags in parallel arrays
 * indexed by clause and then by term. accepts then walks those arrays. An empty expression leaves
 * both arrays null and accepts any tag list.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Equality and hash code come from the source string only, so "RL,MT" and "MT,RL" are unequal even
 * though they accept the same tags.
 */
@ToString
@EqualsAndHashCode(of = "stringified")
public class AlgoGroup implements Summarizable {

    public static final String UNION_OP = ",";
    /**
     * The plus sign is regex-escaped because String.split takes a pattern, and in a pattern a bare
     * plus is a quantifier.
     */
    public static final String INTERSECTION_OP = "\\+";
    public static final String INVERSE_OP = "!";

    public static List<String> availableAlgoGroups() {
        return Utils.asList("BASE", "RL", "MT", "DL", "XR", "PSEUDO", "SEQ");
    }

    public static final AlgoGroup ALL = of("");
    public static final AlgoGroup BASE_AG = of("BASE");
    public static final AlgoGroup MEMOIR_AG = of("!BASE");
    public static final AlgoGroup SEQ_AG = of("SEQ");

    private final String stringified;
    private final String[][] grps;
    private final boolean[][] invs;

    private AlgoGroup(String ag) {
        stringified = ag;
        if (empty()) {
            grps = null;
            invs = null;
        } else {
            String[] disjs = ag.split(UNION_OP);
            grps = new String[disjs.length][];
            invs = new boolean[disjs.length][];
            for (int i = 0; i < disjs.length; i++) {
                String[] conjs = disjs[i].split(INTERSECTION_OP);
                grps[i] = new String[conjs.length];
                invs[i] = new boolean[conjs.length];
                for (int j = 0; j < conjs.length; j++) {
                    if (conjs[j].startsWith(INVERSE_OP)) {
                        grps[i][j] = conjs[j].substring(INVERSE_OP.length());
                        invs[i][j] = true;
                    } else {
                        grps[i][j] = conjs[j];
                        invs[i][j] = false;
                    }
                }
            }
        }
    }

    private boolean empty() {
        return stringified == null || stringified.isEmpty();
    }

    public static AlgoGroup of(Object o) {
        if (o instanceof String) {
            return new AlgoGroup((String) o);
        }
        throw new IllegalArgumentException("Cannot construct algogroups of " + o);
    }

    public boolean accepts(List<String> algoTags) {
        if (empty()) {
            return true;
        }
        for (int i = 0; i < grps.length; i++) {
            if (grpAccepts(algoTags, i)) return true;
        }
        return false;
    }

    private boolean grpAccepts(List<String> tags, int i) {
        for (int j = 0; j < grps[i].length; j++) {
            boolean cntains = tags.contains(grps[i][j]);
            // A plain term fails when its tag is absent and a negated term fails when its tag is
            // present; e.g. "RL+!BASE" passes ["RL"] and fails ["RL","BASE"].
            if (invs[i][j] == cntains) return false;
        }
        return true;
    }

    @Override
    @JsonProperty
    public String summary() {
        return stringified;
    }

}
