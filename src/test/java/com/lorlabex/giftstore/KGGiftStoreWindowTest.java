/*
 * Drives the gift store end to end under Robolectric: setUp initialises it with a config aimed at
 * the test backend, sends the IAP price list and ready, and waits for the init callback. Each test
 * then sends game messages such as mall or showGiftStoreWindowExt, taps views found by their shown
 * text, and waits until the window, the callbacks received or the backend's recorded requests show
 * the expected state. Pages are checked through the live config's page list and selectedIndex.
 * Some tests build the store's adapters on a bare FrameLayout and bind one holder to several
 * positions in turn, as a RecyclerView reusing rows would.
 */
package com.lorlabex.giftstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.impl.adapter.BadgeGiftAdapter;
import com.lorlabex.giftstore.impl.adapter.GiftViewHolder;
import com.lorlabex.giftstore.impl.adapter.MixedAdapter;
import com.lorlabex.giftstore.impl.adapter.PackAdapter;
import com.lorlabex.giftstore.impl.adapter.PropAdapter;
import com.lorlabex.giftstore.impl.views.CumulativePackView;
import com.lorlabex.giftstore.impl.views.GiftHintView;
import com.lorlabex.giftstore.impl.views.GiftPopupView;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store window, buying and claims, through the game's messages and the window's own taps. */
public class KGGiftStoreWindowTest extends GiftStoreTestBase {

    /**
     * Player identity, sent as a string inside the init config and as an object inside mall and
     * payment messages, so every message names the same player.
     */
    private final JSONObject userInfo = new JSONObject();

    @Before
    public void setUp() throws Exception {
        // The config below takes userInfo.toString() once, so changes made to this object
        // afterwards do not reach the init config.
        userInfo.put("uid", "10001").put("server_id", "3").put("lang", "en").put("isDecrypt", 1);
        // baseUrl aims the store at the test backend whose requests the tests read; the one
        // supported pay channel is the value the buying test expects back as pay_channel.
        String config = new JSONObject().put("baseUrl", backend.baseUrl()).put("supportPayChannel", new JSONArray().put("wechat"))
                .put("userInfo", userInfo.toString()).toString();
        KGGiftStore.get().initWithConfig(config, callbacks::add);
        // Registers the single IAP product whose product_id and price string the buying test
        // expects in the purchase request; its formattedPrice is the text the tests tap to buy.
        send("setAppStoreIapList", new JSONObject().put("iapConfig", new JSONArray().put(new JSONObject()
                .put("product_id", "gs.pack.099").put("price", "990000").put("currency", "USD").put("formattedPrice", "$0.99"))));
        send("ready", null);
        // Waiting for the init callback means every test starts only after the store has answered
        // ready.
        waitFor("init", () -> !received("init").isEmpty());
    }

    /**
     * Opens the store as from the store icon and waits until its window is attached and the
     * selected page's title is shown, so callers can tap at once.
     */
    private void openStore() throws Exception {
        send("mall", new JSONObject().put("userInfo", userInfo).put("bi_track_key", "store_icon"));
        waitFor("store", () -> KGWindowManager.getNativeWindow(BaseGiftStoreView.class) != null
                && text(selected().title) != null);
    }

    /**
     * Closes any open store first; the wait also requires the selected page's windowKey to match,
     * so a window that is up but on another page does not end it.
     */
    private static void openStoreAt(String windowKey) throws Exception {
        send("closeGiftStore", null);
        send("showGiftStoreWindowExt", new JSONObject().put("type", "mall").put("go_to_type", "2").put("window_key", windowKey));
        waitFor(windowKey, () -> KGWindowManager.getNativeWindow(BaseGiftStoreView.class) != null && windowKey.equals(selected().windowKey));
    }

    /**
     * The page the store currently shows, read from the live config on each call.
     */
    private static GiftWindow selected() {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        return config.getPageList().get(config.selectedIndex);
    }

