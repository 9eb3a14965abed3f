// Stand-in for Crashlytics' report controller: holds the background worker that writes its reports.
package com.google.firebase.crashlytics.internal.common;

public final class CrashlyticsController {
    public final CrashlyticsBackgroundWorker backgroundWorker = new CrashlyticsBackgroundWorker();
}
