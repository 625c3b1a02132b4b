/*
 * Builds the game's social sign-in panel in code, with no layout file. Every size is a
 * design-pixel number passed through realSize or realSizeF, against a 1136x640 design in landscape
 * or 640x1136 in portrait. The backdrop fills the screen and holds a centred window
 * RelativeLayout. The window holds the title row, the close button at its top right, and a
 * vertical column of social buttons below the title.
 */
package com.lorlabex.ui.account.views;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.ui.account.KGUIAccount;
import com.lorlabex.ui.account.user.SocialType;

import org.json.JSONObject;

import java.util.List;

/**
 * The account panel: one button per social type of the game's config, in its order, and a close
 * button. The panel closes on either and tells the game's KGUIAccountCallback, as the SDK's other
 * callbacks do, {"code":0,"message":"ok","data":{"type":"login","socialType":"fb"}} for a chosen
 * type (its config code) or {"code":0,"message":"ok","data":{"type":"close"}}. The sign-in itself
 * is the social modules' work.
 */
public class KGAccountMainView extends KGViewGroup implements ICalRealScale {

    private static final String ASSETS = "android_asset://kg-ui-account/";
    private final float scale;

    public KGAccountMainView(Activity activity) {
        super(activity);
        // Set before any realSize call below, since currentScale returns this field.
        scale = calculateScale();
        setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_180"));
        // The backdrop takes the taps around the window, so none reaches the game under it.
        setClickable(true);

        List<SocialType> types = KGUIAccount.getInstance().getKGUIAccountData().getSupportSocialType();
        RelativeLayout window = new RelativeLayout(getContext());
        // Each social button takes 84 design units of height, 64 for the button and 20 for its
        // bottom margin; the other 136 hold the 100-high title row. With two types the window is
        // 520x304 before scaling. With none it is only 136 high, with the title and close button.
        RelativeLayout.LayoutParams wp = new RelativeLayout.LayoutParams(realSize(520), realSize(136 + 84 * types.size()));
        wp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(window, wp);
        // The background art is loaded at the window's already-scaled size, so it matches the box
        // it fills.
        ImgLoader.load(ASSETS + "sdk__account_window_bg.png").size(wp.width, wp.height).asDrawable().into(window);

        TextView title = new TextView(getContext());
        // The id lets the button column be placed under the title with the BELOW rule.
        title.setId(VTools.getId());
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(32));
        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(wp.width, realSize(100));
        window.addView(title, tp);
        TvUtil.autoFitText(title, UIUtil.getString(getContext(), "kg_ui_account__title"), realSize(260), tp.height);

        TextView close = button("kg_ui_account__close", "sdk__account_close.png", 110, 46);
        // The cast holds because button() always gives its view RelativeLayout params, which the
        // close button keeps inside the RelativeLayout window.
        RelativeLayout.LayoutParams cp = (RelativeLayout.LayoutParams) close.getLayoutParams();
        cp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cp.topMargin = realSize(18);
        cp.rightMargin = realSize(18);
        window.addView(close);
        close.setOnClickListener(v -> report("close", null));

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams bp = new RelativeLayout.LayoutParams(wp.width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bp.addRule(RelativeLayout.BELOW, title.getId());
        window.addView(buttons, bp);
        for (final SocialType type : types) {
            // Resource names come from the config code, so Facebook uses the string
            // "kg_ui_account__fb" and the art "sdk__account_fb.png".
            TextView button = button("kg_ui_account__" + type.getCode(), "sdk__account_" + type.getCode() + ".png", 400, 64);
            // The params are copied into LinearLayout params for the column, keeping the scaled
            // width and height from button().
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(button.getLayoutParams());
            lp.bottomMargin = realSize(20);
            buttons.addView(button, lp);
            button.setOnClickListener(v -> report("login", type));
        }
    }

    private TextView button(String text, String art, int width, int height) {
        TextView button = new TextView(getContext());
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        // The text is half the button's height, so a 64-high button starts at 32 design units.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(height / 2f));
        button.setSingleLine();
        button.setLayoutParams(new RelativeLayout.LayoutParams(realSize(width), realSize(height)));
        // The text gets 20 design units less than the button's width, so it stays clear of the
        // art's edges.
        TvUtil.autoFitText(button, UIUtil.getString(getContext(), text), realSize(width - 20), realSize(height));
        ImgLoader.load(ASSETS + art).size(realSize(width), realSize(height)).asDrawable().into(button);
        return button;
    }

    /** Closes the panel first, so that the game may show it again from its callback. */
    private void report(String type, SocialType socialType) {
        closeCurrentWindow();
        KGUIAccount.KGUIAccountCallback callback = KGUIAccount.getInstance().getCallback();
        // With no callback set, the panel still closes and nothing is reported.
        if (callback == null) {
            return;
        }
        JSONObject data = JsonUtil.put("type", type);
        if (socialType != null) {
            JsonUtil.put(data, "socialType", socialType.getCode());
        }
        JSONObject result = JsonUtil.put("code", 0);
        JsonUtil.put(result, "message", "ok");
        JsonUtil.put(result, "data", data);
        callback.onKGUIAccountCallback(result);
    }

    @Override
    public float calculateScale() {
        // A square screen counts as landscape, because the test is width >= height.
        return UIUtil.calculateScale(UIUtil.scWidth() >= UIUtil.scHeight() ? new int[]{1136, 640} : new int[]{640, 1136});
    }

    @Override
    public float currentScale() {
        return scale;
    }
}
