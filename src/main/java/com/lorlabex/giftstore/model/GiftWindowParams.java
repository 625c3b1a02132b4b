/*
 * Carries the context of a purchase made from a store window: which window, which group in the
 * chain, which package at which indices, and where the action came from. Callers assemble it with
 * setters that return this. toJson writes a flat object whose keys parse reads back, so an
 * instance can be stored and restored. Most getters read through window or chain, so those must be
 * set, by setters or by parse, before use.
 */
package com.lorlabex.giftstore.model;

import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import java.util.List;

import org.json.JSONObject;

public class GiftWindowParams {

    private int chainIndex;
    private GiftWindow window;
    /**
     * Nothing in this class reassigns source, so getSource returns "mall", and parse does not
     * restore it.
     */
    private String source = "mall";
    public String extraInfo;
    public JSONObject extraJson;
    public String sourceId = "0";
    private StoreGroup chain;
    private String actionFrom;
    private GiftPackage giftPkg;
    private int giftPkgIndex;
    private String bigBanner;
    private WindowIcon icon;

    private List<GiftActivityInfo> freeItems;
    private List<ActivityTask> items;

    public GiftWindowParams() {

    }

    /**
     * Requires window to be set; otherwise this throws NullPointerException.
     */
    public int getWindowType(){
        return window.windowType;
    }

    public GiftWindowParams setIndex(int index) {
        return this;
    }

    /**
     * The banner is copied from the chain at set time. A null chain clears the chain but leaves
     * the previous banner in place.
     */
    public GiftWindowParams setChain(StoreGroup chain) {
        this.chain = chain;
        if (chain != null) {
            this.bigBanner = chain.getBigBanner();
        }
        return this;
    }

    public GiftWindowParams setGiftPkg(GiftPackage giftPkg) {
        this.giftPkg = giftPkg;
        return this;
    }

    public GiftWindowParams setWindow(GiftWindow window) {
        this.window = window;
        return this;
    }

    public GiftWindowParams setActionFrom(String actionFrom) {
        this.actionFrom = actionFrom;
        return this;
    }

    public GiftWindowParams setItems(List<ActivityTask> items) {
        this.items = items;
        return this;
    }

    public GiftWindowParams setFreeItems(List<GiftActivityInfo> freeItems) {
        this.freeItems = freeItems;
        return this;
    }

    public String getActionFrom() {
        return this.actionFrom;
    }

    /**
     * Required keys use get methods, so a missing one throws. Any exception is caught and logged;
     * fields assigned before the failure keep their new values and the rest stay unchanged.
     */
    public void parse(JSONObject jo) {
        try {
            this.chainIndex = jo.getInt("chainIndex");
            this.chain = new StoreGroup();
            this.chain.groupId = jo.getString("chainGroupId");
            this.chain.isRecommend = jo.getInt("chainIsRecommend");
            this.chain.algorithmName = jo.optString("chainAlgorithmName");

            int windowType = jo.optInt("windowType");
            // The window subclass is chosen by windowType. Type 1 builds a DefaultGiftGroup and
            // stores endTime on the chain. Type 2 builds an ActivityInfo holding the activity id,
            // type and endTime. Type 3 builds a WindowGiftGroup. Any other value leaves window
            // untouched; if it is still null, the window writes below throw and parsing ends in
            // the catch.
            switch (windowType) {
                case 1: {
                    this.window = new DefaultGiftGroup();
                    this.chain.endTime = jo.getLong("endTime");
                    break;
                }
                case 2: {
                    ActivityInfo actWindow = new ActivityInfo();
                    this.window = actWindow;
                    actWindow.activityId = jo.getString("activityId");
                    actWindow.activityType = jo.getString("activityType");
                    actWindow.endTime = jo.getLong("endTime");
                    break;
                }
                case 3: {
                    this.window = new WindowGiftGroup();
                    break;
                }
            }
            // toJson writes the filter fields through getWindowFilterId and getWindowFilterGroup,
            // so an empty filter comes back here as the literal "Null".
            this.window.windowId = jo.optString("windowId");
            this.window.windowKey = jo.optString("windowKey");
            this.window.filterId = jo.optString("windowFilterId");
            this.window.filterGroup = jo.optString("windowFilterGroup");
            this.giftPkgIndex = jo.getInt("giftPkgIndex");
            JSONObject giftPkgObj = jo.getJSONObject("giftPkgInfo");
            this.giftPkg = new GiftPackage();
            this.giftPkg.parse(giftPkgObj);
            this.bigBanner = jo.optString("bigBanner");
            this.actionFrom = jo.getString("actionFrom");
        } catch (Exception e) {
            KGLog.w("[sdk-log-gift-store]", "[PayParams|parse]==> parse error: " + jo, e);
        }
    }

    public GiftWindowParams setChainIndex(int chainIndex) {
        this.chainIndex = chainIndex;
        return this;
    }

    public String getActivityId() {
        String activityId = "";
        if (this.window instanceof ActivityInfo) {
            activityId = ((ActivityInfo) this.window).activityId;
        }
        return activityId;
    }

    public GiftWindowParams setGiftPkgIndex(int giftPkgIndex) {
        this.giftPkgIndex = giftPkgIndex;
        return this;
    }

    public String getActivityType() {
        String activityType = "";
        if (this.window instanceof ActivityInfo) {
            activityType = ((ActivityInfo) this.window).activityType;
        }
        return activityType;
    }

