package com.obterex.sdk.pay.fun_store

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri

import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.utils.FunJson
import com.obterex.sdk.pay.fun_store.data.Config
import com.obterex.sdk.pay.fun_store.data.UIRes
import com.obterex.sdk.pay.fun_store.view.FunStoreView
import com.unity3d.player.UnityPlayer

import org.json.JSONObject

/**
 * The pay store: before a purchase the game lets the player choose between the app store and the
 * web store. Every answer goes to the callback given to initSdk, as
 * {"type":"init"|"callSdk","code":0 (else an error),"msg":..,"data":..}; callSdk's data is the
 * game's own data plus "action": "iap" (pay in the app store), "funStore" (the web store was
 * opened, "url") or "close".
 *
 * initSdk's config: baseUrl (the web store page), project, source, openId, uid, accountId, lang,
 * enable, popupMsg (the tips shown before leaving for the web store), openType, primaryColor
 * ("#rrggbb"), theme (0 or 1) and img (the URLs of bg, close, gift_icon, store_box, third_pay_box).
 */
class FunStore private constructor() {

    private var config: Config? = null
    private var callback: ((JSONObject) -> Unit)? = null
    private var view: FunStoreView? = null

    fun initSdk(json: JSONObject?, callback: (JSONObject) -> Unit) {
        this.callback = callback
        val jo = json ?: JSONObject()
        val baseUrl = FunJson.optString(jo, "baseUrl")
        if (baseUrl.isEmpty()) {
            config = null
            send(TYPE_INIT, 1, "baseUrl is empty", null)
            return
        }
        val orientation = UnityPlayer.currentActivity?.resources?.configuration?.orientation
        config = Config(
            baseUrl = baseUrl,
            project = FunJson.optString(jo, "project"),
            source = FunJson.optString(jo, "source"),
            openId = FunJson.optString(jo, "openId"),
            uid = jo.optLong("uid"),
            accountId = FunJson.optString(jo, "accountId"),
            lang = FunJson.optString(jo, "lang"),
            enable = jo.optBoolean("enable"),
            popupMsg = FunJson.optString(jo, "popupMsg").ifEmpty { null },
            openType = FunJson.optString(jo, "openType").ifEmpty { null },
            primaryColor = color(FunJson.optString(jo, "primaryColor")),
            uiRes = UIRes(jo.optJSONObject("img"), jo.optInt("theme"), orientation != Configuration.ORIENTATION_PORTRAIT),
        )
        FunLog.i("[funStore] >> FunStore::initSdk > {0}", config)
        send(TYPE_INIT, 0, "success", null)
    }

    /** Shows the choice dialog; with the store off (or no init) the game is told at once to pay in the app store. */
    fun callSdk(json: JSONObject?) {
        val data = json ?: JSONObject()
        val cfg = config
        val activity = UnityPlayer.currentActivity
        if (cfg == null || !cfg.enable || activity == null) {
            answer(data, ACTION_IAP, 0, if (cfg == null) "not initialized" else if (!cfg.enable) "disabled" else "no activity")
            return
        }
        if (view?.let { it.parent != null && it.context === activity } == true) {
            FunLog.w("[funStore] >> FunStore::callSdk > the dialog is already open")
            return
        }
        cfg.uiRes.prepare()
        view = FunStoreView(activity, cfg) { action ->
            view = null
            if (action == ACTION_FUN_STORE) {
                val url = webStoreUrl(cfg)
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    answer(FunJson.toJObject(data.toString()).put("url", url), action, 0, "")
                } catch (e: ActivityNotFoundException) {
                    FunLog.e("[funStore] >> FunStore::callSdk > no app opens {0}", url, e)
                    answer(data, action, 1, "no app opens the web store")
                }
            } else {
                answer(data, action, 0, "")
            }
        }.also { it.show() }
    }

    private fun webStoreUrl(cfg: Config): String {
        val builder = Uri.parse(cfg.baseUrl).buildUpon()
            .appendQueryParameter("project", cfg.project)
            .appendQueryParameter("source", cfg.source)
            .appendQueryParameter("openId", cfg.openId)
            .appendQueryParameter("uid", cfg.uid.toString())
            .appendQueryParameter("accountId", cfg.accountId)
            .appendQueryParameter("lang", cfg.lang)
        cfg.openType?.let { builder.appendQueryParameter("openType", it) }
        return builder.build().toString()
    }

    private fun answer(data: JSONObject, action: String, code: Int, msg: String) {
        send(TYPE_CALL_SDK, code, msg, FunJson.toJObject(data.toString()).put("action", action))
    }

    private fun send(type: String, code: Int, msg: String, data: JSONObject?) {
        val jo = JSONObject().put("type", type).put("code", code).put("msg", msg)
        FunJson.put(jo, "data", data)
        val cb = callback
        if (cb == null) {
            FunLog.w("[funStore] >> FunStore::send > no callback, dropped: {0}", jo)
        } else {
            cb(jo)
        }
    }

    companion object {
        const val TYPE_INIT = "init"
        const val TYPE_CALL_SDK = "callSdk"
        const val ACTION_IAP = "iap"
        const val ACTION_FUN_STORE = "funStore"
        const val ACTION_CLOSE = "close"

        private val INSTANCE = FunStore()

        @JvmStatic
        fun get(): FunStore = INSTANCE

        private fun color(text: String): Int = try {
            if (text.isEmpty()) 0 else Color.parseColor(text)
        } catch (e: IllegalArgumentException) {
            0
        }
    }
}
