package com.lorravik.ipgen.translation.estimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * Estimate types carry no type property: the name of the field holding the subtype's data
 * ("macro", "spCell", ...) tells the type, both when written and when read back.
 */
public class TypeJsonTest {

	@Test
	public void writesNoTypePropertyAndReadsBackByFieldName() throws Exception {
		SpCell sp = new SpCell();
		sp.cell = "t40sp_1024x32";
		sp.wspf = 2;
		sp.bspf = 1;
		Macro m = new Macro();
		m.words = 2048;
		m.bits = 32;
		m.portCapability = "1RW";
		m.spCell = sp;
		TypeMacro t = new TypeMacro();
		t.count = 3;
		t.macro = m;

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		String json = mapper.writeValueAsString(t);
		assertFalse(json, json.contains("\"t\""));
		TypeBase back = mapper.readValue(json, TypeBase.class);
		assertTrue(back instanceof TypeMacro);
		assertEquals(m, ((TypeMacro) back).macro);
		assertEquals(3 * 2048, back.getTotalWords());
	}
}
