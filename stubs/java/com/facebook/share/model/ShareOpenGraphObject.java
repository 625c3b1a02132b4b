/* Stand-in for the Facebook SDK's share.model.ShareOpenGraphObject (see com.facebook.FacebookSdk): a story's object. */
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareOpenGraphObject {

    private final Map<String, String> properties;

    private ShareOpenGraphObject(Builder builder) {
        // Shares the builder's map, unlike the SDK, which copies the values when building.
        properties = builder.properties;
    }

    @Override
    public String toString() {
        return properties.toString();
    }

    public static final class Builder {
        private final Map<String, String> properties = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
