/*
 * A generic binder that holds one service reference, set at construction; a bound client casts the
 * binder and calls getService to reach it.
 */
package com.solrorix.embkvani;

import android.os.Binder;

/** The binder that a service returns from onBind; it hands the bound client the service itself */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