    /** The first shown text view of the store window that reads text, or null. */
    private static TextView text(String text) {
        return (TextView) find(KGWindowManager.getNativeWindow(BaseGiftStoreView.class),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** A player's tap on the middle of the view, half a second after the last (the store takes no second tap within 400 ms). */
    private void tap(View view) {
        // Because every tap first advances the main looper 500 ms, two taps in a row are always
        // past the store's guard; a test that finds a tap ignored is therefore not seeing the
        // guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Taps the view's centre in window coordinates: a view at (100, 40) sized 80 by 30 is
        // tapped at (140, 55).
        tap(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    private static boolean waiting() {
        // The mask window's presence is what these tests read as the store waiting on the game.
        return KGWindowManager.getNativeWindow(KGMaskView.class) != null;
    }

    private static int litTabs() {
        // Counts pages whose flag is set; the tab test expects exactly one, so a page left lit
        // after a jump would make this 2.
        int lit = 0;
        for (GiftWindow page : KGGiftStore.get().getConfig().getPageList()) {
            lit += page.flag ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void storeWindowSwitchesTabsOpensAtTheAskedTabAndLightsOneTab() throws Exception {
        openStore();
        // Window 101 is the page shown on a first open; after the Heroes tab, selectedIndex must
        // point at 103, not only the shown text change.
        assertEquals("101", selected().windowId);
        tap(text("Heroes"));
        waitFor("the Heroes page", () -> text("Hero recruit") != null);
        assertEquals("103", selected().windowId);

        send("closeGiftStore", null);
        // Idling lets the close run on the main looper before the window is checked to be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(KGWindowManager.getNativeWindow(BaseGiftStoreView.class));
        // window_id is sent as a number, while the page's windowId is compared as the string 205.
        send("showGiftStoreWindowExt", new JSONObject().put("type", "mall").put("window_id", 205));
        waitFor("the page of window 205", () -> text("Buy three, get one more free") != null);
        assertEquals("205", selected().windowId);
        // Opening at a given page leaves exactly one tab lit.
        assertEquals(1, litTabs());

        // The store opens again on the page seen last, not on one lit before.
        send("closeGiftStore", null);
        openStore();
        assertEquals("205", selected().windowId);
        assertEquals(1, litTabs());
    }

    @Test
    public void buyingAsksTheGameToPayAndEachAnswerEndsTheWait() throws Exception {
        openStore();
        // The purchase request must carry the product id and price string from setUp, the pay
        // channel from the config, the package's iap_id p1011 and the mall_action of the open
        // message.
        tap(text("$0.99"));
        waitFor("purchase request", () -> received("purchase").size() == 1);
        JSONObject request = received("purchase").get(0);
        assertEquals("gs.pack.099", request.getString("product_id"));
        assertEquals("p1011", request.getString("iap_id"));
        assertEquals("990000", request.getString("price"));
        assertEquals("wechat", request.getString("pay_channel"));
        assertEquals("mall", request.getString("mall_action"));
        // The mask is already up once the request has gone out.
        assertTrue(waiting());
        // Nothing more is bought while the game pays.
        tap(text("$0.99"));
        // As tap waited past the tap guard first, the missing second request shows that the
        // payment wait, not the guard, blocks it.
        assertEquals(1, received("purchase").size());

        // A failed payment must also clear the mask, or no later purchase could start.
        send("payFailed", null);
        waitFor("the wait to end", () -> !waiting());
        tap(text("$0.99"));
        waitFor("second purchase request", () -> received("purchase").size() == 2);

        // Paid: the store refreshes, and the wait ends with the refresh.
        int inits = backend.requests().size();
        // The success push names the same iap_id and mall_action as the request; inits, taken just
        // before it, limits the search to requests made after the push, so the /api/init from
        // setUp does not count.
        send("pushMessage", new JSONObject().put("cmd", "cms_iap_center_success").put("payload", new JSONObject()
                .put("iap_type", "gift_package").put("iap_id", "p1011").put("mall_action", "mall").put("userInfo", userInfo)));
        waitFor("refresh", () -> backend.requests().subList(inits, backend.requests().size()).contains("/api/init"));
        waitFor("the wait to end after the refresh", () -> !waiting());
        tap(text("$0.99"));
        waitFor("third purchase request", () -> received("purchase").size() == 3);
    }

    @Test
    public void claimsReachTheServerAndTheStoreShowsThemClaimed() throws Exception {
        // Each claim page is opened by its window_key; backend.claims records a path followed by
        // an id, so the growth fund claim is expected as /api/receiveGrowthFund with 20902.
        openStoreAt("growth_fund");
        tap(text("Claim"));
        waitFor("growth fund claim", () -> backend.claims().contains("/api/receiveGrowthFund 20902"));
        openStoreAt("task_card");
        tap(text("Claim"));
        waitFor("task claim", () -> backend.claims().contains("/api/recvActivityPackage 21001"));
        // The task card is reloaded after the claim and its button then reads Claimed.
        waitFor("refreshed task card", () -> text("Claimed") != null);
    }

    @Test
    public void aClaimedFreePackageReadsClaimedAndTakesNoTap() throws Exception {
        openStore();
        tap(text("Daily"));
        waitFor("Daily page", () -> text("Daily supplies") != null);
        tap(text("Free"));
        waitFor("free claim", () -> backend.claims().contains("/api/recvFreePackage p1041"));
        waitFor("claimed card", () -> text("Claimed") != null);
        // Claimed replaces the Free label rather than showing beside it.
        assertNull(text("Free"));
        tap(text("Claimed"));
        // The looper run, the real 200 ms sleep and the final idle give any claim the Claimed tap
        // might send time to reach the backend before the count at the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        openStoreAt("single_group_sales");
        tap(text("Free"));
        waitFor("free claim on the sale page", () -> backend.claims().contains("/api/recvFreePackage p2031"));
        waitFor("claimed sale", () -> text("Claimed") != null);
        tap(text("Claimed"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // One claim per page, two in all, shows that neither tap on Claimed sent another.
        assertEquals("only the two claims reached the server", 2, count("/api/recvFreePackage"));
    }

    /** On a screen of twice the density, so that the store's scale is 2. */
    @Test
    @Config(qualifiers = "+xhdpi")
    public void reusedCardRowsShowOnlyTheirGroupAndPropRowsFitTheRow() throws Exception {
        openStore();
        List<StoreGroup> groups = selected().groups;
        MixedAdapter cards = new MixedAdapter(KGGiftStore.realSize(400));
        cards.updateAllData(groups);
        // One detail card shows the labelled first group, then its description, then the unlabelled third group; a package card the first.
        RecyclerView.ViewHolder card = cards.onCreateViewHolder(new FrameLayout(activity), 1);
        RecyclerView.ViewHolder pack = cards.onCreateViewHolder(new FrameLayout(activity), 0);
        cards.onBindViewHolder(card, 0);
        cards.onBindViewHolder(pack, 0);
        // Both holders are first bound to group 0 so their badge drawables can be compared after
        // later binds.
        Drawable cardBadge = badge(card), packBadge = badge(pack);
        groups.get(0).enabled = false;
        cards.onBindViewHolder(card, 0);
        // The detail card, already bound at 0, is rebound at 0 and then 2; after the bind at 2, no
        // visible TextView may still carry group 0's label.
        cards.onBindViewHolder(card, 2);
        assertNull("the last group's label", find(card.itemView, v -> v.getVisibility() == View.VISIBLE
                && v instanceof TextView && groups.get(0).label.contentEquals(((TextView) v).getText())));
        // Both cards, bound to the second labelled group, load its badge.
        cards.onBindViewHolder(card, 1);
        cards.onBindViewHolder(pack, 1);
        // assertNotSame shows a new drawable was set for the new group instead of the old badge
        // being kept.
        assertNotSame(cardBadge, badge(card));
        assertNotSame(packBadge, badge(pack));

        // An animated badge row, reused for an item without a quality animation, drops the animation.
        KGAdapter<RecyclerView.ViewHolder> badges = (KGAdapter) new BadgeGiftAdapter(100, 100, true);
        GiftItem plain = new GiftItem();
        plain.parse(new JSONObject().put("item_id", "1001"));
        // The first item comes from group 0's first package; the second is parsed from item_id
        // 1001 alone, and the holder is bound to both in turn.
        badges.updateAllData(Arrays.asList(groups.get(0).giftPackages.get(0).items.get(0), plain));
        RecyclerView.ViewHolder icon = badges.onCreateViewHolder(new FrameLayout(activity), 0);
        badges.onBindViewHolder(icon, 0);
        badges.onBindViewHolder(icon, 1);
        // The quality animation is looked for as the foreground of the row's first child.
        assertNull(((ViewGroup) icon.itemView).getChildAt(0).getForeground());

        RecyclerView.ViewHolder row = new PropAdapter(KGGiftStore.realSize(300)).onCreateViewHolder(new FrameLayout(activity), 0);
        TextView title = (TextView) find(row.itemView, v -> v instanceof TextView);
        // A prop row's title must be exactly as tall as the row it sits in.
        assertEquals(row.itemView.getLayoutParams().height, title.getLayoutParams().height);
    }

    /** The label badge a store card shows. */
    private static Drawable badge(RecyclerView.ViewHolder card) throws ReflectiveOperationException {
        // getDeclaredField does not search superclasses, so the holder's own class must declare
        // labelImage.
        Field label = card.getClass().getDeclaredField("labelImage");
        label.setAccessible(true);
        return ((ImageView) label.get(card)).getDrawable();
    }

    /** A card of the buy-n-send-m page, bound in turn to other crates as a list reuses it. */
    @Test
    public void aReusedCrateCardShowsItsNewCrate() throws Exception {
        openStore();
        // Optional.get throws NoSuchElementException if the store has no buy_n_send_m page; the
        // page is cast to ActivityInfo for its groups.
        ActivityInfo sale = (ActivityInfo) KGGiftStore.get().getConfig().getPageList().stream()
                .filter(page -> "buy_n_send_m".equals(page.windowKey)).findFirst().get();
        List<StoreGroup> crates = sale.groups;
        PackAdapter packs = new PackAdapter(1);
        packs.setData(sale);
        GiftViewHolder card = packs.onCreateViewHolder(new FrameLayout(activity), 0);
        // dots is taken once from the fresh holder and checked after later binds, so the rebinds
        // must reuse this same view.
        View dots = find(card.itemView, v -> v instanceof RecyclerView);
        // Paging, then no paging, then paging again: the page dots show again.
        crates.get(1).isPageTurn = 0;
        for (int i = 0; i < 3; i++) {
            packs.onBindViewHolder(card, i);
        }
        assertEquals(View.VISIBLE, dots.getVisibility());

        // The tier list first built for the first crate, now showing the second: a tapped row shows the second's item.
        crates.get(0).enabled = crates.get(1).enabled = false;
        // Crates 0 and 1 are disabled and crate 1 gets defaultIndex 2 before binding 0 then 1, so
        // the tier list made for crate 0 is reused for crate 1.
        crates.get(1).defaultIndex = 2;
        packs.onBindViewHolder(card, 0);
        packs.bindViewHolder(card, 1); // as a list does, which gives the holder its position
        // The tier list is told apart from the dots list by its PropAdapter.
        RecyclerView tiers = (RecyclerView) find(card.itemView, v -> v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof PropAdapter);
        ((PropAdapter) tiers.getAdapter()).getOnItemClickListener().onItemClick(null, tiers, 1);
        // Clicking tier row 1 opens a popup that must name crate 1's item, Draw ticket, not one
        // from crate 0.
        assertNotNull(find(KGWindowManager.getNativeWindow(GiftPopupView.class), v -> v instanceof TextView && "Draw ticket".contentEquals(((TextView) v).getText())));

        // Two sold-out crates in turn: the card names the second.
        crates.get(1).giftPackages = crates.get(2).giftPackages = new ArrayList<>();
        packs.onBindViewHolder(card, 1);
        packs.onBindViewHolder(card, 2);
        assertNotNull(find(card.itemView, v -> v instanceof TextView && "Hero crate".contentEquals(((TextView) v).getText())));
    }

    @Test
    public void aChestsPanelOpensBesideItUnderABarAndItsRowsFitTheList() throws Exception {
        // The content view starts 40 pixels down the window, as under a shown status bar.
        ((View) KGTools.getActivityContentView(activity).getParent()).setPadding(0, 40, 0, 0);
        openStoreAt("pay_progress");
        // The chest is a clickable child of the inline CumulativePackView, named in full because
        // the imported CumulativePackView is the separate panel class.
        View chest = find(KGWindowManager.getNativeWindow(BaseGiftStoreView.class), v -> v.getParent() instanceof
                com.lorlabex.giftstore.impl.views.cumulative.CumulativePackView && v.hasOnClickListeners());
        tap(chest);
        // The panel window is looked up by its class name string.
        ViewGroup panel = (ViewGroup) KGWindowManager.getNativeWindow(CumulativePackView.class.getName());
        RecyclerView list = (RecyclerView) find(panel, v -> v instanceof RecyclerView);
        // The list lays out its rows later, so the test waits for them before measuring.
        waitFor("the panel's rows", () -> list.getChildCount() > 0);
        int[] chestAt = new int[2], panelAt = new int[2];
        chest.getLocationInWindow(chestAt);
        panel.getChildAt(0).getLocationInWindow(panelAt);
        // Both positions are in window coordinates, so equal y means the panel lines up with the
        // chest under the 40-pixel top offset.
        assertEquals(chestAt[1], panelAt[1]);
        // The first row's right edge must lie inside the list's padded width.
        assertTrue(list.getChildAt(0).getRight() <= list.getWidth() - list.getPaddingRight());
    }

    @Test
    public void aHintWithOnlyALeftButtonShows() {
        // Only the left button text is set; the shown window must still contain OK.
        new GiftHintView(activity).setTitle("Note").setContent("Read this.").setLeftText("OK").show();
        assertNotNull(find(KGWindowManager.getNativeWindow(GiftHintView.class), v -> v instanceof TextView && "OK".contentEquals(((TextView) v).getText())));
    }
}
