// Stand-in for Firebase's remote config value: the string and its source (0 static, 1 default, 2 remote).
package com.google.firebase.remoteconfig.internal;

public final class FirebaseRemoteConfigValueImpl {
    public final String value;
    public final int source;

    public FirebaseRemoteConfigValueImpl(String value, int source) {
        this.value = value;
        this.source = source;
    }
}
