/*
 * Supplies the image URLs, colours and sizes for the store dialog. The constructor builds bundled
 * asset URLs from theme and orientation. Given a non-empty image JSON, it also starts five
 * downloads, and each success adds its URL to a second map. prepare must run before any accessor:
 * it picks the downloaded set only once it holds all nine keys, otherwise the bundled set, so
 * remote and bundled images are never mixed.
 */
package com.obterex.sdk.pay.fun_store.data

import android.graphics.Color
import android.util.SizeF

import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.utils.FunJson
import com.lorlabex.tools.imgloader.ImgLoader
import com.obterex.sdk.pay.fun_store.utils.Eagle

import org.json.JSONObject

class UIRes(
    imgJson: JSONObject? = null,
    theme: Int = 0,
    isLandscape: Boolean,
) {
    /**
     * Bundled URLs for all nine keys; its size is the target prepare compares against.
     */
    private val defRes: MutableMap<String, String>
    /**
     * Starts with the four keys that are never downloaded, so it reaches nine only when all five
     * downloads succeed.
     */
    private var imgRes: MutableMap<String, String>? = null

    /**
     * Null until prepare runs, so any accessor called earlier throws a NullPointerException.
     */
    private var current: Map<String, String>? = null

    val uiColor: UIColor
    val uiSize: UISize

    init {
        // Example: theme 1 in landscape gives dlg_bg_hor_1.png and iap_box_hor_1.png; the logo and
        // gift icon ignore theme and orientation.
        val dir = if (isLandscape) "hor" else "ver"
        val selectNo = "android_asset://fun_store/select_no_$theme.png"
        val selectYes = "android_asset://fun_store/select_yes_$theme.png"
        val dlgTipsBg = "android_asset://fun_store/dlg_tips_bg_$theme.png"
        defRes = mutableMapOf(
            K_DLG_BG to "android_asset://fun_store/dlg_bg_${dir}_$theme.png",
            K_DLG_CLOSE to "android_asset://fun_store/dlg_close_$theme.png",
            K_GIFT_ICON to "android_asset://fun_store/gift_icon.png",
            K_IAP_BOX to "android_asset://fun_store/iap_box_${dir}_$theme.png",
            K_FUN_STORE_BOX to "android_asset://fun_store/fun_store_box_${dir}_$theme.png",
            K_FUN_STORE_LOGO to "android_asset://fun_store/fun_store_logo.png",
            K_SELECT_NO to selectNo,
            K_SELECT_YES to selectYes,
            K_DLG_TIPS_BG to dlgTipsBg,
        )
        uiColor = UIColor(theme)
        uiSize = UISize()
        // An empty JSON leaves imgRes null, and prepare then keeps the defaults.
        if (imgJson != null && imgJson.length() > 0) {
            imgRes = mutableMapOf(
                K_FUN_STORE_LOGO to "android_asset://fun_store/fun_store_logo.png",
                K_SELECT_NO to selectNo,
                K_SELECT_YES to selectYes,
                K_DLG_TIPS_BG to dlgTipsBg,
            )
            FunLog.d("UIRes::<init> start download image...")
            download(K_DLG_BG, FunJson.optString(imgJson, "bg"))
            download(K_DLG_CLOSE, FunJson.optString(imgJson, "close"))
            download(K_GIFT_ICON, FunJson.optString(imgJson, "gift_icon"))
            download(K_IAP_BOX, FunJson.optString(imgJson, "store_box"))
            download(K_FUN_STORE_BOX, FunJson.optString(imgJson, "third_pay_box"))
        }
    }

    // Downloaded images are used only when every key has been downloaded.
    fun prepare() {
        // The choice is fixed at call time; downloads finishing later change nothing until prepare
        // is called again.
        current = if (imgRes?.size == defRes.size) imgRes else defRes
    }

    fun bg() = current!![K_DLG_BG]
    fun close() = current!![K_DLG_CLOSE]
    fun giftIcon() = current!![K_GIFT_ICON]
    fun iapBox() = current!![K_IAP_BOX]
    fun funStoreBox() = current!![K_FUN_STORE_BOX]
    fun funStoreLogo() = current!![K_FUN_STORE_LOGO]
    fun selectNo() = current!![K_SELECT_NO]
    fun selectYes() = current!![K_SELECT_YES]

    fun dlgTipsBg() = current!![K_DLG_TIPS_BG]

    private fun download(key: String, url: String?) {
        // A missing or blank entry skips its key, which keeps imgRes below nine and forces the
        // defaults.
        if (url.isNullOrBlank()) return
        ImgLoader.load(url).asFile().into { file, _ ->
            if (file == null || !file.exists() || !file.isFile || file.length() <= 0) {
                Eagle.downloadImageFail(key, url)
            } else {
                // The accessors return the remote URL, not the cached file path.
                imgRes!![key] = url
                FunLog.v("[funStore] >> UIRes::download > done, $key: $url")
            }
        }
    }

    companion object {
        /**
         * These are map keys only; the JSON uses other names, e.g. iapBox comes from store_box.
         */
        const val K_DLG_BG = "bg"
        const val K_DLG_CLOSE = "close"
        const val K_GIFT_ICON = "giftIcon"
        const val K_IAP_BOX = "iapBox"
        const val K_FUN_STORE_BOX = "funStoreBox"
        const val K_FUN_STORE_LOGO = "funStoreLogo"
        const val K_SELECT_NO = "selectNo"
        const val K_SELECT_YES = "selectYes"
        const val K_DLG_TIPS_BG = "dlgTipsBg"
    }

    /**
     * Theme 0 gives the dark text palette and any other value gives white text; button colours are
     * shared.
     */
    class UIColor(theme: Int) {
        val normal: Int
        val funStoreTips: Int
        val funStoreContent: Int
        val dlgTipsBtnBg: Int = Color.rgb(0xff, 0x5e, 0x0f)
        val dlgTipsBtnYesText: Int = Color.rgb(0xff, 0xff, 0xff)
        val dlgTipsMsg: Int

        init {
            if (theme == 0) {
                normal = Color.rgb(0x67, 0x36, 0x00)
                funStoreTips = Color.argb(0x99, 0x96, 0x54, 0x0c)
                funStoreContent = Color.rgb(0xff, 0x5e, 0x0f)
                dlgTipsMsg = Color.rgb(0x67, 0x36, 0x00)
            } else {
                normal = Color.rgb(0xff, 0xff, 0xff)
                funStoreTips = Color.argb(0x99, 0xff, 0xff, 0xff)
                funStoreContent = Color.rgb(0xff, 0x5e, 0x0f)
                dlgTipsMsg = Color.rgb(0xff, 0xff, 0xff)
            }
        }
    }

    /**
     * Fixed dimensions chosen by orientation, returned without scaling.
     */
    class UISize {
        fun dlgView(isLandscape: Boolean): SizeF {
            return if (isLandscape) SizeF(1140f, 700f) else SizeF(980f, 1210f)
        }

        fun iapCard(isLandscape: Boolean): SizeF {
            return if (isLandscape) SizeF(520f, 394f) else SizeF(884f, 400f)
        }

        fun funStoreCard(isLandscape: Boolean): SizeF {
            return if (isLandscape) SizeF(520f, 394f) else SizeF(884f, 444f)
        }

        val cardTextMargin = 20f

        fun closeSize(isLandscape: Boolean) = if (isLandscape) 54f else 60f
        fun closeMarginTop(isLandscape: Boolean) = if (isLandscape) 30f else 38f
        fun closeMarginEnd(isLandscape: Boolean) = if (isLandscape) 40f else 48f

        fun titleMarginStart(isLandscape: Boolean) = if (isLandscape) 40f else 48f
        fun titleMarginTop(isLandscape: Boolean) = if (isLandscape) 25f else 30f
    }

}
