/*
 * CellCountBreakup holds an integer count for each (cell, operating frequency) pair in insertion
 * order. Counts are built from (cell, frequency, count) triples, and mult and add return new
 * breakups without changing the receiver's map. CellKey renders as the memoir name, "@" and the
 * frequency summary, and parseCellKey splits such a string back into a name and a Frequency.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

public class CellCountBreakup implements Summarizable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Insertion-ordered, so iteration and summary follow the order in which keys were first added.
     */
    private final LinkedHashMap<CellKey, Integer> value;

    /**
     * Keeps the given map itself rather than a copy, so later changes to that map show through
     * this breakup.
     */
    public CellCountBreakup(LinkedHashMap<CellKey, Integer> value) {
        this.value = value;
    }

    /**
     * Reads args as consecutive (Cell, Frequency, Integer) triples. A length not divisible by
     * three throws ArrayIndexOutOfBoundsException, and an argument of the wrong type throws
     * ClassCastException.
     */
    public CellCountBreakup(Object... args) {
        this.value = Utils.newLinkedHashMap();
        for (int i = 0; i < args.length; i += 3) {
            Cell c = (Cell) args[i];
            Frequency f = (Frequency) args[i + 1];
            Integer num = (Integer) args[i + 2];
            CellKey p = new CellKey(c, f);
            Integer onum = value.get(p);
            // Repeated keys are summed: (c, f, 2, c, f, 3) gives a single entry (c, f) with count
            // 5, placed where it first appeared.
            value.put(p, num + ((onum == null) ? 0 : onum));
        }
    }

    //access
    public Set<CellKey> cellKeySet() {
        return value.keySet();
    }

    public Set<Map.Entry<CellKey, Integer>> cellEntrySet() {
        return value.entrySet();
    }

    /**
     * Returns null, not zero, for a key that has no entry.
     */
    public Integer cellKeyCount(CellKey p) {
        return value.get(p);
    }

    @Override
    public String summary() {
        return Utils.summary(value);
    }

    //functional
    public CellCountBreakup mult(int k) {
        LinkedHashMap<CellKey, Integer> copy = new LinkedHashMap<>(value);
        for (Map.Entry<CellKey, Integer> e : copy.entrySet()) {
            // Writing through the entry replaces the value in the copy without changing key order.
            e.setValue(e.getValue() * k);
        }
        return new CellCountBreakup(copy);
    }

    /**
     * Sums counts key by key into a copy of this map. Keys found only in o are appended after this
     * breakup's keys, in o's order.
     */
    public CellCountBreakup add(CellCountBreakup o) {
        LinkedHashMap<CellKey, Integer> copy = new LinkedHashMap<>(value);
        for (Map.Entry<CellKey, Integer> e : o.value.entrySet()) {
            CellKey ck = e.getKey();
            Integer val = copy.get(ck);
            copy.put(ck, ((val == null) ? 0 : val) + e.getValue());
        }
        return new CellCountBreakup(copy);
    }

    public static class CellKey implements Summarizable, Serializable {
        private static final long serialVersionUID = 1L;

        private static final String sep = "@";
        private final Cell cell;
        private final Frequency opf;

        public Cell cell() {
            return cell;
        }

        public Frequency opf() {
            return opf;
        }

        @Override
        @JsonProperty
        public String summary() {
            // Produces memoirName, "@", then the frequency summary; parseCellKey reverses this
            // format.
            return ((this.cell.getMemoirName() + sep) + opf.summary());
        }

        public static Utils.Pair<String, Frequency> parseCellKey(String s) {
            String[] ss = s.split(sep);
            // String.split drops trailing empty parts, so "x@" yields one part and is rejected
            // here, as is a name that contains "@".
            if (ss.length != 2)
                throw new RuntimeException(s + " doesn't look like CellKey");
            return Utils.Pair.of(ss[0], Frequency.fromSummary(ss[1]));
        }

        @Override
        public String toString() {
            return "CellCountBreakup.CellKey(cell=" + this.cell + ", opf=" + this.opf + ")";
        }

        /**
         * Equality combines cell equality (for Cell2, memoir name only) with frequency equality.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof CellKey)) return false;
            CellKey other = (CellKey) o;
            if (!other.canEqual(this)) return false;
            Object this$cell = this.cell;
            Object other$cell = other.cell;
            if (this$cell == null ? other$cell != null : !this$cell.equals(other$cell)) return false;
            Object this$opf = this.opf;
            Object other$opf = other.opf;
            if (this$opf == null ? other$opf != null : !this$opf.equals(other$opf)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof CellKey;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            Object $cell = this.cell;
            result = result * PRIME + ($cell == null ? 43 : $cell.hashCode());
            Object $opf = this.opf;
            result = result * PRIME + ($opf == null ? 43 : $opf.hashCode());
            return result;
        }

        @ConstructorProperties({"cell", "opf"})
        public CellKey(Cell cell, Frequency opf) {
            this.cell = cell;
            this.opf = opf;
        }
    }

    @Override
    public String toString() {
        return "CellCountBreakup(value=" + this.getValue() + ")";
    }

    /**
     * Compares the maps with LinkedHashMap.equals, which ignores insertion order, so breakups
     * holding the same counts in a different order are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CellCountBreakup)) return false;
        CellCountBreakup other = (CellCountBreakup) o;
        if (!other.canEqual(this)) return false;
        Object this$value = this.getValue();
        Object other$value = other.getValue();
        if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof CellCountBreakup;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $value = this.getValue();
        result = result * PRIME + ($value == null ? 43 : $value.hashCode());
        return result;
    }

    /**
     * Returns the live map, so callers can change this breakup through it.
     */
    public LinkedHashMap<CellKey, Integer> getValue() {
        return this.value;
    }
}
