package com.zalmerex.mcmwmixfuleragem;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: a client reads the service from serviceRef.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        // A weak reference does not keep the service alive; get() returns null once it is
        // collected.
        serviceRef = new WeakReference<>(service);
    }
}
