/*
 * Holds dynamic power per port capability and answers lookups by falling back to related
 * capabilities when no exact entry exists. UnNormalized is a string-keyed form that converts to
 * and from this class. Derating builds a new instance, and no shown method changes the map after
 * construction.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public final class DynamicPower implements Serializable, Summarizable {
    private static final long serialVersionUID = -8158236621826392391L;

    @EqualsAndHashCode
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "enumeration" })))
    public static class UnNormalized {
        // Keys are PortCapability.toString values, which the DynamicPower constructor turns back
        // into capabilities with PortCapability.portCap.
        public Map<String, Power.UnNormalized> enumeration;

        public UnNormalized(DynamicPower dynamicPower) {
            enumeration = new HashMap<>();
            for (Entry<PortCapability, Power> e : dynamicPower.value.entrySet()) {
                enumeration.put(e.getKey().toString(), new Power.UnNormalized(e.getValue()));
            }
        }

        public UnNormalized() {
            super();
        }
    }

    private final HashMap<PortCapability, Power> value;

    public DynamicPower(UnNormalized un) {
        // Capacity equals the entry count, and a load factor of 1 lets all entries fit without a
        // resize.
        HashMap<PortCapability, Power> value = new HashMap<>(un.enumeration.size(), 1f);
        for (Entry<String, Power.UnNormalized> e : un.enumeration.entrySet()) {
            value.put(PortCapability.portCap(e.getKey()), new Power(e.getValue()));
        }
        this.value = value;
    }

    private DynamicPower(Map<PortCapability, Power> value) {
        // Copying means later changes to the caller's map do not reach this instance.
        this.value = new HashMap<>(value);
    }

    public Power getPower(PortCapability operation, double scaleFactor) {
        return Power.getScaledPower(getPower(operation), scaleFactor);
    }

    /**
     * Tries the exact entry first. The 1R1W1p variants fall back to 1R1W and the 1RW2p variants
     * fall back to 1RW, each through a recursive call that can fall back again. Any other
     * capability is computed from the 1R and 1W entries when both exist. If none of these works,
     * it throws.
     */
    public Power getPower(PortCapability operation) {
        Power pOp = value.get(operation);
        if (pOp == null) {
            if (PortCapability.PC_1R1W1p.equals(operation) || PortCapability.PC_1R1W1pNADJ.equals(operation)) {
                pOp = getPower(PortCapability.PC_1R1W);
            } else if (PortCapability.PC_1RW2p.equals(operation) || PortCapability.PC_1RW2pNADJ.equals(operation)) {
                pOp = getPower(PortCapability.PC_1RW);
            } else {
                Power p1r = value.get(PortCapability.PC_1R);
                Power p1w = value.get(PortCapability.PC_1W);
                if ((p1r != null) && (p1w != null)) {
                    pOp = operation.calcPortPowerInTermsOfRW(p1r, p1w);
                }
            }
            if (pOp == null) {
                throw new RuntimeException("Power operation: " + operation + " NOT supported by " + this);
            }
        }
        return pOp;
    }

    public boolean hasPowerForOp(PortCapability operation) {
        // Checks explicit entries only, so it can return false for an operation that getPower
        // still resolves through a fallback.
        return value.containsKey(operation);
    }

    public static DynamicPower fromMap(Map<PortCapability, Power> value) {
        return new DynamicPower(value);
    }

    /**
     * Each Power is derated into a new map, which leaves this instance unchanged.
     */
    public DynamicPower derate(Double dr) {
        HashMap<PortCapability, Power> valuedr = new HashMap<>(value.size());
        for (PortCapability pc : value.keySet()) {
            valuedr.put(pc, value.get(pc).derate(dr));
        }
        return DynamicPower.fromMap(valuedr);
    }

    @Override
    public String summary() {
        // Builds "capability=power" pairs separated by spaces and trims the trailing space. Pairs
        // appear in HashMap iteration order, and an empty map gives "".
        String ret = "";
        for (PortCapability pc : value.keySet()) {
            ret += pc.summary() + "=" + value.get(pc).summary1() + " ";
        }
        if (ret.length() > 0) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }
}
