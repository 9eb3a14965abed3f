// Stand-in for Firebase's ConfigGetParameterHandler: reads keys and values from its activated and default caches.
package com.google.firebase.remoteconfig.internal;

import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ConfigGetParameterHandler {
    public final ConfigCacheClient activatedConfigsCache;
    public final ConfigCacheClient defaultConfigsCache;

    public ConfigGetParameterHandler(ConfigCacheClient activated, ConfigCacheClient defaults) {
        activatedConfigsCache = activated;
        defaultConfigsCache = defaults;
    }

    public static Set<String> getKeysFromCache(ConfigCacheClient cache) {
        Set<String> keys = new HashSet<>();
        // Reads only the in-memory container; the real cache can load it from disk when none is
        // cached.
        ConfigContainer container = cache.cachedContainer;
        if (container != null) {
            for (Iterator<String> it = container.configsJson.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        return keys;
    }

    public static String getStringFromCache(ConfigCacheClient cache, String key) {
        ConfigContainer container = cache.cachedContainer;
        return container == null ? null : container.configsJson.optString(key, null);
    }

    public static void logParameterValueDoesNotExist(String key, String type) {
        Log.w("FirebaseRemoteConfig", "No value of type '" + type + "' exists for parameter key '" + key + "'.");
    }
}
