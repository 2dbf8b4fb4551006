package com.lorravik.common.lib;

/**
 * Identifies one of the library configurations available for a technology.
 */
public interface Config {
  /**
   * Identifier of this config; the description below is reached through the misspelled
   * getDesciption, so implementers must override that exact name.
   */
  String getId(); 
  
  /*
   * Describes what this particular config entails.
   */
  String getDesciption();
} // end public interface Config
