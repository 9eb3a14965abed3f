// Stand-in for the Firebase measurement service object that hands out its event logger EventLogger.
package com.google.android.gms.measurement.internal;

public final class MeasurementService {
    private final EventLogger events = new EventLogger();

    public EventLogger getEventLogger() {
        return events;
    }
}
