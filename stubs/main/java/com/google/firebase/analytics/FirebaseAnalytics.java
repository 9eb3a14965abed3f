// Stand-in for Firebase Analytics: events go to the Android log through the measurement stand-in EventLogger.
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.measurement.internal.EventLogger;
import com.google.android.gms.measurement.internal.MeasurementService;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final MeasurementService measurementService = new MeasurementService();
    public final EventLogger eventLogger = measurementService.getEventLogger();
    public boolean logDirectly; // events go straight through eventLogger when set

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
