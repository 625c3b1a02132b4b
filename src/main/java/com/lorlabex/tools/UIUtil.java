/*
 * Resolves resources by id or by name, preferring the caller's context and otherwise the app
 * context from KGTools. It also measures the game's screen and the scale of a design size. A
 * lookup by name first asks Resources for the id in the app's own package; an id of 0 means the
 * resource is missing.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Resources by id and by name, and the screen's size. Lookups by name give "", 0 or null when the
 * app has no such resource.
 */
public final class UIUtil {

    private UIUtil() {
    }

    private static Context context(Context context) {
        return context != null ? context : KGTools.getAppContext();
    }

    public static String getString(Context context, int resId) {
        return context(context).getString(resId);
    }

    public static CharSequence getText(Context context, int resId) {
        return context(context).getText(resId);
    }

    public static String getString(Context context, String name) {
        // getIdentifier gives 0 when the app has no resource of that name and type.
        int id = identifier(context, name, "string");
        return id == 0 ? "" : getString(context, id);
    }

    public static int getColor(Context context, String name) {
        int id = identifier(context, name, "color");
        // A missing color gives 0, which reads as fully transparent.
        return id == 0 ? 0 : context(context).getColor(id);
    }

    public static int getDrawableId(Context context, String name) {
        return identifier(context, name, "drawable");
    }

    public static Drawable getDrawable(Context context, String name) {
        int id = getDrawableId(context, name);
        return id == 0 ? null : context(context).getDrawable(id);
    }

    private static int identifier(Context context, String name, String type) {
        Context ctx = context(context);
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static int dp2px(Context context, float dp) {
        // The cast truncates: 10 dp at density 2.75 is 27.5, which becomes 27 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context(context).getResources().getDisplayMetrics());
    }

    /** The width of the game's screen: its activity's content, else the display. */
    public static int scWidth() {
        View content = KGTools.getActivityContentView(KGTools.getActivity());
        // Before the first layout pass the content view reports a width of 0, so the display
        // metrics are used instead.
        return content != null && content.getWidth() > 0 ? content.getWidth() : metrics().widthPixels;
    }

    public static int scHeight() {
        View content = KGTools.getActivityContentView(KGTools.getActivity());
        return content != null && content.getHeight() > 0 ? content.getHeight() : metrics().heightPixels;
    }

    private static DisplayMetrics metrics() {
        Activity activity = KGTools.getActivity();
        // The activity's metrics are preferred over the app context's.
        return (activity != null ? activity : context(null)).getResources().getDisplayMetrics();
    }

    /** The scale that fits a design size {width, height} into the screen. */
    public static float calculateScale(int[] designSize) {
        // The smaller ratio keeps the whole design on screen. On 1920x1080, a design of 1280x720
        // gives min(1.5, 1.5) = 1.5. A design of 1280x1280 gives min(1.5, 0.84375) = 0.84375,
        // which leaves spare width.
        return Math.min(scWidth() / (float) designSize[0], scHeight() / (float) designSize[1]);
    }
}
