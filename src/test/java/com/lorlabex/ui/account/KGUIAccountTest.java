/*
 * Tests the account panel: KGUIAccount is initialised from a JSON config with a callback that
 * stores each JSON string it gets in received, and showUIAccountView adds a KGAccountMainView
 * window. Before each test the game activity is launched and the private static INSTANCE is set to
 * null by reflection, so no init state passes from one test to the next. After each test any open
 * panel is closed.
 */
package com.lorlabex.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.ui.account.views.KGAccountMainView;
import com.obterex.st.region.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class KGUIAccountTest {

    private final List<String> received = new ArrayList<>();
    private Activity activity;

    @Before
    public void launchGame() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Each test starts from a game that has not called the account panel yet.
        Field instance = KGUIAccount.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void closePanels() {
        // A test that fails before closing its panel would otherwise leave a window for the next.
        KGWindowManager.closeWindow(KGAccountMainView.class);
    }

    private void init(String config) throws Exception {
        KGUIAccount.getInstance().initKGUIAccount(new JSONObject(config), json -> received.add(json.toString()));
    }

    private KGAccountMainView show() {
        KGUIAccount.getInstance().showUIAccountView(activity);
        // Idling attaches the window before it is looked up; the result is null when no panel was
        // shown.
        ShadowLooper.idleMainLooper();
        return KGWindowManager.getNativeWindow(KGAccountMainView.class);
    }

    private static LinearLayout buttons(KGAccountMainView panel) {
        // The buttons row is the third child of the panel's first child; moving it in the layout
        // breaks this lookup.
        ViewGroup window = (ViewGroup) panel.getChildAt(0);
        return (LinearLayout) window.getChildAt(2);
    }

    @Test
    public void theChosenSocialTypeReachesTheGameAndThePanelCloses() throws Exception {
        // Of the three codes, xx has no button, so two buttons remain in the listed order.
        init("{\"socialTypes\":[\"fb\",\"xx\",\"wx\"],\"gameId\":\"1001\",\"lang\":\"en\",\"pkgChannel\":\"gp\",\"baseUrl\":\"http://127.0.0.1\"}");
        KGAccountMainView panel = show();
        assertNotNull(panel);
        LinearLayout buttons = buttons(panel);
        assertEquals("an unknown code gets no button", 2, buttons.getChildCount());
        assertEquals("Facebook", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("WeChat", ((TextView) buttons.getChildAt(1)).getText().toString());

        // The second button's tap reports code 0, message ok, type login and that button's code
        // wx, then closes the panel.
        buttons.getChildAt(1).performClick();
        assertEquals(1, received.size());
        JSONObject result = new JSONObject(received.get(0));
        assertEquals(0, result.getInt("code"));
        assertEquals("ok", result.getString("message"));
        assertEquals("login", result.getJSONObject("data").getString("type"));
        assertEquals("wx", result.getJSONObject("data").getString("socialType"));
        assertNull(KGWindowManager.getNativeWindow(KGAccountMainView.class));
    }

    @Test
    public void aSecondShowWhileOpenAddsNothingAndCloseIsReported() throws Exception {
        init("{\"socialTypes\":[\"gp\"]}");
        KGAccountMainView panel = show();
        // A second show returns the same panel and adds no window.
        assertEquals(panel, show());
        assertEquals(1, KGWindowManager.getNativeWindowCount());

        RelativeLayout window = (RelativeLayout) panel.getChildAt(0);
        // The close control is the window's second child.
        TextView close = (TextView) window.getChildAt(1);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        assertEquals(1, received.size());
        assertEquals("close", new JSONObject(received.get(0)).getJSONObject("data").getString("type"));
        assertNull(KGWindowManager.getNativeWindow(KGAccountMainView.class));
        assertNotNull("it opens again once closed", show());
    }

    @Test
    public void noPanelBeforeInitOrAfterABadConfig() throws Exception {
        assertNull(show());
        init("{\"socialTypes\":[\"fb\"]}");
        // socialTypes given as a string fails to parse; afterwards no panel shows and neither init
        // has sent a callback.
        init("{\"socialTypes\":\"fb\"}");
        assertNull("a config that fails to parse undoes an earlier init", show());
        assertTrue(received.isEmpty());
    }
}
