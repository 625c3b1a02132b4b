/*
 * Tests the Unity-facing store bridge. A JSON config goes to UBridge.init and a JSON request to
 * UBridge.callSdk. Each answer reaches the game as a FunStore.FunStoreCallback(json) line in
 * UnityPlayer.messages, which lastAnswer parses. callSdk attaches a FunStoreView to the activity's
 * content view. The tests find its views by their text to tap the web-store or app-store card, the
 * leave-the-game tips and the close control, then check the answer's action and the URL that was
 * opened. Other tests load the five UIRes images from a local image server and compare text
 * colours across themes.
 */
package com.obterex.sdk.pay.fun_store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obterex.sdk.pay.fun_store.bridge.UBridge;
import com.obterex.sdk.pay.fun_store.data.UIRes;
import com.obterex.sdk.pay.fun_store.view.FunStoreView;
import com.obterex.st.region.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cdn.ImageServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class FunStoreTest {

    private Activity activity;

    @Before
    public void launchGame() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The message list is static, so it is cleared for each test. lastAnswer expects answers
        // addressed to the game object name set here.
        UnityPlayer.messages.clear();
        UBridge.setGameObjectName("FunStore");
    }

    /**
     * enable turns the choice dialog on, theme picks the palette (0 or 1 here), and popupMsg is
     * the tips text shown before leaving the game.
     */
    private static JSONObject config(boolean enable, int theme) throws Exception {
        return new JSONObject().put("baseUrl", "https://pay.example.test/store").put("project", "p7").put("source", "android")
                .put("openId", "o-1").put("uid", 42).put("accountId", "a-9").put("lang", "en").put("enable", enable)
                .put("popupMsg", "You will leave the game").put("theme", theme);
    }

    /** The game's last answer: FunStore.FunStoreCallback(json). */
    private static JSONObject lastAnswer() throws Exception {
        // Takes the last line, then strips the prefix and the closing parenthesis. For example,
        // FunStore.FunStoreCallback({"code":0}) becomes {"code":0}.
        String line = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        String prefix = "FunStore.FunStoreCallback(";
        assertTrue(line, line.startsWith(prefix));
        return new JSONObject(line.substring(prefix.length(), line.length() - 1));
    }

    private FunStoreView dialog() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Returns null once the dialog has removed itself, which the tests use to detect
        // dismissal.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FunStoreView) {
                return (FunStoreView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search that matches the whole text exactly and returns the first hit, or null.
     */
    private static TextView text(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the card that holds the text (text, its column, the card). */
    private void tapCard(String text) {
        ((View) text(dialog(), text).getParent().getParent()).performClick();
        // Idling lets work posted by the click, such as sending the answer or removing the dialog,
        // run before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theGameGetsThePlayersChoiceThroughUBridge() throws Exception {
        UBridge.init(config(true, 0).toString());
        JSONObject init = lastAnswer();
        assertEquals("init", init.getString("type"));
        assertEquals(0, init.getInt("code"));

        // A request with a productId opens the dialog but sends no answer yet.
        UBridge.callSdk("{\"productId\":\"gem.499\"}");
        assertNotNull(dialog());
        tapCard("Web Store");
        // With popupMsg set, the Web Store card first shows the tips instead of leaving.
        TextView tips = text(dialog(), "You will leave the game");
        assertNotNull(tips);
        // The answer count is recorded so the next check can show that tapping beside the tips
        // sent nothing.
        int answers = UnityPlayer.messages.size();
        ((View) tips.getParent().getParent()).performClick();
        assertNull("a tap beside the tips goes back to the choice", text(dialog(), "You will leave the game"));
        assertEquals(answers, UnityPlayer.messages.size());

        tapCard("Web Store");
        // OK on the tips removes the dialog, answers funStore with a url, and starts an
        // ACTION_VIEW intent for that same url. The url carries uid 42 and accountId from the
        // config.
        text(dialog(), "OK").performClick();
        assertNull(dialog());
        JSONObject web = lastAnswer();
        assertEquals("callSdk", web.getString("type"));
        assertEquals("funStore", web.getJSONObject("data").getString("action"));
        assertEquals("gem.499", web.getJSONObject("data").getString("productId"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri url = opened.getData();
        assertEquals(web.getJSONObject("data").getString("url"), url.toString());
        assertEquals("pay.example.test", url.getHost());
        assertEquals("42", url.getQueryParameter("uid"));
        assertEquals("a-9", url.getQueryParameter("accountId"));

        // The App Store card answers iap right away, without tips.
        UBridge.callSdk("{\"productId\":\"gem.499\"}");
        tapCard("App Store");
        assertNull(dialog());
        assertEquals("iap", lastAnswer().getJSONObject("data").getString("action"));

        // An empty request still opens the dialog. The second child of the dialog's first view is
        // the control that answers "close".
        UBridge.callSdk("{}");
        ((ViewGroup) dialog().getChildAt(0)).getChildAt(1).performClick();
        assertNull(dialog());
        assertEquals("close", lastAnswer().getJSONObject("data").getString("action"));
        // getNextStartedActivity consumes the intent it returns, so null here means only the web
        // store's intent was started.
        assertNull("nothing else was opened", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutTheStoreTheGameIsSentToTheAppStore() throws Exception {
        // Without baseUrl, init answers code 1 and callSdk answers "not initialized" without a
        // dialog.
        JSONObject noUrl = config(true, 0);
        noUrl.remove("baseUrl");
        UBridge.init(noUrl.toString());
        assertEquals(1, lastAnswer().getInt("code"));
        UBridge.callSdk("{\"productId\":\"gem.99\"}");
        assertNull(dialog());
        assertEquals("not initialized", lastAnswer().getString("msg"));

        // With enable false, init succeeds but callSdk skips the dialog and answers iap with msg
        // "disabled", keeping the productId.
        UBridge.init(config(false, 0).toString());
        assertEquals(0, lastAnswer().getInt("code"));
        UBridge.callSdk("{\"productId\":\"gem.99\"}");
        assertNull(dialog());
        JSONObject answer = lastAnswer();
        assertEquals("disabled", answer.getString("msg"));
        assertEquals("iap", answer.getJSONObject("data").getString("action"));
        assertEquals("gem.99", answer.getJSONObject("data").getString("productId"));

        // Without popupMsg, the Web Store card leaves at once with a funStore answer.
        JSONObject noTips = config(true, 0);
        noTips.remove("popupMsg");
        UBridge.init(noTips.toString());
        UBridge.callSdk("{}");
        tapCard("Web Store");
        assertNull("no tips without popupMsg", dialog());
        assertEquals("funStore", lastAnswer().getJSONObject("data").getString("action"));
    }

    @Test
    public void downloadedArtIsUsedOnlyWhenAllFiveImagesLanded() throws Exception {
        ImageServer server = ImageServer.start();
        try {
            JSONObject img = new JSONObject().put("bg", server.url("bg.png")).put("close", server.url("close.png"))
                    .put("gift_icon", server.url("gift_icon.png")).put("store_box", server.url("store_box.png"));
            // img is copied before the next line's put changes it. This copy points third_pay_box
            // at none.png, which the server doesn't have.
            UIRes missing = new UIRes(new JSONObject(img.toString()).put("third_pay_box", server.url("none.png")), 0, true);
            UIRes all = new UIRes(img.put("third_pay_box", server.url("third_pay_box.png")), 0, true);
            // Calls prepare every 20 ms for up to 10 s, idling the looper each round. The loop
            // stops once bg turns from an asset path into the server URL.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                ShadowLooper.idleMainLooper();
                all.prepare();
                if (all.bg().startsWith("http")) {
                    break;
                }
            }
            assertEquals(server.url("bg.png"), all.bg());
            assertEquals(server.url("third_pay_box.png"), all.funStoreBox());
            // selectNo has no remote entry, so it stays on the theme-0 asset.
            assertEquals("android_asset://fun_store/select_no_0.png", all.selectNo());
            // Even though four of its images load, missing falls back to asset paths for bg and
            // iapBox as well.
            missing.prepare();
            assertEquals("android_asset://fun_store/dlg_bg_hor_0.png", missing.bg());
            assertEquals("android_asset://fun_store/iap_box_hor_0.png", missing.iapBox());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theThemePicksThePalette() throws Exception {
        // Theme 1 gives a white title and white at alpha 0x99 for the subtitle; theme 0 gives
        // brown shades.
        UBridge.init(config(true, 1).toString());
        UBridge.callSdk("{}");
        assertEquals(Color.WHITE, text(dialog(), "Choose where to pay").getCurrentTextColor());
        assertEquals(Color.argb(0x99, 0xff, 0xff, 0xff), text(dialog(), "Pay on the web store page").getCurrentTextColor());
        ((ViewGroup) dialog().getChildAt(0)).getChildAt(1).performClick();

        UBridge.init(config(true, 0).toString());
        UBridge.callSdk("{}");
        assertEquals(Color.rgb(0x67, 0x36, 0x00), text(dialog(), "Choose where to pay").getCurrentTextColor());
        assertEquals(Color.argb(0x99, 0x96, 0x54, 0x0c), text(dialog(), "Pay on the web store page").getCurrentTextColor());
        ((ViewGroup) dialog().getChildAt(0)).getChildAt(1).performClick();
    }
}
