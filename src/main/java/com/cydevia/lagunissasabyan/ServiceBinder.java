/*
 * A Binder that hands a bound client the service instance itself, typed as T, so the client can
 * call it directly.
 */
package com.cydevia.lagunissasabyan;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
