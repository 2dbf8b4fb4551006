package com.lorravik.common.lib;

/** 
 *  A comprehensive library is a collection of memory macros.
 *  This library can be represented as a flat structure or a tree. 
 *  The flat and the tree based library share this base interface, with
 *  extensions that capture the differences between the two approaches.
 *  Library subtyping within this context. 
 *  
 *  Irrespective of this inherent structural difference, the data in the library
 *  is modeled together, using the same base interface for both. 
 */
public interface LibraryBase {
  /*
   * basic meta data, doesn't really belong to any sub-type 
   */
  String getLibraryName();
  /**
   * Free-form metadata shared by flat and tree libraries alike.
   */
  String getLibraryDescription();
  String getMemoryFamily();
  String getMemoryFamilyDescription();
  
  /**
   * Tells callers whether macros carry only the base properties or the detailed ones too.
   */
  enum MemoryMacroType {
    PLAIN,
    DETAILED,
  } // enum MemoryMacroType {
  
  /**
   * Decides whether the plain or the detailed macro iterators are the meaningful ones to call.
   */
  MemoryMacroType getMemoryMacroType();
} // end public interface LibraryBase
