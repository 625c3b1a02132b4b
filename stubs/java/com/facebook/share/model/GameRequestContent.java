/* Stand-in for the Facebook SDK's share.model.GameRequestContent (see com.facebook.FacebookSdk): a game request. */
package com.facebook.share.model;

public final class GameRequestContent {

    private final String to;
    private final String message;

    private GameRequestContent(Builder builder) {
        to = builder.to;
        message = builder.message;
    }

    /** The recipients' ids, comma-separated; null lets the user pick among the friends. */
    public String getTo() {
        return to;
    }

    public String getMessage() {
        return message;
    }

    public static final class Builder {
        private String to;
        private String message;

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
