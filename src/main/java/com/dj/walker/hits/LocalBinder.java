/*
 * Gives clients in the same process the service object; the weak reference leaves it collectable,
 * so get() can return null.
 */
package com.dj.walker.hits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for a service bound within this process; it hands the caller a weak reference to the
 * service itself.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
