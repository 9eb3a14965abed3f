// Stand-in for Firebase's remote config value: the string and its source (FirebaseRemoteConfig.VALUE_SOURCE_*).
package com.google.firebase.remoteconfig.internal;

public final class FirebaseRemoteConfigValueImpl {
    public final String value;
    public final int source;

    public FirebaseRemoteConfigValueImpl(String value, int source) {
        this.value = value;
        this.source = source;
    }
}
