package com.syleren.enginecarsound;

import android.app.Service;
import android.os.Binder;

/**
 * Binder a service returns from onBind, so clients in the same process can call the service
 * directly.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
