package com.lorravik.common.lib;

/**
 * Defines the interface for a physical memory macro
 */
public interface MemoryMacro {
  String getName();
  String getPortCapability(); // 2RW, 1R1W
  long getWords();
  int getBits();
  int getLatency();
  int getWriteGranularity();
   
  /**
   * Area is in square microns, as the suffix says.
   */
  double getAreaInSqum();
  double getMaxFrequencyInMhz();
  double getMinFrequencyInMhz(); 
  /**
   * Banks, concurrent refresh count and refresh period describe refresh behaviour.
   */
  int getNumBanks();
  int getNumConcurrentRefresh();
  long getRefreshPeriodInNs();
} // end public interface MemoryMacro {
