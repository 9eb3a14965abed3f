// Stand-in for Firebase's config cache client: holds one config container in memory.
package com.google.firebase.remoteconfig.internal;

import com.google.firebase.remoteconfig.NoOpContinuation;

public final class ConfigCacheClient {
    public volatile ConfigContainer cachedContainer;

    /** Stores the container; returns this cache for the continuation step. */
    public ConfigCacheClient put(ConfigContainer container) {
        cachedContainer = container;
        return this;
    }

    /** The continuation after storing: the no-op one leaves the cache as it is. */
    public ConfigCacheClient onSuccessTask(NoOpContinuation continuation) {
        return this;
    }
}
