/*
 * Models one prize entry of a gift store and turns it into display data. parseList reads a JSON
 * array through parse and keeps only entries with a positive chance. The accessors expose image
 * paths, and buildDisplayText combines the chance tier, value range, name and optional rate into a
 * colored Spannable. Text and colors are looked up against the Activity returned by
 * KGTools.getActivity, so that Activity must be available when those methods run.
 */
package com.lorlabex.giftstore.model;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.util.StringUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftItem2 {

    private int chance;
    private int minValue;
    private int maxValue;
    private String name;
    private String image;
    private String imageChip;
    private String imageQuality;
    private int quality;
    private String chanceRate;


    /**
     * Uses opt getters throughout, so missing keys become 0 for numbers and an empty string for
     * text instead of throwing.
     */
    public static GiftItem2 parse(JSONObject jo) {
        GiftItem2 Obj = new GiftItem2();
        Obj.chance = jo.optInt("chance");
        String itemId = jo.optString("item_id");
        Obj.minValue = jo.optInt("min_value");
        Obj.maxValue = jo.optInt("max_value");
        Obj.name = jo.optString("name");
        Obj.image = jo.optString("image");
        Obj.imageChip = jo.optString("image_chip");
        Obj.imageQuality = jo.optString("image_quality");
        Obj.quality = jo.optInt("quality");
        String type = jo.optString("type");
        Obj.chanceRate = jo.optString("chance_rate");
        String desc = jo.optString("desc");
        return Obj;
    }

    /**
     * A null array gives an empty list, and getJSONObject throws JSONException if an element is
     * not an object. Entries whose chance is 0 or negative are dropped, including those that lack
     * the key.
     */
    public static List<GiftItem2> parseList(JSONArray jsonArray) throws JSONException {
        List<GiftItem2> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                GiftItem2 giftItem = GiftItem2.parse(item);
                if (giftItem.chance > 0) {
                    list.add(giftItem);
                }
            }
        }
        return list;
    }

    public String getQualityImagePath() {
        String image = null;
        switch (this.quality) {
            case 1:
                image = "sdk__props_quality_1.png";
                break;
            case 2:
                image = "sdk__props_quality_2.png";
                break;
            case 3:
                image = "sdk__props_quality_3.png";
                break;
            case 4:
                image = "sdk__props_quality_4.png";
                break;
            case 5:
                image = "sdk__props_quality_5.png";
                break;
            case 6:
                image = "sdk__props_quality_6.png";
                break;
            case 7:
                image = "sdk__props_quality_7.png";
                break;
            case 8:
                image = "sdk__props_quality_8.png";
                break;
            default:
                image = "sdk__props_quality_0.png";
                break;
        }
        return String.format("android_asset://%s/%s", "kg-gift-store", image);
    }

    public String getImage() {
        return image;
    }
    public String getImageChip() {
        return imageChip;
    }
    public String getImageQuality() {
        return imageQuality;
    }
    public Spannable buildDisplayText() {

        Activity activity = KGTools.getActivity();

        String text = "";
        ForegroundColorSpan colorSpan = null;
        // Chances 1 to 5 each pick their own text key and color. Chance 6 and any other value
        // share the definite text in white.
        switch (this.chance) {
            case 1:
                text = UIUtil.getString(activity, "kg_gift_store__very_low_chance");
                colorSpan = new ForegroundColorSpan(Color.parseColor("#E60E00"));
                break;
            case 2:
                text = UIUtil.getString(activity, "kg_gift_store__low_chance");
                colorSpan = new ForegroundColorSpan(Color.parseColor("#D27100"));
                break;
            case 3:
                text = UIUtil.getString(activity, "kg_gift_store__medium_chance");
                colorSpan = new ForegroundColorSpan(Color.parseColor("#A200A5"));
                break;
            case 4:
                text = UIUtil.getString(activity, "kg_gift_store__high_chance");
                colorSpan = new ForegroundColorSpan(Color.parseColor("#017EC8"));
                break;
            case 5:
                text = UIUtil.getString(activity, "kg_gift_store__very_high_chance");
                colorSpan = new ForegroundColorSpan(Color.parseColor("#437A0F"));
                break;
            case 6:
                text = UIUtil.getString(activity, "kg_gift_store__definite_chance");
                colorSpan = new ForegroundColorSpan(Color.WHITE);
                break;
            default:
                text = UIUtil.getString(activity, "kg_gift_store__definite_chance");
                colorSpan = new ForegroundColorSpan(Color.WHITE);
                break;
        }

        // A single value prints as one number and a range with a dash: min 3, max 3 gives "3", and
        // min 2, max 5 gives "2-5".
        String num = "";
        if (minValue == maxValue) {
            num = minValue + "";
        } else {
            num = minValue + "-" + maxValue;
        }

        String text_new = "";


        // The rate template is used only when a rate is present and the store config enables
        // showProbability. It fills {0} with the rate, {1} with the amount and {2} with the name.
        // The fallback template fills {0} with the amount and {1} with the name.
        if (!TextUtils.isEmpty(chanceRate) && KGGiftStore.get().getConfig()!= null && KGGiftStore.get().getConfig().showProbability) {
            String originalText = UIUtil.getString(activity, "kg_gift_store__darkness_megalosaurus");
            text_new = StringUtil.replace(originalText, new String[]{"{0}", "{1}", "{2}"}, chanceRate, num, name);
        } else {
            text_new = StringUtil.replace(text, new String[]{"{0}", "{1}"}, num, name);
        }

        // Example: for "x{color}ab{/color}y", start is 1 and the end tag sits at 10, which becomes
        // 3 after the shift. Once the tags are stripped, the span covers "ab" in "xaby". Without a
        // start tag start is -1, and without an end tag end turns negative; either way no chance
        // color is applied.
        int start = text_new.indexOf("{color}");
        int end = text_new.indexOf("{/color}");
        // the end tag moves left by the length of the removed start tag
        end = end - "{color}".length();
        text_new = StringUtil.replace(text_new, new String[]{"{color}", "{/color}"}, "", "");
        SpannableString ss = new SpannableString(text_new);
        if (start != -1 && end >= start) {
            ss.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Only the first occurrence of the name gets the quality color, over exactly name.length()
        // characters.
        int nameStart = text_new.indexOf(name);
        int nameEnd = nameStart + name.length();
        ss.setSpan(new ForegroundColorSpan(getQualityColor()), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    public String getName() {
        return name;
    }

    /**
     * Qualities 0 to 6 each map to a named color, and anything else falls back to color 0, so the
     * initial WHITE is always replaced. This range differs from the 1 to 8 range handled by
     * getQualityImagePath.
     */
    public int getQualityColor(){
        int color = Color.WHITE;

        Activity activity = KGTools.getActivity();

        switch (this.quality) {
            case 0:
                color = UIUtil.getColor(activity,"sdk__quality_color_0");
                break;
            case 1:
                color = UIUtil.getColor(activity,"sdk__quality_color_1");
                break;
            case 2:
                color = UIUtil.getColor(activity,"sdk__quality_color_2");
                break;
            case 3:
                color = UIUtil.getColor(activity,"sdk__quality_color_3");
                break;
            case 4:
                color = UIUtil.getColor(activity,"sdk__quality_color_4");
                break;
            case 5:
                color = UIUtil.getColor(activity,"sdk__quality_color_5");
                break;
            case 6:
                color = UIUtil.getColor(activity,"sdk__quality_color_6");
                break;
            default:
                color = UIUtil.getColor(activity,"sdk__quality_color_0");
                break;
        }
        return color;
    }
}
