/*
 * Reads polymorphic JSON in which the type id is not a fixed property: whichever field name
 * matches a registered type id marks the type. Fields are copied into a TokenBuffer until such a
 * name appears. The buffered tokens are then replayed, followed by the rest of the live parser,
 * into the deserializer for that id. CustomTypeResolverBuilder creates this class for PROPERTY
 * inclusion.
 */
package com.lorravik.ipgen.translation.common;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.BeanProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.jsontype.TypeIdResolver;
import org.codehaus.jackson.map.jsontype.impl.AsPropertyTypeDeserializer;
import org.codehaus.jackson.type.JavaType;
import org.codehaus.jackson.util.JsonParserSequence;
import org.codehaus.jackson.util.TokenBuffer;

public class CustomTypeDeserializer extends AsPropertyTypeDeserializer {

	public CustomTypeDeserializer(JavaType bt, TypeIdResolver idRes, BeanProperty property, String typePropName) {
		super(bt, idRes, property, typePropName);
	}

	// Buffers fields until a field name resolves to a known type id, then
	// deserializes with that type's deserializer, replaying the buffered fields.
	@Override
	public Object deserializeTypedFromObject(JsonParser parser, DeserializationContext context) throws IOException {
		JsonParser initParser = parser;
		// Closed in finally; any successful return deserializes fully inside the try, before the
		// buffer closes.
		TokenBuffer buff = new TokenBuffer(null);
		JsonToken jsonToken;
		try {
			jsonToken = getFirstToken(initParser);
			while (jsonToken == JsonToken.FIELD_NAME) {
				String name = CopyNameValueToBuff(buff, initParser);
				// The first matching name wins; for {"a":1,"Foo":{...},"b":2} with Foo registered,
				// "a" and Foo's value are buffered, and "b" is still read from the live parser
				// after the replay.
				if (_idResolver.typeFromId(name) != null)
					return ParsedObject(JsonParserSequence.createFlattened(buff.asParser(initParser), initParser),
							context, name);
				// The copy leaves the parser on the last token of the value, so this step moves to
				// the next FIELD_NAME, or to END_OBJECT, which ends the loop.
				jsonToken = initParser.nextToken();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			buff.close();
		}
		// Reached when the object ends without any field name that resolves to a type id.
		throw new RuntimeException("Something went wrong here. Was looking for a typeId in Json. Could not find any.");
	}

	/**
	 * Copies the name, then the whole value, whether scalar or nested, so the buffer holds
	 * complete fields.
	 */
	private String CopyNameValueToBuff(TokenBuffer buff, JsonParser parser) throws JsonParseException, IOException {
		String ret = parser.getCurrentName();
		buff.writeFieldName(ret);
		parser.nextToken();
		buff.copyCurrentStructure(parser);
		return ret;
	}

	private Object ParsedObject(JsonParser buffParser, DeserializationContext context, String name)
			throws JsonParseException, IOException {
		// A fresh sequence has no current token; advancing puts it on the first buffered
		// FIELD_NAME, so the deserializer sees every field, including the one named by the id.
		buffParser.nextToken();
		return _findDeserializer(context, name).deserialize(buffParser, context);
	}

	private JsonToken getFirstToken(JsonParser jsonParser) {
		try {
			// Moves from START_OBJECT to the first field name, or to END_OBJECT for an empty
			// object.
			if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
				return jsonParser.nextToken();
			} else if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
				throw new RuntimeException("Something went wrong.");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new RuntimeException("Should not come here");
	}
}
