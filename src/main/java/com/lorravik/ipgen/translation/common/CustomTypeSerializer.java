package com.lorravik.ipgen.translation.common;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.BeanProperty;
import org.codehaus.jackson.map.jsontype.TypeIdResolver;
import org.codehaus.jackson.map.jsontype.impl.AsPropertyTypeSerializer;

/**
 * Counterpart of CustomTypeDeserializer: no type property is written, since the name of the field
 * that holds the subtype's own data already tells the type on reading.
 */
public class CustomTypeSerializer extends AsPropertyTypeSerializer {

	public CustomTypeSerializer(TypeIdResolver idRes, BeanProperty property, String propName) {
		super(idRes, property, propName);
	}

	@Override
	public void writeTypePrefixForObject(Object value, JsonGenerator jgen) throws IOException, JsonProcessingException {
		// Only the opening brace is written; the type property that AsPropertyTypeSerializer would
		// add is left out.
		jgen.writeStartObject();
	}

	@Override
	public void writeTypeSuffixForObject(Object value, JsonGenerator jgen) throws IOException, JsonProcessingException {
		// Closes the object opened by the prefix; nothing else is added.
		jgen.writeEndObject();
	}
}
