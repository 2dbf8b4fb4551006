/*
 * Lists the memory type kinds returned by MacroLike.getMemoryType.
 */
package com.lorravik.estimator.common;

public enum MemType {
    CM,

    AMC,
    AMP,
    AMS,
}
