package com.lorravik.common.lib;

import java.util.Iterator;

/*
 * A flat library with a collection of macros
 */
public interface LibraryFlat extends LibraryBase {
  /**
   * Flat libraries need no lookup key; both iterators walk the whole collection.
   */
  Iterator<MemoryMacro> getPhysicalMemoryMacros(); // returns plain macros
  Iterator<MemoryMacroDetailed> getDetailedPhysicalMemoryMacros(); // returns detailed macros
} // end public interface LibraryFlat extends LibraryBase {
