/*
 * Robolectric tests of the gift store's message API, run against the test backend. Each test calls
 * initWithConfig with a config built here and sends the game's messages, such as ready,
 * setGoldCount, setAppStoreIapList, updateUserInfo and pushMessage. It then waits on the callbacks
 * the game received and on the paths the backend saw. The tests cover the order of the init,
 * trigger and popup callbacks, and messages sent before init. They also cover the server push
 * types, failed and retried requests, and the entry's expiry countdown. The last ones cover a null
 * game callback, parsing of model objects with optional fields missing, and an image span's line
 * height.
 */
package com.lorlabex.giftstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Looper;

import com.lorlabex.giftstore.impl.GiftStoreConfigImpl;
import com.lorlabex.giftstore.impl.views.TriggerTabGroupView;
import com.lorlabex.giftstore.model.ActivityTask2;
import com.lorlabex.giftstore.model.Coupon;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.model.WindowIcon;
import com.lorlabex.giftstore.widget.span.CenteredImageSpan;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** The game's calls to the gift store, against the stand-in store backend. */
public class KGGiftStoreTest extends GiftStoreTestBase {

    /**
     * plain adds isDecrypt 1. Here baseUrl ends in a slash, and the first test's icon check
     * expects baseUrl plus "/img/", so that slash is not doubled.
     */
    private String config(boolean plain) throws Exception {
        JSONObject userInfo = new JSONObject().put("uid", "10001").put("server_id", "3").put("diamond", 120).put("lang", "en");
        if (plain) {
            userInfo.put("isDecrypt", 1);
        }
        return new JSONObject().put("baseUrl", backend.baseUrl() + "/").put("userInfo", userInfo.toString()).toString();
    }

    private void init(boolean plain) throws Exception {
        // callbacks::add records every message that the store sends to the game, in order.
        KGGiftStore.get().initWithConfig(config(plain), callbacks::add);
    }

    private void initAndReady() throws Exception {
        init(true);
        send("ready", null);
        // Waits for both answers that ready produces: init and trigger_entrance_info.
        waitFor("init", () -> last("init") != null && last("trigger_entrance_info") != null);
    }

    @Test
    public void initSendsEntryTriggersPopupTipsAndFetchesResources() throws Exception {
        init(false);
        // The trigger answer comes in before ready, while init is held back until the game says
        // ready.
        waitFor("trigger info", () -> last("trigger_entrance_info") != null);
        assertNull("the entry waits for the game's ready", last("init"));
        send("ready", null);
        waitFor("init and popup", () -> last("init") != null && last("popup") != null);

        JSONObject icon = last("init").getJSONObject("icon_info");
        assertTrue(icon.getBoolean("dot"));
        assertTrue(icon.getBoolean("status"));
        // The entry's icon comes from the backend's /img/ path, and its end time is set.
        assertTrue(icon.getString("icon"), icon.getString("icon").startsWith(backend.baseUrl() + "/img/"));
        assertTrue(icon.getLong("end_time") > 0);
        assertEquals(2, last("init").getJSONArray("additional_entrance_icon_infos").length());

        // One entrance per event: level_up keeps trigger 301, whose end time is the largest.
        JSONArray triggers = last("trigger_entrance_info").getJSONArray("trigger_icon_infos");
        assertEquals(2, triggers.length());
        assertEquals("level_up", triggers.getJSONObject(0).getString("event_id"));
        assertEquals(301, triggers.getJSONObject(0).getInt("window_id"));
        assertEquals("castle_up", triggers.getJSONObject(1).getString("event_id"));

        // Moves the main looper's clock three seconds ahead, so the scheduled tip is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject tips = last("tips");
        assertNotNull(tips);
        assertFalse(tips.getString("tips").isEmpty());

        // Once resource version 3 is saved, the version 3 zip has been requested. The cached image
        // is looked up by the md5 of its file name.
        waitFor("resource packages", () -> "3".equals(SPUtil.getStr(null, KGGiftStore.KEY_RESOURCE_VERSION)));
        assertTrue(backend.requests().contains("/zip/gift_items_3.zip"));
        assertNotNull(ImgLoader.getCache().findFileFromDisk(KGTools.md5("item_gold.png")));
    }

