package com.lorlabex.giftstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.widget.KGViewGroup;
import com.obterex.st.region.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.GiftStoreBackend;

/** The gift store tests' common set-up: a new store, the game's activity, the stand-in backend, and the game's side of the messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
abstract class GiftStoreTestBase {

    GiftStoreBackend backend;
    Activity activity;
    final List<JSONObject> callbacks = new ArrayList<>();

    @Before
    public void startStoreAndBackend() throws Exception {
        Field instance = KGGiftStore.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        backend = GiftStoreBackend.start();
    }

    /** Waits for the last store request's answer, which posts its steps from the request's thread, so that none reaches the next test. */
    @After
    public void closeWindowsAndStopBackend() throws InterruptedException {
        waitFor("the store's last request", () -> !KGGiftStore.get().isLoading);
        KGWindowManager.closeWindow(KGViewGroup.class);
        backend.stop();
    }

    static void send(String method, JSONObject parameters) throws Exception {
        JSONObject message = new JSONObject().put("method", method);
        if (parameters != null) {
            message.put("parameters", parameters);
        }
        KGGiftStore.get().sendMessageToSdk(message);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The first view under root, in tree order, that passes the test, or null. */
    static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger's tap on the screen at (x, y), through the activity's window. */
    void tap(float x, float y) {
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            decor.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The callbacks of this type that the game received (e.g. "purchase"). */
    List<JSONObject> received(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject callback : callbacks) {
            JSONObject data = callback.optJSONObject("data");
            if (data != null && type.equals(data.optString("type"))) {
                found.add(data);
            }
        }
        return found;
    }

    /** The last callback of this type that the game received, or null. */
    JSONObject last(String type) {
        List<JSONObject> found = received(type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** How many requests for this path reached the backend. */
    int count(String path) {
        int n = 0;
        for (String p : backend.requests()) {
            n += p.equals(path) ? 1 : 0;
        }
        return n;
    }
}
