/*
 * Converts library data between JSON and kryo. main pairs each comma-separated input directory
 * with the output directory at the same index, and turns every json.gz file into a kryo.gz file of
 * the same base name. Each kryo write is followed by a round-trip check that reads the file back,
 * builds a Library, converts it back to UnNormalized and throws if the result differs. Each JSON
 * write is read back and its cell count logged. DumpLibMgr writes both forms for every library of
 * a LibraryManager, under vendor/tech directories resolved relative to the jar.
 */
package com.lorravik.common.serialization;

import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.util.KryoUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Cell1;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.Library.UnNormalized;
import com.lorravik.estimator.common.PathUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Reads json library files and dumps out binary kryo serialized
 * versions of them.
 */
public class DumpKryo {
	private static final Logger L = LoggerFactory.getLogger(DumpKryo.class);
	public static int BUFFER_SIZE = 1024 * 1024 * 1024;
	public static String JSONEXTENSTION = "json.gz";
	public static String KRYOEXTENSTION = "kryo.gz";

	public static void main(String[] args) {

		
		String ll = "info";
		Utils.setRootLogLevel(ll);

		L.info("Starting ....");

		SerConfig c = parsecmdline(args);
		if (c == null) {
			return;
		}
		// The same index selects matching input and output directories; SerConfig has already
		// required equal counts.
		for (int i = 0; i < c.getInputpath().length; i++) {
			L.info("path " + c.getInputpath()[i]);
			final Set<String> files = SerializationHelper.getFilesfromDir(
					c.getInputpath()[i], JSONEXTENSTION);

			for (String file : files) {
				String fullpath = c.getInputpath()[i] + File.separator + file;
				// The output name replaces the json.gz extension with kryo.gz, so "lib1.json.gz"
				// is written as "lib1.kryo.gz" in the paired output directory.
				String fulloutpath = c.getOutputpath()[i]
						+ File.separator
						+ SerializationHelper.replaceFileExtension(file,
								JSONEXTENSTION, KRYOEXTENSTION);
				convertJSONToKryo(fullpath, fulloutpath);
			}
		}
	}
	
	public static void convertJSONToKryo(String jsonfile, String kryofile) {
		L.info("Reading file " + jsonfile + " ...");
		final UnNormalized unlibrary = DataFetcher
				.getUnNormalizedLibraryFromJsonFile(jsonfile);		

		WriteKryo(unlibrary, kryofile);
	}

	/**
	 * Builds the Library with Cell1 and converts it back to check that normalization loses
	 * nothing.
	 */
	private static void TestReadKryo(String kryofile) {
		L.info("Reading back ..");

		final UnNormalized ulibrary1 = KryoUtils.ReadKryo(UnNormalized.class,
				kryofile);
		final Library library = new Library(ulibrary1, Cell1.class);

		L.info("Total cells read = " + library.size());

		final UnNormalized ulibrary2 = new UnNormalized(library);

		// equals on UnNormalized decides the check. A mismatch throws, which ends main's loop at
		// that file.
		if (!ulibrary1.equals(ulibrary2)) {
			throw new RuntimeException(
					"Conversion failed from normalized to unnormalized.");
		}
	}

	private static void WriteKryo(UnNormalized unlibrary, String kryofile) {
		L.info("Writing file " + kryofile + " ...");
		KryoUtils.WriteKryo(unlibrary, kryofile);
		// The check runs after the write, so a failed check leaves the written file in place.
		TestReadKryo(kryofile);
	}

