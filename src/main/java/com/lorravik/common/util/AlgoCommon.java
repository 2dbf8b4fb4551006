package com.lorravik.common.util;

/**
 * placeholder for all common algo related methods
 */
public class AlgoCommon {
    /**
     * With cellWords a power of 2 the factor is kept, otherwise it is rounded up to a power of 2.
     */
    public static int potwspSuperPackingFactor(int cellWords, int wspf) {
        return Utils.isPowerOf2(cellWords) ? wspf : Utils.nextPowerOf2(wspf);
    }
}
