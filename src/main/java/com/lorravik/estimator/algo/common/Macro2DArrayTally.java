/*
 * Pairs a Macro2DArray with an int count as a serializable ATally. Lombok supplies getters,
 * equals/hashCode over both fields and toString, and ConstructorProperties names the constructor
 * arguments for bean-style construction.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.estimator.common.MacroLike;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class Macro2DArrayTally<M extends MacroLike> implements ATally, Serializable {
    private static final long serialVersionUID = 526158618843004605L;

    private final Macro2DArray<M> macro2DArray;
    private final int count;

    @ConstructorProperties({"macro2DArray", "count"})
    public Macro2DArrayTally(Macro2DArray<M> macro2DArray, int count) {
        this.macro2DArray = macro2DArray;
        this.count = count;
    }
}
