// Stand-in for FirebaseRemoteConfigSettings and its builder (the minimum fetch interval is in seconds).
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigSettings {
    public final long minimumFetchInterval;

    public FirebaseRemoteConfigSettings(Builder builder, Object unused) {
        minimumFetchInterval = builder.minimumFetchInterval;
    }

    public static final class Builder {
        public long minimumFetchInterval = 43200L;
    }
}
