/*
 * Holds store settings: endpoint, project and user identity, language, enable flag, optional
 * popup, colour and UI resources.
 */
package com.obterex.sdk.pay.fun_store.data

data class Config(
    val baseUrl: String,
    val project: String,
    val source: String,
    val openId: String,
    val uid: Long,
    val accountId: String,
    val lang: String,
    val enable: Boolean,
    val popupMsg: String? = null,
    val openType: String? = null,
    val primaryColor: Int = 0,
    val uiRes: UIRes,
) {

}
