/*
 * Stores dynamic power breakups for a memory macro, keyed by port capability and then by access
 * kind: read, write or total. The add methods store or replace one entry and return this, so calls
 * can be chained. The get methods return null for any pair never added. The max methods pick the
 * largest breakup of one kind across all port capabilities. Equality, hashing and toString look
 * only at the map.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(of = "value")
@EqualsAndHashCode(of = "value")
public class MacroDynamicPower implements Summarizable, Serializable {
    private static enum TYPE {
        READ, WRITE, TOTAL
    }

    /**
     * Transient, so serialization writes none of the entries. Each capability's inner EnumMap is
     * created lazily by addFor.
     */
    private final transient Map<PortCapability, EnumMap<TYPE, DynamicPowerBreakup>> value = new HashMap<>();

    /**
     * A second call with the same capability and kind overwrites the earlier breakup.
     */
    private MacroDynamicPower addFor(PortCapability pc, DynamicPowerBreakup dyn, TYPE type) {
        EnumMap<TYPE, DynamicPowerBreakup> em = value.get(pc);
        if (em == null) {
            em = new EnumMap<TYPE, DynamicPowerBreakup>(TYPE.class);
            value.put(pc, em);
        }
        em.put(type, dyn);
        return this;
    }

    public MacroDynamicPower addForTotal(PortCapability pc, DynamicPowerBreakup dyn) {
        return addFor(pc, dyn, TYPE.TOTAL);
    }

    public MacroDynamicPower addForRead(PortCapability pc, DynamicPowerBreakup dyn) {
        return addFor(pc, dyn, TYPE.READ);
    }

    public MacroDynamicPower addForWrite(PortCapability pc, DynamicPowerBreakup dyn) {
        return addFor(pc, dyn, TYPE.WRITE);
    }

    /**
     * Returns the map's live key view, so it reflects later adds.
     */
    public Set<PortCapability> portCapSet() {
        return value.keySet();
    }

    private DynamicPowerBreakup getFromMap(PortCapability pc, TYPE type) {
        EnumMap<TYPE, DynamicPowerBreakup> em = value.get(pc);
        return em == null ? null : em.get(type);
    }

    public DynamicPowerBreakup getForTotal(PortCapability pc) {
        return getFromMap(pc, TYPE.TOTAL);
    }

    public DynamicPowerBreakup getForRead(PortCapability pc) {
        return getFromMap(pc, TYPE.READ);
    }

    public DynamicPowerBreakup getForWrite(PortCapability pc) {
        return getFromMap(pc, TYPE.WRITE);
    }

    /**
     * Ranks entries with DynamicPowerBreakup.compareTo, keeps the first of equal maxima and skips
     * capabilities that lack this kind. With nothing recorded it returns Power.LARGEVALUE, not
     * null.
     */
    private Power maxFor(TYPE type) {
        DynamicPowerBreakup max = null;
        for (EnumMap<TYPE, DynamicPowerBreakup> em : value.values()) {
            DynamicPowerBreakup dyn = em.get(type);
            if (dyn != null) {
                if ((max == null) || (max.compareTo(dyn) < 0)) {
                    max = dyn;
                }
            }
        }
        return max == null ? Power.LARGEVALUE : max.totalPower();
    }

    public Power maxForTotal() {
        return maxFor(TYPE.TOTAL);
    }

    public Power maxForRead() {
        return maxFor(TYPE.READ);
    }

    public Power maxForWrite() {
        return maxFor(TYPE.WRITE);
    }

    @Override
    public String summary() {
        return Utils.summary(value);
    }

    /**
     * Deserialization skips the field initializer and leaves the final map null. Substituting a
     * fresh instance gives the caller an empty map instead.
     */
    private Object readResolve() {
        return new MacroDynamicPower();
    }

}
