/*
 * Part of the Facebook SDK stand-in (see com.facebook.FacebookSdk): the screen that the SDK's own
 * activity shows for a login, a game request or a share. It lies over the game's activity with the
 * question and two buttons. Its answer goes back as the SDK's activity would send it: through the
 * game activity's onActivityResult, with the request code of the call.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.function.Supplier;

public final class StandInScreen {

    /** The tag of the screen's root view; its buttons are tagged "confirm" and "cancel". */
    public static final String TAG = "facebook-stand-in";

    private static final int BLUE = 0xFF1B4F9C;

    private StandInScreen() {
    }

    /**
     * Shows the screen. Confirm ends as the settings' outcome says ("success" gives the result
     * that success builds, "cancel" or "error" the others); the cancel button always cancels.
     */
    public static void show(final Activity activity, final int requestCode, final String title, final String text,
                            final String confirmLabel, final String outcome, final Supplier<Intent> success) {
        activity.runOnUiThread(() -> {
            final ViewGroup content = activity.findViewById(android.R.id.content);
            final FrameLayout root = new FrameLayout(activity);
            root.setTag(TAG);
            root.setBackgroundColor(0x99000000);
            root.setClickable(true);

            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundColor(Color.WHITE);
            root.addView(card, new FrameLayout.LayoutParams(dp(activity, 440), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            TextView bar = label(activity, "facebook (stand-in)", 20, Color.WHITE);
            bar.setTypeface(Typeface.DEFAULT_BOLD);
            bar.setBackgroundColor(BLUE);
            card.addView(bar);
            TextView head = label(activity, title, 18, Color.BLACK);
            head.setTypeface(Typeface.DEFAULT_BOLD);
            card.addView(head);
            card.addView(label(activity, text, 15, 0xFF333333));

            LinearLayout buttons = new LinearLayout(activity);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(dp(activity, 12), 0, dp(activity, 12), dp(activity, 12));
            card.addView(buttons);
            Button cancel = button(activity, "Cancel", 0xFFDDDDDD, Color.BLACK);
            cancel.setTag("cancel");
            cancel.setOnClickListener(v -> finish(activity, content, root, requestCode, Activity.RESULT_CANCELED, null));
            buttons.addView(cancel);
            Button confirm = button(activity, confirmLabel, BLUE, Color.WHITE);
            confirm.setTag("confirm");
            confirm.setOnClickListener(v -> {
                if ("cancel".equals(outcome)) {
                    finish(activity, content, root, requestCode, Activity.RESULT_CANCELED, null);
                } else if ("error".equals(outcome)) {
                    finish(activity, content, root, requestCode, Activity.RESULT_OK,
                            new Intent().putExtra("error", "the service failed (stand-in settings)"));
                } else {
                    finish(activity, content, root, requestCode, Activity.RESULT_OK, success.get());
                }
            });
            buttons.addView(confirm);

            content.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }

    /** Closes the screen; the result reaches the activity on the main thread's next turn. */
    private static void finish(final Activity activity, ViewGroup content, FrameLayout root,
                               final int requestCode, final int resultCode, final Intent data) {
        content.removeView(root);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot hand the result to the activity", e);
            }
        });
    }

    private static TextView label(Activity activity, String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10));
        return view;
    }

    private static Button button(Activity activity, String text, int background, int color) {
        Button view = new Button(activity);
        view.setText(text);
        view.setAllCaps(false);
        view.setTextColor(color);
        view.setBackgroundColor(background);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(activity, 110), dp(activity, 44));
        lp.leftMargin = dp(activity, 10);
        view.setLayoutParams(lp);
        return view;
    }

    private static int dp(Activity activity, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics()));
    }
}
