// Stand-in for the Firebase measurement event logger: writes each event to the Android log.
package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.util.Log;

public final class EventLogger {
    public void logEvent(String origin, String name, Bundle params, boolean b1, boolean b2, Long timestamp) {
        Log.i("FirebaseAnalytics", "event origin=" + origin + " name=" + name + " params=" + params
                + " time=" + timestamp);
    }
}
