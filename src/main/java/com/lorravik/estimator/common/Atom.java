/*
 * Holds an immutable bit range given by a start and an end position, both checked on construction,
 * and orders ranges by start and then by end. The nested UnNormalized class carries the same pair
 * in mutable, unchecked public fields until it is turned back into an Atom.
 */
package com.lorravik.estimator.common;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public final class Atom  implements Comparable<Atom>, Serializable {
    private static final long serialVersionUID = 8763855947603526555L;
    private final int startBitPos;
    private final int endBitPos;
    
    /**
     * Goes through the checking constructor, so an UnNormalized with bad fields throws here.
     */
    public Atom(UnNormalized un) {
        this(un.startBitPos, un.endBitPos);
    }
    
    public Atom(final int startBitPos, final int endBitPos) {
        // Both checks run before assignment, so no Atom has a negative bound or an end before its
        // start; start equal to end, such as (3,3), is allowed.
        if (endBitPos < startBitPos){
            throw new IllegalArgumentException("Can't Construct Atom with endBitPos: "
                    + endBitPos + " less than startBitPos: " + startBitPos);
        }
        if (endBitPos < 0 || startBitPos < 0) {
            throw new IllegalArgumentException("No negative nubmers: startBitPos : "
                    + startBitPos + " endBitPos: " + endBitPos);
        }
        this.startBitPos = startBitPos;
        this.endBitPos = endBitPos;
    }
    
    @Override
    public int compareTo(Atom other){
        // Orders by startBitPos, then by endBitPos for atoms that share a start.
        if (startBitPos == other.startBitPos && endBitPos == other.endBitPos) {
            return 0;
        }
        // A larger start decides the order whatever the ends are: (5,6) against (4,9) gives 1.
        if (startBitPos > other.startBitPos) {
            return 1;
        }
        if (startBitPos == other.startBitPos && endBitPos > other.endBitPos) {
            return 1;
        }
        // Reached for a smaller start, or an equal start with a smaller end: (4,2) against (4,7)
        // gives -1.
        return -1;
    }
    
    @EqualsAndHashCode @NoArgsConstructor @AllArgsConstructor
    public static class UnNormalized {
        public int startBitPos;
        public int endBitPos;
        
        public UnNormalized(Atom atom) {
            this.startBitPos = atom.startBitPos;
            this.endBitPos = atom.endBitPos;
        }
    }
}
