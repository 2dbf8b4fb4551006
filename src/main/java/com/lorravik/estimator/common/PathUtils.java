/*
 * Resolves file locations relative to where this class was loaded from, and reads version data
 * from the jar manifest when it runs from a jar. A static initializer inspects the class's code
 * source once and sets commonTopLevelDir and codeInJar. The path helpers below build on
 * commonTopLevelDir through getRelativeToJar. The binary.bin.dir system property overrides that
 * detection, and a code source that is neither a directory nor a .jar file makes class
 * initialization fail.
 */
package com.lorravik.estimator.common;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class PathUtils {

	/**
	 * When this property is set, its value becomes commonTopLevelDir and the code-source checks
	 * below are skipped.
	 */
	private static final String jetBinDir = "binary.bin.dir"; // system property noting the location of the binary base
	private static final CodeSource codeSource = PathUtils.class.getProtectionDomain().getCodeSource();
	private static final File codeSourceFile;
	private static File commonTopLevelDir;
	private static boolean codeInJar;

	static {
		try {
			// Going through toURI decodes escapes such as %20 in the location URL, so the File
			// gets a usable file-system path.
			String path = codeSource.getLocation().toURI().getPath();
			if(path == null)
				path = codeSource.getLocation().toURI().getSchemeSpecificPart(); // getPath() may return null from the URI object
			codeSourceFile = new File(path);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		if (System.getProperty(jetBinDir) != null) {
			codeInJar = false;
			commonTopLevelDir = new File(System.getProperty(jetBinDir));
		} else if (codeSourceFile.isDirectory()) {
			codeInJar = false;
			commonTopLevelDir = codeSourceFile.getParentFile();
		} else if (codeSourceFile.getName().endsWith(".jar")) {
			codeInJar = true;
			// For a jar at /opt/x/lib/app.jar, two getParentFile calls give /opt/x, the folder
			// that holds lib.
			commonTopLevelDir = codeSourceFile.getParentFile().getParentFile();
		} else {
			throw new RuntimeException("Cannot understand codeSource path: "
					+ codeSourceFile);
		}
	}

	public static Manifest readEstimatorJarManifest() {
		// Returns null whenever the code did not come from a jar, including when the system
		// property is set, so callers must handle a missing manifest.
		if (codeInJar) {
			JarInputStream jis;
			try {
				jis = new JarInputStream(codeSource.getLocation().openStream());
				try {
					return jis.getManifest();
				} finally {
					jis.close();
				}
			} catch (Throwable t) {
				// Any failure opening or reading the jar is rethrown, wrapped in a
				// RuntimeException when it is a checked exception.
				throw Throwables.propagate(t);
			}
		} else {
			return null;
		}
	}

	public static String getEstimatorVersion() {
		Manifest m = readEstimatorJarManifest();
		if(m == null)
			return "unknown";
		String v = m.getMainAttributes().getValue("VERSION");
		String s = m.getMainAttributes().getValue("SVN-Revision");
		// Each missing attribute becomes "unknown", e.g. VERSION 1.2 with no SVN-Revision gives
		// "1.2-unknown"; with no manifest at all the result is just "unknown".
		return (v==null?"unknown":v)+"-"+(s==null?"unknown":s);
	}

	/**
	 * Resolves against the process working directory, not the code location.
	 */
	public static File getRelativeCWD(String relPath) {
		return new File(relPath);
	}

	public static File getRelativeToJar(String relPath) {
		return new File(commonTopLevelDir, relPath);
	}

	public static File getRelativeEstimatorInTree(String relPath) {
		// Sibling folder of the top-level dir: with commonTopLevelDir /opt/x, the argument "a"
		// gives /opt/x/../estimator/a, left uncanonicalized.
		return new File(getRelativeToJar("../estimator/"), relPath);
	}

	public static File getRelativeToTOT(String relPath) {
		// Two levels above the top-level dir; the .. segments stay in the returned path.
		return new File(getRelativeToJar("../../"), relPath);
	}

	public static String getSmpgenPath(){
		try {
			// Canonicalizing removes the .. segments, and the trailing separator lets callers
			// append a file name directly.
			return getRelativeToJar("../smpgen/").getCanonicalPath()+File.separator;
		} catch (IOException e) {
			e.printStackTrace();
			// On an IO failure the trace is printed and an empty string is returned instead of
			// throwing.
			return "";
		}
	}

	// Example
	public static void main(String[] args) {

		System.out.println(getRelativeCWD("x/y/z").getAbsolutePath());
		System.out.println(getRelativeToJar("x/y/z").getAbsolutePath());
		System.out.println(getRelativeToJar("configs/memoir/generic28.js2").getAbsolutePath());

		Manifest m = readEstimatorJarManifest();
		if(m != null) {
			System.out.println(m.getMainAttributes().keySet());
		}
		System.out.println(getEstimatorVersion());
	}

    /**
     * concatenates elements into a file path using {@link File#separatorChar}
     * @param pathElems elements to add to the path
     * @return String containing path using {@link File#separatorChar}.
     */
	public static String concat(String ... pathElems) {
		StringBuilder sb = new StringBuilder();
		for (String pathElem : pathElems) {
			sb.append(pathElem).append(File.separatorChar);
		}
		// Removes the separator added after the last element, so concat("a","b") gives "a/b" on
		// Unix; with no elements sb is empty and deleteCharAt(-1) throws.
		return sb.deleteCharAt(sb.length() - 1).toString();
    }

	public static File getToT(String string) {
		try {
			// Canonical form of the directory getRelativeToTOT builds on, with checked IO failures
			// rethrown unchecked.
			return getRelativeToJar("../../").getCanonicalFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
