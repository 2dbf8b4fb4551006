/*
 * Loads a table of name pairs once, from a class-path resource beside this class. It then renames
 * Verilog parameters whose names match an entry, ignoring case. The table lives in a static list
 * shared by all callers.
 */
package com.lorravik.ipgen.emit.obf;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Parameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class ObfUtils {

	/**
	 * Pairs of (name, replacement) in file order; getMapped returns the first match, so a later
	 * duplicate key never takes effect.
	 */
	private static List<Utils.Pair<String, String>> nameMap = new LinkedList<>();

	// read the map
	static {
		try {
			InputStream in = ObfUtils.class.getResourceAsStream("obfuscate_list.txt");

			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				} else if (line.startsWith("---")) {
					break;
				} else {
					String[] tokens = line.split("\\s+");
					nameMap.add(new Utils.Pair<String, String>(tokens[0], tokens[1]));
				}
			}
		} catch (IOException e) {
			throw new IpgenRuntimeException("Could not read map.");
		}
	}

	public static void Obfuscate(Parameter param) {
		String obf = getMapped(param.getName());
		// A missing or empty replacement leaves the parameter's name unchanged.
		if (obf != null && !obf.isEmpty()) {
			param.setName(obf);
		}
	}

	private static String getMapped(String name) {
		for (Utils.Pair<String, String> pair : nameMap) {
			if (pair.first().equalsIgnoreCase(name)) {
				return pair.second();
			}
		}
		return null;
	}
}
