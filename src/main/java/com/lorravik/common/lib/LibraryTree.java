package com.lorravik.common.lib;

import java.util.Iterator;

/*
 * A structured library, which captures a tree of data, where nodes and leaf nodes are added on,
 * represented by a trie like structure. 
 * For each config, words, bits, you can map down to get to the memory macro.
 */
public interface LibraryTree extends LibraryBase {
  /**
   * Strides list the distinct banks, bank sizes and word sizes that key the tree.
   */
  Iterator<Stride> getStrides();
  
  /**
   * Looks up macros by words, bits and banks; the boxed Integer parameters admit null.
   */
  Iterator<MemoryMacro> getPhysicalMemoryMacros(Integer targetWords, Integer targetBits, Integer targetBanks);
  Iterator<MemoryMacroDetailed> getDetailedPhysicalMemoryMacros(Integer targetWords, Integer targetBits, Integer targetBanks);
} // end public interface LibraryTree extends LibraryBase {
