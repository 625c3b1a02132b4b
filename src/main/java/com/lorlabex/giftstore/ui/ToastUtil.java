/*
 * Shows a custom toast with white, centered text inside a RelativeLayout. show fixes the position
 * to full width at the top. showToast runs the build step at once on the main thread, or hands it
 * to ThreadUtil.runOnUI from other threads. showToastNow builds the view, sizes it and shows it.
 */
package com.lorlabex.giftstore.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.giftstore.helper.ScaleUtil2;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;

public class ToastUtil {

    public static void show(Context context, CharSequence text, int duration, int bg_id, int width, int height) {
        // Null or empty text returns without a toast. showToast repeats the check for callers that
        // call it directly.
        if (TextUtils.isEmpty(text)) return;
        showToast(context, text, Gravity.FILL_HORIZONTAL | Gravity.TOP, duration, bg_id, width, height);
    }

    public static void showToast(final Context context, final CharSequence charSequence, final int gravity, final int duration, final int bg_id, final int width, final int height) {
        if (TextUtils.isEmpty(charSequence)) return;
        // The toast and its views are built on the application context, not on the context passed
        // in.
        final Context appContext = context.getApplicationContext();
        // On the main thread the toast is shown before this returns. From any other thread it is
        // shown later, through the posted Runnable.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToastNow(appContext, charSequence, gravity, duration, bg_id, width, height);
        } else {
            ThreadUtil.runOnUI(new Runnable() {
                @Override
                public void run() {
                    showToastNow(appContext, charSequence, gravity, duration, bg_id, width, height);
                }
            });
        }
    }

    private static void showToastNow(Context context, CharSequence text, int gravity, int duration, int bg_id, int width, int height) {
        Toast toast = new Toast(context);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        // The base size is 48 × 0.75 = 36, scaled by ScaleUtil2 and applied in pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtil2.scale(48.0f * 0.75f));
        int dp7 = UIUtil.dp2px(context, 7.0f);
        // Horizontal padding is ten times the vertical padding, for example 7dp top and bottom and
        // 70dp left and right.
        textView.setPadding(dp7 * 10, dp7, dp7 * 10, dp7);
        // A bg_id of 0 or below leaves the text view without a background.
        if(bg_id> 0) {
            textView.setBackgroundResource(bg_id);
        }
        // A width or height of 0 means MATCH_PARENT or WRAP_CONTENT. Any other value is used as a
        // pixel size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width==0? RelativeLayout.LayoutParams.MATCH_PARENT: width, height==0? RelativeLayout.LayoutParams.WRAP_CONTENT: height);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(layoutParams);
        relativeLayout.addView(textView);
        toast.setView(relativeLayout);
        // The offset is one seventh of the screen height from the gravity edge; for a height of
        // 1920 that is 274.
        toast.setGravity(gravity, 0, UIUtil.scHeight() / 7);
        toast.setDuration(duration);
        textView.setText(text);
        toast.show();
    }

}