    @Test
    public void messagesBeforeInitWaitAndGameUpdatesApply() throws Exception {
        // Sent before initWithConfig; the checks after init show that these messages were kept and
        // applied.
        send("setGoldCount", new JSONObject().put("goldCount", "5000").put("diamond", 80));
        JSONArray iaps = new JSONArray().put(new JSONObject().put("product_id", "gs.pack.499").put("price", "4990000")
                .put("currency", "USD").put("formattedPrice", "$4.99"));
        send("setAppStoreIapList", new JSONObject().put("iapConfig", iaps));
        initAndReady();
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        assertEquals("5000", config.getGoldCount());
        // The diamond value 80 from setGoldCount is what config.deadline holds.
        assertEquals(80, config.deadline);
        // The first element of getIapInfo is the formatted price.
        assertEquals("$4.99", config.getIapInfo("gs.pack.499")[0]);

        // The default list is used only while no list is set.
        JSONArray defaults = new JSONArray().put(new JSONObject().put("product_id", "gs.pack.499").put("price", "5000000")
                .put("currency", "EUR").put("formattedPrice", "5 €"));
        // Sent after a list has already been set, so its EUR price must not replace the USD one.
        send("setDefaultIapList", new JSONObject().put("iapConfig", defaults));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$4.99", config.getIapInfo("gs.pack.499")[0]);

        // setGoldCount applies on the caller's thread, at once; a negative diamond count is ignored.
        send("setGoldCount", new JSONObject().put("goldCount", "7000").put("diamond", -1));
        assertEquals("7000", config.getGoldCount());
        assertEquals(80, config.deadline);

        int inits = count("/api/init");
        // updateUserInfo sends exactly one new /api/init, and afterwards the stored userInfo has
        // vip.
        send("updateUserInfo", new JSONObject().put("userInfo", new JSONObject().put("uid", "10001").put("vip", 5)));
        waitFor("refresh", () -> count("/api/init") == inits + 1);
        assertTrue(config.userInfo, new JSONObject(config.userInfo).has("vip"));
    }

    @Test
    public void serverPushesRefreshTheEntryAndOpenTriggers() throws Exception {
        initAndReady();
        JSONObject userInfo = new JSONObject().put("uid", "10001");
        // Counts the init callbacks so far; each push below that changes a dot adds exactly one.
        int initCallbacks = received("init").size();

        // Type 1 with no store open: no request, the entry gets its dot at once.
        int inits = count("/api/init");
        send("pushMessage", new JSONObject().put("cmd", "cms_backend_push")
                .put("payload", new JSONObject().put("type", 1).put("userInfo", userInfo)));
        waitFor("dot", () -> received("init").size() == initCallbacks + 1);
        assertTrue(last("init").getJSONObject("icon_info").getBoolean("dot"));
        assertEquals(inits, count("/api/init"));

        // Type 3: the activity's dot from /api/activityEvent.
        send("pushMessage", new JSONObject().put("cmd", "cms_backend_push")
                .put("payload", new JSONObject().put("type", 3).put("userInfo", userInfo).put("window_id", "202").put("activity_id", "2002")));
        // The type 3 answer is the second extra init callback since the count was taken.
        waitFor("activity dot", () -> received("init").size() == initCallbacks + 2);

        // Type 2: a fired trigger opens the trigger popup.
        send("pushMessage", new JSONObject().put("cmd", "cms_backend_push")
                .put("payload", new JSONObject().put("type", 2).put("userInfo", userInfo).put("trigger_id", "303")));
        waitFor("trigger popup", () -> KGWindowManager.getNativeWindow(TriggerTabGroupView.class) != null);
        // The pop-up's layout uses KGGiftStore.SCALE, which must be above zero once a pop-up is
        // open.
        assertTrue("the popup is laid out at the screen's scale", KGGiftStore.SCALE > 0);

        // A payment notice refreshes the store; payment_success asks whether to refresh.
        send("pushMessage", new JSONObject().put("cmd", "cms_iap_center_notice").put("payload", new JSONObject().put("userInfo", userInfo)));
        // The notice's refresh is the first /api/init since inits was counted, since type 1 sent
        // none.
        waitFor("notice refresh", () -> count("/api/init") == inits + 1);
        // is_cms 0 leads to one /api/initIsRefresh request.
        send("pushMessage", new JSONObject().put("cmd", "payment_success").put("payload", new JSONObject().put("is_cms", 0)));
        waitFor("refresh question", () -> count("/api/initIsRefresh") == 1);
        // is_cms 1 leads to none. After idling and a short wait for any request on another thread,
        // the count is still 1.
        send("pushMessage", new JSONObject().put("cmd", "payment_success").put("payload", new JSONObject().put("is_cms", 1)));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        assertEquals(1, count("/api/initIsRefresh"));
    }

