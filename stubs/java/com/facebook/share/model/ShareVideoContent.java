/* Stand-in for the Facebook SDK's share.model.ShareVideoContent (see com.facebook.FacebookSdk): a video. */
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {

    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        // Always null: unlike the SDK's, this builder has no setContentUrl.
        super(null);
        video = builder.video;
    }

    @Override
    public String toString() {
        return "Video " + video;
    }

    public static final class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
