// Stand-in for FirebaseCrashlytics: the entry point to the crash-report core CrashlyticsCore.
package com.google.firebase.crashlytics;

import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }
}
