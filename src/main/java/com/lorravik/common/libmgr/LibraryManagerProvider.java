/*
 * Supplies library managers, one per kind of cell class being loaded.
 */
package com.lorravik.common.libmgr;

public interface LibraryManagerProvider {

  LibraryManager newLibMgr ();
  LibraryManager newEstimatorLibMgr ();
}
