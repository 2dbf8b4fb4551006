/*
 * Abstract base for a deserialized memory type (a single macro, a macro array or a 2D macro
 * array), each of which converts to a TypeGroup using registry ids.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.ipgen.ip.data.TypeGroup;
import com.lorravik.ipgen.translation.common.CustomTypeResolverBuilder;
import com.lorravik.ipgen.translation.estimator.EstimatorJsonTranslator.MacroRegistry;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.annotate.JsonTypeResolver;

/**
 * Jackson reads the "t" property to pick the subclass: "macro", "macroArray" or "macro2DArray".
 */
@JsonTypeResolver(CustomTypeResolverBuilder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "t")
@JsonSubTypes({
    @JsonSubTypes.Type(name = "macro", value = TypeMacro.class),
    @JsonSubTypes.Type(name = "macroArray", value = TypeMacroArray.class),
    @JsonSubTypes.Type(name = "macro2DArray", value = TypeMacro2DArray.class)
})
public abstract class TypeBase
{
    // Every subclass passes this count into the TypeGroup it builds.
    public int count;

    public abstract TypeGroup getTypeBase(MacroRegistry macroReg);
    public abstract MacroBase getFirstMacro();
    public abstract int getTotalWords();
}
