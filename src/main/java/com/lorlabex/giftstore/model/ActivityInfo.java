/*
 * Parses one activity entry and exposes its images and reward groups. parse lets GiftWindow read
 * the shared fields first. It then reads the nested activity_info object for ids, end time, tips,
 * purchase state, texts, rules and an img_source map, and finally the outer activity_task and
 * activity_growth_fund arrays into lists. The image getters read that map, getPayProgress falls
 * back to the store-wide ThemeImages, and getTaskGifts and getGrowthFundGifts turn the lists into
 * StoreGroup lists.
 */
package com.lorlabex.giftstore.model;

import android.text.TextUtils;

import com.lorlabex.giftstore.KGGiftStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInfo extends GiftWindow {

    public int activityIsRecommend;
    public String productId;
    public String activityId;
    public String activityType;
    public String labelKey;
    public String activityTitle;
    public String slogan;
    public String subtitle;
    public String detail;
    public String[] rules;
    public boolean isBought;
    public long endTime;
    public boolean hasTips;
    public TipsConfig tips;
    public List<ActivityTask> tasks;
    public List<GiftActivityInfo> growthFunds;
    private Map<String, String> imageSource;

    public ActivityInfo() {
        super(2);
    }

    @Override
    public void parse(JSONObject json) throws JSONException {
        super.parse(json);
        // activity_info is required: getJSONObject throws JSONException when it is absent, after
        // super.parse has already filled the inherited fields, leaving a half-filled object.
        final JSONObject activityJson = json.getJSONObject("activity_info");

        // is_recommend, activity_id, activity_type, end_time and is_tips are read with get* and so
        // are required; label_key and the later fields use opt* defaults.
        activityIsRecommend = activityJson.getInt("is_recommend");
        activityId = activityJson.getString("activity_id");
        activityType = activityJson.getString("activity_type");
        labelKey = activityJson.optString("label_key");
        // end_time is scaled by 1000, e.g. 1800 becomes 1800000, the same factor ActivityTask
        // applies to buffer_expired.
        endTime = activityJson.getLong("end_time") * 1000;
        hasTips = (activityJson.getInt("is_tips") == 1);
        final String rewardLimit = activityJson.optString("reward_limit");
        final String rewardType = activityJson.optString("reward_type");
        if (hasTips) {
            final JSONObject tipsJson = activityJson.optJSONObject("tips");
            // tips stays null when is_tips is not exactly 1 or the tips object is missing, so
            // hasTips alone does not guarantee a TipsConfig; the config is named by activityId.
            if (null != tipsJson) {
                tips = new TipsConfig();
                tips.name = activityId;
                tips.tips = tipsJson.optString("tips");
                tips.interval = tipsJson.optLong("tips_interval");
                tips.count = tipsJson.optInt("tips_max");
                tips.tipsTimes = tipsJson.optLong("tips_times");
            }
        }

        // vip
        final int isShowVip = activityJson.optInt("is_show_vip", 0);
        final int vipLevel = activityJson.optInt("need_vip_level", 0);
        // A missing is_buy counts as not bought; isBought is later passed to every growth fund
        // conversion.
        isBought = (activityJson.optInt("is_buy", 0) == 1);
        productId = activityJson.optString("product_id");
        final String objectId = activityJson.optString("object_id");
        final String objectName = activityJson.optString("object_name");

        // lang_source is also required; the four texts inside it are optional and default to empty
        // strings.
        JSONObject langSource = activityJson.getJSONObject("lang_source");
        activityTitle = langSource.optString("activity_title");
        slogan = langSource.optString("activity_slogan");
        subtitle = langSource.optString("activity_subtitle");
        detail = langSource.optString("activity_detail");

        JSONObject activityExtra = activityJson.optJSONObject("extra_lang_source");
        if (null != activityExtra && activityExtra.length() != 0) {
            LangSource langName = LangSource.parseLangSource(activityExtra.optJSONObject("name"));
            List<LangSource> langAttr = new ArrayList<>();
            final JSONArray jsonAttr = activityExtra.optJSONArray("attr");
            if (null != jsonAttr  && jsonAttr.length() != 0) {
                for (int i = 0; i < jsonAttr.length(); i++) {
                    final LangSource oneAttr = LangSource.parseLangSource(jsonAttr.optJSONObject(i));
                    langAttr.add(oneAttr);
                }
            }
        }

        // rules stays null, not an empty array, when activity_rule is missing or empty, so readers
        // must check for null.
        final JSONArray ruleJson = activityJson.optJSONArray("activity_rule");
        if (null != ruleJson && ruleJson.length() != 0) {
            rules = new String[ruleJson.length()];
            for (int i = 0; i < ruleJson.length(); i++) {
                rules[i] = ruleJson.getString(i);
            }
        }

        // imageSource is created only for a non-empty img_source, so every image getter returns
        // null otherwise.
        final JSONObject imgSourceJson = activityJson.optJSONObject("img_source");
        if (null != imgSourceJson && imgSourceJson.length() > 0) {
            imageSource = new HashMap<>();
            final Iterator<String> iter = imgSourceJson.keys();
            while (iter.hasNext()) {
                final String key = iter.next();
                imageSource.put(key, imgSourceJson.getString(key));
            }
        }

        // 解析activity_task
        final JSONArray activeTaskJson = json.optJSONArray("activity_task");
        tasks = new ArrayList<>();
        if (null != activeTaskJson) {
            for (int i = 0; i < activeTaskJson.length(); i++) {
                final ActivityTask task = new ActivityTask();
                tasks.add(task.parse(activeTaskJson.getJSONObject(i)));
            }
        }

        final JSONArray growthFundJson = json.optJSONArray("activity_growth_fund");
        growthFunds = new ArrayList<>();
        if (null != growthFundJson) {
            for (int i = 0; i < growthFundJson.length(); i++) {
                final GiftActivityInfo info = new GiftActivityInfo();
                growthFunds.add(info.parse(growthFundJson.getJSONObject(i)));
            }
        }

    }

    public String getBannerBg() {
        if (null == imageSource) { return null; }
        return imageSource.get("banner_bg");
    }

    public String getDiscount() {
        if (null == imageSource) { return null; }
        return imageSource.get("discount");
    }

    public String getTagTrue() {
        if (null == imageSource) { return null; }
        return imageSource.get("tag_true");
    }

    public String getTagFalse() {
        if (null == imageSource) { return null; }
        return imageSource.get("tag_false");
    }

    public String getIcon() {
        if (null == imageSource) { return null; }
        return imageSource.get("icon");
    }

    public String getPackageBackground() {
        if (null == imageSource) { return null; }
        return imageSource.get("package_background");
    }

    public String getBigBackground() {
        if (null == imageSource) { return null; }
        return imageSource.get("big_background");
    }

    public String getBigBanner() {
        if (null == imageSource) { return null; }
        return imageSource.get("big_banner");
    }

    public String getBanner() {
        if (null == imageSource) { return null; }
        return imageSource.get("banner");
    }

    /**
     * Looks the key up in img_source first; a null or empty value falls through to the theme
     * images under pay_progress_ plus the key, so key bar tries bar here and then
     * pay_progress_bar. Null comes back when neither source has it.
     */
    public String getPayProgress(String key) {
        String payProgress = null;
        if (imageSource != null) {
            payProgress = imageSource.get(key);

            if (!TextUtils.isEmpty(payProgress)) {
                return payProgress;
            }
        }

        final ThemeImages themeImages = KGGiftStore.get().getConfig().themeImages;
        if (themeImages == null || themeImages.getImages() == null) {
            return null;
        }

        return themeImages.getImages().get("pay_progress_" + key);
    }

    /**
     * Builds a new list on each call, one StoreGroup per task in order; before parse has run it is
     * empty.
     */
    public List<StoreGroup> getTaskGifts() {
        final List<StoreGroup> groups = new ArrayList<>();
        if (tasks != null) {
            for (int i = 0; i < tasks.size(); i++) {
                final StoreGroup group = tasks.get(i).toStoreGroup();
                groups.add(group);
            }
        }

        return groups;
    }

    public List<StoreGroup> getGrowthFundGifts() {
        final List<StoreGroup> groups = new ArrayList<>();
        if (growthFunds != null) {
            for (int i = 0; i < growthFunds.size(); i++) {
                // Every growth fund group receives the same isBought value.
                groups.add(growthFunds.get(i).toStoreGroup(isBought));
            }
        }

        return groups;
    }

}
