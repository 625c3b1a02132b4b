package com.lorlabex.giftstore.helper;

import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.Request;

/** Image requests for the gift store's server image keys, cached under the key itself. */
public final class ImageRequestBuilder {

    private ImageRequestBuilder() {
    }

    public static Request load(String imageKey) {
        return ImgLoader.load(GiftImageUrlUtil.getImageUrl(imageKey)).setCustomKey(imageKey);
    }
}
