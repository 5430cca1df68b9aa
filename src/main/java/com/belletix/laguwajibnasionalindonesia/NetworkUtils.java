package com.belletix.laguwajibnasionalindonesia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network interface other than loopback is up, and holds the download cache's
 * settings: the cache is on, and tracks are downloaded only when the user asks.
 */
public final class NetworkUtils {
	static boolean cacheEnabled = true;
	static boolean autoDownloadEnabled = false;

	private NetworkUtils() {
	}

	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownloadEnabled;
	}
}
