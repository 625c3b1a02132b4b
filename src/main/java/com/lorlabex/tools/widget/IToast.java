package com.lorlabex.tools.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.UIUtil;

/**
 * The SDK's toast: white centred text on the given background drawable, across the top of the
 * screen a seventh of its height down. It may be called from any thread; empty text shows nothing.
 */
public final class IToast {

    private IToast() {
    }

    /** A bgDrawableId of 0 or less leaves the toast without a background. */
    public static void show(Context context, final CharSequence text, final int bgDrawableId) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // The application context, so a pending toast holds no activity.
        final Context appContext = context.getApplicationContext();
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                showNow(appContext, text, bgDrawableId);
            }
        });
    }

    private static void showNow(Context context, CharSequence text, int bgDrawableId) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIUtil.dp2px(context, 15));
        int padding = UIUtil.dp2px(context, 7);
        textView.setPadding(padding * 10, padding, padding * 10, padding);
        if (bgDrawableId > 0) {
            textView.setBackgroundResource(bgDrawableId);
        }
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText(text);

        Toast toast = new Toast(context);
        toast.setView(textView);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, UIUtil.scHeight() / 7);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
