package com.obterex.sdk.pay.fun_store.utils

import com.milavia.sdk.base.log.FunLog

/**
 * The fun store's reports of what went wrong on the player's device, written to the log.
 */
object Eagle {

    @JvmStatic
    fun downloadImageFail(key: String, url: String) {
        FunLog.w("[funStore] >> Eagle::downloadImageFail > key: {0}, url: {1}", key, url)
    }
}
