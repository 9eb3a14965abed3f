// Stand-in for Firebase Analytics: events go to the Android log through the measurement stand-in t6.
package com.google.firebase.analytics;

import android.content.Context;

import b.b.a.b.j.a.t6;
import b.b.a.b.j.a.y4;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final y4 a_6 = new y4();
    public final t6 b_4 = a_6.n();
    public boolean c; // events go straight through b_4 when set

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
