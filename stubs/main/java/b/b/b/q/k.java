// Stand-in for Firebase's RemoteConfigComponent: one remote config per namespace.
package b.b.b.q;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class k {
    private final Map<String, g_2> configs = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "remote-config");
        thread.setDaemon(true);
        return thread;
    });

    public synchronized g_2 a(String namespace) {
        g_2 config = configs.get(namespace);
        if (config == null) {
            config = new g_2(executor);
            configs.put(namespace, config);
        }
        return config;
    }
}
