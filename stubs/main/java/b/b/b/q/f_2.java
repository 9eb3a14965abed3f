// Stand-in for FirebaseRemoteConfig's set-settings call: stores the settings on the config.
package b.b.b.q;

import java.util.concurrent.Callable;

public final class f_2 implements Callable<Void> {
    public final g_2 config;
    public final h_2 settings;

    public f_2(g_2 config, h_2 settings) {
        this.config = config;
        this.settings = settings;
    }

    @Override
    public Void call() {
        config.c = settings;
        return null;
    }
}
