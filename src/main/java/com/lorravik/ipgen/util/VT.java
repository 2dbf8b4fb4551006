/*
 * Holds a vendor and node pair, lowercased on construction, with Lombok generating getters,
 * equals, hashCode and toString, so pairs that differ only in case compare equal and can serve as
 * map keys.
 */
package com.lorravik.ipgen.util;

import com.lorravik.estimator.common.Cell;
import com.lorravik.ipgen.ip.data.EmitConfig;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class VT {
    final public String v, t;

    private VT(String v, String t) {
        // A null vendor or node throws NullPointerException here.
        this.v = v.toLowerCase();
        this.t = t.toLowerCase();
    }

    private VT(Cell cell) {
        this(cell.getLibraryProperties().getVendorName(), cell.getLibraryProperties().getVendorNode());
    }

    public static VT of(String v, String t) {
        return new VT(v, t);
    }

    public static VT of(Cell cell) {
        return new VT(cell);
    }

    public static VT of(EmitConfig emitConfig) {
        return new VT(emitConfig.getVendor(), emitConfig.getTech());
    }
}
