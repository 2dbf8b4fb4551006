/*
 * Builds, once when the class loads, a separate table of option definitions for each Mode, where
 * each option has a value type, a default and a description, and hands that table out per mode.
 * The static block first creates an empty NVConfig for every mode except ALL. It then adds groups
 * of options to chosen sets of modes. Last, it fills in a timescale default for any mode that
 * still lacks one. That order matters: the general timescale is added only where absent, so modes
 * given their own earlier keep it. getNVConfig is the only way out, and it rejects ALL.
 */
package com.lorravik.ipgen.run;

import static com.lorravik.common.util.Utils.asList;

import com.lorravik.common.arg.NameValueParser.NVConfig;
import com.lorravik.common.arg.NameValueParser.NVConfig.ValueConfig;
import com.lorravik.common.arg.NameValueParser.NVConfig.ValueConfig.ValType;
import com.lorravik.common.build.Mode;
import com.lorravik.common.util.Utils.Pair;

import java.util.HashMap;
import java.util.List;

public class IpgenNVConfig {
	/**
	 * Holds one table per mode, filled only in the static block; ALL never gets an entry.
	 */
	private static final HashMap<Mode, NVConfig> configMap = new HashMap<Mode, NVConfig>();

	/**
	 * Each option pairs a name constant, used as the table key, with a _desc text passed into its
	 * ValueConfig.
	 */
	public static final String timeScale = "timescale";
	public static final String timeScale_desc = "Time-Scale to use in simulation.";

	public static final String dftUnit = "dftUnit";
	public static final String dftUnit_desc = "Unit name for DFT wrapper.";

	public static final String dftTable = "dftTable";
	public static final String dftTable_desc = "Table name for DFT wrapper.";

	public static final String ram2dfxWidth = "ram2dfxWidth";
	public static final String ram2dfxWidth_desc = "Width of ram2dfx wire.";

	public static final String dfx2ramWidth = "dfx2ramWidth";
	public static final String dfx2ramWidth_desc = "Width of dfx2ram wire.";

	public static final String dsbu_cep_wrapper = "dsbu_cep_wrapper";
	public static final String dsbu_cep_wrapper_desc = "Set DSBU CEP wrapper.";

	public static final String bodega_ram_wrapper = "bodega_ram_wrapper";
	public static final String bodega_ram_wrapper_desc = "Set DSBU CEP wrapper.";

	public static final String physical_ecc = "physical_ecc";
	public static final String physical_ecc_desc = "Set width with ECC";

	public static final String avago28nmCGDis = "avago28nmCGDis";
	public static final String avago28nmCGDis_desc = "Enable Clock Gate for Avago 28nm cells";

	public static final String projectName = "projectName";
	public static final String projectNameDesc = "Name of the project for which the cut is run";

	public static final String maskSerrDerr = "maskSerrDerr";
	public static final String maskSerrDerr_desc = "Mask serr and derr during read forwarding so assertions won't fire";

	public static final String bit_writable = "bit_writable";
	public static final String bit_writable_desc = "Describes how the cut is to be tied at memwrap level for e0 or e1";

	public static final String prefetch = "prefetch";
	public static final String prefetch_desc = "Describes how enable for flop out is to be tied at memwrap level";

	static {
		// This must run before any putConfig call, because putConfig writes through
		// getNVConfig(mode), which would give null for a mode with no table yet.
		for (Mode mode : Mode.values()) {
			if (mode != Mode.ALL)
				configMap.put(mode, new NVConfig(true));
		}
		// INTERNAL is named in every group except the Marvell-only timescale, so it ends up with
		// every listed option plus the general timescale.
		putConfig(asList(Mode.MARVELL28HPM, Mode.MARVELL28HPMDFT, Mode.INTERNAL), asList(
				Pair.of(dftUnit, new ValueConfig(ValType.String, "general", dftUnit_desc)),
				Pair.of(dftTable, new ValueConfig(ValType.String, "memoir", dftTable_desc)),
				Pair.of(ram2dfxWidth, new ValueConfig(ValType.Int, 40, ram2dfxWidth_desc)),
				Pair.of(dfx2ramWidth, new ValueConfig(ValType.Int, 80, dfx2ramWidth_desc))));
		// Marvell modes get 100ps/10ps here, before the general default, so the putAllIfAbsent
		// call below leaves them alone.
		putConfig(asList(Mode.MARVELL28HPM, Mode.MARVELL28HPMDFT),
				asList(Pair.of(timeScale, new ValueConfig(ValType.String, "100ps/10ps", timeScale_desc))));
		putConfig(asList(Mode.LSITSMC16FF, Mode.INTERNAL), asList(
				Pair.of(dsbu_cep_wrapper, new ValueConfig(ValType.Boolean, false, dsbu_cep_wrapper_desc)),
				Pair.of(physical_ecc, new ValueConfig(ValType.Boolean, false, physical_ecc_desc))));
		putConfig(asList(Mode.AVAGO28, Mode.INTERNAL),
				asList(Pair.of(bodega_ram_wrapper, new ValueConfig(ValType.Boolean, false, bodega_ram_wrapper_desc)),
						Pair.of(avago28nmCGDis, new ValueConfig(ValType.Boolean, false, avago28nmCGDis_desc))));
		putConfig(asList(Mode.INTERNAL),
				asList(Pair.of(projectName, new ValueConfig(ValType.String, "", projectNameDesc)),
						Pair.of(maskSerrDerr, new ValueConfig(ValType.Boolean, false, maskSerrDerr_desc)),
						Pair.of(bit_writable, new ValueConfig(ValType.String, "", bit_writable_desc)),
						Pair.of(prefetch, new ValueConfig(ValType.Int, 0, prefetch_desc))));
		// Runs last and only fills gaps: MARVELL28HPM already has 100ps/10ps and keeps it, while
		// AVAGO28, LSITSMC16FF and INTERNAL have no timescale yet and get 1ps/1ps.
		putAllIfAbsent(timeScale, new ValueConfig(ValType.String, "1ps/1ps", timeScale_desc));
	}

	/**
	 * Applies every pair to every listed mode; a later put with the same name on the same mode
	 * replaces the earlier definition.
	 */
	private static void putConfig(List<Mode> modes, List<Pair<String, ValueConfig>> vcList) {
		for (Mode mode : modes) {
			for (Pair<String, ValueConfig> vcp : vcList)
				putConfig(mode, vcp.first(), vcp.second());
		}
	}

	/**
	 * Walks Mode.values() rather than a fixed list, so every mode except ALL is covered.
	 */
	private static void putAllIfAbsent(String name, ValueConfig vc) {
		for (Mode mode : Mode.values()) {
			if (mode != Mode.ALL)
				putConfigIfAbsent(mode, name, vc);
		}
	}

	private static void putConfigIfAbsent(Mode mode, String name, ValueConfig vc) {
		if (!getNVConfig(mode).containsKey(name))
			putConfig(mode, name, vc);
	}

	private static void putConfig(Mode mode, String name, ValueConfig vc) {
		getNVConfig(mode).put(name, vc);
	}

	/**
	 * Returns the same stored NVConfig instance on every call, so a change a caller makes to it is
	 * seen by all later callers for that mode.
	 */
	public static NVConfig getNVConfig(Mode mode) {
		if (mode == Mode.ALL)
			throw new IpgenRuntimeException("Mode all not supported for name value config.");
		return configMap.get(mode);
	}
}