	private static void WriteJson(UnNormalized unNormalized, String jsonfile) {
		try {
			L.info("Writing file " + jsonfile + " ...");
			final ObjectMapper om = new ObjectMapper();
			StringBuilder sb = new StringBuilder();
			// The JSON is assembled by hand: a "properties" object, then a "cells" array with each
			// cell serialized on its own and joined by ",\n".
			sb.append("{ \"properties\" : ").append(
					om.writeValueAsString(unNormalized.properties)).append(",\n");
			sb.append("\"cells\" : [    ");
			int i = 0;
			final int size = unNormalized.cells.size();
			for (Cell.UnNormalized c : unNormalized.cells) {
				sb.append(om.writeValueAsString(c));
				// Adds a separator after every cell but the last: with 3 cells, i is 0 and 1 for
				// the first two, which get commas, and the third gets none.
				if (i++ < size - 1) {
					sb.append(",\n");
				}
			}

			sb.append("]}");

			// getBytes with no argument uses the platform default charset.
			byte[] b = sb.toString().getBytes();

			ByteBuffer buffer = ByteBuffer.wrap(b);
			SerializationHelper.writeByteBufferToFile(buffer, jsonfile);
			L.info("Reading back ..");
			// The read-back applies the same strict parsing, so a written file that does not map
			// onto UnNormalized fails here and is reported as a write failure.
			UnNormalized unlibrary = DataFetcher
					.getUnNormalizedLibraryFromJsonFile(jsonfile);
			L.info("Num of cell read = " + unlibrary.cells.size());
		} catch (Exception e) {
			L.error(e.getMessage(), e);
			throw new RuntimeException("Writing json file " + jsonfile + " failed.", e);
		}
	}

	/**
	 * Expects exactly four arguments, -input and -output, each followed by a comma-separated list.
	 * A wrong count prints usage and returns null, and a missing flag also yields null. The i <
	 * length - 1 test keeps a flag in last position from reading past the array, and a repeated
	 * flag keeps its last value.
	 */
	public static SerConfig parsecmdline(String[] args) {

		if (args.length != 4) {
			L.error("Improper Arguments");
			usage();
			return null;
		}

		String[] inputpath = null;

		String[] outputpath = null;

		for (int i = 0; i < args.length; i++) {

			if (args[i].equals("-input") && i < args.length - 1)
				inputpath = args[i + 1].split(",");
			else if (args[i].equals("-output") && i < args.length - 1)
				outputpath = args[i + 1].split(",");
		}

		SerConfig c = null;

		if (inputpath != null && outputpath != null) {
			// The SerConfig constructor throws IllegalArgumentException when the two lists differ
			// in length.
			c = new SerConfig(inputpath, outputpath);
		}
		return c;
	}

	private static void usage() {
		L.info("\n\n -input <inputPaths [comma separated]>"
				+ " -output <outputPaths [comma separated]>\n");
	}

	public static void DumpLibMgr(LibraryManager libmgr) {
		DumpLibMgrJson(libmgr);
		DumpLibMgrKryo(libmgr);
	}
	
	
	public static void DumpLibMgrJson(LibraryManager libmgr) {
		final String vendor = libmgr.getVendor();
		final String tech = libmgr.getTech();
		L.info("Dumping Json for " + vendor + " " + tech + "...");
		
		for (Library l : libmgr.getGlobalLibraryList()) {
			String libName = l.getProperties().getLibraryName();
			// Resolves to ../libgen/libs/<vendor>/<tech>/<libName>.json.gz relative to the jar;
			// the kryo dump uses ../libs/ instead.
			String relJsonfile = ".." + File.separator+ "libgen" + File.separator + "libs"
					+ File.separator + vendor + File.separator + tech
					+ File.separator + libName + "." + JSONEXTENSTION;

			String jsonfile = PathUtils.getRelativeToJar(relJsonfile)
					.getAbsolutePath();
			WriteJson(new UnNormalized(l), jsonfile);
		}		
	}

	private static void DumpLibMgrKryo(LibraryManager libmgr) {
		final String vendor = libmgr.getVendor();
		final String tech = libmgr.getTech();
		L.info("Dumping Kryo for " + vendor + " " + tech + "...");
		
		for (Library l : libmgr.getGlobalLibraryList()) {
			String libName = l.getProperties().getLibraryName();
			String relKryofile = ".." + File.separator + "libs"
					+ File.separator + vendor + File.separator + tech
					+ File.separator + libName + "." + KRYOEXTENSTION;
			String kryofile = PathUtils.getRelativeToJar(relKryofile)
					.getAbsolutePath();
			// Each kryo file written this way also goes through the read-back round-trip check.
			WriteKryo(new UnNormalized(l), kryofile);
		}		
	}

	public static void UnNormalizedLibToKryo(UnNormalized unlibrary, String kryofile) {
		WriteKryo(unlibrary, kryofile);		
	}

}
