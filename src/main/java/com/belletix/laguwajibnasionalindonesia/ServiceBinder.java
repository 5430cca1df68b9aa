package com.belletix.laguwajibnasionalindonesia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients reach the service through serviceReference.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
