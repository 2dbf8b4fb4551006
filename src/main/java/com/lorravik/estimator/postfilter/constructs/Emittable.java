/*
 * Common contract for constructs that render themselves as Java source text.
 */
package com.lorravik.estimator.postfilter.constructs;

public interface Emittable {
    public String emitJava();
}
