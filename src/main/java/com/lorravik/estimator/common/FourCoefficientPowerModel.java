/*
 * Evaluates power as a bilinear function of words per bank and bits per word, using the inherited
 * coefficients and a unit fixed at construction. compose merges static, read and write models into
 * one model. It weights each coefficient by a wakeup factor, which is valid because the formula is
 * linear in the coefficients.
 */
package com.lorravik.estimator.common;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A four-coefficient model captures the following power composition
 * P =  A * words * bits + B * words + C * bits + D
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FourCoefficientPowerModel extends FourCoefficientModel {
    private final Power.PowerUnit unit;

    /**
     * Defaults the unit to microwatts while all coefficients stay at zero.
     */
    public FourCoefficientPowerModel() {
        unit = Power.PowerUnit.uW;
    }

    public FourCoefficientPowerModel(double coefficientA, double coefficientB, double coefficientC, double coefficientD, Power.PowerUnit unit) {
        super(coefficientA, coefficientB, coefficientC, coefficientD);
        this.unit = unit;
    }

    /**
     * Evaluates the formula with integer word and bit counts. For example, A=0.1, B=1, C=2 and D=5
     * with 100 words and 10 bits gives 100+100+20+5=225 in the model's unit.
     */
    public Power calculatePower(Words optimalWordsPerBank, Bits optimalBitsPerWord) {
        return new Power(getCoefficientA() * optimalWordsPerBank.intValue() * optimalBitsPerWord.intValue() +
                getCoefficientB() * optimalWordsPerBank.intValue() +
                getCoefficientC() * optimalBitsPerWord.intValue() +
                getCoefficientD(), unit);
    }

    @Override
    public boolean isValid() {
        // Adds a non-null unit to the inherited non-negative check.
        return super.isValid() && unit != null;
    }

    public static FourCoefficientPowerModel compose(FourCoefficientPowerModel staticPowerModel, double staticWakeupFactor, FourCoefficientPowerModel dynamicReadPowerModel, double readWakeupFactor, FourCoefficientPowerModel dynamicWritePowerModel, double writeWakeupFactor) {
        // Rejects mixed units, since adding coefficients in different units gives no meaningful
        // power. A null unit on the static model throws NullPointerException here.
        if (!staticPowerModel.getUnit().equals(dynamicReadPowerModel.getUnit()) ||
        !staticPowerModel.getUnit().equals(dynamicWritePowerModel.getUnit()))
            throw new RuntimeException("Unit of all power models should be the same");
        // Each coefficient is the weighted sum of the three models' coefficients; e.g. A values 1,
        // 2, 3 with factors 0.5, 1, 0 give 2.5.
        double coefficientA = staticPowerModel.getCoefficientA() * staticWakeupFactor +
                dynamicReadPowerModel.getCoefficientA() * readWakeupFactor +
                dynamicWritePowerModel.getCoefficientA() * writeWakeupFactor;

        double coefficientB = staticPowerModel.getCoefficientB() * staticWakeupFactor +
                dynamicReadPowerModel.getCoefficientB() * readWakeupFactor +
                dynamicWritePowerModel.getCoefficientB() * writeWakeupFactor;

        double coefficientC = staticPowerModel.getCoefficientC() * staticWakeupFactor +
                dynamicReadPowerModel.getCoefficientC() * readWakeupFactor +
                dynamicWritePowerModel.getCoefficientC() * writeWakeupFactor;

        double coefficientD = staticPowerModel.getCoefficientD() * staticWakeupFactor +
                dynamicReadPowerModel.getCoefficientD() * readWakeupFactor +
                dynamicWritePowerModel.getCoefficientD() * writeWakeupFactor;
        // Uses the static model's unit, which the check above proved equal to the other two.
        return new FourCoefficientPowerModel(coefficientA, coefficientB, coefficientC, coefficientD, staticPowerModel.unit);
    }
}
