/* Stand-in for the Facebook SDK's share.model.ShareLinkContent (see com.facebook.FacebookSdk): a link. */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

    private final String title;
    private final String description;
    private final Uri imageUrl;

    private ShareLinkContent(Builder builder) {
        super(builder.contentUrl);
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
    }

    @Override
    public String toString() {
        return "Link " + getContentUrl() + "\n" + title + ": " + description + (imageUrl == null ? "" : "\nImage " + imageUrl);
    }

    public static final class Builder {
        private Uri contentUrl;
        private String title;
        private String description;
        private Uri imageUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
