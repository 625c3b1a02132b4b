/*
 * Robolectric tests of the gift store's pop-ups, driven the way the game drives them. start() runs
 * init and ready against the test backend, then sends a two-item IAP price list. After that, each
 * test opens a pop-up in one of two ways: a page pop-up through the store window, or a trigger
 * pop-up through a message or a server push. The tests tap the pop-up's buttons and check the
 * purchase callbacks, the mask window, and whether the pop-up stays attached. The backend, the
 * callbacks list and the activity come from the base class and are rebuilt before every test.
 */
package com.lorlabex.giftstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.impl.adapter.GiftPackageHolder;
import com.lorlabex.giftstore.impl.views.EmptyActivityView;
import com.lorlabex.giftstore.impl.views.PopViewGiftPkgImpl;
import com.lorlabex.giftstore.impl.views.SingleGiftPkgPage;
import com.lorlabex.giftstore.impl.views.TriggerTabGroupView;
import com.lorlabex.giftstore.model.WindowIcon;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.giftstore.ui.GiftPopViewBase;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGMaskView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** The store's page pop-ups and the trigger pop-ups, opened by the game's messages and the server's pushes. */
public class KGGiftStorePopTest extends GiftStoreTestBase {

    /** Init and ready; without dotted triggers when asked, so that showPopupWindow opens the page pop-up. */
    private void start(boolean triggers) throws Exception {
        // The failure is set up before init, so init's own first trigger-data request is the one
        // that fails.
        if (!triggers) {
            backend.failNext("/api/initTriggerPopData", 1);
        }
        // userInfo is passed as a string inside the config JSON, as KGGiftStoreTest's config()
        // also does.
        JSONObject userInfo = new JSONObject().put("uid", "10001").put("isDecrypt", 1);
        KGGiftStore.get().initWithConfig(new JSONObject().put("baseUrl", backend.baseUrl())
                .put("userInfo", userInfo.toString()).toString(), callbacks::add);
        // The game's ready lets the init callback through; KGGiftStoreTest shows that no init
        // callback arrives before it.
        sendTracked("ready", null);
        // Both the init answer and the trigger entrance answer must be in before the price list is
        // sent.
        waitFor("init", () -> last("init") != null && last("trigger_entrance_info") != null);
        // Each product id is the price with its dot removed, and the price is in millionths. For
        // example, "0.99" gives gs.pack.099 and "990000", and "4.99" gives gs.pack.499 and
        // "4990000".
        JSONArray iaps = new JSONArray();
        for (String price : new String[]{"0.99", "4.99"}) {
            iaps.put(new JSONObject().put("product_id", "gs.pack." + price.replace(".", "")).put("price", String.valueOf(Math.round(Double.parseDouble(price) * 1000000)))
                    .put("currency", "USD").put("formattedPrice", "$" + price));
        }
        // These formatted prices, $0.99 and $4.99, are the texts that the tests later use to find
        // the buy buttons.
        sendTracked("setAppStoreIapList", new JSONObject().put("iapConfig", iaps));
    }

    /** A message as the game sends it, with a bi_track_key, and the main looper idled after it. */
    private static void sendTracked(String method, JSONObject parameters) throws Exception {
        // put adds bi_track_key to the caller's own parameters object and returns that same
        // object. A null stays null, so the message is sent with no parameters at all.
        send(method, parameters == null ? null : parameters.put("bi_track_key", "test"));
        // Runs what the message posted to the main thread before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page pop-up of the page last open in the store. */
    private GiftPopViewBase pagePopUp(int windowId) throws Exception {
        sendTracked("showGiftStoreWindowExt", new JSONObject().put("type", "mall").put("window_id", windowId));
        // Checks that the store window really opened, so a later null pop-up points at
        // showPopupWindow and not at the store.
        assertNotNull(KGWindowManager.getNativeWindow(BaseGiftStoreView.class));
        sendTracked("closeGiftStore", null);
        sendTracked("showPopupWindow", new JSONObject());
        // Null when showPopupWindow opened no page pop-up.
        return KGWindowManager.getNativeWindow(GiftPopViewBase.class);
    }

    /**
     * A type 2 server push for user 10001 and this trigger id; KGGiftStoreTest shows that type 2
     * opens the trigger pop-up.
     */
    private static void push(String triggerId) throws Exception {
        sendTracked("pushMessage", new JSONObject().put("cmd", "cms_backend_push").put("payload", new JSONObject()
                .put("userInfo", new JSONObject().put("uid", "10001")).put("type", 2).put("trigger_id", triggerId)));
    }

    /** A tapped button: the innermost view with a click listener that shows this text. */
    private static View button(View root, String text) {
        View button = null;
        // Walks up from the first view whose text contains the given text, stopping before root.
        // Root itself is never returned.
        for (View v = find(root, t -> t instanceof TextView && ((TextView) t).getText().toString().contains(text)); v != root; v = (View) v.getParent()) {
            // Keeps only the first view on the way up that has a click listener. Example: a price
            // TextView with no listener inside a clickable card gives the card. If no view below
            // root has a listener, the result is null.
            button = button == null && v.hasOnClickListeners() ? v : button;
        }
        return button;
    }

    private int openTriggerPopUps() {
        // Counts trigger pop-ups among the direct children of the activity's content view rather
        // than asking the window manager, so two open pop-ups would both be counted.
        ViewGroup content = KGTools.getActivityContentView(activity);
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            n += content.getChildAt(i) instanceof TriggerTabGroupView ? 1 : 0;
        }
        return n;
    }

