/* Stand-in for the Facebook SDK's share.model.SharePhotoContent (see com.facebook.FacebookSdk): photos. */
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        super(builder.contentUrl);
        photos = builder.photos;
    }

    @Override
    public String toString() {
        return "Photo " + photos + (getContentUrl() == null ? "" : "\nLink " + getContentUrl());
    }

    public static final class Builder {
        private Uri contentUrl;
        private final List<SharePhoto> photos = new ArrayList<>();

        /**
         * Adds null too; the SDK's builder skips a null photo and stores a copy of each other
         * photo.
         */
        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
