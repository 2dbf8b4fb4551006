/*
 * Holds an algorithm's descriptive properties and derives classifications and a flattened type
 * list from them. The base, memoir and seq checks test the tag list against AlgoGroup's constant
 * filters. Because the memoir filter is the negation of the base one, isMemoir always returns the
 * opposite of isBase for the same tags.
 */
package com.lorravik.estimator.algo;

import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.TypeProps;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;

import lombok.Getter;

@Getter
public class AlgoProps {
    private final String name;
    private final PortCapability portCap;
    private final boolean isConcrete;
    private final List<String> tags;
    private final List<String> allDepAlgos;
    private final List<TypeProps> typeProps;

    public String getShortName() {
        return AlgoBase.toShortName(name);
    }

    public boolean isBase() {
        return AlgoGroup.BASE_AG.accepts(tags);
    }

    public boolean isMemoir() {
        return AlgoGroup.MEMOIR_AG.accepts(tags);
    }

    public boolean isSeq() {
        return AlgoGroup.SEQ_AG.accepts(tags);
    }

    public List<TypeProps> getFlattenTypes() {
        List<TypeProps> ret = new LinkedList<>();
        for (TypeProps tp : typeProps) {
            // Algorithm-typed entries are replaced, depth first and in order, by the flattened
            // types of the named algorithm, so the result holds only non-algorithm types.
            if (tp.isAlgoType()) ret.addAll(AlgoBase.getAlgoProps(tp.getAlgoName()).getFlattenTypes());
            else ret.add(tp);
        }
        return ret;
    }

    @ConstructorProperties({"name", "portCap", "isConcrete", "tags", "allDepAlgos", "typeProps"})
    public AlgoProps(String name, PortCapability portCap, boolean isConcrete, List<String> tags, List<String> allDepAlgos, List<TypeProps> typeProps) {
        this.name = name;
        this.portCap = portCap;
        this.isConcrete = isConcrete;
        this.tags = tags;
        this.allDepAlgos = allDepAlgos;
        this.typeProps = typeProps;
    }
}
