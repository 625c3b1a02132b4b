/*
 * Bridges Unity and the store SDK. Unity names its receiving game object, then calls init with a
 * JSON config string. Each reply object from the SDK callback is sent back as a string to that
 * object's FunStoreCallback method, and callSdk forwards later JSON requests.
 */
package com.obterex.sdk.pay.fun_store.bridge

import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.utils.FunJson
import com.obterex.sdk.pay.fun_store.FunStore
import com.unity3d.player.UnityPlayer

object UBridge {
    private var mGoName: String? = null

    @JvmStatic
    fun setGameObjectName(goName: String) {
        mGoName = goName
    }

    @JvmStatic
    fun init(configStr: String) {
        FunStore.get().initSdk(FunJson.toJObject(configStr)) { jo ->
            val msg = jo.toString()
            FunLog.d("[funStore] >> UBridge::init > sendToUnity, msg: {0}", msg)
            // A failed send is logged and swallowed, so it never escapes into the SDK callback.
            try {
                UnityPlayer.UnitySendMessage(mGoName, "FunStoreCallback", msg)
            } catch (e: Throwable) {
                FunLog.e("[funStore] >> UBridge::init > back data to unity fail", e)
            }
        }
    }

    @JvmStatic
    fun callSdk(dataJson: String) {
        FunStore.get().callSdk(FunJson.toJObject(dataJson))
    }
}
