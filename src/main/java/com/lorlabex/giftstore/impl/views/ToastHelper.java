/*
 * Shows a custom short toast of white centred text, stretched across the top of the screen.
 * showToast picks the gravity and duration. showOnMainThread moves the work to the main thread
 * when needed, and showToastNow builds and shows the toast with the application context.
 */
package com.lorlabex.giftstore.impl.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.giftstore.helper.ScaleUtil2;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;

public class ToastHelper {

    public static void showToast(Context context, CharSequence text, int background) {
        if (TextUtils.isEmpty(text)) return;
        showOnMainThread(context, text, (Gravity.TOP | Gravity.FILL_HORIZONTAL), Toast.LENGTH_SHORT, background);
    }

    private static void showToastNow(Context context, CharSequence text, int gravity, int duration, int background) {
        Toast toast = new Toast(context);
        TextView toastView = new TextView(context);
        toastView.setGravity(Gravity.CENTER);
        toastView.setTextColor(Color.WHITE);
        toastView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtil2.scaledSize(36));
        int padding = UIUtil.dp2px(context, 7);
        // Horizontal padding is ten times the vertical: 70 dp on each side against 7 dp at top and
        // bottom.
        toastView.setPadding(padding * 10, padding, padding * 10, padding);
        // Resource IDs are positive, so a value of 0 or less means no background.
        if (background > 0) {
            toastView.setBackgroundResource(background);
        }

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toastView.setLayoutParams(layoutParams);

        toast.setView(toastView);
        // The offset from the top is a seventh of the screen height, for example 200 pixels on a
        // 1400-pixel screen.
        toast.setGravity(gravity, 0, UIUtil.scHeight() / 7);
        toast.setDuration(duration);
        toastView.setText(text);
        toast.show();
    }

    public static void showOnMainThread(Context context, final CharSequence text, final int gravity, final int duration, final int background) {
        if (TextUtils.isEmpty(text)) return;
        final Context appContext = context.getApplicationContext();
        // On the main thread the toast is shown at once; from any other thread it is posted
        // through ThreadUtil.runOnUI.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToastNow(appContext, text, gravity, duration, background);
        } else {
            ThreadUtil.runOnUI(new Runnable() {
                @Override
                public void run() {
                    showToastNow(appContext, text, gravity, duration, background);
                }
            });
        }
    }
}