    @Test
    public void failedAnswersAreReportedAndAFailedFirstInitIsRetried() throws Exception {
        // Both failures are set up before init, so init's own requests meet them.
        backend.failNext("/api/init", 500);
        backend.failNext("/api/initTriggerPopData", 1);
        init(true);
        send("ready", null);
        waitFor("trigger answer", () -> last("trigger_entrance_info") != null);
        // A failed trigger request still sends trigger_entrance_info, with an empty list.
        assertEquals(0, last("trigger_entrance_info").getJSONArray("trigger_icon_infos").length());
        // After the one failed init the game has no init callback, and no request is still
        // loading.
        waitFor("first init failed", () -> count("/api/init") == 1 && !KGGiftStore.get().isLoading);
        assertNull(last("init"));

        // Sixty seconds on the main looper's clock reach the retry: the second /api/init, which
        // succeeds with status true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor("retried init", () -> last("init") != null);
        assertEquals(2, count("/api/init"));
        assertTrue(last("init").getJSONObject("icon_info").getBoolean("status"));

        // A later refresh that the server refuses keeps the entry but marks it failed.
        backend.failNext("/api/init", 2);
        // The notice's refresh meets the failure. The next init callback keeps the entry but has
        // status false.
        send("pushMessage", new JSONObject().put("cmd", "cms_iap_center_notice").put("payload", new JSONObject()));
        waitFor("failed refresh", () -> !last("init").optJSONObject("icon_info").optBoolean("status"));
    }

    @Test
    public void entryExpiresAtItsEndTimeAndTipsStopNearTheEnd() throws Exception {
        initAndReady();
        GiftStoreConfigImpl config = (GiftStoreConfigImpl) KGGiftStore.get().getConfig();
        // Milliseconds left: end_time is in seconds, so it is times 1000 minus the config's
        // current time. Example: an end of 1,000 s at 990,000 ms leaves 10,000 ms.
        long left = last("init").getJSONObject("icon_info").getLong("end_time") * 1000 - config.updateCurrentTime();
        int initCallbacks = received("init").size();
        // Moving the clock one second past the end makes the store send a new init callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left + 1000));
        assertTrue(received("init").size() > initCallbacks);
        JSONObject icon = last("init").getJSONObject("icon_info");
        assertEquals(0, icon.getLong("end_time"));
        assertEquals(config.getResourceUrl(), icon.getString("icon"));

        // With less than a minute left no tip is sent and the countdown ends.
        int tips = received("tips").size();
        // Sets up a countdown with 3 steps and 30 seconds left, then runs one step by hand.
        config.countdown.count = 3;
        config.countdown.expireTime = config.updateCurrentTime() + 30_000;
        config.countdownTask.run();
        assertEquals(tips, received("tips").size());
        // With under a minute left, the step sets count to 0 instead of taking one off.
        assertEquals(0, config.countdown.count);
    }

    @Test
    public void withoutAGameCallbackPopupTipsAndItemTipsAreSkipped() throws Exception {
        // With no game callback, nothing reaches callbacks, so the test waits on the config's
        // countdown instead.
        KGGiftStore.get().initWithConfig(config(true), null);
        send("ready", null);
        waitFor("init", () -> KGGiftStore.get().getConfig().countdown != null && !KGGiftStore.get().isLoading);
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        int count = config.countdown.count;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds take exactly one off the countdown's count, so the tip step keeps running
        // without a callback.
        assertEquals(count - 1, config.countdown.count);
        GiftItem item = new GiftItem();
        item.parse(new JSONObject().put("item_id", "1003").put("tips", 1));
        // callbackTips returns true for an item with tips 1 even though no game callback is set.
        assertTrue(KGGiftStore.get().callbackTips(item));
    }

    @Test
    public void couponsTasksAndIconsWithoutOptionalFieldsParse() throws Exception {
        // A coupon with only coupon_num gives an empty description.
        assertEquals("", new Coupon(new JSONObject().put("coupon_num", 1)).getSpannableDesc().toString());
        // Both tasks parse: one with no optional fields, and one whose param_x is not a number.
        List<ActivityTask2> tasks = new ActivityTask2().parseTasks(new JSONArray().put(new JSONObject().put("activity_task_id", "1"))
                .put(new JSONObject().put("activity_task_id", "2").put("param_x", "n/a")));
        assertEquals(2, tasks.size());
        WindowIcon icon = new WindowIcon();
        // An icon with only event_type and event_value still gets a group.
        icon.parse(new JSONObject().put("event_type", "level").put("event_value", "10"));
        assertNotNull(icon.group);
    }

    @Test
    public void anImageTallerThanTheTextGrowsItsLineBothWays() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        // A 40 by 200 bitmap is much taller than text of size 20.
        CenteredImageSpan span = new CenteredImageSpan(activity, Bitmap.createBitmap(40, 200, Bitmap.Config.ARGB_8888));
        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
        // getSize writes the line's metrics into fm.
        span.getSize(paint, "x", 0, 1, fm);
        int height = span.getDrawable().getBounds().height();
        // The line must be at least as tall as the drawable, less one pixel for rounding.
        assertTrue(fm.bottom - fm.top + " < " + height, fm.bottom - fm.top >= height - 1);
        // The descent grows past the paint's own, so the line grows downward as well as upward.
        assertTrue(fm.descent > paint.getFontMetricsInt().descent);
    }
}
