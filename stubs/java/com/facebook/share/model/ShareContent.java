/*
 * Stand-in for the Facebook SDK's share.model.ShareContent (see com.facebook.FacebookSdk): what a
 * share posts. Each kind of content tells the share screen what it holds through toString.
 */
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

    private final Uri contentUrl;

    protected ShareContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }
}
