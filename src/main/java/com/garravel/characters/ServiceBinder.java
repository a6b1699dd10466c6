package com.garravel.characters;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: a reference to the service itself. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// Held weakly, so a client keeping the binder does not keep the service alive.
		serviceRef = new WeakReference<>(service);
	}
}
