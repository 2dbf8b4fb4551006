/*
 * Implemented by types that produce every stride as a list wrapped in RV.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.estimator.common.RV;

import java.util.List;

public interface Stridable<E> {
	RV<List<E>> getAllStrides(); 
}
