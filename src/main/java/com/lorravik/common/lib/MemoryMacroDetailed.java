/*
 * Adds physical size, timing, power and feature flags to the plain macro interface. The timing and
 * power figures each sit next to their own process corner, voltage and temperature getters.
 */
package com.lorravik.common.lib;

import java.util.Map;

/**
 * More properties for a detailed memory macro. 
 */
public interface MemoryMacroDetailed extends MemoryMacro {
  int getColumnMuxDecode();
  long getSetupTimeInNs();
  /**
   * Declared as a plain Object, so callers must know the concrete type before they can use the
   * value.
   */
  Object getTco();
  int getReadGranularity();
  boolean isPowerGated();
  double getWidthInUm();
  double getDepthInUm();
  
  // Pvt properties associated with timing
  String getTimingPvtProcessCorner();
  double getTimingPvtVoltageInMv();
  double getTimingPvtTemperatureInC();
  
  // Characterization specific properties
  String getTimingPeripheralVT();
  String getTimingReadMargin();
  String getTimingWriteMargin();

  String getPowerPvtProcessCorner();
  double powerPvtVoltageInMv();
  double getPowerPvtTemperatureInC();
  double getPowerPvtFrequencyInMhz();
  
  double getStaticPowerInUw();
  double getDynamicPowerNOOPInUw();
  double getDynamicPower1RInUw();
  double getDynamicPower1WInUw();
  /**
   * Covers operations beyond the no-op, single-read and single-write figures above, keyed by name,
   * with values in microwatts.
   */
  Map<String, Double> getDynamicPowerMapForHigherOpsInUw();
  
  boolean isRegisteredReadData();
  boolean isRegisteredWriteData();
  
  boolean isEccProtected();
  boolean isBistPresent();
  boolean isRedundancyPresent();
} // end public interface MemoryMacroDetailed extends MemoryMacro {
