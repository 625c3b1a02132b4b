/*
 * Formatting and popup helpers for the gift store: device details, counts, grouped amounts and
 * countdowns become text, and tips, popups and detail views are laid over the activity content.
 * Each popup method turns a window-coordinate anchor into an offset inside the root it adds the
 * view to, by subtracting the root's own window position. It then adds the view at full parent
 * size and passes that offset to showAt. The float tip and gift popup methods return early while a
 * window of their kind is registered with KGWindowManager.
 */
package com.lorlabex.giftstore.helper;

import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.impl.views.FloatTipView;
import com.lorlabex.giftstore.impl.views.GiftDetailView;
import com.lorlabex.giftstore.impl.views.GiftPopupView;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.ui.SpannableTipView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.KGViewGroup;

import java.io.File;
import java.math.BigDecimal;

import org.json.JSONObject;

public class GiftStoreHelper {

    /**
     * Joins manufacturer and model with a space for device_type, fixes device_os to android and
     * takes device_system_version from the release string.
     */
    public static String buildDeviceInfo() {
        String deviceType = Build.MANUFACTURER + " " + Build.MODEL;
        String system_version = Build.VERSION.RELEASE;
        JSONObject object = JsonUtil.put("device_type", deviceType);
        JsonUtil.put(object, "device_os", "android");
        JsonUtil.put(object, "device_system_version", system_version);
        return object.toString();
    }

    /**
     * Picks the form by length: null gives "0", fewer than 8 characters are returned as is, 8 or 9
     * become millions and 10 or more become billions. The value is cut down (not rounded) to two
     * decimals, with trailing zeros dropped. So "12345678" gives 12.34M, "10000000" gives 10M and
     * "1234567890" gives 1.23B. Non-numeric input of 8 or more characters makes BigDecimal throw
     * NumberFormatException.
     */
    public static String formatCount(String count) {
        if (null == count)
            return "0";
        if (count.length() < 8)
            return count;
        if (count.length() < 10) {
            BigDecimal decimal = new BigDecimal(count).divide(new BigDecimal("1000000"), 2, BigDecimal.ROUND_DOWN);
            return decimal.stripTrailingZeros().toPlainString() + "M";
        } else {
            BigDecimal decimal = new BigDecimal(count).divide(new BigDecimal("1000000000"), 2, BigDecimal.ROUND_DOWN);
            return decimal.stripTrailingZeros().toPlainString() + "B";
        }
    }

    /**
     * Groups digits in threes with commas and puts prefix in front, so "1234567" with "$" gives
     * "$1,234,567". count must not be null.
     */
    public static String formatWithSeparator(String count, String prefix) {
        if (count.length() <= 3 && TextUtils.isEmpty(prefix))
            return count;
        StringBuilder builder = new StringBuilder();
        if (StrUtil.length(count) > 3) {
            // Digits go in right to left with a comma after every third, and the prefix is added
            // reversed, because the whole buffer is reversed at the end.
            for (int i = count.length() - 1, k = 0; i >= 0; i--) {
                builder.append(count.charAt(i));
                k++;
                if (k == 3) {
                    k = 0;
                    builder.append(',');
                }
            }
            // A digit count that is a multiple of three leaves a trailing comma, which would
            // otherwise turn "123456" into ",123,456".
            if (builder.charAt(builder.length() - 1) == ',')
                builder.setLength(builder.length() - 1);
            if (!TextUtils.isEmpty(prefix)) {
                for (int i = prefix.length() - 1; i >= 0; i--) {
                    builder.append(prefix.charAt(i));
                }
            }
            return builder.reverse().toString();
        }
        // Three or fewer characters with a prefix skip grouping: "12" with "$" gives "$12".
        return builder.append(prefix).append(count).toString();
    }

