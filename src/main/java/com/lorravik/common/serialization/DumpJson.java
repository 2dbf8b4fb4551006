/*
 * Command-line entry that takes a vendor and a technology, reads their library configuration and
 * builds a LibraryManager from it. It then writes every library as a JSON file through
 * DumpKryo.DumpLibMgrJson. Any argument count other than two prints usage and exits with status 1.
 */
package com.lorravik.common.serialization;

import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;

public class DumpJson {


	public static void main(String[] args) throws Exception {

		if (args.length != 2) {
			System.out.println("Usage : genjson <vendor> <tech>");
			System.exit(1);
		}

		final String vendor = args[0];
		final String tech = args[1];
		System.out.println("Reading libs for " + vendor + " " + tech);
		final LibContext libctx = ReadVendorTechConfigFile.getConfig(vendor, tech);
		final LibraryManager libmgr = LibraryManager.newProviderfromLibContext(libctx).newLibMgr();
		DumpKryo.DumpLibMgrJson(libmgr);
		System.out.println("Dumped json files for " + vendor + " " + tech);
	}
}
