/*
 * Supplies CustomTypeSerializer and CustomTypeDeserializer to Jackson for type information written
 * as a property. Any other inclusion style throws.
 */
package com.lorravik.ipgen.translation.common;

import java.util.Collection;

import org.codehaus.jackson.map.BeanProperty;
import org.codehaus.jackson.map.TypeDeserializer;
import org.codehaus.jackson.map.TypeSerializer;
import org.codehaus.jackson.map.jsontype.NamedType;
import org.codehaus.jackson.map.jsontype.impl.StdTypeResolverBuilder;
import org.codehaus.jackson.type.JavaType;

public class CustomTypeResolverBuilder extends StdTypeResolverBuilder {

	@Override
	public TypeSerializer buildTypeSerializer(JavaType baseType, Collection<NamedType> subtypes, BeanProperty property) {
		// _includeAs is the inclusion style set on the StdTypeResolverBuilder; only PROPERTY is
		// handled.
		switch (_includeAs) {
			case PROPERTY :
				// The two flags are forSer and forDeser, so this resolver is built for
				// serialization and the one below for deserialization.
				return new CustomTypeSerializer(idResolver(baseType, subtypes, true, false), property, _typeProperty);
			default :
				throw new RuntimeException("Something went wrong.");
		}
	}

	@Override
	public TypeDeserializer buildTypeDeserializer(JavaType baseType, Collection<NamedType> subtypes,
			BeanProperty property) {
		switch (_includeAs) {
			case PROPERTY :
				return new CustomTypeDeserializer(baseType, idResolver(baseType, subtypes, false, true), property,
						_typeProperty);
			default :
				throw new RuntimeException("Something went wrong.");
		}
	}
}
