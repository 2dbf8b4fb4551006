/*
 * Declares what an estimated memory macro exposes for reporting and comparison. This covers
 * frequency limits, size in words and bits, area, cell and gate counts, latency, banking, memory
 * type and result id, plus static, dynamic and activity-based power. Dynamic power is queried per
 * port capability and per read, write or total, the same split that MacroDynamicPower stores.
 * Implementations are both Serializable and Summarizable.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.estimator.algo.common.NumBanks;

import java.io.Serializable;

public interface MacroLike extends Summarizable, Serializable {

    public static final int NUM_GATES_FOR_MM = 40000;

    void cleanupBeforeReporting();

    PortCapability getPortCapability();

    Frequency getFrequency();

    Frequency maxFrequency();

    Frequency minFrequency();

    Words getWords();

    Bits getBits();

    Area getArea();

    Area getCellArea();

    MacroDynamicPower getMacroDynamicPower();

    DynamicPowerBreakup getDynamicPowerBreakupTotal(PortCapability pc);

    DynamicPowerBreakup getDynamicPowerBreakupRead(PortCapability pc);

    DynamicPowerBreakup getDynamicPowerBreakupWrite(PortCapability pc);

    Power getMaxDynamicPowerTotal();

    Power getMaxDynamicPowerRead();

    Power getMaxDynamicPowerWrite();

    Latency getLatency();

    Power getStaticPower();

    Power getMaxPower();

    int getCellCount();

    CellCountBreakup getCellCountBreakup();

    ActivityBreakup getActivityBreakup();

    Power getActvityDynamicPowerTotal();

    Double getGateCount();

    Double getGateCountWithFlops();

    NumBanks getNumBanks();

    Integer compareVariability(MacroLike other);

    MemType getMemoryType();

    RefreshUtils.RefreshFrequency blockingRefreshFrequency(boolean blocking);

    Frequency getMaxFrequency();

    Integer getResultId();
}
