// Stand-in for Firebase's ConfigContainer (the config values as JSON) and its builder.
package com.google.firebase.remoteconfig.internal;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigContainer {
    public final JSONObject configsJson;

    ConfigContainer(JSONObject configs) {
        configsJson = configs;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public JSONObject builderConfigsJson = new JSONObject();

        public ConfigContainer build() throws JSONException {
            // Holds values only; the real container also stores a fetch time.
            return new ConfigContainer(new JSONObject(builderConfigsJson.toString()));
        }
    }
}
