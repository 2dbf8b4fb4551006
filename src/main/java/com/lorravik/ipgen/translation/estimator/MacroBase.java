/*
 * Abstract base for deserialized macro descriptions, holding size, width, frequency, port and
 * latency, with each subtype able to build its bank structure through the registry.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.translation.common.CustomTypeResolverBuilder;
import com.lorravik.ipgen.translation.estimator.EstimatorJsonTranslator.MacroRegistry;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.annotate.JsonTypeResolver;

/**
 * Jackson picks the subclass from the "t" property: "spCell" yields Macro and "algo" yields
 * CutResult.
 */
@JsonTypeResolver(CustomTypeResolverBuilder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "t")
@JsonSubTypes({
        @JsonSubTypes.Type(name = "spCell", value = Macro.class),
        @JsonSubTypes.Type(name = "algo", value = CutResult.class)
})
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public abstract class MacroBase
{
    // Lombok bases equals and hashCode on these five fields, so two macros with identical values
    // compare equal.
    public int    words;
    public int    bits;
    public long   frequency;
    public String portCapability;
    public int    latency;

    public abstract BankLike CreateBankLike(MacroRegistry macroReg);
}
