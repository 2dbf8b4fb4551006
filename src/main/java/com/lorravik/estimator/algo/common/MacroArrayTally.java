/*
 * Pairs a MacroArray with an int count as a serializable ATally. Lombok supplies getters,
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
public class MacroArrayTally<M extends MacroLike> implements ATally, Serializable {
    private static final long serialVersionUID = 9110006618664854188L;

    private final MacroArray<M> macroArray;
    private final int count;

    @ConstructorProperties({"macroArray", "count"})
    public MacroArrayTally(MacroArray<M> macroArray, int count) {
        this.macroArray = macroArray;
        this.count = count;
    }
}
