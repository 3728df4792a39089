package com.Torvevio.Tamer.Hossni;

import android.app.Service;
import android.os.Binder;

// The binder both services hand to their clients in this process.
final class LocalBinder extends Binder {
    private final Service service;

    LocalBinder(Service service) {
        this.service = service;
    }

    /**
     * Callers cast the result to the service class they bound to.
     */
    Service getService() {
        return service;
    }
}
