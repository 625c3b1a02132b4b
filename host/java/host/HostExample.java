package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import android.widget.LinearLayout;

import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.common.view.impl.KGPayChannelView;
import com.lorlabex.tools.KGWindowManager;
import com.obterex.st.region.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The host's part: Android starts the launcher activity, and the game makes its calls, module by
 * module. The Unity stand-in prints each message that reaches the game; this saves a picture of the screen after each
 * step under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1136dp-h640dp-land")
public class HostExample {

    private Activity activity;
    private int shots;

    @Test
    public void run() throws Exception {
        launcherNotifications();
        payChannelChooser();
    }

    /** The launcher activity, started from a notification, then tapped again while running. */
    private void launcherNotifications() throws Exception {
        Intent launch = new Intent().putExtra("data", "daily_reward=1").putExtra("gcm_message", "{\"title\":\"Welcome back\"}");
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        UnityPlayerActivity launcher = controller.get();
        activity = launcher;
        step("launch", "getNotificationData=" + launcher.getNotificationData()
                + " getGCMNotificationData=" + launcher.getGCMNotificationData());

        controller.newIntent(new Intent().putExtra("data", "gift_id=42").putExtra("gcm_message", "{\"title\":\"Gift\"}")
                .putExtra("from", "1234567890").putExtra("google.message_id", "0:1700000000%abc")
                .putExtra("campaign", "winter"));
        File file = MessageWriter.messageFile(launcher);
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(20);
        }
        step("notification tap", "message file: " + new String(Files.readAllBytes(file.toPath())).trim());
    }

    /** Another module shows the pay-channel chooser; the player taps a tile, then outside the tiles. */
    private void payChannelChooser() throws Exception {
        KGPayChannelView chooser = new KGPayChannelView().setPayChannel(Arrays.asList("wechat", "alipay"))
                .setOnClickItemListener(channel -> System.out.println("   pay channel chosen: " + channel));
        chooser.show();
        step("pay channel chooser", null);
        LinearLayout tiles = (LinearLayout) chooser.getChildAt(1);
        tiles.getChildAt(0).performClick();
        step("pay channel tile tapped", null);
        chooser.performClick();
        step("tap outside the tiles", "chooser open: " + (KGWindowManager.getNativeWindow(KGPayChannelView.class) != null));
    }

    /** Ends a step: runs what the main thread has due, prints the step and saves the screen. */
    private void step(String name, String note) throws Exception {
        ShadowLooper.idleMainLooper();
        System.out.println("== " + name + (note == null ? "" : ": " + note));
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File out = new File(dir, String.format("%02d-%s.png", ++shots, name.replace(' ', '-')));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("   screen saved: " + out.getPath());
    }
}
