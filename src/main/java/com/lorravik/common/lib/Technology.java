/*
 * Describes a technology and gives access to its memory libraries: a caller picks a Config from
 * getAvailableConfigs or getDefaultConfig, then asks for flat or tree libraries according to
 * getLibraryType.
 */
package com.lorravik.common.lib;

import java.util.Iterator;

/**
 * Represents a technology. 
 */
public interface Technology {
  
  String getVendor();
  String getTechnologyName();
  String getCustomerName();
  String getStandardCellLibraryName();
  String getVTType();
  String getPVTCorner();
  String getTrack();
  
  
  String getTechnologyNode();
  double getUnitGateAreaInSqum(); 
  double getGateDelayInPs();
  
  Iterator<Config> getAvailableConfigs();
  Config getDefaultConfig();
  
  enum LibraryType {
    FLAT,
    TREE;
  } // end enum LibraryType {
  
  LibraryType getLibraryType();
  
  Iterator<LibraryFlat> getLibrariesFlat(Config targetConfig);
  Iterator<LibraryTree> getLibrariesTree(Config targetConfig);
} // end public interface Technology
