/*
 * Holds one library cell's area and power models with its frequency, bit and word limits, PVTF and
 * library properties. It is built from an UnNormalized holder whose raw parts are turned into
 * Frequency, Bits, Words, Pvtf and LibraryProperties objects, while the four models are passed
 * through as the same references. After construction, isValid checks completeness, derate scales
 * the models and the maximum frequency, and extractProperty answers filter queries from the
 * library properties.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.filter.IFilterable;
import com.lorravik.common.libmgr.DerateLib;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

@Data
public class CellEquation implements IFilterable
{

    private FourCoefficientAreaModel areaModel;
    private FourCoefficientPowerModel staticPowerModel;
    private FourCoefficientPowerModel dynamicReadPowerModel;
    private FourCoefficientPowerModel dynamicWritePowerModel;
    private Frequency maxFrequency;
    private Frequency minFrequency;
    private Bits minBits;
    private Bits maxBits;
    private Words minWords;
    private Words maxWords;
    private Pvtf pvtf;
    private LibraryProperties libProperties;


    private final boolean areaSupportsOptimalSubpfCalc;
    private final boolean powerSupportsOptimalSubpfCalc;

    /**
     * Calls isValid on each of the four models directly, so all four must be non-null first; the
     * other eight fields only need to be non-null.
     */
    public boolean isValid() {
        return areaModel.isValid() && staticPowerModel.isValid() &&
            dynamicReadPowerModel.isValid() &&
            dynamicWritePowerModel.isValid() && maxFrequency != null &&
            minFrequency != null && minBits != null && maxBits != null &&
            minWords != null && maxWords != null && pvtf != null &&
                libProperties != null;

    }

    /**
     * Each entry's key picks which models receive its factor, and keys matching none of the five
     * cases are skipped. POWER and STATICPOWER both reach the static model, so a map holding both
     * keys derates it twice, once with each factor.
     */
    public void derate(HashMap<DerateLib.DerateProperty, Double> hm) {
        for (Map.Entry<DerateLib.DerateProperty, Double> entry : hm.entrySet())
        {
            /* Match the derate property and apply the derate value
            to the corresponding models */
            if (entry.getKey() == DerateLib.DerateProperty.AREA) {
                areaModel.derate(entry.getValue());

            } else if (entry.getKey() == DerateLib.DerateProperty.STATICPOWER) {
                staticPowerModel.derate(entry.getValue());

            } else if (entry.getKey() == DerateLib.DerateProperty.DYNAMICPOWER) {
                dynamicReadPowerModel.derate(entry.getValue());
                dynamicWritePowerModel.derate(entry.getValue());

            } else if (entry.getKey() == DerateLib.DerateProperty.POWER) {
                staticPowerModel.derate(entry.getValue());
                dynamicReadPowerModel.derate(entry.getValue());
                dynamicWritePowerModel.derate(entry.getValue());

            } else if (entry.getKey() == DerateLib.DerateProperty.FREQUENCY) {
                // Only the maximum is derated, and minFrequency keeps its value. Frequency.derate
                // yields a value that must be stored back, whereas the results of the model derate
                // calls above are not used.
                maxFrequency = maxFrequency.derate(entry.getValue());

            }
        }
    }

    /**
     * Null parts of un stay null. The area and power models are shared with un rather than copied.
     */
    public CellEquation(CellEquation.UnNormalized un) {
        this.areaModel = (un.areaModel == null) ? null
                : un.areaModel;
        this.staticPowerModel = (un.staticPowerModel == null) ? null
                : un.staticPowerModel;
        this.dynamicReadPowerModel = (un.dynamicReadPowerModel == null) ? null
                : un.dynamicReadPowerModel;
        this.dynamicWritePowerModel = (un.dynamicWritePowerModel == null) ? null
                : un.dynamicWritePowerModel;
        this.maxFrequency = (un.maxFrequency == null) ? null :
                new Frequency(un.maxFrequency);
        this.minFrequency = (un.minFrequency == null) ? null :
                new Frequency(un.minFrequency);
        this.minBits = (un.minBits == null) ? null :
                new Bits(un.minBits);
        this.maxBits = (un.maxBits == null) ? null :
                new Bits(un.maxBits);
        this.minWords = (un.minWords == null) ? null :
                        new Words(un.minWords);

        this.maxWords = (un.maxWords == null) ? null :
                        new Words(un.maxWords);

        this.pvtf = (un.pvtf == null) ? null : new Pvtf(un.pvtf);
        this.libProperties = (un.libprops == null) ? null :
                new LibraryProperties(un.libprops);
        // Runs after the model fields are assigned. Since instanceof is false for null and the
        // fields already have these types, each flag is true exactly when its models are non-null;
        // for example, a null dynamicWritePowerModel makes the power flag false.
        this.areaSupportsOptimalSubpfCalc = areaModel instanceof FourCoefficientAreaModel;
        this.powerSupportsOptimalSubpfCalc = (staticPowerModel instanceof FourCoefficientPowerModel)
            && (dynamicReadPowerModel instanceof FourCoefficientPowerModel)
            && (dynamicWritePowerModel instanceof FourCoefficientPowerModel);
    }

    @Override
    public Comparable<?> extractProperty(String propName) {
        // Delegates to the library properties, so libProperties must be non-null whenever this
        // cell is filtered.
        return libProperties.extractProperty(propName);
    }

    /**
     * Mutable, unconverted form, filled either through the no-arg constructor and setters or
     * through the all-args constructor; the library properties field is named libprops here.
     */
    @Setter
    @EqualsAndHashCode
    public static class UnNormalized {
        public FourCoefficientAreaModel areaModel;
        public FourCoefficientPowerModel staticPowerModel;
        public FourCoefficientPowerModel dynamicReadPowerModel;
        public FourCoefficientPowerModel dynamicWritePowerModel;
        public Frequency.UnNormalized maxFrequency;
        public Frequency.UnNormalized minFrequency;
        public Bits.UnNormalized minBits;
        public Bits.UnNormalized maxBits;
        public Words.UnNormalized minWords;
        public Words.UnNormalized maxWords;
        public Pvtf.UnNormalized pvtf;
        public LibraryProperties.UnNormalized libprops;

        public UnNormalized() {}

        /**
         * Names each parameter so bean-aware tools can match properties to this constructor by
         * name; the order of names must follow the parameter list.
         */
        @ConstructorProperties({"areaModel", "staticPowerModel", "dynamicReadPowerModel", "dynamicWritePowerModel",
                "maxFrequency", "minFrequency", "minBits", "maxBits", "minWords", "maxWords", "pvtf", "libprops"})
        public UnNormalized(FourCoefficientAreaModel areaModel, FourCoefficientPowerModel staticPowerModel,
                FourCoefficientPowerModel dynamicReadPowerModel, FourCoefficientPowerModel dynamicWritePowerModel,
                Frequency.UnNormalized maxFrequency, Frequency.UnNormalized minFrequency, Bits.UnNormalized minBits,
                Bits.UnNormalized maxBits, Words.UnNormalized minWords, Words.UnNormalized maxWords,
                Pvtf.UnNormalized pvtf, LibraryProperties.UnNormalized libprops) {
            this.areaModel = areaModel;
            this.staticPowerModel = staticPowerModel;
            this.dynamicReadPowerModel = dynamicReadPowerModel;
            this.dynamicWritePowerModel = dynamicWritePowerModel;
            this.maxFrequency = maxFrequency;
            this.minFrequency = minFrequency;
            this.minBits = minBits;
            this.maxBits = maxBits;
            this.minWords = minWords;
            this.maxWords = maxWords;
            this.pvtf = pvtf;
            this.libprops = libprops;
        }

    }

}
