package com.belletix.laguwajibnasionalindonesia;

/**
 * Marker of the download cache service as the screens hold it once bound (AudioCacheService
 * implements it).
 */
public interface CacheConnectionState {
}
