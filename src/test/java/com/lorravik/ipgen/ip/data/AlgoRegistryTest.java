/*
 * Tests two parts of AlgoRegistry's data. Running its main writes temp.jsn in the working
 * directory, with one capability entry per supported algorithm. Separately, AlgoParamSpec merges
 * given values over configured defaults and refuses a parameter that has neither.
 */
package com.lorravik.ipgen.ip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorravik.common.util.JsonUtils;
import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.ipgen.run.IpgenRuntimeException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class AlgoRegistryTest {

	@Test
	public void mainWritesCapabilitiesOfEveryRegisteredAlgorithm() {
		// main writes this file in the current directory; the finally block deletes it even if an
		// assertion fails.
		File out = new File("temp.jsn");
		try {
			AlgoRegistry.main(new String[0]);
			JsonNode caps = JsonUtils.ReadJson(JsonNode.class, out, false);
			assertEquals(AlgoRegistry.getSupportedAlgos().size(), caps.size());
			assertTrue(caps.get("2RW_A50").get("ecc").getBooleanValue());
		} finally {
			out.delete();
		}
	}

	@Test
	public void algoParamsFromCommandLineWinOverDefaults() {
		RTLCapabilities.AlgoParamConfig cfg = new RTLCapabilities.AlgoParamConfig();
		// The order of rtlparams sets the order of the resulting map, which the LinkedHashMap
		// comparison checks.
		cfg.rtlparams = Arrays.asList("NUMQ", AlgoParamSpec.HASH_DTWIDTH);
		cfg.defaults = new HashMap<>();
		cfg.defaults.put("NUMQ", "4");
		cfg.defaults.put(AlgoParamSpec.HASH_DTWIDTH, "16");
		HashMap<String, Object> raw = new HashMap<>();
		// Overrides the default 16, so the width becomes 24, while NUMQ keeps its default 4.
		raw.put(AlgoParamSpec.HASH_DTWIDTH, 24);
		AlgoParamSpec aps = new AlgoParamSpec(raw, cfg);
		LinkedHashMap<String, Integer> expected = new LinkedHashMap<>();
		expected.put("NUMQ", 4);
		expected.put(AlgoParamSpec.HASH_DTWIDTH, 24);
		assertEquals(expected, aps.getRtlParams());
		assertEquals(24, aps.getHashDataWidth());
		try {
			// HASH_KEYWIDTH is in neither raw nor the defaults. The AssertionError is not an
			// IpgenRuntimeException, so the catch does not hide it.
			aps.getHashKeyWidth();
			throw new AssertionError("a missing parameter must be refused");
		} catch (IpgenRuntimeException e) {
			assertTrue(e.getMessage().contains(AlgoParamSpec.HASH_KEYWIDTH));
		}
	}
}
