/*
 * Holds a vendor, a technology and a map from names to ConfigProps, built either from ready values
 * or from the raw UnNormalized form, whose nested raw entries are converted one by one.
 */
package com.lorravik.common.configs;

import java.util.HashMap;
import java.util.Map;

public class CompilerConfig {

    private final String vendor;
    private final String tech;
    private final Map<String, ConfigProps> configs;

    public CompilerConfig(final String vendor, final String tech, final Map<String, ConfigProps> configs) {
        this.vendor = vendor;
        this.tech = tech;
        this.configs = configs;
    }

    /**
     * Builds a fresh HashMap with the same keys, wrapping each raw entry in a new ConfigProps,
     * while vendor and tech are copied as they are.
     */
    public CompilerConfig(final UnNormalized un) {
        this.vendor = un.vendor;
        this.tech = un.tech;
        this.configs = new HashMap<String, ConfigProps>();
        for (final String s : un.configs.keySet()) {
            this.configs.put(s, new ConfigProps(un.configs.get(s)));
        }
    }

    public String getVendor() {
        return vendor;
    }

    public String getTech() {
        return tech;
    }

    public Map<String, ConfigProps> getConfigs() {
        return configs;
    }

    @Override
    public String toString() {
        return "CompilerConfig(vendor=" + this.getVendor() + ", tech=" + this.getTech() + ", configs=" + this.getConfigs() + ")";
    }

    public static class UnNormalized {

        public String vendor;
        public String tech;
        public Map<String, ConfigProps.UnNormalized> configs;
    }
}
