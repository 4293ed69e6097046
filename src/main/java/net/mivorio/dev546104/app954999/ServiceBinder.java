package net.mivorio.dev546104.app954999;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service of the app hands to its clients. It holds the service weakly,
 * so a client may find it gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
