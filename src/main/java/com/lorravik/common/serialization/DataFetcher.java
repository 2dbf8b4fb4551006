/*
 * Turns library files into Library objects. JSON (plain or .gz), kryo and Excel sources are each
 * read into UnNormalized form and then wrapped with the given Cell implementation. loadLibraries
 * sends one task per file to a fixed thread pool, waits on each future in turn and shuts the pool
 * down. The LibContext variant repeats this for each LibFiles entry, with its directory resolved
 * relative to the jar. The getAllKryo methods instead scan a directory tree for kryo files and
 * load them one after another on the calling thread.
 */
package com.lorravik.common.serialization;

import com.google.common.base.Throwables;
import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.util.ConfigReader;
import com.lorravik.common.util.KryoUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.LibFiles;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.Library.UnNormalized;
import com.lorravik.estimator.common.LibraryFileReader;
import com.lorravik.estimator.common.PathUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFetcher {
	private static final Logger L = LoggerFactory.getLogger(DataFetcher.class);
	/**
	 * Computed once at class load from a 0.75 factor; each loadLibraries call builds a new pool of
	 * this size.
	 */
	private static final int POOLSIZE = Utils.scaleSysProcs(0.75);

	/**
	 * The result keeps LibFiles order, and within each entry the Excel-before-kryo order of the
	 * inner overload. A null LibFiles list gives an empty result.
	 */
	public static List<Library> loadLibraries(LibContext libctx, Class<? extends Cell> cellImpl) {
		List<Library> globalLibraryList = new LinkedList<Library>();
		final List<LibFiles> libfiles = libctx.getLibFiles();
		if (libfiles != null) {
			for (LibFiles libfile : libfiles) {
				List<Library> forThisLibFile = loadLibraries(
						PathUtils.getRelativeToJar(libfile.getPath())
								.getAbsolutePath(), 
								libfile.getFiles(),cellImpl);
				globalLibraryList.addAll(forThisLibFile);
			}
		}
		return globalLibraryList;
	}

	/**
	 * Submits one task per file, Excel names to one list and all others to another, then collects
	 * the Excel results and after them the others, each list in submission order.
	 */
	public static List<Library> loadLibraries(String path, List<String> files, 
			Class<? extends Cell> cellImpl) {
		List<Library> libs = new LinkedList<Library>();
		// A new pool per call; the finally block below shuts it down even when a task fails.
		ExecutorService exec = Executors.newFixedThreadPool(POOLSIZE);
		final List<Future<Library>> results = new LinkedList<Future<Library>>();
		final List<Future<List<Library>>> resultsE = new LinkedList<Future<List<Library>>>();
		boolean excelLibs = false;
		long starttime = System.nanoTime();
		for (final String file : files) {
			final String filename = path + File.separator + file;

			// Only the name suffix is checked, so "a.xls" and "a.xlsx" go to the Excel reader and
			// every other name, including ".kryo.gz", goes to the kryo reader.
			if (filename.endsWith("xls") || filename.endsWith("xlsx")) {
				resultsE.add(exec.submit(new CallableDataFetcherE(filename,
						cellImpl)));
				excelLibs = true;
			} else {
				results.add(exec.submit(new CallableDataFetcher(filename, 
						cellImpl)));
			}
		}

		try {
			// A mixed file list returns the Excel libraries first, then the kryo libraries.
			if (excelLibs) {
				for (Future<List<Library>> libListF : resultsE) {
					// get blocks until that file is read; one Excel file can contribute several
					// libraries.
					final List<Library> libList = libListF.get();
					for (Library lib : libList) {
						libs.add(lib);
					}
				}
			}
			for (Future<Library> fut : results) {
				libs.add(fut.get());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// shutdown stops new submissions but does not interrupt tasks still running.
			exec.shutdown();
		}
		// Dividing nanoseconds by 1,000,000 gives whole milliseconds, so 2,500,000,000 ns is
		// logged as 2500ms.
		L.debug("Total time to load libs  = "
				+ (System.nanoTime() - starttime) / 1000000 + "ms");
		return libs;
	}


	public static Library parseLibraryJSON(String path,
			Class<? extends Cell> cellImpl) {
		Library library = null;
		long starttime = System.nanoTime();
		final UnNormalized unlibrary = getUnNormalizedLibraryFromJsonFile(path);
		library = new Library(unlibrary, cellImpl);
		L.debug("Total time to load from file "
				+ path + " = "
				+ (System.nanoTime() - starttime) / 1000000 + "ms");
		return library;
	}

	public static UnNormalized getUnNormalizedLibraryFromJsonFile(String path) {
		InputStreamReader isr = null;
		UnNormalized unlibrary = null;
		try {
			InputStream is = null;
			// The ".gz" suffix alone decides whether the stream is decompressed.
			if (path.endsWith(".gz")) {
				is = new GZIPInputStream(new FileInputStream(path));
			} else {
				is = new FileInputStream(path);
			}

			try {
				isr = new InputStreamReader(is);
				// With FAIL_ON_UNKNOWN_PROPERTIES on, any JSON field that UnNormalized does not
				// declare makes the read fail, and the failure is rethrown unchecked.
				unlibrary = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, true).readValue(isr,
						UnNormalized.class);
			} finally {
				// Closes the underlying file stream even when parsing throws.
				is.close();
			}		
			is.close();
		} catch (Throwable t) {
			throw Throwables.propagate(t);
		}
		return unlibrary;

	}


	public static Library loadLibraryFromKryo(String path,
			Class<? extends Cell> cellImpl) {
		return loadLibraryFromKryo(new File(path), cellImpl);
	}

	/**
	 * Reads the serialized UnNormalized form through KryoUtils and then builds the Library with
	 * the given Cell class.
	 */
	public static Library loadLibraryFromKryo(File file,
			Class<? extends Cell> cellImpl) {
		L.debug("Loding kryo libs  -- "
				+ file.getAbsolutePath());
		UnNormalized unlibrary = KryoUtils.ReadKryo(UnNormalized.class,
				file.getAbsolutePath());
		final Library library = new Library(unlibrary, cellImpl);
		L.debug("Done reading kryo libs  -- "
				+ file.getAbsolutePath());
		return library;
	}

	public static List<Library> loadLibraryFromExcel(String path, Class<? extends Cell> cellImpl) throws Exception {
		return loadLibraryFromExcel(new File(path), cellImpl);
	}

	public static List<Library> loadLibraryFromExcel(File file, Class<? extends Cell> cellImpl) throws Exception {
		// A single workbook may yield several UnNormalized libraries; each becomes its own
		// Library, in the reader's order.
		List<UnNormalized> unLibList = LibraryFileReader.readFile(file);
		List<Library> libList = new LinkedList<Library>();
		for (UnNormalized unL : unLibList) {
			Library library = new Library(unL, cellImpl);
			libList.add(library);
		}
		return libList;
	}

	/**
	 * List all kryo files in the libs directory
	 */
	public static List<File> getAllKryoLibFiles() {
		return getAllKryoLibFiles(ConfigReader.getLibsDir());
	}

	public static List<File> getAllKryoLibFiles(File parentDir) {

		return Utils.listFilesRecursive(parentDir,
				new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Accepts only regular, non-hidden files whose names end in ".kryo" or ".kryo.gz".
				return file.isFile()
						&& !file.isHidden()
						&& (file.getName().endsWith(".kryo.gz") || file
								.getName().endsWith(".kryo"));
			}
		});
	}

	public static List<Library> getAllKryoLibraries(Class<? extends Cell> cellImpl) {
		return getAllKryoLibraries(getAllKryoLibFiles(), cellImpl);
	}

	public static List<Library> getAllKryoLibraries(File parentDir, Class<? extends Cell> cellImpl) {
		return getAllKryoLibraries(getAllKryoLibFiles(parentDir), cellImpl);
	}


	/**
	 * Loads the files sequentially in list order; the first failure propagates and no partial list
	 * is returned.
	 */
	public static List<Library> getAllKryoLibraries(List<File> libFiles,
			Class<? extends Cell> cellImpl) {
		List<Library> libs = Utils.newArrList();
		for (File libFile : libFiles) {
			libs.add(loadLibraryFromKryo(libFile, cellImpl));
		}
		return libs;
	}

}
