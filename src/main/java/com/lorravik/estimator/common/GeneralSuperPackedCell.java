/*
 * Declares the operations shared by banks and other memories: area, power, frequency range,
 * latency, cell counts and blocking refresh frequency. It also declares a hook to run before
 * reporting.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

//Common abstraction between bank and other memories.

public interface GeneralSuperPackedCell extends Summarizable {
    void cleanupBeforeReporting();
    Area area();
    Area cellArea();
    Power maxPower();
    Power dynamicPower(PortCapability readWrite, Frequency freq, Bits readAccessSize);
    DynamicPowerBreakup dynamicPowerBreakup(PortCapability readWrite, Frequency freq, Bits readAccessSize);
    Power staticPower();
    Frequency maxFrequency();
    Frequency minFrequency();
    Latency getLatency();
    int cellCount();
    CellCountBreakup cellCountBreakup(Frequency freq);

    /**
     * Takes a lifetime given as a Frequency, plus a flag choosing derated values.
     */
    RefreshUtils.RefreshFrequency blockingRefreshFrequency(Frequency lifetime, boolean useDeratedValues);
}
