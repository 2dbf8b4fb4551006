package com.lorravik.ipgen.ip.data;

import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.ipgen.run.IpgenRuntimeException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Algorithm parameters given with -ap (Name=Value pairs), with the defaults and the list of RTL
 * parameters from the algorithm's RTL capabilities. A value given on the command line wins over
 * the default.
 */
public class AlgoParamSpec {
	public static final String HASH_KEYWIDTH = "HASH_KEYWIDTH";
	public static final String HASH_DTWIDTH = "HASH_DTWIDTH";
	public static final String NAXI_IDWIDTH = "NAXI_IDWIDTH";
	public static final String NAXI_ADDRWIDTH = "NAXI_ADDRWIDTH";
	public static final String NAXI_DATAWIDTH = "NAXI_DATAWIDTH";

	private final HashMap<String, Object> rawAlgoParams;
	private final RTLCapabilities.AlgoParamConfig config;

	public AlgoParamSpec(HashMap<String, Object> rawAlgoParams, RTLCapabilities.AlgoParamConfig config) {
		// A null map counts as no -ap values, so every lookup falls back to the defaults.
		this.rawAlgoParams = rawAlgoParams == null ? new HashMap<String, Object>() : rawAlgoParams;
		this.config = config;
	}

	private Object getRaw(String name) {
		// containsKey rather than a null test: a name given on the command line wins even when its
		// value is null, and getInt then reports it as not given.
		if (rawAlgoParams.containsKey(name))
			return rawAlgoParams.get(name);
		if (config != null && config.defaults != null)
			return config.defaults.get(name);
		return null;
	}

	public int getInt(String name) {
		Object v = getRaw(name);
		if (v == null)
			throw new IpgenRuntimeException("Algo parameter " + name + " not given.");
		// Number values are truncated by intValue (2.7 gives 2); anything else is trimmed and
		// parsed, so " 12 " gives 12.
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			return Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new IpgenRuntimeException("Algo parameter " + name + " is not an integer: " + v);
		}
	}

	/**
	 * The parameters that the algorithm's RTL takes, in the order of its capabilities.
	 */
	public Map<String, Integer> getRtlParams() {
		Map<String, Integer> ret = new LinkedHashMap<String, Integer>();
		if (config != null && config.rtlparams != null) {
			for (String name : config.rtlparams) {
				// Every listed RTL parameter must resolve, or the whole call throws; a missing
				// config or list gives an empty map.
				ret.put(name, getInt(name));
			}
		}
		return ret;
	}

	public int getHashKeyWidth() {
		return getInt(HASH_KEYWIDTH);
	}

	public int getHashDataWidth() {
		return getInt(HASH_DTWIDTH);
	}

	public int getNaxiIdWidth() {
		return getInt(NAXI_IDWIDTH);
	}

	public int getNaxiAddrWidth() {
		return getInt(NAXI_ADDRWIDTH);
	}

	public int getNaxiDataWidth() {
		return getInt(NAXI_DATAWIDTH);
	}
}
