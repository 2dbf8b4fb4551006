/*
 * Holds the VDD and VCS supply voltages, power temperature and sigma for special libraries.
 * formContext builds one from strings, and each null or empty field falls back to the matching
 * value in DEFAULT.
 */
package com.lorravik.common.libmgr;

import com.lorravik.estimator.common.PowerSigma;
import com.lorravik.estimator.common.Temperature;
import com.lorravik.estimator.common.Voltage;

import lombok.Data;

/**
 * Power context for special libraries
 *
 */
@Data
public class SplLibPowerContext {
    private final Voltage VDD;
    private final Voltage VCS;
    private final Temperature powerTemp;
    private final PowerSigma sigma;
    
    public static final SplLibPowerContext DEFAULT = new SplLibPowerContext(new Voltage(900L, Voltage.VoltageUnit.mV), new Voltage(900L, Voltage.VoltageUnit.mV), new Temperature(125.D), PowerSigma.DEFAULT);
    
    /**
     * Each field is handled on its own, so one empty field can take its default while the others
     * are parsed. A blank string such as " " is not empty here, and parseDouble then throws
     * NumberFormatException, as it does for any malformed number.
     */
    public static SplLibPowerContext formContext(String VDD, String VCS, String powerTemp, String powersigma) {
        Voltage Vdd = isNullOrEmpty(VDD) ? DEFAULT.VDD : Voltage.decimalVolts(Double.parseDouble(VDD));
        Voltage Vcs = isNullOrEmpty(VCS) ? DEFAULT.VCS : Voltage.decimalVolts(Double.parseDouble(VCS));
        Temperature pt = isNullOrEmpty(powerTemp) ? DEFAULT.powerTemp : new Temperature(Double.parseDouble(powerTemp));
        PowerSigma ps = isNullOrEmpty(powersigma) ? DEFAULT.sigma : new PowerSigma(Double.parseDouble(powersigma));
        return new SplLibPowerContext(Vdd, Vcs, pt, ps);
    }
    
    private static boolean isNullOrEmpty(String value) {
        if (value == null) {
            return true;
        }
        return value.isEmpty();
    }

}
