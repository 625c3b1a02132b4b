/*
 * Receives notification launches for a Unity activity. Extras on the launching intent are kept in
 * two fields that the game can read and then clear. Extras on later intents are sent straight to a
 * Unity object named Bridge. A Firebase RemoteMessage built from those later extras is written on
 * a separate thread.
 */
package com.obterex.st.region;

import android.content.Intent;
import android.os.Bundle;

import com.obterex.mc.KGLifecycleUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.tools.KGLog;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends KGLifecycleUnityPlayerActivity {

    /**
     * These fields hold the launching intent's "data" and "gcm_message" extras. They are null when
     * those extras are absent, become empty after clearNotificationData, and are not updated by
     * onNewIntent.
     */
    protected String mNotificationData;
    protected String mGCMNotificationData;

    public String getNotificationData() {
        return mNotificationData;
    }

    public String getGCMNotificationData() {
        return mGCMNotificationData;
    }

    /**
     * Sets empty strings rather than null, so callers see "" after clearing and see null only when
     * the launch carried no such extra.
     */
    public void clearNotificationData() {
        mNotificationData = "";
        mGCMNotificationData = "";
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null && intent.getExtras().size() > 0) {
            Bundle extra = intent.getExtras();
            String data = extra.getString("data");
            // Null and empty values are skipped; this payload gets a "data=" prefix, while the
            // gcm_message value below is sent unchanged.
            if (data != null && !data.equalsIgnoreCase("")) {
                UnityPlayer.UnitySendMessage("Bridge", "ReceiveLocalNotificaitonData", "data=" + data);
            }
            String gcm_message = extra.getString("gcm_message");
            if (gcm_message != null && !gcm_message.equalsIgnoreCase("")) {
                UnityPlayer.UnitySendMessage("Bridge", "ReceiveGCMNotificaitonData", gcm_message);
            }

            final RemoteMessage message = new RemoteMessage(extra);
            // Only bundles that carry both a sender and a message id are written, and the write
            // runs on its own thread; a failure there is logged, not rethrown.
            if (message.getFrom() != null && message.getMessageId() != null) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MessageWriter.defaultInstance().writeMessage(getApplicationContext(), message, true, intent.getData());
                        } catch (Exception e) {
                            KGLog.w("[sdk-log]", "[UnityPlayerActivity|onNewIntent]==> write message failed", e);
                        }
                    }
                });
                t.start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                mNotificationData = extra.getString("data");
                mGCMNotificationData = extra.getString("gcm_message");
            }
        }
    }
}
