// Stand-in for FirebaseRemoteConfig's no-op continuation after the defaults are stored.
package com.google.firebase.remoteconfig;

public final class NoOpContinuation {
    public static final NoOpContinuation INSTANCE = new NoOpContinuation();
}
