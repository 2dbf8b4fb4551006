/*
 * Base for emittable statements. It holds the nesting level that subclasses pass to tab when they
 * build leading indentation.
 */
package com.lorravik.estimator.postfilter.constructs;

import com.lorravik.common.util.Utils;

import lombok.Data;

@Data
public abstract class Statement implements Emittable {
    private final int level;

    Statement(final int level) {
        this.level = level;
    }

    public final Statement getStatement(){
        return this;
    }

    public static String tab(final int times) {
        return Utils.repeat("\t", times);
    }
}
