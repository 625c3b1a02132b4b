package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import android.widget.LinearLayout;

import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.common.view.impl.KGPayChannelView;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.impl.views.TriggerTabGroupView;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.KGWindowManager;
import com.obterex.popupuniversal.PopupUniversalSDK;
import com.obterex.popupuniversal.views.FPH5View;
import com.obterex.st.region.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.EventPopupBackend;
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
        eventPopups();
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

    /**
     * The game's calls to the universal event popups, against the stand-in event backend. The
     * WebView here runs no JavaScript, so the page's fph5:// navigations (its bi_track on load, its
     * "Go" and "Close" links) are read from the served page and handed to the WebView's client as
     * the WebView would.
     */
    private void eventPopups() throws Exception {
        class Page {
            WebView web() {
                ViewGroup content = activity.findViewById(android.R.id.content);
                View last = content.getChildAt(content.getChildCount() - 1);
                return last instanceof FPH5View ? ((FPH5View) last).getWebView() : null;
            }

            String url() {
                return web() == null ? "none" : Shadows.shadowOf(web()).getLastLoadedUrl();
            }

            void call(String function) throws Exception {
                String html;
                try (InputStream in = new URL(url()).openStream()) {
                    html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher m = Pattern.compile("fph5://" + function + "[^\"]*").matcher(html);
                m.find();
                System.out.println("   page navigates to " + m.group());
                web().getWebViewClient().shouldOverrideUrlLoading(web(), m.group());
                ShadowLooper.idleMainLooper();
            }
        }
        Page page = new Page();
        EventPopupBackend backend = EventPopupBackend.start();
        try {
            JSONObject config = new JSONObject().put("appId", backend.project()).put("baseUrl", backend.baseUrl())
                    .put("channel", "google").put("subChannel", "gp");
            System.out.println("   game calls initConfig " + config);
            PopupUniversalSDK.getInstance().initConfig(config, message -> System.out.println("   game message: " + message));
            waitForMain(1000);
            step("event popups initConfig", null);
            JSONObject event = new JSONObject().put("eventId", "daily_login").put("eventType", "login").put("lang", "en")
                    .put("accountId", "fp-10001").put("serverId", "3").put("roleId", "r-77");
            System.out.println("   game calls showEvent " + event);
            PopupUniversalSDK.getInstance().showEvent(event);
            waitForMain(1000);
            step("event popup shown", "page " + page.url());
            page.call("bi_track");
            page.call("event");
            step("event popup page calls", null);
            page.call("close");
            step("event popup closed", "next page " + page.url());
            System.out.println("   game calls closeAll");
            PopupUniversalSDK.getInstance().closeAll();
            ShadowLooper.idleMainLooper();
            step("event popups closeAll", "popup open: " + (page.web() != null));
        } finally {
            backend.stop();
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
