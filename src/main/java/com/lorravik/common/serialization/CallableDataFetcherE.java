/*
 * Loads one Excel file on an executor thread and returns every library the file contains. The
 * checked Exception from loadLibraryFromExcel is rethrown unchecked, so the waiting Future.get
 * reports it as an ExecutionException.
 */
package com.lorravik.common.serialization;

import com.google.common.base.Throwables;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Library;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

class CallableDataFetcherE implements Callable<List<Library>> {
	private final String path;
	private final Class<? extends Cell> cellImpl;

	public CallableDataFetcherE(String path, Class<? extends Cell> cellImpl) {
		this.path = path;
		this.cellImpl = cellImpl;
	}

	@Override
	public List<Library> call() {
		List<Library> libList = new LinkedList<Library>();
		try {
			libList = DataFetcher.loadLibraryFromExcel(path, 
					cellImpl);
		} catch (Throwable t) {
			throw Throwables.propagate(t);
		}
		return libList;
	}

}
