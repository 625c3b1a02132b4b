/* Stand-in for the Facebook SDK's share.model.ShareOpenGraphAction (see com.facebook.FacebookSdk): a story's action. */
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ShareOpenGraphAction {

    private final String actionType;
    private final Map<String, Object> properties;

    private ShareOpenGraphAction(Builder builder) {
        actionType = builder.actionType;
        // Shares the builder's map, so later put calls change the built action; the SDK copies the
        // values when building.
        properties = builder.properties;
    }

    @Override
    public String toString() {
        return actionType + " " + properties;
    }

    public static final class Builder {
        private String actionType;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            properties.put(key, object);
            return this;
        }

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
