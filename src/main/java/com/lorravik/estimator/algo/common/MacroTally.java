package com.lorravik.estimator.algo.common;

import com.lorravik.estimator.common.MacroLike;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A macro and how many of it a collection uses; MacroCollection reads both fields directly.
 */
@Getter
@EqualsAndHashCode
@ToString
public class MacroTally<M extends MacroLike> implements ATally, Serializable {
    private static final long serialVersionUID = 2964378031735046171L;

    public final M macro;
    public final int count;

    @ConstructorProperties({"macro", "count"})
    public MacroTally(M macro, int count) {
        this.macro = macro;
        this.count = count;
    }
}
