/*
 * Holds four coefficients shared by coefficient-based models, with Lombok supplying accessors,
 * equality and a named-property constructor. Subclasses read the coefficients through getters and
 * may scale them in place.
 */
package com.lorravik.estimator.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.beans.ConstructorProperties;

@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"coefficientA", "coefficientB", "coefficientC", "coefficientD"})}))
public abstract class FourCoefficientModel {
    private double coefficientA = 0;
    private double coefficientB = 0;
    private double coefficientC = 0;
    private double coefficientD = 0;

    // A model is valid only if every coefficient is non-negative; zero counts as valid.
    public boolean isValid() {
        return coefficientA >= 0 && coefficientB >= 0 && coefficientC >= 0 && coefficientD >= 0;
    }

    // Returns sqrt(B*words / (C*bits)) capped at maxsubpf; e.g. B=2, words=512, C=1, bits=64 gives
    // sqrt(16)=4. A zero C or bits makes the double division yield infinity or NaN instead of
    // throwing.
    public double calcOptimalSubPackingFactor(Words wordsPerBank, Bits bitsPerWord, int maxsubpf) {
        return Math.min(maxsubpf, Math.sqrt(coefficientB * wordsPerBank.intValue()/ (coefficientC * bitsPerWord.intValue())));
    }

    // Mutates this instance, so every holder of the model sees the scaled coefficients; a null
    // factor throws on unboxing.
    public void derate(Double derateMultiplicationFactor) {
        coefficientA = coefficientA * derateMultiplicationFactor;
        coefficientB = coefficientB * derateMultiplicationFactor;
        coefficientC = coefficientC * derateMultiplicationFactor;
        coefficientD = coefficientD * derateMultiplicationFactor;
    }
}
