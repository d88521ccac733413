package com.lorrolia.lagugheadangitayoubi;

import android.os.Binder;

/**
 * Hands a bound client of the same process the service instance itself.
 */

public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
