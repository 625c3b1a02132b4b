package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import android.widget.LinearLayout;

import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.common.view.impl.KGPayChannelView;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.impl.views.TriggerTabGroupView;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.KGWindowManager;
import com.obterex.st.region.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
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
import java.util.concurrent.TimeUnit;

import backend.GiftStoreBackend;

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
        giftStoreCore();
        funStore();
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

    /** The game's calls to the gift store, against the stand-in store backend. */
    private void giftStoreCore() throws Exception {
        GiftStoreBackend backend = GiftStoreBackend.start();
        try {
            JSONObject userInfo = new JSONObject().put("uid", "10001").put("server_id", "3").put("diamond", 120).put("lang", "en");
            String config = new JSONObject().put("baseUrl", backend.baseUrl()).put("supportPayChannel", new JSONArray().put("wechat").put("alipay"))
                    .put("userInfo", userInfo.toString()).toString();
            KGGiftStore.get().initWithConfig(config, response -> System.out.println("   game callback: " + response));
            waitForMain(2000);
            step("gift store initWithConfig", null);
            gameMessage("ready", null);
            waitForMain(2000);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            step("gift store ready", "resource version " + SPUtil.getStr(null, KGGiftStore.KEY_RESOURCE_VERSION));

            gameMessage("setAppStoreIapList", new JSONObject().put("iapConfig", new JSONArray().put(new JSONObject()
                    .put("product_id", "gs.pack.499").put("price", "4.99").put("currency", "USD").put("formattedPrice", "$4.99"))));
            gameMessage("setGoldCount", new JSONObject().put("goldCount", "5000").put("diamond", 80));
            gameMessage("updateUserInfo", new JSONObject().put("userInfo", new JSONObject().put("uid", "10001").put("vip", 5)));
            waitForMain(1000);
            step("gift store game updates", "gold " + KGGiftStore.get().getConfig().getGoldCount());

            JSONObject push = new JSONObject().put("userInfo", userInfo);
            gameMessage("pushMessage", new JSONObject().put("cmd", "cms_backend_push").put("payload", new JSONObject(push.toString()).put("type", 1)));
            gameMessage("pushMessage", new JSONObject().put("cmd", "cms_backend_push").put("payload",
                    new JSONObject(push.toString()).put("type", 3).put("window_id", "202").put("activity_id", "2002")));
            gameMessage("pushMessage", new JSONObject().put("cmd", "payment_success").put("payload", new JSONObject().put("is_cms", 0)));
            waitForMain(1000);
            step("gift store server pushes", null);
            gameMessage("pushMessage", new JSONObject().put("cmd", "cms_backend_push").put("payload",
                    new JSONObject(push.toString()).put("type", 2).put("trigger_id", "303")));
            waitForMain(1000);
            step("gift store trigger push", "trigger pop-up open: " + (KGWindowManager.getNativeWindow(TriggerTabGroupView.class) != null));
            KGWindowManager.closeWindow(KGViewGroup.class);
        } finally {
            backend.stop();
        }
    }

    /** The pay-store bridge: the game sets its object, inits (art from the image host, then the default art) and calls the dialog. */
    private void funStore() throws Exception {
        cdn.ImageServer images = cdn.ImageServer.start();
        try {
            com.obterex.sdk.pay.fun_store.bridge.UBridge.setGameObjectName("FunStoreBridge");
            JSONObject config = new JSONObject().put("baseUrl", "https://pay.example.test/store").put("project", "p7")
                    .put("source", "android").put("openId", "o-1").put("uid", 10001).put("accountId", "a-9").put("lang", "en")
                    .put("enable", true).put("popupMsg", "You are leaving the game for the web store.").put("theme", 1)
                    .put("img", new JSONObject().put("bg", images.url("bg.png")).put("close", images.url("close.png"))
                            .put("gift_icon", images.url("gift_icon.png")).put("store_box", images.url("store_box.png"))
                            .put("third_pay_box", images.url("third_pay_box.png")));
            System.out.println("   game calls UBridge.init " + config);
            com.obterex.sdk.pay.fun_store.bridge.UBridge.init(config.toString());
            waitForMain(1500);
            com.obterex.sdk.pay.fun_store.bridge.UBridge.callSdk("{\"productId\":\"gem.499\"}");
            waitForMain(1000);
            android.view.ViewGroup content = activity.findViewById(android.R.id.content);
            android.view.ViewGroup store = (android.view.ViewGroup) content.getChildAt(content.getChildCount() - 1);
            android.view.ViewGroup dialog = (android.view.ViewGroup) store.getChildAt(0);
            step("fun store dialog with downloaded art", null);
            ((android.view.ViewGroup) dialog.getChildAt(2)).getChildAt(1).performClick();
            waitForMain(500);
            step("fun store web store card tapped", "tips shown: " + (store.getChildCount() == 2));
            ((android.view.ViewGroup) ((android.view.ViewGroup) store.getChildAt(1)).getChildAt(0)).getChildAt(1).performClick();
            Intent opened = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            step("fun store tips OK", "the system opens " + opened.getAction() + " " + opened.getData());

            config.remove("img");
            config.put("theme", 0);
            System.out.println("   game calls UBridge.init " + config);
            com.obterex.sdk.pay.fun_store.bridge.UBridge.init(config.toString());
            com.obterex.sdk.pay.fun_store.bridge.UBridge.callSdk("{\"productId\":\"gem.499\"}");
            waitForMain(500);
            store = (android.view.ViewGroup) content.getChildAt(content.getChildCount() - 1);
            dialog = (android.view.ViewGroup) store.getChildAt(0);
            step("fun store dialog with default art", null);
            ((android.view.ViewGroup) dialog.getChildAt(2)).getChildAt(0).performClick();
            step("fun store app store card tapped", null);
            com.obterex.sdk.pay.fun_store.bridge.UBridge.callSdk("{\"productId\":\"gem.99\"}");
            store = (android.view.ViewGroup) content.getChildAt(content.getChildCount() - 1);
            ((android.view.ViewGroup) store.getChildAt(0)).getChildAt(1).performClick();
            step("fun store closed", null);
        } finally {
            images.stop();
        }
    }

    private static void gameMessage(String method, JSONObject parameters) throws Exception {
        JSONObject message = new JSONObject().put("method", method);
        if (parameters != null) {
            message.put("parameters", parameters);
        }
        System.out.println("   game sends " + message);
        KGGiftStore.get().sendMessageToSdk(message);
    }

    /** Lets the SDK's network answers arrive on the main thread for a while. */
    private static void waitForMain(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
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
