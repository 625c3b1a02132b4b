/*
 * Robolectric tests of the pay-channel chooser on a landscape screen. Each test starts the game's
 * activity, shows a chooser for a given list of channel names, and records every tapped tile's
 * channel in a list. The tests then check the strip of tiles that the chooser lays out. A tap on a
 * tile reports its channel and leaves the chooser open, and a tap on the chooser's own view closes
 * it. The list is ordered with wechat first, and a duplicate or unknown name gets no tile.
 */
package com.lorlabex.common.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.st.region.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The qualifiers give the test a 1136 by 640 dp landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class KGPayChannelViewTest {

    /**
     * The click listener appends each tapped tile's channel here, in tap order. JUnit makes a new
     * test instance for each test, so the list starts empty every time.
     */
    private final List<String> chosen = new ArrayList<>();

    @Before
    public void launchGame() {
        // setup() creates, starts and resumes the game's activity before each test, so the chooser
        // has a running activity to show over.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    private KGPayChannelView show(String... channels) {
        KGPayChannelView view = new KGPayChannelView().setPayChannel(Arrays.asList(channels)).setOnClickItemListener(chosen::add);
        view.show();
        // Runs the tasks queued on the main thread, so that any work show() posted has finished
        // before the checks look at the view.
        ShadowLooper.idleMainLooper();
        return view;
    }

    /**
     * The strip of tiles is the chooser's first LinearLayout child. When there is none, the test
     * fails here rather than with a cast error later.
     */
    private static LinearLayout tiles(KGPayChannelView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof LinearLayout) {
                return (LinearLayout) view.getChildAt(i);
            }
        }
        throw new AssertionError("no channel strip");
    }

    /**
     * A tile is a LinearLayout whose second child is the TextView with the channel's label.
     */
    private static String label(View tile) {
        return ((TextView) ((LinearLayout) tile).getChildAt(1)).getText().toString();
    }

    @Test
    public void tappingATileReportsItsChannelAndTappingOutsideCloses() {
        KGPayChannelView view = show("wechat", "alipay");
        // The window manager returns this same chooser when asked for a KGViewGroup window.
        assertSame(view, KGWindowManager.getNativeWindow(KGViewGroup.class));
        LinearLayout strip = tiles(view);
        assertEquals(2, strip.getChildCount());

        // Taps the second tile, so chosen must then hold only "alipay".
        strip.getChildAt(1).performClick();
        assertEquals(Arrays.asList("alipay"), chosen);
        assertSame("a tile does not close the chooser", view, KGWindowManager.getNativeWindow(KGPayChannelView.class));

        // A click on the chooser itself, rather than on a tile, closes it, and no native window is
        // left open.
        view.performClick();
        assertNull(KGWindowManager.getNativeWindow(KGPayChannelView.class));
        assertEquals(0, KGWindowManager.getNativeWindowCount());
    }

    @Test
    public void wechatComesFirstAndUnknownChannelsAreLeftOut() {
        // The input is paypal (unknown), alipay, wechat and alipay again. The result is two tiles:
        // wechat first, then one alipay.
        LinearLayout strip = tiles(show("paypal", "alipay", "wechat", "alipay"));
        assertEquals(2, strip.getChildCount());
        assertEquals("微信支付", label(strip.getChildAt(0)));
        assertEquals("支付宝", label(strip.getChildAt(1)));
        strip.getChildAt(0).performClick();
        assertEquals(Arrays.asList("wechat"), chosen);
    }
}
