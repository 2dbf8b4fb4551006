/*
 * Describes the library files to load: either an explicit list from the config or, when none is
 * given, names found by scanning a directory tree. The constructor decides which mode applies.
 * readLibPaths fills the list only in scan mode, storing bare file names without directories,
 * sorted.
 */
package com.lorravik.estimator.common;

import static com.lorravik.common.util.Utils.join;
import static com.lorravik.common.util.Utils.listFilesRecursive;
import static com.lorravik.common.util.Utils.map;

import com.lorravik.common.util.Utils.fn1;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@EqualsAndHashCode
@ToString
public class LibFiles implements Serializable {

	final private static Logger L = LoggerFactory.getLogger(LibFiles.class);

	public static final String DEFAULT_KRYO_EXTENSION = "kryo.gz";

	private final String path;
	private final String extn;
	private final List<String> files;
	private final boolean doReadDirs;

	/**
	 * Only a null file list triggers scanning; an empty list counts as explicit, so nothing is
	 * scanned.
	 */
	public LibFiles(UnNormalized un) {

		this.path = un.path;
		this.extn = un.extn;

		this.files = new ArrayList<>();

		if (un.files != null) {
			files.addAll(un.files);
			doReadDirs = false;
		} else {
			doReadDirs = true;
		}

	}


	// Joins the grandparent dir, parent dir and base file name with "_"
	public static String getUniqueLibFileName(File libFile) {
		return join("_",
			libFile.getParentFile().getParentFile().getName(),
			libFile.getParentFile().getName(),
			libFile.getName().split("\\.")[0]);
	}

	public void readLibPaths() {

		if (!doReadDirs) return;

		// Matching uses endsWith, so the default picks up names like "x.kryo.gz".
		final String extn = this.extn == null ? DEFAULT_KRYO_EXTENSION : this.extn;

		// The scan root is resolved relative to the jar; only regular files are kept, and only
		// their names.
		files.addAll(map(new fn1<String, File>() { @Override public String invoke(File file) { return file.getName(); }},
			listFilesRecursive(
					PathUtils.getRelativeToJar(path),
					new FileFilter() {
						public boolean accept(File file) {
							return file.isFile()
									&& file.getName().endsWith(extn)
									;
						}
					})));

			// Lexicographic order, so the load order does not depend on directory listing order.
			Collections.sort(files);
	}


	@NoArgsConstructor
	@AllArgsConstructor
	@EqualsAndHashCode
	public static class UnNormalized {
		public String path;
		public String extn;
		public List<String> files;
	}

}
