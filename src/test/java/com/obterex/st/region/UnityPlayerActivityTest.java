/*
 * Checks how the launcher activity handles notification extras. At launch it keeps "data" and
 * "gcm_message" for its getters without messaging the game. On a new intent it sends both to the
 * game through UnityPlayer.messages. When "from" and "google.message_id" are both present, it also
 * writes the message to the file given by MessageWriter.messageFile on another thread.
 * waitForMessageFile polls that file, because the write finishes after newIntent returns.
 */
package com.obterex.st.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.messaging.cpp.MessageWriter;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    @Before
    public void clearMessages() {
        // The message list is static, so each test starts it empty.
        UnityPlayer.messages.clear();
    }

    private static File waitForMessageFile(UnityPlayerActivity activity) throws InterruptedException {
        // Polls up to 50 times 20 ms, one second in all, until the file has content. It returns
        // the file even if it is still empty.
        File file = MessageWriter.messageFile(activity.getApplicationContext());
        // Written on its own thread: the file is there before its line is.
        for (int i = 0; i < 50 && file.length() == 0; i++) {
            Thread.sleep(20);
        }
        return file;
    }

    @Test
    public void notificationsReachTheGetterAndTheGame() throws Exception {
        Intent launch = new Intent().putExtra("data", "reward=1").putExtra("gcm_message", "{\"m\":1}");
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        UnityPlayerActivity activity = controller.get();
        assertEquals("reward=1", activity.getNotificationData());
        assertEquals("{\"m\":1}", activity.getGCMNotificationData());
        // Extras present at launch are only stored; nothing is sent to the game.
        assertTrue(UnityPlayer.messages.isEmpty());
        activity.clearNotificationData();
        // Clearing leaves an empty string rather than null.
        assertEquals("", activity.getNotificationData());

        controller.newIntent(new Intent().putExtra("data", "gift=2").putExtra("gcm_message", "{\"m\":2}")
                .putExtra("from", "sender-1").putExtra("google.message_id", "id-7"));
        // The local data goes to the game with a "data=" prefix; the GCM JSON goes unchanged,
        // through methods named as shown.
        assertEquals("Bridge.ReceiveLocalNotificaitonData(data=gift=2)", UnityPlayer.messages.get(0));
        assertEquals("Bridge.ReceiveGCMNotificaitonData({\"m\":2})", UnityPlayer.messages.get(1));
        String written = new String(Files.readAllBytes(waitForMessageFile(activity).toPath()));
        // The file stores the sender as "from", the message id as "message_id", and the data value
        // itself.
        assertTrue(written, written.contains("\"from\":\"sender-1\"") && written.contains("\"message_id\":\"id-7\""));
        assertTrue(written, written.contains("\"gift=2\""));
    }

    @Test
    public void emptyExtrasSendAndKeepNothing() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, new Intent()).setup();
        // With no extras the getter returns null, and an empty "data" extra later sends nothing.
        assertNull(controller.get().getNotificationData());
        controller.newIntent(new Intent().putExtra("data", ""));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void messageWithoutSenderOrIdIsNotWritten() throws Exception {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // An intent with only a message id and one with only a sender are both still sent to the
        // game, two messages in all, but neither is written.
        controller.newIntent(new Intent().putExtra("data", "x").putExtra("google.message_id", "id-1"));
        controller.newIntent(new Intent().putExtra("data", "y").putExtra("from", "sender-1"));
        // The sleep gives the writer thread time to run, so a missing file can't just be a late
        // write.
        Thread.sleep(200);
        assertEquals(2, UnityPlayer.messages.size());
        assertFalse(MessageWriter.messageFile(controller.get()).exists());
    }
}
