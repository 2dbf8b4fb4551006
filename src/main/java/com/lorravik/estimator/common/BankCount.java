/*
 * Wraps a non-negative bank count as an immutable value whose arithmetic returns new counts
 * through of(). of() hands out shared instances for 0 to 2048 and builds fresh ones above that,
 * and equality is by value, so callers should compare with equals. Every int-producing operation
 * goes through of(), so a negative result reaches the constructor and throws. The mixed-type mult
 * overloads hand the work to Words, Bits, Frequency and Power. The *_BITS methods derive bit
 * widths from the count for tag and MT storage, with ECC widths taken from Utils.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class BankCount implements Comparable<BankCount>, Summarizable, Serializable {
    private static final long serialVersionUID = 5957034098255099387L;
    // Shared instances for small counts, handed out by of()
    public static BankCount[] BANKCOUNTS = new BankCount[64 * 32 + 1];
    static {
        for (int i = 0; i < BANKCOUNTS.length; i++) {
            BANKCOUNTS[i] = new BankCount(i);
        }
    }
    /**
     * These must come after the static block: declared above it, of() would read a null array and
     * fail during class initialization.
     */
    public final static BankCount ZERO = of(0);
    public final static BankCount ONE = of(1);
    private final int value;
    
    private static boolean verify(int n) {
        return n >= 0;
    }
    
    public static BankCount of(int n) {
        // Negative and large values fall through to the constructor: of(5000) returns a fresh
        // instance, and of(-1) throws IllegalArgumentException.
        if (n >= 0 && n < BANKCOUNTS.length) {
            return BANKCOUNTS[n];
        }
        return new BankCount(n);
    }
    
    public BankCount(int n) {
        if (!verify(n)) {
            throw new IllegalArgumentException("Cannot construct BankCount of " + n);
        }
        this.value = n;
    }
    
    public BankCount(UnNormalized b) {
        this.value = b.value;
    }
    
    public BankCount(String input) {
        this(Integer.parseInt(input));
    }
    
    public int intValue() {
        return value;
    }
    
    @Override
    public String summary() {
        return "" + value;
    }
    
    @Override
    public int compareTo(BankCount o) {
        // equals compares the single value field, so equal counts return 0 here and the checks
        // below only see differing values.
        if (this.equals(o)) {
            return 0;
        } 
        if (this.value < o.value) {
            return -1;
        } 
        if (this.value > o.value) {
            return 1;
        }
        throw new RuntimeException("Errrr BankCount compareTo broken");
    }
    
    /**
     * The int is wrapped first, so a negative r throws even when the sum would be non-negative:
     * add(-1) throws.
     */
    public BankCount add(int r) {
        return this.add(of(r));
    }
    
    public BankCount sub(int r) {
        return this.sub(of(r));
    }
    
    public BankCount add(BankCount r) {
        return of(value + r.value);
    }
    
    public BankCount sub(BankCount r) {
        // A result below zero throws: of(2).sub(3) asks of(-1) for a count.
        return of(value - r.value);
    }
    
    public BankCount dec() {
        return of(value - 1);
    }
    
    public BankCount inc() {
        return of(value + 1);
    }
    
    /**
     * As with add(int), a negative factor is rejected by of() before any multiplying.
     */
    public BankCount mult(int r) {
        return this.mult(of(r));
    }
    
    public BankCount mult(BankCount r) {
        return of(value * r.value);
    }
    
    public Words mult(Words w) {
        return w.mult(this);
    }
    
    public Bits mult(Bits b) {
        return b.mult(this);
    }

    public Frequency mult(Frequency f) {
        return f.mult(this);
    }

    public Power mult(Power p) {
        return p.mult(this);
    }
    
    public BankCount ceil(int b) {
        return of(Utils.ceil(value, b));
    }
    
    public BankCount ceil(BankCount b) {
        return of(Utils.ceil(value, b.value));
    }
    
    public BankCount floor(int b) {
        return of(Utils.floor(value, b));
    }
    
    public BankCount floor(BankCount b) {
        return of(Utils.floor(value, b.value));
    }
    
    public BankCount rem(int b) {
        return of(Utils.rem(value, b));
    }
    
    public BankCount rem(BankCount b) {
        return of(Utils.rem(value, b.value));
    }
    
    public Bits MT_BITS() {
        return new Bits(MT_SIZE() + Utils.DecEccBits(MT_SIZE()));
    }
    
    /**
     * Differs from MT_BITS only in taking the ECC width from Utils.EccBits instead of
     * Utils.DecEccBits.
     */
    public Bits MT2_BITS() {
        return new Bits(MT_SIZE() + Utils.EccBits(MT_SIZE()).intValue());
    }
    
    public Bits TAG_BITS() {
        return new Bits(TAG_SIZE() + Utils.DecEccBits(TAG_SIZE()));
    }
    
    public Bits ECC_BITS() {
        return new Bits(Utils.EccBits(this.intValue()).intValue());
    }

    private int TAG_SIZE() {
        return Utils.lg(value) + 1;
    }
    
    private int MT_SIZE() {
        // Feeds MT_BITS, MT2_BITS and MT_ECC_BITS; the count plus one is scaled by Utils.lg of the
        // same value.
        return (value + 1) * Utils.lg(value + 1);
    }
    
    public Bits MT_ECC_BITS() {
        return new Bits(Utils.EccBits(MT_SIZE()).intValue());
    }
    
    public Bits TAG_ECC_BITS() {
        return new Bits(Utils.EccBits(TAG_SIZE()).intValue());
    }
    
    /**
     * Mutable carrier whose value is copied straight into a BankCount by the
     * BankCount(UnNormalized) constructor.
     */
    @EqualsAndHashCode @NoArgsConstructor @AllArgsConstructor 
    public static class UnNormalized {
        public int value;
        
        public UnNormalized(BankCount bc) {
            this.value = bc.value;
        }
    }
}
