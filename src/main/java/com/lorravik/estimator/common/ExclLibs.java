/*
 * Turns a comma-separated list of library names into a LibFilter that excludes any library whose
 * name contains one of them.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.filter.LibFilter;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.codehaus.jackson.annotate.JsonProperty;

@AllArgsConstructor
@EqualsAndHashCode(of = "value")
public class ExclLibs implements Summarizable {
	/**
	 * Built from the empty string, so it holds LibFilter.EMPTY.
	 */
	public static ExclLibs EXCL_LIBS_NONE = of("");

	private final String value;
	private final LibFilter lf;

	/**
	 * "a,b" gives "ALL:((libraryName NOT LIKE '%a%') AND (libraryName NOT LIKE '%b%'))"; names go
	 * into the clause unescaped.
	 */
	private ExclLibs(String value) {
		this.value = value;
		if (value == null || value.isEmpty())
			this.lf = LibFilter.EMPTY;
		else {
			List<String> lfs = Utils.newArrList();
			for (String u : value.split(",")) {
				lfs.add("(libraryName NOT LIKE '%" + u + "%')");
			}
			lf = LibFilter.of("ALL:(" + Utils.join(" AND ", lfs) + ")");
		}
	}

	/**
	 * Non-String input, null included, throws IllegalArgumentException.
	 */
	public static ExclLibs of(Object o) {
		if (o instanceof String)
			return new ExclLibs((String) o);
		throw new IllegalArgumentException("Cannot make use libs of " + o);
	}

	public LibFilter toLibFilter() {
		return lf;
	}

	@Override
	@JsonProperty
	public String summary() {
		return value;
	}
}
