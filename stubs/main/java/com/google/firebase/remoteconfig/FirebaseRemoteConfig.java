// Stand-in for FirebaseRemoteConfig with no server: it serves the defaults it is given; fetch and activate change nothing.
package com.google.firebase.remoteconfig;

import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler;

import java.util.concurrent.Executor;

public final class FirebaseRemoteConfig {
    /** Where a value comes from: none (the static empty value), the defaults, or the server. */
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    public final Executor executor;
    public final ConfigCacheClient defaultConfigsCache = new ConfigCacheClient();
    public final ConfigCacheClient activatedConfigsCache = new ConfigCacheClient();   // none without a server
    public final ConfigGetParameterHandler getHandler =
            new ConfigGetParameterHandler(activatedConfigsCache, defaultConfigsCache);
    public volatile FirebaseRemoteConfigSettings settings;

    FirebaseRemoteConfig(Executor executor) {
        this.executor = executor;
    }

    /** The value of key: the activated one, else the default, else "". */
    public String getString(String key) {
        String value = ConfigGetParameterHandler.getStringFromCache(getHandler.activatedConfigsCache, key);
        if (value == null) {
            value = ConfigGetParameterHandler.getStringFromCache(getHandler.defaultConfigsCache, key);
        }
        if (value == null) {
            ConfigGetParameterHandler.logParameterValueDoesNotExist(key, "String");
            return "";
        }
        return value;
    }

    /** Fetch and activate: there is no server, so nothing is fetched and nothing changes. */
    public void fetchAndActivate() {
    }
}
