/*
 * Checks the privacy and exit-app popups on a landscape screen of 1136 by 640 dp, launching the
 * game activity before each test. show gives a popup a message, two button texts and three
 * listeners that append first, second or close to answers, then shows it and idles 100 ms. find
 * walks the view tree depth-first for a view of a type and, if given, a text. Tests tick list
 * items, compare the message layout with and without items, sample button image colours, and check
 * that the tapped control closes the popup and is recorded in order.
 */
package com.lorlabex.privacy.impl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.privacy.view.SelectPrivacyAdapter.SelectPrivacyData;
import com.lorlabex.tools.KGWindowManager;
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
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class PrivacyPopViewTest {

    /** The placeholder button images' colours: sdk__pop_btn_1 and sdk__pop_btn_3. */
    private static final int BTN_1 = 0xFF2F7D32;
    private static final int BTN_3 = 0xFFA93A26;

    /**
     * JUnit makes a new test instance per test, so this list starts empty each time and collects
     * the listener calls of all popups one test shows.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void launchGame() {
        // The activity is launched but not kept; popups are shown without being handed it.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /**
     * Builds one SelectPrivacyData per message with only its message set.
     */
    private static List<SelectPrivacyData> items(String... messages) {
        List<SelectPrivacyData> items = new ArrayList<>();
        for (String message : messages) {
            SelectPrivacyData item = new SelectPrivacyData();
            item.setMessage(message);
            items.add(item);
        }
        return items;
    }

    private <T extends KGHintView> T show(T view, String first, String second) {
        // The lambdas ignore their arguments and record only which control fired.
        view.setMessage("Message").setFirstBtnText(first).setSecondBtnText(second)
                .setOnFirstBtnClickListener((v, b) -> answers.add("first"))
                .setOnSecondBtnClickListener((v, b) -> answers.add("second"))
                .setOnCloseClickListener((v, b) -> answers.add("close"));
        view.show();
        // The 100 ms idle lets the show finish on the main looper before views are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return view;
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // text is compared only when not null; then the cast assumes the matched view is a
        // TextView, so callers passing text must ask for a TextView type.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        // Children are searched in index order, depth-first, so the first match in that order is
        // returned; null when nothing matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the image loader, then gives the colour in the middle of the view's background. */
    private static int backgroundColour(View view) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart (about two seconds), idling the main looper each
        // time, until the loader has set a background.
        for (int i = 0; i < 200 && view.getBackground() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        BitmapDrawable bg = (BitmapDrawable) view.getBackground();
        // Samples the centre pixel: for a 120 by 40 bitmap, pixel (60, 20).
        return bg.getBitmap().getPixel(bg.getBitmap().getWidth() / 2, bg.getBitmap().getHeight() / 2);
    }

    @Test
    public void privacyPopupReportsTheTicksWithTheButtonPressed() {
        KGLocalPrivacyPopView view = new KGLocalPrivacyPopView();
        List<SelectPrivacyData> items = items("Terms of service", "Personal data");
        view.setSelectPrivacyData(items).setTitleText("Privacy");
        show(view, "Agree", "Refuse");
        RecyclerView list = find(view, RecyclerView.class, null);
        assertEquals(2, list.getChildCount());
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        ViewGroup second = (ViewGroup) list.getChildAt(1);
        // In each row child 0 takes the tap and child 1 is the tick mark, INVISIBLE so it keeps
        // its space while unticked.
        assertEquals(View.INVISIBLE, second.getChildAt(1).getVisibility());

        // Ticking first, second, then first again toggles: first ends unticked and second ticked.
        first.getChildAt(0).performClick();
        second.getChildAt(0).performClick();
        first.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(false, true), Arrays.asList(items.get(0).getSelectStatus(), items.get(1).getSelectStatus()));
        assertEquals(View.INVISIBLE, first.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, second.getChildAt(1).getVisibility());

        // Agree is the first button text, so its tap records only first and the popup window is
        // gone.
        find(view, TextView.class, "Agree").performClick();
        assertEquals(Arrays.asList("first"), answers);
        assertNull(KGWindowManager.getNativeWindow(KGLocalPrivacyPopView.class));
    }

    @Test
    public void messageIsCentredAndLargerOnlyWithoutItems() {
        // A null second text leaves one button; with no items the list is GONE and the message
        // centred at realSize(22).
        KGLocalPrivacyPopView plain = show(new KGLocalPrivacyPopView(), "OK", null);
        TextView message = find(plain, TextView.class, "Message");
        assertEquals(Gravity.CENTER, message.getGravity());
        assertEquals(plain.realSize(22f), message.getTextSize(), 0f);
        assertEquals(View.GONE, find(plain, RecyclerView.class, null).getVisibility());
        TextView ok = find(plain, TextView.class, "OK");
        ViewGroup buttons = (ViewGroup) ok.getParent();
        assertEquals("one button, in the middle of its row", 1, buttons.getChildCount());
        // OK's centre must lie within 1 px of its row's centre: in a 400 px row, OK 100 px wide
        // spans 150 to 250.
        assertEquals(buttons.getWidth() / 2f, ok.getLeft() + ok.getWidth() / 2f, 1f);
        // Closes the first popup before the second is shown.
        plain.closeCurrentWindow();

        KGLocalPrivacyPopView withItems = new KGLocalPrivacyPopView();
        withItems.setSelectPrivacyData(items("Terms of service"));
        message = find(show(withItems, "OK", null), TextView.class, "Message");
        // With items the message sits top-start at the smaller realSize(18).
        assertEquals(Gravity.TOP | Gravity.START, message.getGravity());
        assertEquals(withItems.realSize(18f), message.getTextSize(), 0f);
    }

    @Test
    public void exitPopupsUseTheirFixedButtonImagesAndReportTheTap() throws Exception {
        GlobalExitAppPopView global = new GlobalExitAppPopView();
        // Another image is asked for the first button, yet it must still show BTN_1, as the global
        // exit popup keeps its fixed images.
        global.setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png");
        show(global, "Exit", "Stay");
        assertEquals(BTN_1, backgroundColour(find(global, TextView.class, "Exit")));
        assertEquals(BTN_3, backgroundColour(find(global, TextView.class, "Stay")));
        find(global, TextView.class, "Stay").performClick();
        assertEquals(Arrays.asList("second"), answers);
        assertNull(KGWindowManager.getNativeWindow(GlobalExitAppPopView.class));

        // KR_ExitAppPopView uses the two images the other way round.
        KR_ExitAppPopView kr = show(new KR_ExitAppPopView(), "Exit", "Stay");
        assertEquals(BTN_3, backgroundColour(find(kr, TextView.class, "Exit")));
        assertEquals(BTN_1, backgroundColour(find(kr, TextView.class, "Stay")));
        // The loop keeps the last ImageView among the popup's direct children, taken as the close
        // control.
        ImageView close = null;
        for (int i = 0; i < kr.getChildCount(); i++) {
            close = kr.getChildAt(i) instanceof ImageView ? (ImageView) kr.getChildAt(i) : close;
        }
        close.performClick();
        // answers still holds second from the global popup, so the close tap is appended after it.
        assertEquals(Arrays.asList("second", "close"), answers);
        assertNull(KGWindowManager.getNativeWindow(KR_ExitAppPopView.class));
    }
}