    public static void showFloatTip(View view, GiftPackage pkg) {
        if (KGWindowManager.getNativeWindow(FloatTipView.class.getName()) != null)
            return;
        ViewGroup root = KGTools.getActivityContentView(KGTools.getActivity());
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Aims the tip at the horizontal center of the view's top edge.
        location[0] += view.getWidth() / 2;
        int[] coordinate = new int[2];
        root.getLocationInWindow(coordinate);
        int popupWidth = KGGiftStore.realSize(189.0F);
        FloatTipView tip = new FloatTipView(pkg, popupWidth);
        tip.showAt(location[0] - coordinate[0], location[1] - coordinate[1]);
        root.addView(tip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void showSpannableTip(ViewGroup root, int[] location, SpannableString spannableString) {
        int[] coordinate = new int[2];
        root.getLocationInWindow(coordinate);
        int popupWidth = KGGiftStore.realSize(308.0F);
        int popupHeight = KGGiftStore.realSize(154.0F);
        SpannableTipView tip = new SpannableTipView(spannableString, popupWidth, popupHeight);
        // The tip ends at the given point. With the root at window (0, 100), location (500, 400)
        // and a scaled size of 308 by 154, it is shown at (192, 146).
        int x = location[0] - coordinate[0] - popupWidth;
        int y = location[1] - coordinate[1] - popupHeight;
        tip.showAt(x, y);
        root.addView(tip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void showPopup(ViewGroup rootView, int[] location, GiftItem item) {
        showPopupInternal(rootView, location, item, false, true);
    }

    public static void showPopupInternal(ViewGroup rootView, int[] location, GiftItem item, boolean manually, boolean triggerCallback) {
        if (KGWindowManager.getNativeWindow(GiftPopupView.class.getName()) != null)
            return;
        if (KGWindowManager.getNativeWindow(GiftDetailView.class.getName()) != null)
            return;
        // A host callback that returns true takes over the tip, and nothing is shown.
        if (triggerCallback && KGGiftStore.get().callbackTips(item))
            return;
        int[] coordinate = new int[2];
        rootView.getLocationInWindow(coordinate);
        int popupWidth = KGGiftStore.realSize(280.0F);
        KGViewGroup popupView;
        ViewGroup.LayoutParams params;
        // Alliance gifts with a non-empty alliance list, and any item with rates, get the detail
        // view. The rest, including alliance gifts with no alliance entries and no rates, get the
        // plain popup.
        if ("alliance_gift".equals(item.type) && !item.getAllianceGifts().isEmpty()) {
            GiftDetailView detailView = new GiftDetailView(item, popupWidth);
            popupView = detailView;
            detailView.showAt(location[0] - coordinate[0], location[1] - coordinate[1]);
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (item.getRates().size() == 0) {
            GiftPopupView giftPopupView = new GiftPopupView(item, popupWidth);
            popupView = giftPopupView;
            giftPopupView.showAt(location[0] - coordinate[0], location[1] - coordinate[1]);
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            GiftDetailView detailView = new GiftDetailView(item, popupWidth);
            popupView = detailView;
            detailView.showAt(location[0] - coordinate[0], location[1] - coordinate[1]);
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        rootView.addView(popupView, params);
    }

    public static void appendCountdown(StringBuilder builder, int seconds, int limit) {
        appendCountdown(builder, seconds, limit, false);
    }

    /**
     * Writes optional days, then HH:MM:SS. Below 1 second, 00:00:00 is written only when
     * includeEqualZero is set, and nothing is written when days exceed limit. So 90061 seconds
     * with limit 1 appends "1D 01:01:01", and with limit 0 appends nothing.
     */
    public static void appendCountdown(StringBuilder builder, int seconds, int limit, boolean includeEqualZero) {
        if (seconds < 1) {
            if (includeEqualZero)
                seconds = 0;
            else
                return;
        }
        int day = seconds / 60 / 60 / 24;
        int temp = seconds - day * 60 * 60 * 24;
        int hour = temp / 60 / 60;
        temp -= hour * 60 * 60;
        int minute = temp / 60;
        int second = temp - minute * 60;
        if (day > limit) {
            return;
        }
        // Whole days are split off first, so the hour field stays within 0 to 23.
        if (day > 0) {
            builder.append(day);
            builder.append('D');
            builder.append(' ');
        }
        if (hour < 10)
            builder.append('0');
        builder.append(hour);
        builder.append(':');
        if (minute < 10)
            builder.append('0');
        builder.append(minute);
        builder.append(':');
        if (second < 10) {
            builder.append('0');
            builder.append(second);
        } else {
            builder.append(second);
        }
    }

    /**
     * Looks the file up in the image loader's disk cache under the MD5 of source.
     */
    public static File getCacheFile(String source) {
        return ImgLoader.getCache().findFileFromDisk(KGTools.md5(source));
    }
}
