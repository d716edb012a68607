package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of a service bound from this app's own process: it hands the service itself to the
 * connection.
 */
public class LocalBinder extends Binder {
    private final Service service;

    public LocalBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
