/*
 * Marker interface that declares no members for implementers to provide.
 */
package com.lorravik.estimator.algo.common;

public interface ATally {
}
