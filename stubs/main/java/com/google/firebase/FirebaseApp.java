// Stand-in for FirebaseApp: the default app and its component container (which holds the remote-config component).
package com.google.firebase;

import com.google.firebase.remoteconfig.RemoteConfigComponent;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp {
    private static FirebaseApp instance;

    public final ComponentRuntime componentRuntime = new ComponentRuntime();

    private FirebaseApp() {
        componentRuntime.components.put(RemoteConfigComponent.class, new RemoteConfigComponent());
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }

    /** Checks that the app is not deleted: the stand-in app is never deleted. */
    public void checkNotDeleted() {
    }

    /** The component container. */
    public static final class ComponentRuntime {
        final Map<Class<?>, Object> components = new HashMap<>();

        public <T> T get(Class<T> type) {
            return type.cast(components.get(type));
        }
    }
}
