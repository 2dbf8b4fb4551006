/*
 * Wraps a non-negative bit count as an immutable value type, with Lombok @Value supplying getters,
 * equals, hashCode and toString. Each arithmetic, rounding and remainder operation builds a new
 * Bits through the checking constructor, so a result below zero throws IllegalArgumentException. A
 * string parses either as a plain integer or as digits with a k (times 1000) or K (times 1024)
 * suffix. of(Object) sends Integer and String input to those two constructors.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.Value;

@Value
public class Bits implements Comparable<Bits>, Summarizable, Serializable{
    private static final long serialVersionUID = -5467335794029298291L;
    public final static Bits ZERO = new Bits(0);
    public final static Bits ONE = new Bits(1);
    private final int value;
    
    @Override
    public String summary() {
        return "" + value;
    }
        
    public Bits(UnNormalized b) {
        this(b.value);
    }
            
    public static boolean verify(final int value) {
        return value >= 0;
    }
    
    public Bits(final int value) {
        if (!verify(value)) {
            throw new IllegalArgumentException("Cannot construct Bits of " + value);
        }
        this.value = value;
    }
    
    /**
     * The constant names match the suffix characters exactly, so valueOf on the matched character
     * picks the multiplier and the case of the letter matters.
     */
    public enum BitsUnit {
        K(1024),
        k(1000);
        
        public final int multiplier;
        private BitsUnit(int multiplier) {
            this.multiplier = multiplier;
        }
        
    }
    
    public Bits(final String input) {
        // Needs digits followed by exactly one k or K: "4K" gives 4 * 1024 = 4096 and "4k" gives
        // 4000.
        Pattern p = Pattern.compile("^(\\d+)([kK])$");
        Matcher m = p.matcher(input);
        if (m.matches()) {
            this.value = Integer.parseInt(m.group(1)) * BitsUnit.valueOf(m.group(2)).multiplier;
        } else if (verify(Integer.parseInt(input))) {
            this.value = Integer.parseInt(input);
        } else {
            throw new IllegalArgumentException("Cannot construct Bits of " + input);
        }
    }
    
    /**
     * Unlike BankCount.of this keeps no cache and builds a new instance on every call.
     */
    public static Bits of(final int n) {
        return new Bits(n);
    }
    
    /**
     * Any other type, and null, fails both instanceof tests and throws.
     */
    public static Bits of(Object o) {
        if (o instanceof Integer) {
            return new Bits(((Integer) o).intValue());
        } else if (o instanceof String) {
            return new Bits((String) o);
        }
        throw new RuntimeException("Can't make Bits of " + o);
    }
    
    public int intValue() {
        return value;
    }
    
    public Bits add(final Bits b1) {
        return new Bits(value + b1.value);
    }
    
    public Bits add(final int b1) {
        return new Bits(value + b1);
    }
    
    /**
     * A result below zero throws: Bits(3).sub(5) asks for -2.
     */
    public Bits sub(final Bits b1) {
        return new Bits(value - b1.value);
    }
    
    public Bits sub(final int b1) {
        return new Bits(value - b1);
    }
    
    /**
     * A product beyond Integer.MAX_VALUE wraps, and if it wraps negative the constructor throws.
     */
    public Bits mult(final int k) {
        return new Bits(value * k);
    }
    
    public Bits mult(final Bits k) {
        return new Bits(value * k.value);
    }
    
    public Bits mult(final BankCount k) {
        return new Bits(value * k.intValue());
    }

    public Bits ceil(final int k) {
        return new Bits(Utils.ceil(value, k));
    }
    
    public Bits ceil(final BankCount b) {
        return new Bits(Utils.ceil(value, b.intValue()));
    }
    
    public Bits ceil(final Bits w) {
        return new Bits(Utils.ceil(value, w.value));
    }

    public Bits floor(final int k) {
        return new Bits(Utils.floor(value, k));
    }
    
    public Bits floor(final BankCount b) {
        return new Bits(Utils.floor(value, b.intValue()));
    }
    
    public Bits floor(final Bits w) {
        return new Bits(Utils.floor(value, w.value));
    }

    /**
     * Uses % directly, so the result takes the sign of the non-negative value: 10 rem 4 gives 2. A
     * zero divisor throws ArithmeticException.
     */
    public Bits rem(final int b) {
        return new Bits(value % b);
    }

    public Bits rem(final BankCount b) {
        return new Bits(value % b.intValue());
    }

    public Bits rem(final Bits w) {
        return new Bits(value % w.intValue());
    }
    
    @Override
    public int compareTo(final Bits o) {
        // equals compares only value, so equal counts return 0 here and the checks below see
        // differing values.
        if (this.equals(o)) {
            return 0;
        } 
        if (this.value < o.value) {
            return -1;
        } 
        if (this.value > o.value) {
            return 1;
        }
        throw new RuntimeException("Errrr Bits compareTo broken");
    }
    /**
     * Mutable carrier with no checks of its own; the Bits(UnNormalized) constructor validates the
     * value when it is converted back.
     */
    @EqualsAndHashCode @NoArgsConstructor @AllArgsConstructor
    public static class UnNormalized {
        public int value;
        
        public UnNormalized(Bits b) {
            this.value = b.value;
        }
    }
}
