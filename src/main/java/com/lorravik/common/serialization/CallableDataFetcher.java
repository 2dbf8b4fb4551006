/*
 * Wraps DataFetcher.loadLibraryFromKryo as a Callable so one kryo file can be loaded on an
 * executor thread. Any failure is rethrown unchecked through Throwables.propagate and reaches the
 * caller as an ExecutionException from Future.get.
 */
package com.lorravik.common.serialization;

import com.google.common.base.Throwables;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Library;

import java.util.concurrent.Callable;

class CallableDataFetcher implements Callable<Library> {
	private final String path;
	private final Class<? extends Cell> cellImpl;
	public CallableDataFetcher(String path, Class<? extends Cell> cellImpl) {
		this.path = path;
		this.cellImpl = cellImpl;
	}

	@Override
	public Library call() {
		Library library = null;
		try {
			library =  DataFetcher.loadLibraryFromKryo(path, 
					cellImpl);
		} catch (Throwable t) {
			throw Throwables.propagate(t);
		}
		return library;
	}
}
