// Stand-in for Firebase's RemoteConfigComponent: one remote config per namespace.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RemoteConfigComponent {
    public static final String DEFAULT_NAMESPACE = "firebase";

    private final Map<String, FirebaseRemoteConfig> configs = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "remote-config");
        thread.setDaemon(true);
        return thread;
    });

    public synchronized FirebaseRemoteConfig get(String namespace) {
        FirebaseRemoteConfig config = configs.get(namespace);
        if (config == null) {
            // Built with only the executor; the real component also wires per-namespace fetch and
            // cache clients.
            config = new FirebaseRemoteConfig(executor);
            configs.put(namespace, config);
        }
        return config;
    }
}
