package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.widget.LinearLayout;

import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.common.view.impl.KGPayChannelView;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.impl.adapter.GiftPackageHolder;
import com.lorlabex.giftstore.impl.views.TriggerTabGroupView;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.widget.KGMaskView;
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

import androidx.recyclerview.widget.RecyclerView;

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
    private GiftStoreBackend backend;

    @Test
    public void run() throws Exception {
        try {
            launcherNotifications();
            payChannelChooser();
            giftStoreCore();
            giftStorePopups();
        } finally {
            if (backend != null) {
                backend.stop();
            }
        }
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
        backend = GiftStoreBackend.start();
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
    }

    /**
     * The store's pop-ups: a trigger pop-up by event id (tabs, "!", a purchase the game cancels), the
     * page pop-up of the page last open in the store (a purchase that fails, then a claim), and a
     * fired trigger pushed by the server.
     */
    private void giftStorePopups() throws Exception {
        JSONArray iaps = new JSONArray();
        for (String price : new String[]{"0.99", "4.99", "9.99", "19.99"}) {
            iaps.put(new JSONObject().put("product_id", "gs.pack." + price.replace(".", "")).put("price", price)
                    .put("currency", "USD").put("formattedPrice", "$" + price));
        }
        gameMessage("setAppStoreIapList", new JSONObject().put("iapConfig", iaps));
        JSONObject track = new JSONObject().put("bi_track_key", "host");
        gameMessage("showGiftStoreWindowExt", new JSONObject(track.toString()).put("type", "trigger").put("event_id", "level_up"));
        waitForMain(500);
        TriggerTabGroupView trigger = KGWindowManager.getNativeWindow(TriggerTabGroupView.class);
        step("trigger pop-up by event", "tabs " + texts(trigger, TextView.class));
        find(trigger, v -> v instanceof TextView && "Level-up bonus".contentEquals(((TextView) v).getText())).performClick();
        waitForMain(500);
        step("trigger pop-up second tab", null);
        GiftPackageHolder card = (GiftPackageHolder) ((RecyclerView) find(trigger, v -> v instanceof RecyclerView)).findViewHolderForAdapterPosition(0);
        card.alertIcon.performClick();
        waitForMain(300);
        step("trigger pop-up description", null);
        card = (GiftPackageHolder) ((RecyclerView) find(trigger, v -> v instanceof RecyclerView)).findViewHolderForAdapterPosition(0);
        card.descCloseButton.performClick();
        waitForMain(300);
        buy(card.buyText, "cancelPay");
        step("trigger pop-up purchase cancelled", "pop-up open: " + trigger.isAttachedToWindow());
        find(trigger, v -> v instanceof ImageView && v.getParent().getParent() == trigger).performClick();
        step("trigger pop-up closed", "open windows: " + KGWindowManager.getNativeWindowCount());

        for (String windowId : new String[]{"101", "203"}) {
            gameMessage("showGiftStoreWindowExt", new JSONObject(track.toString()).put("type", "mall").put("window_id", windowId));
            waitForMain(1000);
            gameMessage("closeGiftStore", null);
            gameMessage("showPopupWindow", track);
            waitForMain(1500);
            GiftPopViewBase pop = KGWindowManager.getNativeWindow(GiftPopViewBase.class);
            step("page pop-up " + windowId, pop.getClass().getSimpleName() + " " + texts(pop, TextView.class));
            if ("101".equals(windowId)) {
                buy(find(pop, v -> v != pop && v.hasOnClickListeners() && texts(v, TextView.class).contains("$")), "payFailed");
                step("page pop-up purchase failed", "pop-up open: " + pop.isAttachedToWindow());
            } else {
                find(pop, v -> v != pop && v.hasOnClickListeners() && texts(v, TextView.class).contains("Free")).performClick();
                waitForMain(1500);
                step("page pop-up claimed", "pop-up open: " + pop.isAttachedToWindow() + ", claims " + backend.claims() + ", " + texts(pop, TextView.class));
            }
            pop.closeCurrentWindow();
        }

        gameMessage("pushMessage", new JSONObject().put("cmd", "cms_backend_push").put("payload", new JSONObject()
                .put("userInfo", new JSONObject().put("uid", "10001")).put("type", 2).put("trigger_id", "302")));
        waitForMain(1000);
        TriggerTabGroupView pushed = KGWindowManager.getNativeWindow(TriggerTabGroupView.class);
        step("trigger push", "trigger pop-up " + (pushed == null ? "closed" : "open: " + texts(pushed, TextView.class)));
        KGWindowManager.closeWindow(KGViewGroup.class);
    }

    /** Taps a buy button and the first pay channel offered; the game answers the purchase request. */
    private void buy(View button, String answer) throws Exception {
        button.performClick();
        waitForMain(1000);
        KGPayChannelView chooser = KGWindowManager.getNativeWindow(KGPayChannelView.class);
        if (chooser != null) {
            ((LinearLayout) chooser.getChildAt(1)).getChildAt(0).performClick();
            waitForMain(300);
        }
        step("purchase asked of the game", "pay-wait mask open: " + (KGWindowManager.getNativeWindow(KGMaskView.class) != null));
        gameMessage(answer, null);
        waitForMain(300);
    }

    /** The first view under root (root included) that the test accepts. */
    private static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown views of this type under root, in order. */
    private static String texts(View root, Class<? extends TextView> type) {
        StringBuilder sb = new StringBuilder();
        find(root, v -> {
            if (type.isInstance(v) && v.isShown() && ((TextView) v).getText().length() > 0) {
                sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
            }
            return false;
        });
        return sb.toString();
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
