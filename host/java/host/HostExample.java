/*
 * Drives the SDK modules a game embeds through one Robolectric test, as a game and a player would
 * use them: JSON messages and bridge or singleton calls stand for the game, and clicks or touch
 * events dispatched to the decor view stand for the player. The steps run in a fixed order. The
 * first sets the activity field that every later step taps and draws, and giftStoreCore starts the
 * backend and initializes the store that the two store steps after it reuse. Each module that
 * needs a network gets its own local server, started at the top of its step and stopped in a
 * finally block. After every step, step() drains the main looper, prints a line with an optional
 * note and writes a numbered PNG of the screen.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.internal.StandInScreen;
import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.common.view.impl.KGPayChannelView;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.impl.adapter.GiftPackageHolder;
import com.lorlabex.giftstore.impl.views.ClaimButton;
import com.lorlabex.giftstore.impl.views.GiftIconView;
import com.lorlabex.giftstore.impl.views.GiftPopupView;
import com.lorlabex.giftstore.impl.views.TriggerTabGroupView;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.privacy.impl.view.GlobalExitAppPopView;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;
import com.lorlabex.privacy.impl.view.KR_ExitAppPopView;
import com.lorlabex.privacy.view.SelectPrivacyAdapter;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.popupuniversal.PopupUniversalSDK;
import com.obterex.popupuniversal.views.FPH5View;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.ObterexFacebookHelper;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener2;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.st.region.UnityPlayerActivity;
import com.obterex.unity.fpc.FPCWebView;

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
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.EventPopupBackend;
import backend.GiftStoreBackend;

import web.GamePageServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: Android starts the launcher activity, and the game makes its calls, module by
 * module. The Unity stand-in prints each message that reaches the game; this saves a picture of the screen after each
 * step under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1136dp-h640dp-land")
public class HostExample {

    /**
     * Set once, by the launcher step, and read by every later step for its window's decor view;
     * step() dereferences it, so no step may print before the launcher activity exists.
     */
    private Activity activity;
    /**
     * Count of screens saved so far. It is pre-incremented in step(), so the first file is
     * numbered 01 and the files sort in the order the steps ran.
     */
    private int shots;
    /**
     * Held as a field rather than a local so that the finally block in run() can stop it even when
     * a later step throws; the store steps also read the claims it has recorded.
     */
    private GiftStoreBackend backend;

    @Test
    public void run() throws Exception {
        // Each step leaves state the next ones rely on: the launcher sets the activity, and
        // giftStoreCore starts the backend and configures the KGGiftStore singleton that
        // giftStoreWindow and giftStorePopups keep using.
        try {
            launcherNotifications();
            payChannelChooser();
            giftStoreCore();
            giftStoreWindow();
            giftStorePopups();
            accountPanel();
            privacyPopups();
            facebookHelper();
            fpcWebView();
            funStore();
            eventPopups();
        } finally {
            // The backend is null when a step before giftStoreCore fails, because it is only
            // started there.
            if (backend != null) {
                backend.stop();
            }
        }
    }

    /** The launcher activity, started from a notification, then tapped again while running. */
    private void launcherNotifications() throws Exception {
        // The step below prints what the activity's two notification getters return for this
        // launch intent.
        Intent launch = new Intent().putExtra("data", "daily_reward=1").putExtra("gcm_message", "{\"title\":\"Welcome back\"}");
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // decor view is attached and measured before the first screen is drawn.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        UnityPlayerActivity launcher = controller.get();
        activity = launcher;
        step("launch", "getNotificationData=" + launcher.getNotificationData()
                + " getGCMNotificationData=" + launcher.getGCMNotificationData());

        // newIntent delivers a second intent to the activity that is already running, as a tap on
        // a notification while the game is open does; it adds sender, message id and campaign
        // extras to the two seen at launch.
        controller.newIntent(new Intent().putExtra("data", "gift_id=42").putExtra("gcm_message", "{\"title\":\"Gift\"}")
                .putExtra("from", "1234567890").putExtra("google.message_id", "0:1700000000%abc")
                .putExtra("campaign", "winter"));
        // The message file is polled until it holds something, at most 100 times 20 ms, so about 2
        // s; after that its content is printed whatever it is.
        File file = MessageWriter.messageFile(launcher);
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(20);
        }
        step("notification tap", "message file: " + new String(Files.readAllBytes(file.toPath())).trim());
    }

    /** Another module shows the pay-channel chooser; the player taps a tile, then outside the tiles. */
    private void payChannelChooser() throws Exception {
        // The chooser gets two channels, and its listener prints the channel it reports.
        KGPayChannelView chooser = new KGPayChannelView().setPayChannel(Arrays.asList("wechat", "alipay"))
                .setOnClickItemListener(channel -> System.out.println("   pay channel chosen: " + channel));
        chooser.show();
        step("pay channel chooser", null);
        // Child 1 of the chooser is taken to be the row of tiles; the cast throws if the layout
        // differs, which ends the test here.
        LinearLayout tiles = (LinearLayout) chooser.getChildAt(1);
        tiles.getChildAt(0).performClick();
        step("pay channel tile tapped", null);
        // A click on the chooser view itself counts as a tap outside the tiles; the note reports
        // whether the window manager still holds a KGPayChannelView.
        chooser.performClick();
        step("tap outside the tiles", "chooser open: " + (KGWindowManager.getNativeWindow(KGPayChannelView.class) != null));
    }

    /** The game's calls to the gift store, against the stand-in store backend. */
    private void giftStoreCore() throws Exception {
        // The backend is started before the config is built, because the config carries its base
        // URL.
        backend = GiftStoreBackend.start();
        // The same user object is sent here inside the config, and copied later into the server
        // push payloads.
        JSONObject userInfo = new JSONObject().put("uid", "10001").put("server_id", "3").put("diamond", 120).put("lang", "en");
        // userInfo is passed as a JSON string inside the config, not as a nested object. The two
        // pay channels match the ones the chooser offers later.
        String config = new JSONObject().put("baseUrl", backend.baseUrl()).put("supportPayChannel", new JSONArray().put("wechat").put("alipay"))
                .put("userInfo", userInfo.toString()).toString();
        // The callback prints every response the store hands back to the game.
        KGGiftStore.get().initWithConfig(config, response -> System.out.println("   game callback: " + response));
        // This gives the store's init requests 2 s of wall-clock time for their answers to reach
        // the main looper.
        waitForMain(2000);
        step("gift store initWithConfig", null);
        gameMessage("ready", null);
        waitForMain(2000);
        // waitForMain idles only the tasks already due. This timed idle moves the looper clock 3 s
        // on, so tasks the store posted with a delay also run before the resource version is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The resource version is read back from shared preferences under the store's own key.
        step("gift store ready", "resource version " + SPUtil.getStr(null, KGGiftStore.KEY_RESOURCE_VERSION));

        // The price is in millionths of the currency unit: 4990000 / 1000000 = 4.99, which matches
        // formattedPrice "$4.99".
        gameMessage("setAppStoreIapList", new JSONObject().put("iapConfig", new JSONArray().put(new JSONObject()
                .put("product_id", "gs.pack.499").put("price", "4990000").put("currency", "USD").put("formattedPrice", "$4.99"))));
        gameMessage("setGoldCount", new JSONObject().put("goldCount", "5000").put("diamond", 80));
        gameMessage("updateUserInfo", new JSONObject().put("userInfo", new JSONObject().put("uid", "10001").put("vip", 5)));
        waitForMain(1000);
        // The note reads the gold count back from the store's config, to show whether setGoldCount
        // reached it.
        step("gift store game updates", "gold " + KGGiftStore.get().getConfig().getGoldCount());

        // Each payload below is made from push.toString(), so each is a fresh copy; adding type to
        // one never changes the others.
        JSONObject push = new JSONObject().put("userInfo", userInfo);
        // Two cms pushes follow, type 1 and then type 3 with window and activity ids, and after
        // them a payment_success push.
        gameMessage("pushMessage", new JSONObject().put("cmd", "cms_backend_push").put("payload", new JSONObject(push.toString()).put("type", 1)));
        gameMessage("pushMessage", new JSONObject().put("cmd", "cms_backend_push").put("payload",
                new JSONObject(push.toString()).put("type", 3).put("window_id", "202").put("activity_id", "2002")));
        gameMessage("pushMessage", new JSONObject().put("cmd", "payment_success").put("payload", new JSONObject().put("is_cms", 0)));
        waitForMain(1000);
        step("gift store server pushes", null);
        // The type 2 push names a trigger and gets a step of its own, so the step can report
        // whether a trigger pop-up opened.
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
        // The store is looked up again on each use, because closeGiftStore and
        // showGiftStoreWindowExt replace the window and a kept reference would point at a detached
        // view.
        Supplier<View> store = () -> KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
        // contentEquals compares against the view's CharSequence, so a styled text still matches
        // its plain string. get(0) takes the shallowest match and throws when none is visible,
        // which fails the step.
        Function<String, View> label = text -> findVisible(store.get(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).get(0);
        // A player's tap on the screen, half a second after the last one (the store takes no
        // second tap within 400 ms).
        BiConsumer<Float, Float> tapAt = (x, y) -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // The down and up events share a down time and are 50 ms apart, like one short tap.
            long now = SystemClock.uptimeMillis();
            View decor = activity.getWindow().getDecorView();
            // Touches are dispatched to the decor view rather than clicked on the view, so they go
            // through hit-testing and reach whichever view is on top at that point.
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper();
        };
        // The tap lands on the view's centre in window coordinates: a view at (100, 200) that is
        // 80 by 40 is tapped at (140, 220).
        Consumer<View> tap = view -> {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            tapAt.accept(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        };
        // Taps the store's tab at this position, scrolled into view first.
        IntConsumer openTab = position -> {
            // The first visible RecyclerView in the store is taken as the tab list.
            RecyclerView tabs = (RecyclerView) findVisible(store.get(), v -> v instanceof RecyclerView).get(0);
            // findViewHolderForAdapterPosition returns null for a position that has no bound view,
            // so the tab is scrolled in and the looper is run briefly to lay it out first.
            tabs.scrollToPosition(position);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            tap.accept(tabs.findViewHolderForAdapterPosition(position).itemView);
        };
        // Summarises the store state as the title of the selected page and the number of pages
        // whose flag is set.
        Supplier<String> tab = () -> {
            List<GiftWindow> pages = KGGiftStore.get().getConfig().getPageList();
            return "on tab " + pages.get(KGGiftStore.get().getConfig().selectedIndex).title
                    + ", tabs lit: " + pages.stream().filter(page -> page.flag).count();
        };
        // Both lookups return null or false while their window is not open, and are read after
        // each purchase step.
        Supplier<KGPayChannelView> chooser = () -> KGWindowManager.getNativeWindow(KGPayChannelView.class);
        Supplier<Boolean> waiting = () -> KGWindowManager.getNativeWindow(KGMaskView.class) != null;

        // The game's app store has listed its products: price in micros, the text shown, diamonds.
        String[][] products = {{"gs.pack.099", "990000", "$0.99", "100"}, {"gs.pack.499", "4990000", "$4.99", "500"},
                {"gs.pack.999", "9990000", "$9.99", "1000"}, {"gs.pack.1999", "19990000", "$19.99", "2000"},
                {"gs.pack.4999", "49990000", "$49.99", "5000"}, {"gs.fund", "9990000", "$9.99", "1000"}, {"gs.card", "4990000", "$4.99", "500"}};
        // Every product row becomes one entry of the game's product list, with the currency fixed
        // at USD.
        JSONArray iaps = new JSONArray();
        for (String[] product : products) {
            iaps.put(new JSONObject().put("product_id", product[0]).put("price", product[1]).put("currency", "USD")
                    .put("formattedPrice", product[2]).put("diamond", product[3]));
        }
        gameMessage("setAppStoreIapList", new JSONObject().put("iapConfig", iaps));
        JSONObject userInfo = new JSONObject().put("uid", "10001").put("server_id", "3").put("diamond", 120).put("lang", "en");
        // mall_type_switch_open turns on the switch that is tapped further down, and the
        // bi_track_key records what opened the store.
        gameMessage("mall", new JSONObject().put("userInfo", userInfo).put("bi_track_key", "store_icon").put("mall_type_switch_open", true));
        waitForMain(1500);
        step("gift store opened", tab.get());

        // The first card's items: gold has a tip of its own; the speed-up's tip is the game's.
        List<View> icons = findVisible(store.get(), v -> v instanceof GiftIconView);
        tap.accept(icons.get(0));
        step("gift store item tip", "tip open: " + (KGWindowManager.getNativeWindow(GiftPopupView.class) != null));
        // A tap at a fixed point of the 1136 by 640 screen, made between the two icon taps while
        // the first tip is up.
        tapAt.accept(300f, 600f);
        tap.accept(icons.get(1));
        step("gift store item with the game's tip", "tip open: " + (KGWindowManager.getNativeWindow(GiftPopupView.class) != null));
        // After a tab change the page needs a short wait to load before the tab summary is read.
        openTab.accept(2);
        waitForMain(500);
        step("gift store tab switched", tab.get());

        // The parent of the "Diamonds" label is tapped, so the touch hits the whole switch control
        // rather than the text alone.
        View switcher = (View) label.apply("Diamonds").getParent();
        tap.accept(switcher);
        step("gift store mall type switched", "diamond mode: " + KGGiftStore.get().getConfig().isSingleMallMode());
        // The counter is found through the label whose text equals the config's deadline value.
        // The first view under it that has a click listener is tapped as its "+".
        View diamonds = (View) label.apply(String.valueOf(KGGiftStore.get().getConfig().deadline)).getParent();
        tap.accept(findVisible(diamonds, View::hasOnClickListeners).get(0));
        step("gift store plus tapped", null);
        // A second tap on the same switch toggles the mode back, and the note shows it.
        tap.accept(switcher);
        step("gift store mall type switched back", "diamond mode: " + KGGiftStore.get().getConfig().isSingleMallMode());

        // The store is closed before each showGiftStoreWindowExt, so each call opens a new window
        // at the page it asks for: first by window_id, then by go_to_type and window_key.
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
        // The first tile of the chooser's row asks for the purchase; the mask note then shows
        // whether the store is waiting for the game.
        tap.accept(((ViewGroup) chooser.get().getChildAt(1)).getChildAt(0));
        step("gift store purchase asked", "pay-wait mask open: " + waiting.get());
        // The game's answer arrives as a message with no parameters, and the note after it shows
        // whether the mask came down.
        gameMessage("payFailed", null);
        waitForMain(300);
        step("gift store payFailed", "pay-wait mask open: " + waiting.get());
        openTab.accept(2);
        waitForMain(500);
        tap.accept(label.apply("$19.99"));
        waitForMain(1000);
        // This time the second pay channel is chosen, and the game answers cancelPay.
        tap.accept(((ViewGroup) chooser.get().getChildAt(1)).getChildAt(1));
        gameMessage("cancelPay", null);
        waitForMain(300);
        step("gift store cancelPay", "pay-wait mask open: " + waiting.get());

        // Claims: a free package and a growth-fund row; the store refreshes after each.
        openTab.accept(1);
        waitForMain(500);
        // The "Free" label is tapped to claim a free package; the note checks that some visible
        // text now reads "Claimed".
        tap.accept(label.apply("Free"));
        waitForMain(1500);
        step("gift store free package claimed", "button reads Claimed: " + !findVisible(store.get(),
                v -> v instanceof TextView && "Claimed".contentEquals(((TextView) v).getText())).isEmpty());
        // Tab 11 is the growth-fund page, and its "Claim" row is claimed; the note lists every
        // claim the backend has recorded.
        openTab.accept(11);
        waitForMain(500);
        tap.accept(label.apply("Claim"));
        waitForMain(1500);
        step("gift store growth fund row claimed", "claims: " + backend.claims());

        // Each activity page and its buy or claim button ("" for the empty optional package page;
        // the weekend sale's free package is left for its pop-up, below).
        String[] buttons = {"$0.99", "box", "pop-up", "$0.99", "$0.99", "$0.99", "", "Free", "$9.99", "Claim", "Claim"};
        for (int i = 0; i < buttons.length; i++) {
            openTab.accept(3 + i);
            waitForMain(500);
            String page = KGGiftStore.get().getConfig().getPageList().get(3 + i).title;
            // The claim count is taken before the tap, so a growth in the backend's list after it
            // shows that this page made a claim.
            int claims = backend.claims().size();
            if (buttons[i].equals("box")) {
                tap.accept(findVisible(store.get(), v -> v instanceof ClaimButton).get(0));
            } else if (!buttons[i].isEmpty() && !buttons[i].equals("pop-up")) {
                tap.accept(label.apply(buttons[i]));
            }
            waitForMain(1500);
            List<String> claimed = backend.claims();
            // Worked case: "Claim" on a page where the backend held 2 claims before and 3 after
            // gives "claimed " followed by the third entry.
            String note = buttons[i].isEmpty() ? "an empty page, nothing to tap"
                    : buttons[i].equals("pop-up") ? "its free package is left for its pop-up"
                    : claimed.size() > claims ? "claimed " + claimed.get(claimed.size() - 1) : "no claim";
            // When the tap opened a pay chooser, the first channel is picked and the game answers
            // payFailed, so no purchase is left waiting when the next tab opens; the note is
            // replaced to say so.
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
        // The note confirms that no BaseGiftStoreView is left open once closeGiftStore has run.
        step("gift store closed", "store open: " + (store.get() != null));
    }

    /**
     * The store's pop-ups: a trigger pop-up by event id (tabs, "!", a purchase the game cancels), the
     * page pop-up of the page last open in the store (a purchase that fails, then a claim), and a
     * fired trigger pushed by the server.
     */
    private void giftStorePopups() throws Exception {
        // The tracking key is copied through toString() into each message, so adding fields never
        // changes this object.
        JSONObject track = new JSONObject().put("bi_track_key", "host");
        // Opens the trigger pop-up for an event id instead of a window id; its tab labels go into
        // the note.
        gameMessage("showGiftStoreWindowExt", new JSONObject(track.toString()).put("type", "trigger").put("event_id", "level_up"));
        waitForMain(500);
        TriggerTabGroupView trigger = KGWindowManager.getNativeWindow(TriggerTabGroupView.class);
        step("trigger pop-up by event", "tabs " + texts(trigger, TextView.class));
        // The second tab is found by its label text and clicked directly.
        find(trigger, v -> v instanceof TextView && "Level-up bonus".contentEquals(((TextView) v).getText())).performClick();
        waitForMain(500);
        step("trigger pop-up second tab", null);
        // Position 0 of the pop-up's card list must be bound and be a GiftPackageHolder; if it is
        // not, the cast or the null holder ends the test.
        GiftPackageHolder card = (GiftPackageHolder) ((RecyclerView) find(trigger, v -> v instanceof RecyclerView)).findViewHolderForAdapterPosition(0);
        // The card's alert icon opens its description, and the step draws it.
        card.alertIcon.performClick();
        waitForMain(300);
        step("trigger pop-up description", null);
        // The holder is fetched again instead of reusing the earlier one, so the close button
        // clicked is the one on the card bound at this point.
        card = (GiftPackageHolder) ((RecyclerView) find(trigger, v -> v instanceof RecyclerView)).findViewHolderForAdapterPosition(0);
        card.descCloseButton.performClick();
        waitForMain(300);
        buy(card.buyText, "cancelPay");
        step("trigger pop-up purchase cancelled", "pop-up open: " + trigger.isAttachedToWindow());
        // The close button is taken to be the first ImageView whose grandparent is the pop-up
        // itself.
        find(trigger, v -> v instanceof ImageView && v.getParent().getParent() == trigger).performClick();
        step("trigger pop-up closed", "open windows: " + KGWindowManager.getNativeWindowCount());

        // Each window id is opened in the store and then closed, so that its page is the last one
        // open, and showPopupWindow then shows that page's pop-up. Window 101 exercises a failed
        // purchase and window 203 a claim.
        for (String windowId : new String[]{"101", "203"}) {
            gameMessage("showGiftStoreWindowExt", new JSONObject(track.toString()).put("type", "mall").put("window_id", windowId));
            waitForMain(1000);
            gameMessage("closeGiftStore", null);
            gameMessage("showPopupWindow", track);
            waitForMain(1500);
            // If no pop-up opened, this is null and the step line throws.
            GiftPopViewBase pop = KGWindowManager.getNativeWindow(GiftPopViewBase.class);
            step("page pop-up " + windowId, pop.getClass().getSimpleName() + " " + texts(pop, TextView.class));
            if ("101".equals(windowId)) {
                // The buy button is the first clickable descendant, other than the pop-up, whose
                // shown texts contain "$".
                buy(find(pop, v -> v != pop && v.hasOnClickListeners() && texts(v, TextView.class).contains("$")), "payFailed");
                step("page pop-up purchase failed", "pop-up open: " + pop.isAttachedToWindow());
            } else {
                // The claim button is found the same way, by a shown text containing "Free".
                find(pop, v -> v != pop && v.hasOnClickListeners() && texts(v, TextView.class).contains("Free")).performClick();
                waitForMain(1500);
                step("page pop-up claimed", "pop-up open: " + pop.isAttachedToWindow() + ", claims " + backend.claims() + ", " + texts(pop, TextView.class));
            }
            // The pop-up is closed here, so the next pass starts from a closed store and an empty
            // screen.
            pop.closeCurrentWindow();
        }

        // A server push of type 2 names trigger 302 and carries only the uid; the step reports
        // whether a trigger pop-up opened and, if so, its texts.
        gameMessage("pushMessage", new JSONObject().put("cmd", "cms_backend_push").put("payload", new JSONObject()
                .put("userInfo", new JSONObject().put("uid", "10001")).put("type", 2).put("trigger_id", "302")));
        waitForMain(1000);
        TriggerTabGroupView pushed = KGWindowManager.getNativeWindow(TriggerTabGroupView.class);
        step("trigger push", "trigger pop-up " + (pushed == null ? "closed" : "open: " + texts(pushed, TextView.class)));
        KGWindowManager.closeWindow(KGViewGroup.class);
    }

    /** Taps a buy button and the first pay channel offered; the game answers the purchase request. */
    private void buy(View button, String answer) throws Exception {
        // The button is clicked directly, not by a touch event, and the store gets 1 s to show its
        // chooser.
        button.performClick();
        waitForMain(1000);
        KGPayChannelView chooser = KGWindowManager.getNativeWindow(KGPayChannelView.class);
        // When no chooser shows up, the tile click is skipped and the answer is still sent below.
        if (chooser != null) {
            ((LinearLayout) chooser.getChildAt(1)).getChildAt(0).performClick();
            waitForMain(300);
        }
        step("purchase asked of the game", "pay-wait mask open: " + (KGWindowManager.getNativeWindow(KGMaskView.class) != null));
        // The answer is a method name such as payFailed or cancelPay, sent with no parameters.
        gameMessage(answer, null);
        waitForMain(300);
    }

    /** The first view under root (root included) that the test accepts. */
    private static View find(View root, Predicate<View> test) {
        // Depth-first in child order, with the root checked before its children, so the match
        // returned is the first one in layout order.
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
        // Null when nothing matches; callers that chain performClick onto the result throw there.
        return null;
    }

    /** The visible views under root, breadth first, that pass the test. */
    private static List<View> findVisible(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        // A queue gives breadth-first order, so get(0) on the result is the shallowest match.
        Deque<View> todo = new ArrayDeque<>(Collections.singletonList(root));
        while (!todo.isEmpty()) {
            View view = todo.poll();
            // A view that is not VISIBLE is skipped along with all of its children, because they
            // are only queued under a visible parent.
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
    }

    /** The texts of the shown views of this type under root, in order. */
    private static String texts(View root, Class<? extends TextView> type) {
        StringBuilder sb = new StringBuilder();
        // The predicate always returns false, so find walks the whole tree and is used here only
        // to visit views in order.
        find(root, v -> {
            // isShown also checks the ancestors, and empty texts are left out; "Buy" and "$0.99"
            // give "Buy | $0.99".
            if (type.isInstance(v) && v.isShown() && ((TextView) v).getText().length() > 0) {
                sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
            }
            return false;
        });
        return sb.toString();
    }

    /** The game opens the account panel with two social types; the player taps one, then opens it again and closes it. */
    private void accountPanel() throws Exception {
        // The account UI is a singleton, so each later show reuses the same instance.
        com.lorlabex.ui.account.KGUIAccount account = com.lorlabex.ui.account.KGUIAccount.getInstance();
        Class<com.lorlabex.ui.account.views.KGAccountMainView> panelClass = com.lorlabex.ui.account.views.KGAccountMainView.class;
        // Two social types are configured, so the panel can offer two social buttons.
        JSONObject config = new JSONObject().put("socialTypes", new JSONArray().put("fb").put("gp")).put("gameId", "1001")
                .put("lang", "en").put("pkgChannel", "google").put("baseUrl", "http://127.0.0.1");
        // Every result the panel reports to the game is printed.
        account.initKGUIAccount(config, result -> System.out.println("   account callback: " + result));
        account.showUIAccountView(activity);
        waitForMain(300);
        step("account panel", null);
        // Child 0 of the panel is taken as its window; child 1 of the window's child 2 is clicked
        // as the second social button.
        ViewGroup window = (ViewGroup) KGWindowManager.getNativeWindow(panelClass).getChildAt(0);
        ((ViewGroup) window.getChildAt(2)).getChildAt(1).performClick();
        // The note shows whether the panel is still open after the social tap.
        step("account panel Google tapped", "panel open: " + (KGWindowManager.getNativeWindow(panelClass) != null));
        account.showUIAccountView(activity);
        waitForMain(300);
        // The panel is opened again and looked up again, because the earlier view may no longer be
        // the one on screen; child 1 of the window is then clicked as its close button.
        window = (ViewGroup) KGWindowManager.getNativeWindow(panelClass).getChildAt(0);
        window.getChildAt(1).performClick();
        step("account panel closed", "panel open: " + (KGWindowManager.getNativeWindow(panelClass) != null));
    }

    /** Another module shows the privacy popup, then each exit popup; the player ticks and taps. */
    private void privacyPopups() throws Exception {
        List<SelectPrivacyAdapter.SelectPrivacyData> items = new ArrayList<>();
        // Two items are listed, and their tick states are printed when the first button is
        // pressed.
        for (String text : new String[]{"I accept the Terms of Service", "Send me news and gifts by e-mail"}) {
            SelectPrivacyAdapter.SelectPrivacyData item = new SelectPrivacyAdapter.SelectPrivacyData();
            item.setMessage(text);
            items.add(item);
        }
        KGLocalPrivacyPopView privacy = new KGLocalPrivacyPopView();
        privacy.setSelectPrivacyData(items).setTitleText("Privacy")
                .setSpanMessage(Html.fromHtml("Please read our <a href=\"https://example.com/privacy\">Privacy Policy</a>"
                        + " and tick what you agree to.", Html.FROM_HTML_MODE_LEGACY))
                .setFirstBtnText("Agree").setSecondBtnText("Decline")
                .setOnFirstBtnClickListener((view, button) -> {
                    StringBuilder ticks = new StringBuilder();
                    for (SelectPrivacyAdapter.SelectPrivacyData item : ((KGLocalPrivacyPopView) view).getSelectPrivacyData()) {
                        ticks.append(" [").append(item.getSelectStatus() ? "x" : " ").append("] ").append(item.getMessage());
                    }
                    System.out.println("   privacy answer: Agree," + ticks);
                });
        privacy.show();
        waitForMain(300);
        step("privacy popup", null);
        // The list is reached by a fixed child path: child 3, then child 0, then child 1. Child 0
        // of the list's first row is clicked as its tick box.
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ViewGroup) privacy.getChildAt(3)).getChildAt(0)).getChildAt(1);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        waitForMain(100);
        step("privacy item ticked", null);
        ((ViewGroup) privacy.getChildAt(2)).getChildAt(0).performClick();
        step("privacy first button", "privacy popup open: " + (KGWindowManager.getNativeWindow(KGLocalPrivacyPopView.class) != null));

        // Both pop-ups go through the GlobalExitAppPopView type, so one loop body sets up and
        // drives both.
        for (GlobalExitAppPopView exit : new GlobalExitAppPopView[]{new GlobalExitAppPopView(), new KR_ExitAppPopView()}) {
            // The simple class name labels both the printed answers and the step names.
            String name = exit.getClass().getSimpleName();
            exit.setMessage("Do you want to leave the game?").setFirstBtnText("Exit").setSecondBtnText("Cancel")
                    .setOnFirstBtnClickListener((view, button) -> System.out.println("   " + name + " answer: Exit"))
                    .setOnSecondBtnClickListener((view, button) -> System.out.println("   " + name + " answer: Cancel"));
            exit.show();
            waitForMain(300);
            step(name, null);
            ((ViewGroup) exit.getChildAt(2)).getChildAt(1).performClick();
            // The window is looked up by the pop-up's own class, so each pass checks only the
            // pop-up it showed.
            step(name + " Cancel pressed", name + " open: " + (KGWindowManager.getNativeWindow(exit.getClass()) != null));
        }
    }

    /**
     * The game's calls to the social helper, against the Facebook stand-in (test user from
     * stubs/java/com/facebook/test-user.json); the player taps the confirm button of each
     * Facebook screen, whose result comes back through the activity's onActivityResult.
     */
    private void facebookHelper() throws Exception {
        // The helper is a singleton; initialize gives it the app id before any call.
        ObterexFacebookHelper fb = ObterexFacebookHelper.getInstance();
        fb.initialize(new JSONObject().put("app_id", "1234567890"));
        System.out.println("   facebook initialized, logged in: " + fb.isUserLoggedIn());
        // Login opens a Facebook screen, which facebookScreen confirms, and the result reaches
        // this callback.
        fb.login(new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                System.out.println("   facebook login: " + result);
            }

            @Override
            public void onError(ObterexError error) {
                System.out.println("   facebook login failed: " + error);
            }
        });
        facebookScreen("facebook login");
        // Reading user data shows no screen, so no confirm tap follows it.
        fb.getUserData(new OnFacebookGetUserDataListener2() {
            @Override
            public void onSuccess(SocialUser user) {
                System.out.println("   facebook user data: " + user.toJson());
            }

            @Override
            public void onError(ObterexError error, String msg) {
                System.out.println("   facebook user data failed: " + error + " " + msg);
            }
        });
        // Asking for the friends permission opens a screen. On success, the callback prints
        // whether the helper now reports the permission.
        fb.askFriendsPermission(new OnFacebookAskPermissionListener() {
            @Override
            public void onSuccess() {
                System.out.println("   facebook friends permission granted: " + fb.hasFriendsPermission());
            }

            @Override
            public void onError(ObterexError error) {
                System.out.println("   facebook friends permission failed: " + error);
            }
        });
        facebookScreen("facebook ask friends permission");
        // Listing game friends shows no screen, unlike the game request below.
        fb.getGameFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(JSONArray friends) {
                System.out.println("   facebook game friends: " + friends);
            }

            @Override
            public void onError(ObterexError error) {
                System.out.println("   facebook game friends failed: " + error);
            }
        });
        fb.sendGameRequest("Come and help me beat level 3!", new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> recipients) {
                System.out.println("   facebook game request " + requestId + " sent to " + recipients);
            }

            @Override
            public void onError(ObterexError error) {
                System.out.println("   facebook game request failed: " + error);
            }
        });
        facebookScreen("facebook game request");
        // The fourth argument of shareLink is passed as null.
        fb.shareLink("https://example.com/game", "My game", "Come and play", null, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                System.out.println("   facebook link shared, post " + postId);
            }

            @Override
            public void onError(ObterexError error) {
                System.out.println("   facebook share failed: " + error);
            }
        });
        facebookScreen("facebook share link");
        // An event is logged before logout, and the last step shows the login state after logout.
        fb.logEvent("level_3_beaten");
        fb.logout();
        step("facebook logout", "logged in: " + fb.isUserLoggedIn());
    }

    /** Saves the Facebook screen that is showing, then the player taps its confirm button. */
    private void facebookScreen(String name) throws Exception {
        step(name, null);
        // The screen's root is found by its tag in the decor view, and the button tagged "confirm"
        // inside it is clicked.
        activity.getWindow().getDecorView().findViewWithTag(StandInScreen.TAG).findViewWithTag("confirm").performClick();
        // The main looper is idled twice before the caller makes its next helper call.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
    }

    /** The game opens its web page in FPCWebView; the page's navigations and calls come back, the game calls the page, the player presses back and close. */
    private void fpcWebView() throws Exception {
        // The page server is stopped in the finally block even if a step fails.
        GamePageServer pages = GamePageServer.start();
        try {
            FPCWebView web = new FPCWebView();
            // Names the game object the web view reports back to.
            web.registCallBackGameObjectName("FPCBridge");
            web.loadUrl(pages.baseUrl() + "/");
            // The safe area covers the whole 1136 by 640 screen of the test's configuration.
            web.setSafeArea(0, 0, 1136, 640, 3);
            web.show();
            ShadowLooper.idleMainLooper();
            // getDeviceInfo is called the way the game calls it, and its answer is printed.
            System.out.println("   game calls getDeviceInfo: " + web.getDeviceInfo(web.VERSION));
            WebView view = web.getWebView();
            ShadowWebView shadow = shadowOf(view);
            WebViewClient client = shadow.getWebViewClient();
            // Robolectric's WebView loads nothing: this fetches each page from the page server and reports it finished, as the WebView would.
            Function<String, String> load = url -> {
                try {
                    String html = fetch(url);
                    shadow.pushEntryToHistory(url);
                    client.onPageFinished(view, url);
                    // The replacement keeps only the title in quotes: a page with
                    // "<title>News</title>" prints "News" in quotes. A page without a title
                    // matches nothing, and the whole HTML is printed.
                    System.out.println("   page loaded: " + url + " " + html.replaceAll("(?s).*<title>(.*)</title>.*", "\"$1\""));
                    return html;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            };
            // Builds a main-frame GET request flagged as made by a gesture, the way the WebView
            // reports a link the player tapped.
            Function<String, WebResourceRequest> tap = url -> new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
            };
            String home = load.apply(pages.baseUrl() + "/");
            step("web view shown", null);

            // The greedy leading ".*" makes the capture the last href on the home page. It is
            // appended to the base URL as it stands.
            String news = pages.baseUrl() + home.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
            System.out.println("   player taps the page's link, WebView overrides it: " + client.shouldOverrideUrlLoading(view, tap.apply(news)));
            String fpcapi = load.apply(news).replaceAll("(?s).*location = '(fpcapi://[^']+)'.*", "$1");
            System.out.println("   player taps Share, WebView overrides " + fpcapi + ": " + client.shouldOverrideUrlLoading(view, tap.apply(fpcapi)));
            step("web view page calls the game", null);

            web.callJs("onGameMessage", "reward sent");
            web.callJs("onGameMessage", "see you tomorrow");
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // The main looper is run one task at a time, and the URL is printed each time the last
            // loaded one changes. Each URL the game's calls make the WebView load is seen, not
            // just the final one.
            for (String last = shadow.getLastLoadedUrl(); !looper.isIdle(); ) {
                looper.runOneTask();
                if (!shadow.getLastLoadedUrl().equals(last)) {
                    last = shadow.getLastLoadedUrl();
                    System.out.println("   WebView runs " + last);
                }
            }
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            ((ViewGroup) decor.findViewWithTag("FPC_Tag_BtnBack")).getChildAt(0).performClick();
            System.out.println("   player presses back, WebView shows " + view.getOriginalUrl());
            client.onPageFinished(view, view.getOriginalUrl());
            step("web view back", null);
            ((ViewGroup) decor.findViewWithTag("FPC_Tag_BtnClose")).getChildAt(0).performClick();
            // Once the close button has been clicked, the note checks that nothing tagged
            // FPCWebView is left in the decor view.
            step("web view closed", "web view on screen: " + (decor.findViewWithTag("FPCWebView") != null));
        } finally {
            pages.stop();
        }
    }

    /** The pay-store bridge: the game sets its object, inits (art from the image host, then the default art) and calls the dialog. */
    private void funStore() throws Exception {
        // The image server serves the art that the first init points at; it is stopped in finally.
        cdn.ImageServer images = cdn.ImageServer.start();
        try {
            // The game object is named before init.
            com.obterex.sdk.pay.fun_store.bridge.UBridge.setGameObjectName("FunStoreBridge");
            // The img URLs and theme 1 select the downloaded art; the second init below drops img
            // and uses theme 0.
            JSONObject config = new JSONObject().put("baseUrl", "https://pay.example.test/store").put("project", "p7")
                    .put("source", "android").put("openId", "o-1").put("uid", 10001).put("accountId", "a-9").put("lang", "en")
                    .put("enable", true).put("popupMsg", "You are leaving the game for the web store.").put("theme", 1)
                    .put("img", new JSONObject().put("bg", images.url("bg.png")).put("close", images.url("close.png"))
                            .put("gift_icon", images.url("gift_icon.png")).put("store_box", images.url("store_box.png"))
                            .put("third_pay_box", images.url("third_pay_box.png")));
            System.out.println("   game calls UBridge.init " + config);
            com.obterex.sdk.pay.fun_store.bridge.UBridge.init(config.toString());
            // This gives 1.5 s for the art to download before the dialog is opened.
            waitForMain(1500);
            com.obterex.sdk.pay.fun_store.bridge.UBridge.callSdk("{\"productId\":\"gem.499\"}");
            waitForMain(1000);
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The store is the last child added to the content view, and its first child is the
            // dialog.
            ViewGroup store = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
            ViewGroup dialog = (ViewGroup) store.getChildAt(0);
            step("fun store dialog with downloaded art", null);
            ((ViewGroup) dialog.getChildAt(2)).getChildAt(1).performClick();
            waitForMain(500);
            step("fun store web store card tapped", "tips shown: " + (store.getChildCount() == 2));
            ((ViewGroup) ((ViewGroup) store.getChildAt(1)).getChildAt(0)).getChildAt(1).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            step("fun store tips OK", "the system opens " + opened.getAction() + " " + opened.getData());

            // Without img and with theme 0, the second init shows the default art, and callSdk
            // follows it without a wait.
            config.remove("img");
            config.put("theme", 0);
            System.out.println("   game calls UBridge.init " + config);
            com.obterex.sdk.pay.fun_store.bridge.UBridge.init(config.toString());
            com.obterex.sdk.pay.fun_store.bridge.UBridge.callSdk("{\"productId\":\"gem.499\"}");
            waitForMain(500);
            store = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
            dialog = (ViewGroup) store.getChildAt(0);
            step("fun store dialog with default art", null);
            ((ViewGroup) dialog.getChildAt(2)).getChildAt(0).performClick();
            step("fun store app store card tapped", null);
            com.obterex.sdk.pay.fun_store.bridge.UBridge.callSdk("{\"productId\":\"gem.99\"}");
            // A third dialog is opened for another product. Child 1 of its first child is clicked
            // as close.
            store = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
            ((ViewGroup) store.getChildAt(0)).getChildAt(1).performClick();
            step("fun store closed", null);
        } finally {
            images.stop();
        }
    }

    /**
     * The game's calls to the universal event popups, against the stand-in event backend. The
     * WebView here runs no JavaScript, so the page's fph5:// navigations (its bi_track on load, its
     * "Go" and "Close" links) are read from the served page and handed to the WebView's client as
     * the WebView would.
     */
    private void eventPopups() throws Exception {
        // Finds the popup again on each call: the WebView of the FPH5View that is the last child
        // of the content view, or null when the last child is something else.
        class Page {
            WebView web() {
                ViewGroup content = activity.findViewById(android.R.id.content);
                View last = content.getChildAt(content.getChildCount() - 1);
                return last instanceof FPH5View ? ((FPH5View) last).getWebView() : null;
            }

            String url() {
                // Gives "none" while no popup is open, so the notes can be printed either way.
                return web() == null ? "none" : shadowOf(web()).getLastLoadedUrl();
            }

            void call(String function) throws Exception {
                Matcher m = Pattern.compile("fph5://" + function + "[^\"]*").matcher(fetch(url()));
                m.find();
                System.out.println("   page navigates to " + m.group());
                // The URL goes to the client's String form of shouldOverrideUrlLoading, the way
                // the WebView hands over a navigation.
                web().getWebViewClient().shouldOverrideUrlLoading(web(), m.group());
                ShadowLooper.idleMainLooper();
            }
        }
        Page page = new Page();
        // This backend is a local that hides the gift store field of the same name; only this one
        // is stopped in the finally block below.
        EventPopupBackend backend = EventPopupBackend.start();
        try {
            // The app id is the backend's project, so the SDK's requests match what this backend
            // serves.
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
            // The page's calls run in the order the page makes them: its tracking call on load,
            // then "Go", then "Close".
            page.call("bi_track");
            page.call("event");
            step("event popup page calls", null);
            page.call("close");
            // After close, the note shows the URL of the page now on top, or "none".
            step("event popup closed", "next page " + page.url());
            System.out.println("   game calls closeAll");
            PopupUniversalSDK.getInstance().closeAll();
            ShadowLooper.idleMainLooper();
            // After closeAll, the note shows whether an FPH5View is still the last child of the
            // content view.
            step("event popups closeAll", "popup open: " + (page.web() != null));
        } finally {
            backend.stop();
        }
    }

    /** The page that a stand-in server serves at this URL. */
    private static String fetch(String url) throws IOException {
        // The stream is closed by try-with-resources, and the body is decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Every message the game sends, to any module, goes through the gift store's sendMessageToSdk
     * as {"method": ..., "parameters": {...}}.
     */
    private static void gameMessage(String method, JSONObject parameters) throws Exception {
        JSONObject message = new JSONObject().put("method", method);
        // With no parameters, the key is left out: the ready message is {"method":"ready"}.
        if (parameters != null) {
            message.put("parameters", parameters);
        }
        System.out.println("   game sends " + message);
        KGGiftStore.get().sendMessageToSdk(message);
    }

    /** Lets the SDK's network answers arrive on the main thread for a while. */
    private static void waitForMain(long millis) throws InterruptedException {
        // The loop runs on wall-clock time, not the looper's clock, in 10 ms sleeps, so 300 gives
        // about 30 rounds. Each round runs what other threads have posted by then; delayed tasks
        // still wait for a timed idle.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Ends a step: runs what the main thread has due, prints the step and saves the screen. */
    private void step(String name, String note) throws Exception {
        // Idling first means that what the step's last action posted has run before the screen is
        // drawn.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + name + (note == null ? "" : ": " + note));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the decor must already be laid out;
        // createBitmap throws for a zero width or height.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Layout animations (the store's cards slide and fade in) advance only as frames are drawn,
        // by the drawing time that the frame loop sets and decor.draw() leaves alone: a few frames,
        // 150 ms apart and each at the clock's time, bring them to where a device's screen shows them.
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        // Three frames 150 ms apart move the looper clock 450 ms on in total.
        for (int frame = 0; frame < 3; frame++) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas(bmp));
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        }
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        // The frames before were drawn into the same bitmap, so it is cleared first; otherwise
        // partly transparent areas would show pixels left from those frames.
        bmp.eraseColor(Color.TRANSPARENT);
        decor.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Only spaces in the name are replaced: screen 7 named "gift store opened" becomes
        // 07-gift-store-opened.png.
        File out = new File(dir, String.format("%02d-%s.png", ++shots, name.replace(' ', '-')));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("   screen saved: " + out.getPath());
    }
}