    /**
     * For a pay_progress activity the id comes from the gift package. Otherwise items wins over
     * freeItems, both indexed by chainIndex: with chainIndex 2 and items set, the result is
     * items.get(2).getTaskId(). The result is empty only when both lists are null, and an index
     * beyond the list size throws.
     */
    public String getActivityTaskId() {
        if ("pay_progress".equals(getActivityType())) {
            return this.giftPkg.activityTaskId;
        }
        return this.items == null ?
                (this.freeItems == null ? "" : this.freeItems.get(this.chainIndex).getActivityTaskId()) : this.items.get(this.chainIndex).getTaskId();
    }

    public String getBigBanner() {
        return bigBanner;
    }

    public String getChainAlgorithmName() {
        return chain.algorithmName;
    }

    public String getChainEventId() {
        return chain.eventId;
    }

    public String getChainEventValue() {
        return chain.eventValue;
    }

    public String getChainGroupId() {
        return this.chain.groupId;
    }

    public int getChainIndex() {
        return chainIndex;
    }

    public int getChainIsRecommend() {
        return chain.isRecommend;
    }

    /**
     * Matches where parse stores the time: activity windows keep endTime on the window, and all
     * others keep it on the chain.
     */
    public long getEndTime() {
        if (this.window instanceof ActivityInfo) {
            return ((ActivityInfo) this.window).endTime;
        }
        return this.chain.endTime;
    }

    public String getSource() {
        return source;
    }

    public int getGiftPkgIndex() {
        return this.giftPkgIndex;
    }

    public GiftPackage getGiftPkg() {
        return giftPkg;
    }

    /**
     * DefaultGiftGroup gives 0 and WindowGiftGroup gives 8. Any other window is cast to
     * ActivityInfo and mapped by activityType, so "first_charge" gives 5 and an unknown type gives
     * 0. A null window or a null activityType throws here.
     */
    public int getWindowKind() {
        int kind;
        if (this.window instanceof DefaultGiftGroup) {
            kind = 0;
        } else if (this.window instanceof WindowGiftGroup) {
            kind = 8;
        } else {
            String activityType = ((ActivityInfo) this.window).activityType;
            switch (activityType) {
                case "daily_package":
                    kind = 6;
                    break;
                case "first_charge":
                    kind = 5;
                    break;
                case "single_group_sales":
                    kind = 2;
                    break;
                case "optional_package":
                    kind = 3;
                    break;
                case "single_buy_n_send_m":
                    kind = 9;
                    break;
                case "buy_n_send_m":
                    kind = 1;
                    break;
                case "growth_fund":
                    kind = 10;
                    break;
                case "pay_progress":
                    kind = 12;
                    break;
                case "task_card":
                    kind = 11;
                    break;
                case "accumulated_spend_n":
                    kind = 4;
                    break;
                case "supply_package":
                    kind = 7;
                    break;
                default:
                    kind = 0;
                    break;
            }
        }
        return kind;
    }

    public boolean isActivityWindow() {
        return this.window instanceof ActivityInfo;
    }

    public boolean hasIcon() {
        return this.icon != null;
    }

    public String getActivityTag() {
        return this.window instanceof ActivityInfo ? ((ActivityInfo) this.window).labelKey : "";
    }

    /**
     * Requires window, chain and giftPkg to be set. The keys mirror those parse reads. activityId
     * and activityType are written as empty strings for non-activity windows.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        JsonUtil.put(jo, "windowId", getWindowId());
        JsonUtil.put(jo, "windowKey", getWindowKey());
        JsonUtil.put(jo, "windowType", getWindowType());
        JsonUtil.put(jo, "windowFilterId", getWindowFilterId());
        JsonUtil.put(jo, "windowFilterGroup", getWindowFilterGroup());
        JsonUtil.put(jo, "activityId", getActivityId());
        JsonUtil.put(jo, "activityType", getActivityType());
        JsonUtil.put(jo, "chainGroupId", getChainGroupId());
        JsonUtil.put(jo, "chainIsRecommend", getChainIsRecommend());
        JsonUtil.put(jo, "chainAlgorithmName", getChainAlgorithmName());
        JsonUtil.put(jo, "chainIndex", this.chainIndex);
        JsonUtil.put(jo, "giftPkgIndex", this.giftPkgIndex);
        JsonUtil.put(jo, "giftPkgInfo", this.giftPkg.toJson());
        JsonUtil.put(jo, "actionFrom", this.actionFrom);
        JsonUtil.put(jo, "endTime", getEndTime());
        JsonUtil.put(jo, "bigBanner", this.bigBanner);
        return jo;
    }

    /**
     * Joins the event type, id and value with double underscores: type a, id b and value c give
     * "a__b__c". Without an icon the key is empty.
     */
    public String getIconKey() {
        if (this.icon != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.icon.eventType);
            sb.append("__");
            sb.append(this.icon.eventId);
            sb.append("__");
            sb.append(this.icon.eventValue);
            return sb.toString();
        }
        return "";
    }

    public String getIconTriggerId() {
        if (this.icon != null) {
            return this.icon.triggerId;
        }
        return "";
    }

    /**
     * Empty or null filter values are reported as the string "Null" rather than an empty string.
     */
    public String getWindowFilterGroup() {
        return TextUtils.isEmpty(this.window.filterGroup) ? "Null" : this.window.filterGroup;
    }

    public String getWindowFilterId() {
        return TextUtils.isEmpty(this.window.filterId) ? "Null" : this.window.filterId;
    }

    public String getWindowId() {
        return window.windowId;
    }

    public String getWindowKey() {
        return window.windowKey;
    }

}