    @Test
    public void pagePopUpAsksTheGameToPayAndStaysAfterAFailedPayment() throws Exception {
        start(false);
        // Window 101 must give the package-list kind of page pop-up, which the next line checks.
        GiftPopViewBase pop = pagePopUp(101);
        assertTrue(pop instanceof PopViewGiftPkgImpl);
        // The $0.99 button buys package p1011 of window 101.
        button(pop, "$0.99").performClick();
        waitFor("purchase", () -> last("purchase") != null);
        assertEquals("p1011", last("purchase").getString("iap_id"));
        assertEquals("101", last("purchase").getString("window_id"));
        // While the game handles the payment, the mask window is open.
        assertNotNull(KGWindowManager.getNativeWindow(KGMaskView.class));

        // payFailed takes the mask away, but the pop-up must stay attached.
        sendTracked("payFailed", null);
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        assertTrue(pop.isAttachedToWindow());
    }

    @Test
    public void pagePopUpShowsTheClaimedStateAfterTheRefresh() throws Exception {
        start(false);
        // Window 203 gives a single-package page whose package can be claimed only once.
        GiftPopViewBase pop = pagePopUp(203);
        assertTrue(pop instanceof SingleGiftPkgPage);
        assertTrue(find(pop, v -> v instanceof TextView && v.isShown() && "Only once".contentEquals(((TextView) v).getText())) != null);
        // Counts the init requests so far; the claim must cause at least one more, the refresh.
        int inits = count("/api/init");
        // The page takes no tap within 400 ms of the last one (at first, of the clock's start).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        button(pop, "Free").performClick();
        // Waits until a new /api/init has been sent and its answer handled, so the checks below
        // see the refreshed data.
        waitFor("refresh after the claim", () -> count("/api/init") > inits && !KGGiftStore.get().isLoading);

        // The claim was sent exactly once, for package p2031, through /api/recvFreePackage.
        assertEquals("[/api/recvFreePackage p2031]", backend.claims().toString());
        assertTrue("the pop-up stays open", pop.isAttachedToWindow());
        // The refresh replaces the store's data, so this checks that the current page is still
        // window 203 afterwards.
        assertEquals("203", KGGiftStore.get().getConfig().getCurrentPage().windowId);
        // With its one claim used, the package's "Only once" label is hidden or gone.
        assertNull("the claimed package has no claim left", find(pop, v -> v instanceof TextView && v.isShown()
                && "Only once".contentEquals(((TextView) v).getText())));
    }

    @Test
    public void emptyPopUpClosesOnATapAndFreesTheStore() throws Exception {
        start(false);
        // Window 201 has no activity, so its pop-up is the empty view.
        GiftPopViewBase pop = pagePopUp(201);
        assertTrue(pop instanceof EmptyActivityView);
        // The tap goes through the window as a real touch rather than performClick, so it reaches
        // whatever view lies at (100, 100).
        tap(100, 100);
        assertFalse(pop.isAttachedToWindow());
        // Opening the store with the mall message after the pop-up closed shows that the store is
        // no longer held by it.
        sendTracked("mall", new JSONObject().put("userInfo", new JSONObject().put("uid", "10001")));
        assertNotNull(KGWindowManager.getNativeWindow(BaseGiftStoreView.class));
    }

