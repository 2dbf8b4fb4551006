package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.util.AlgoSpecUtils;
import com.lorravik.ipgen.verilog.base.Parameter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * What the RTL of one algorithm needs from an IP: its capabilities (read from the RTL capabilities
 * table by algorithm name), its parameters and its address widths. AlgoRegistry holds one per
 * algorithm and overrides the defaults below where an algorithm differs.
 */
public class AlgoSpec {
	private final String algoName;
	public final RTLCapabilities.RTLCap rtlCap;
	/**
	 * True for the registered algorithms, whose RTL ships with the tool; false for the default spec.
	 */
	public final boolean isRTLPresent;

	public AlgoSpec(String algoName) {
		// Registered algorithms look up their capabilities by name and are marked as having RTL.
		this(algoName, RTLCapabilities.getRTLCap(algoName), true);
	}

	private AlgoSpec(String algoName, RTLCapabilities.RTLCap rtlCap, boolean isRTLPresent) {
		this.algoName = algoName;
		this.rtlCap = rtlCap;
		this.isRTLPresent = isRTLPresent;
	}

	/**
	 * Spec for algorithms that are not registered, with the default RTL capabilities.
	 */
	public static AlgoSpec getDefultAlgoSpec() {
		return new AlgoSpec("default", RTLCapabilities.getDefaultRTLCap(), false);
	}

	public String getAlgoName() {
		return algoName;
	}

	public RTLCapabilities.RTLCap getRtlCap() {
		return rtlCap;
	}

	public String getRtlAlgoName(IP ip) {
		return algoName;
	}

	public AlgoParamSpec parseAlgoParams(HashMap<String, Object> rawAlgoParams) {
		// rtlCap must not be null here; the defaults and RTL parameter list come from its
		// algoparams.
		return new AlgoParamSpec(rawAlgoParams, rtlCap.getAlgoparams());
	}

	/**
	 * Every type must have the latency of type one; algorithms that allow otherwise override this.
	 */
	public void CheckSanity(IP ip) {
		// Types are numbered from 1, so with one type the loop does not run and any latency
		// passes.
		for (int i = 2; i <= ip.getNumTypes(); i++) {
			if (ip.getTypeById(i).getLatency() != ip.getTypeOne().getLatency()) {
				throw new IpgenRuntimeException("Latency mismatch between type 1 and " + i);
			}
		}
	}

	/**
	 * Bank count of the first dimension.
	 */
	public int getNumBanks(IP ip) {
		return ip.getNumBanks().get(0);
	}

	/**
	 * Virtual banks that the logical address space is split into.
	 */
	public int getNumVBnk(IP ip) {
		// Default: one virtual bank per bank of the first dimension.
		return getNumBanks(ip);
	}

	public Number getBitPBnk(IP ip) {
		return Utils.lg_nz(getNumBanks(ip));
	}

	public Number getPADRW(IP ip) {
		return AlgoSpecUtils.getPADRW_NOARMAL(ip, this);
	}

	public List<Parameter> getAlgoParams(IP ip) {
		return new LinkedList<Parameter>();
	}

	/**
	 * ECC bits of the algorithm's state memory; none by default.
	 */
	public Number getEccStateBits(IP ip) {
		return 0;
	}

	public Number getEccdStateWidth(IP ip) {
		return 0;
	}

	public int getEccDataBits(IP ip) {
		// One part: the whole word is under a single code.
		return getEccDataBits(ip, 1);
	}

	/**
	 * ECC bits of a data word split into the given number of parts, each part with its own code:
	 * 2 for HEC, 4 for QEC, 8 for OEC.
	 */
	public int getEccDataBits(IP ip, int parts) {
		// The result is parts times the ECC bits of one part, and one part spans Utils.ceil of the
		// bits over parts.
		return parts * Utils.EccBits(Utils.ceil(ip.getBits(), parts)).intValue();
	}

	public Number getContinuousRefreshCycles() {
		return 0;
	}
}
