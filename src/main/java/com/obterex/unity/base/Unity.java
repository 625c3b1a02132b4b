/*
 * Reaches the Unity player class by reflection, so this code needs no direct dependency on it. It
 * returns null or false when that class or member is absent.
 */
package com.obterex.unity.base;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;

public class Unity {

    public static Unity Inst = new Unity();
    public Activity activity = null;
    private Unity() {}

    /**
     * Caches the player's currentActivity after the first successful lookup; while the lookup
     * fails or yields null, it is retried on each call.
     */
    public Activity getActivity() {
        if (activity == null) {
            Class<?> classtype = null;
            try {
                classtype = Class.forName("com.unity3d.player.UnityPlayer");
                activity = (Activity) classtype.getDeclaredField("currentActivity").get(classtype);
            } catch (ClassNotFoundException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }

        return activity;
    }

    // 是否需要切换到Unity的主线程？
    public boolean call(String gameObject, String funcName, String param) {
        // The receiver argument is ignored because the method is static. Any reflection failure,
        // including an exception thrown inside the call, makes this return false.
        try {
            Class<?> unityPlayerClz = Class.forName("com.unity3d.player.UnityPlayer");
            unityPlayerClz.getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(unityPlayerClz, gameObject, funcName, param);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }

        return false;
    }
}
