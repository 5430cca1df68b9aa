package com.belletix.laguwajibnasionalindonesia;

/**
 * Told of each change of a cached track's state.
 */
public interface StatusListener {
	void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
