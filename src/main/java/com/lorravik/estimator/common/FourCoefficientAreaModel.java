package com.lorravik.estimator.common;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A four-coefficient model captures the following area composition
 * A =  A * words * bits + B * words + C * bits + D
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FourCoefficientAreaModel extends FourCoefficientModel {
    private final Area.AreaUnit unit;

    /**
     * The no-argument form defaults the unit to squm and leaves all coefficients at zero.
     */
    public FourCoefficientAreaModel() {
        unit = Area.AreaUnit.squm;
    }

    /**
     * Example with A=1, B=2, C=3, D=4, 8 words and 4 bits: 32 + 16 + 12 + 4 = 64 in this model's
     * unit.
     */
    public Area calculateArea(Words optimalWordsPerBank, Bits optimalBitsPerWord) {
        // A scales with words times bits, B with words only, C with bits only, and D is fixed; the
        // result keeps this model's unit with no conversion.
        return new Area(getCoefficientA() * optimalWordsPerBank.intValue() * optimalBitsPerWord.intValue() +
                getCoefficientB() * optimalWordsPerBank.intValue() +
                getCoefficientC() * optimalBitsPerWord.intValue() +
                getCoefficientD(), unit);
    }

    @Override
    public boolean isValid() {
        // A model with a null unit is invalid even when every coefficient is non-negative.
        return super.isValid() && unit != null;
    }
}
