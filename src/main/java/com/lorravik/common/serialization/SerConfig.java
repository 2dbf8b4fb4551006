/*
 * Pairs input and output path arrays by index for DumpKryo; the constructor rejects arrays of
 * different lengths.
 */
package com.lorravik.common.serialization;

import lombok.Data;

@Data
class SerConfig {
	private final String[] inputpath;
	private final String[] outputpath;

	public SerConfig(String[] inputpath, String[] outputpath) {
		super();
		if (inputpath.length != outputpath.length) {
			throw new IllegalArgumentException(
					"Same number of Comma separated paths expected");
		}

		this.inputpath = inputpath;
		this.outputpath = outputpath;
	}

}