    @Test
    public void triggerPopUpByEventShowsItsDescriptionAndAsksTheGameToPay() throws Exception {
        start(true);
        // This trigger message names an event, level_up, not a window; the pop-up opens with that
        // event's group.
        sendTracked("showGiftStoreWindowExt", new JSONObject().put("type", "trigger").put("event_id", "level_up"));
        TriggerTabGroupView pop = KGWindowManager.getNativeWindow(TriggerTabGroupView.class);
        // The group's tab shows "Level-up bonus" and has a clickable view.
        assertNotNull(button(pop, "Level-up bonus"));
        // The cards have no positions on the screen until the pop-up is laid out, so the test
        // waits for a width first.
        waitFor("layout", () -> pop.getWidth() > 0);
        RecyclerView cards = (RecyclerView) find(pop, v -> v instanceof RecyclerView);
        // The holder of the list's first card gives access to its alert icon, description close
        // button and buy text.
        GiftPackageHolder card = (GiftPackageHolder) cards.findViewHolderForAdapterPosition(0);

        // The player taps "!" where it shows on the screen: the description opens, the pop-up stays.
        Rect alert = new Rect();
        // The icon's rectangle in screen coordinates, so the tap below is hit-tested like a
        // finger's.
        card.alertIcon.getGlobalVisibleRect(alert);
        tap(alert.exactCenterX(), alert.exactCenterY());
        assertTrue(pop.isAttachedToWindow());
        assertEquals(View.VISIBLE, card.descCloseButton.getVisibility());
        // Closes the description before the buy tap.
        card.descCloseButton.performClick();

        card.buyText.performClick();
        waitFor("purchase", () -> last("purchase") != null);
        // A trigger purchase carries mall_action "trigger" and window 301, which KGGiftStoreTest
        // shows to be the level_up trigger's window.
        assertEquals("trigger", last("purchase").getString("mall_action"));
        assertEquals("301", last("purchase").getString("window_id"));
        // cancelPay, like payFailed, takes the mask away and leaves the pop-up open.
        sendTracked("cancelPay", null);
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));
        assertTrue(pop.isAttachedToWindow());
    }

    @Test
    public void oneTriggerPopUpIsOpenAtATime() throws Exception {
        start(true);
        sendTracked("showGiftStoreWindowExt", new JSONObject().put("type", "trigger").put("event_id", "level_up"));
        sendTracked("showGiftStoreWindowExt", new JSONObject().put("type", "trigger").put("event_id", "level_up"));
        // Asking twice for the same event still leaves only one trigger pop-up in the content
        // view.
        assertEquals(1, openTriggerPopUps());
        // A push for a different trigger, 303, must end with the open pop-up showing that trigger,
        // whether it reuses or replaces the pop-up.
        push("303");
        // Waits until the open trigger pop-up shows the pushed trigger's "Castle offer" text.
        waitFor("pushed pop-up", () -> find(KGWindowManager.getNativeWindow(TriggerTabGroupView.class), v -> v instanceof TextView
                && "Castle offer".contentEquals(((TextView) v).getText())) != null);
        assertEquals(1, openTriggerPopUps());
    }

    @Test
    public void triggerPushOpensThePushedTriggersGroup() throws Exception {
        start(true);
        // Before the push, the selected tab group starts with level_up, so a pop-up that opened
        // that group would fail the checks below.
        List<WindowIcon> tabs = KGGiftStore.get().getConfig().getSelectedTabGroup();
        assertEquals("a level_up trigger is still dotted", "level_up", tabs.get(0).eventId);

        push("303");
        waitFor("trigger pop-up", () -> KGWindowManager.getNativeWindow(TriggerTabGroupView.class) != null);
        TriggerTabGroupView pop = KGWindowManager.getNativeWindow(TriggerTabGroupView.class);
        // The pushed pop-up shows only trigger 303's group: "Castle offer" is there and "Level-up
        // offer" is not.
        assertNotNull(find(pop, v -> v instanceof TextView && "Castle offer".contentEquals(((TextView) v).getText())));
        assertNull(find(pop, v -> v instanceof TextView && "Level-up offer".contentEquals(((TextView) v).getText())));
    }

    @Test
    public void pagePopUpBuysThePackageItShowsAfterPagingAndARedraw() throws Exception {
        start(false);
        GiftPopViewBase pop = pagePopUp(101);
        // Clicks the first shown view whose click listener is the pop-up itself; the test name
        // calls this paging.
        find(pop, v -> v.isShown() && shadowOf(v).getOnClickListener() == pop).performClick();
        // Redraws after the paging; the buy below must still go to the package that the pop-up now
        // shows.
        pop.notifyUIDataChanged();
        button(pop, "$4.99").performClick();
        waitFor("purchase", () -> last("purchase") != null);
        // p1012 is window 101's $4.99 package, the one after p1011 at $0.99.
        assertEquals("p1012", last("purchase").getString("iap_id"));
    }
}
