package com.obterex.popupuniversal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.milavia.sdk.base.utils.FunSPref;
import com.obterex.popupuniversal.views.FPH5View;
import com.obterex.st.region.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.EventPopupBackend;

/** The game's calls to the event popups, against the stand-in event backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class PopupUniversalSDKTest {

    /**
     * A new backend is started for each test; its project id and base URL make up the config that
     * init sends.
     */
    private EventPopupBackend backend;
    private Activity activity;
    /**
     * Holds every callback message in arrival order. Tests clear it between phases, so find, shows
     * and windowBi only see the current phase.
     */
    private final List<JSONObject> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Setting the static INS field to null drops the instance an earlier test left behind, so
        // its shown popups and config can't affect this test.
        Field instance = PopupUniversalSDK.class.getDeclaredField("INS");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        backend = EventPopupBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Waits for an "init" message whatever its code, so a failed init also returns here. If no
     * message arrives, it returns after the five-second poll.
     */
    private void init() throws Exception {
        JSONObject config = new JSONObject().put("appId", backend.project()).put("baseUrl", backend.baseUrl())
                .put("channel", "google").put("subChannel", "gp");
        PopupUniversalSDK.getInstance().initConfig(config, messages::add);
        await(() -> find("init") != null);
    }

    private void showEvent(String eventId, String lang) throws Exception {
        // The count is taken before the call, so the wait only counts messages that arrive
        // afterwards.
        int before = messages.size();
        PopupUniversalSDK.getInstance().showEvent(new JSONObject().put("eventId", eventId).put("eventType", "popup")
                .put("lang", lang).put("accountId", "fp-10001").put("serverId", "3").put("roleId", "r-77"));
        // Ends once a popup view is attached or a new showEvent answer arrives. In the busy case a
        // popup is already attached, so the first new message ends the wait.
        await(() -> messages.size() > before && (popup() != null || find("showEvent", before) != null));
    }

    /** The message of this type (from index from on), or null. */
    private JSONObject find(String type, int from) {
        // Scanning from `from` lets callers skip messages that came before the call they are
        // checking.
        for (int i = from; i < messages.size(); i++) {
            if (type.equals(messages.get(i).optString("type"))) {
                return messages.get(i);
            }
        }
        return null;
    }

    private JSONObject find(String type) {
        return find(type, 0);
    }

    /** "code:popupID" of each showEvent message, in order. */
    private List<String> shows() {
        List<String> shows = new ArrayList<>();
        for (JSONObject m : messages) {
            if ("showEvent".equals(m.optString("type"))) {
                // For example, code 0 with popupID 101 gives "0:101". A refusal whose data has no
                // popupID gives "1001:".
                shows.add(m.optInt("code") + ":" + m.optJSONObject("data").optString("popupID"));
            }
        }
        return shows;
    }

    /** "type:windows_id:is_show" of each BI message that the SDK sends about its windows. */
    private List<String> windowBi() {
        List<String> bi = new ArrayList<>();
        for (JSONObject m : messages) {
            // Data may be missing, so detail is only looked up when data is an object. Messages
            // whose detail has no windows_id are left out.
            JSONObject detail = m.optJSONObject("data") == null ? null : m.optJSONObject("data").optJSONObject("detail");
            if ("bi".equals(m.optString("type")) && detail != null && detail.has("windows_id")) {
                // is_show defaults to empty, so a close entry reads "windows_close:101:".
                bi.add(detail.optString("type") + ":" + detail.optString("windows_id") + ":" + detail.optString("is_show", ""));
            }
        }
        return bi;
    }

    private FPH5View popup() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Scans from the last child down, so the most recently added popup is found first.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof FPH5View) {
                return (FPH5View) content.getChildAt(i);
            }
        }
        return null;
    }

    private Uri pageUrl() {
        WebView web = popup().getWebView();
        // The page URL the SDK last loaded carries popups_id and lang as query parameters.
        return Uri.parse(shadowOf(web).getLastLoadedUrl());
    }

    /** Does what the shown page does for this function: the WebView hands its fph5:// navigation to the client. */
    private void page(String function) throws Exception {
        WebView web = popup().getWebView();
        String html;
        // Fetches the page HTML from the backend URL itself, so the link found is the one the page
        // would follow.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("fph5://" + function + "[^\"]*").matcher(html);
        assertTrue(function + " in the page", m.find());
        // The client must return true, which shows it handled the fph5 link itself instead of
        // loading it. The idle then runs whatever the SDK posted in response.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, m.group()));
        idle();
    }

    private static void idle() {
        // Robolectric's paused main looper only runs posted tasks when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 5000 ms, idling the looper between 10 ms sleeps so posted callbacks from
        // network work can run. A timeout doesn't fail here; the caller's assertions report it.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    @Test
    public void initShowsAnEventsPopupsInTurnAndCloseAllEndsThem() throws Exception {
        // daily_login has popups 101 and 102, shown one at a time; closing the first page opens
        // the next.
        init();
        JSONObject init = find("init");
        assertEquals(0, init.optInt("code"));
        assertTrue(init.optJSONObject("data").optJSONArray("eventIDs").toString().contains("daily_login"));

        showEvent("daily_login", "zh");
        assertEquals("[0:101]", shows().toString());
        assertEquals("[start_windows_show:101:1]", windowBi().toString());
        assertEquals("101", pageUrl().getQueryParameter("popups_id"));
        // The "zh" passed to showEvent reaches the page as "zh-cn".
        assertEquals("zh-cn", pageUrl().getQueryParameter("lang"));

        page("bi_track");
        // The page's bi_track answer is the last message received.
        JSONObject track = messages.get(messages.size() - 1);
        assertEquals("popups_up", track.optJSONObject("data").optString("event"));
        assertEquals("page_view", track.optJSONObject("data").optJSONObject("detail").optString("action"));
        page("event");
        JSONObject event = find("gameEvent").optJSONObject("data");
        assertEquals("game://shop?tab=daily", event.optString("eventData"));
        assertEquals("daily_login:101", event.optString("eventID") + ":" + event.optString("popupID"));

        page("close");
        assertEquals("[0:101, 0:102]", shows().toString());
        assertEquals("[start_windows_show:101:1, windows_close:101:, start_windows_show:102:1]", windowBi().toString());
        assertEquals("102", pageUrl().getQueryParameter("popups_id"));

        // closeAll while 102 is still open removes the view, and the finish message carries code 1
        // here. In the next test every popup is closed from the page and the code is 0.
        PopupUniversalSDK.getInstance().closeAll();
        idle();
        assertNull(popup());
        JSONObject finish = find("eventShowFinish");
        assertEquals(1, finish.optInt("code"));
        assertEquals("daily_login", finish.optJSONObject("data").optString("eventID"));
        // Searching after the first finish message checks that it was sent only once.
        assertNull("one end only", find("eventShowFinish", messages.indexOf(finish) + 1));
    }

    @Test
    public void showIntervalOnceAlwaysAndHours() throws Exception {
        init();
        // level_up has three popups, so three page closes are needed to end it.
        showEvent("level_up", "en");
        page("close");
        page("close");
        page("close");
        assertEquals("[0:201, 0:202, 0:203]", shows().toString());
        assertEquals(0, find("eventShowFinish").optInt("code"));

        // Again at once: -1 was shown once, 0 always shows, 24 hours have not passed.
        messages.clear();
        showEvent("level_up", "en");
        // 201 is answered with 1002 and 203 doesn't appear among the showEvent answers. So one
        // close is enough, and the popup is gone after it.
        assertEquals("[1002:201, 0:202]", shows().toString());
        page("close");
        assertNull(popup());
        // A popup that isn't shown still gets a start_windows_show entry with is_show 0, as 201
        // and 203 do here.
        assertEquals("[start_windows_show:201:0, start_windows_show:202:1, windows_close:202:, start_windows_show:203:0]",
                windowBi().toString());
        assertEquals(0, find("eventShowFinish").optInt("code"));

        // 25 hours after 203 was shown it shows again.
        FunSPref.putStr(activity, "level_up_203", String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L));
        messages.clear();
        showEvent("level_up", "en");
        page("close");
        // 203 shows again while 201 stays refused.
        assertEquals("[1002:201, 0:202, 0:203]", shows().toString());
    }

    @Test
    public void unknownEmptyAndBusyEventsAreRefused() throws Exception {
        init();
        // The unknown event answers 1001 and spring_sale answers 1004; neither has a popupID and
        // no popup appears.
        showEvent("no_such_event", "en");
        showEvent("spring_sale", "en");
        assertEquals("[1001:, 1004:]", shows().toString());

        showEvent("daily_login", "en");
        // While 101 from daily_login is open, level_up is answered 1005 and the page still shows
        // 101.
        showEvent("level_up", "en");
        assertEquals("[1001:, 1004:, 0:101, 1005:]", shows().toString());
        assertEquals("101", pageUrl().getQueryParameter("popups_id"));
    }

    @Test
    public void failedRequestsReachTheGame() throws Exception {
        // failNext makes the next request to that path answer with the given status. Init then
        // reports 1001 with null data.
        backend.failNext("/sdk/event/list", 500);
        init();
        JSONObject init = find("init");
        assertEquals(1001, init.optInt("code"));
        assertTrue(init.isNull("data"));

        messages.clear();
        // A second init succeeds, so the following showEvent calls reach the detail request. A 503
        // on that request and a stopped backend both end in 1003, with no popup left.
        init();
        backend.failNext("/sdk/event/detail", 503);
        showEvent("daily_login", "en");
        backend.stop();
        showEvent("daily_login", "en");
        assertEquals("[1003:, 1003:]", shows().toString());
        assertNull(popup());
    }
}
