package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.impl.views.ClaimButton;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.impl.views.GiftPopupView;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.tools.widget.KGMaskView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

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
            giftStoreWindow();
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
                .put("product_id", "gs.pack.499").put("price", "4990000").put("currency", "USD").put("formattedPrice", "$4.99"))));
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
     * The store window as a player uses it: tabs, an item's tip, the title bar's mall-type switch
     * and "+", the store opened at a tab by window_id and by window_key, buying (the host answers
     * as an unpaid billing service does: payFailed, then cancelPay), claims, each activity page's
     * buy or claim button, then closeGiftStore.
     */
    private void giftStoreWindow() throws Exception {
        // The visible views under root, breadth first, that pass the test.
        BiFunction<View, Predicate<View>, List<View>> find = (root, test) -> {
            List<View> found = new ArrayList<>();
            Deque<View> todo = new ArrayDeque<>(Collections.singletonList(root));
            while (!todo.isEmpty()) {
                View view = todo.poll();
                if (view.getVisibility() == View.VISIBLE) {
                    if (test.test(view)) {
                        found.add(view);
                    }
                    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                        todo.add(((ViewGroup) view).getChildAt(i));
                    }
                }
            }
            return found;
        };
        Supplier<View> store = () -> KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
        Function<String, View> label = text -> find.apply(store.get(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).get(0);
        // A player's tap on the screen, half a second after the last one (the store takes no
        // second tap within 400 ms).
        BiConsumer<Float, Float> tapAt = (x, y) -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            long now = SystemClock.uptimeMillis();
            View decor = activity.getWindow().getDecorView();
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper();
        };
        Consumer<View> tap = view -> {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            tapAt.accept(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        };
        // Taps the store's tab at this position, scrolled into view first.
        IntConsumer openTab = position -> {
            RecyclerView tabs = (RecyclerView) find.apply(store.get(), v -> v instanceof RecyclerView).get(0);
            tabs.scrollToPosition(position);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            tap.accept(tabs.findViewHolderForAdapterPosition(position).itemView);
        };
        Supplier<String> tab = () -> {
            List<GiftWindow> pages = KGGiftStore.get().getConfig().getPageList();
            return "on tab " + pages.get(KGGiftStore.get().getConfig().selectedIndex).title
                    + ", tabs lit: " + pages.stream().filter(page -> page.flag).count();
        };
        Supplier<KGPayChannelView> chooser = () -> KGWindowManager.getNativeWindow(KGPayChannelView.class);
        Supplier<Boolean> waiting = () -> KGWindowManager.getNativeWindow(KGMaskView.class) != null;

        // The game's app store has listed its products: price in micros, the text shown, diamonds.
        String[][] products = {{"gs.pack.099", "990000", "$0.99", "100"}, {"gs.pack.499", "4990000", "$4.99", "500"},
                {"gs.pack.999", "9990000", "$9.99", "1000"}, {"gs.pack.1999", "19990000", "$19.99", "2000"},
                {"gs.pack.4999", "49990000", "$49.99", "5000"}, {"gs.fund", "9990000", "$9.99", "1000"}, {"gs.card", "4990000", "$4.99", "500"}};
        JSONArray iaps = new JSONArray();
        for (String[] product : products) {
            iaps.put(new JSONObject().put("product_id", product[0]).put("price", product[1]).put("currency", "USD")
                    .put("formattedPrice", product[2]).put("diamond", product[3]));
        }
        gameMessage("setAppStoreIapList", new JSONObject().put("iapConfig", iaps));
        JSONObject userInfo = new JSONObject().put("uid", "10001").put("server_id", "3").put("diamond", 120).put("lang", "en");
        gameMessage("mall", new JSONObject().put("userInfo", userInfo).put("bi_track_key", "store_icon").put("mall_type_switch_open", true));
        waitForMain(1500);
        step("gift store opened", tab.get());

        // The first card's items: gold has a tip of its own; the speed-up's tip is the game's.
        List<View> icons = find.apply(store.get(), v -> v instanceof GiftIconView);
        tap.accept(icons.get(0));
        step("gift store item tip", "tip open: " + (KGWindowManager.getNativeWindow(GiftPopupView.class) != null));
        tapAt.accept(300f, 600f);
        tap.accept(icons.get(1));
        step("gift store item with the game's tip", "tip open: " + (KGWindowManager.getNativeWindow(GiftPopupView.class) != null));
        openTab.accept(2);
        waitForMain(500);
        step("gift store tab switched", tab.get());

        View switcher = (View) label.apply("Diamonds").getParent();
        tap.accept(switcher);
        step("gift store mall type switched", "diamond mode: " + KGGiftStore.get().getConfig().isSingleMallMode());
        View diamonds = (View) label.apply(String.valueOf(KGGiftStore.get().getConfig().deadline)).getParent();
        tap.accept(find.apply(diamonds, View::hasOnClickListeners).get(0));
        step("gift store plus tapped", null);
        tap.accept(switcher);
        step("gift store mall type switched back", "diamond mode: " + KGGiftStore.get().getConfig().isSingleMallMode());

        gameMessage("closeGiftStore", null);
        gameMessage("showGiftStoreWindowExt", new JSONObject().put("type", "mall").put("window_id", 205).put("bi_track_key", "event_banner"));
        waitForMain(1000);
        step("gift store at window_id 205", tab.get());
        gameMessage("closeGiftStore", null);
        gameMessage("showGiftStoreWindowExt", new JSONObject().put("type", "mall").put("go_to_type", "2").put("window_key", "growth_fund"));
        waitForMain(1000);
        step("gift store at window_key growth_fund", tab.get());

        // Buying: the product check, the pay channel, the pay-wait mask and the request to the game,
        // which answers as an unpaid billing service.
        openTab.accept(0);
        waitForMain(500);
        tap.accept(label.apply("$0.99"));
        waitForMain(1000);
        step("gift store pay channel chooser", "chooser open: " + (chooser.get() != null));
        tap.accept(((ViewGroup) chooser.get().getChildAt(1)).getChildAt(0));
        step("gift store purchase asked", "pay-wait mask open: " + waiting.get());
        gameMessage("payFailed", null);
        waitForMain(300);
        step("gift store payFailed", "pay-wait mask open: " + waiting.get());
        openTab.accept(2);
        waitForMain(500);
        tap.accept(label.apply("$19.99"));
        waitForMain(1000);
        tap.accept(((ViewGroup) chooser.get().getChildAt(1)).getChildAt(1));
        gameMessage("cancelPay", null);
        waitForMain(300);
        step("gift store cancelPay", "pay-wait mask open: " + waiting.get());

        // Claims: a free package and a growth-fund row; the store refreshes after each.
        openTab.accept(1);
        waitForMain(500);
        tap.accept(label.apply("Free"));
        waitForMain(1500);
        step("gift store free package claimed", "button reads Claimed: " + !find.apply(store.get(),
                v -> v instanceof TextView && "Claimed".contentEquals(((TextView) v).getText())).isEmpty());
        openTab.accept(11);
        waitForMain(500);
        tap.accept(label.apply("Claim"));
        waitForMain(1500);
        step("gift store growth fund row claimed", "claims: " + backend.claims());

        // Each activity page and its buy or claim button ("" for the empty optional package page).
        String[] buttons = {"$0.99", "box", "Free", "$0.99", "$0.99", "$0.99", "", "Free", "$9.99", "Claim", "Claim"};
        for (int i = 0; i < buttons.length; i++) {
            openTab.accept(3 + i);
            waitForMain(500);
            String page = KGGiftStore.get().getConfig().getPageList().get(3 + i).title;
            int claims = backend.claims().size();
            if (buttons[i].equals("box")) {
                tap.accept(find.apply(store.get(), v -> v instanceof ClaimButton).get(0));
            } else if (!buttons[i].isEmpty()) {
                tap.accept(label.apply(buttons[i]));
            }
            waitForMain(1500);
            List<String> claimed = backend.claims();
            String note = buttons[i].isEmpty() ? "an empty page, nothing to tap"
                    : claimed.size() > claims ? "claimed " + claimed.get(claimed.size() - 1) : "no claim";
            if (chooser.get() != null) {
                tap.accept(((ViewGroup) chooser.get().getChildAt(1)).getChildAt(0));
                note = "purchase asked with the pay-wait mask up (" + waiting.get() + "), answered payFailed";
                gameMessage("payFailed", null);
                waitForMain(300);
            }
            step("gift store page " + (3 + i) + " " + page, note);
        }
        gameMessage("closeGiftStore", null);
        waitForMain(300);
        step("gift store closed", "store open: " + (store.get() != null));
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
        // Layout animations (the store's cards slide and fade in) advance only as frames are drawn,
        // by the drawing time that the frame loop sets and decor.draw() leaves alone: a few frames,
        // 150 ms apart and each at the clock's time, bring them to where a device's screen shows them.
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        for (int frame = 0; frame < 3; frame++) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas(bmp));
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        }
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        bmp.eraseColor(Color.TRANSPARENT);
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
