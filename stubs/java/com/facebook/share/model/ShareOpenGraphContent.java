/* Stand-in for the Facebook SDK's share.model.ShareOpenGraphContent (see com.facebook.FacebookSdk): a story. */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareOpenGraphContent extends ShareContent {

    private final String previewPropertyName;
    private final ShareOpenGraphAction action;

    private ShareOpenGraphContent(Builder builder) {
        super(builder.contentUrl);
        previewPropertyName = builder.previewPropertyName;
        action = builder.action;
    }

    @Override
    public String toString() {
        return "Story " + action + "\nPreview " + previewPropertyName + (getContentUrl() == null ? "" : ", link " + getContentUrl());
    }

    public static final class Builder {
        private Uri contentUrl;
        private String previewPropertyName;
        private ShareOpenGraphAction action;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setPreviewPropertyName(String previewPropertyName) {
            this.previewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
