/*
 * Holds the gift store's runtime state: the parsed page list and its selection, coupons, entry
 * icons, the tip countdown and a clock derived from a stored server time. Subclasses supply
 * parsing and price formatting through the abstract methods. A time baseline set by setBaseTimes
 * is extended with elapsedRealtime in updateCurrentTime, and countdownTask and copyFrom use that
 * clock. Pending and polling tasks are Cancelable handles guarded by this object's lock. activate
 * sets ready and cancels both, setPollingTask cancels at once if already ready, and release
 * cancels only the pending one. isReady needs both release and activate to have run. copyFrom
 * merges a newly loaded config into this one and keeps the user's selected page.
 */
package com.lorlabex.giftstore;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.MallEntryInfo;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.model.Coupon;
import com.lorlabex.giftstore.model.TipsConfig;
import com.lorlabex.giftstore.model.WindowIcon;
import com.lorlabex.giftstore.interfaces.OnGiftStoreCallback;
import com.lorlabex.giftstore.ui.BaseGiftStoreView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.ThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GiftStoreConfig {
    public String          zipBaseUrl;
    /**
     * -1 means no explicit choice. When it is 0 or more, getSelectedIndex returns it in preference
     * to the pages' flag.
     */
    public int             selectedIndex         = -1;
    public com.lorlabex.giftstore.model.ThemeImages themeImages;
    private Cancelable     pollingTask;
    private Cancelable     pendingTask;
    private int            mode                  = 0;
    public long            cachedTime;
    public long            deadline;
    public String          pageTitle;
    public boolean         showProbability       = false;
    public boolean         forcedMall;
    private String         windowBgImage;
    public boolean         loaded;
    public int             popupType;
    /**
     * Both resource keys are read from SharedPreferences when the object is built, with "0" when
     * nothing is stored.
     */
    public String          resourceVersion = SPUtil.getStr(KGTools.getActivity(), KGGiftStore.KEY_RESOURCE_VERSION, "0");
    public String          resourcePackageId = SPUtil.getStr(KGTools.getAppContext(), KGGiftStore.KEY_RESOURCE_PACKAGE_ID, "0");
    private String         resourceUrl;
    public int[]           counter = new int[1];
    private long           baseTime;
    private long           baseRealtime;
    public float           safeWidthRate;
    public String          userInfo;
    public List<String>    channels;
    private String         goldCount;
    public MallEntryInfo   entryIcon;
    public TipsConfig      countdown;
    public Map<String, Coupon> coupons;
    public InitRequest     requestTask;
    /**
     * Does nothing until entryIcon has been set.
     */
    public Runnable        initCallbackTask      = () -> {
        if (entryIcon != null) KGGiftStore.get().callbackInitData();
    };
    private String         trackKey;
    public List<MallEntryInfo>        extraEntries;
    public List<MallEntryInfo>        triggerEntries;
    public String          imageBaseUrl;
    public boolean         ready;
    public String          baseUrl;
    private boolean        released = false;
    private List<GiftWindow> tabList;
    public List<WindowIcon>  selectedTabs;
    public boolean         mallTypeSwitchOpen;


    public abstract String[] getIapInfo(String productId);
    public abstract String formatPrice(String price, String discount, String currency);
    public abstract void parseConfig(JSONObject jsonObject);
    public abstract void parseItems(JSONObject jsonObject);
    public abstract void parseGoods(JSONObject jsonObject);
    public abstract void parseData(JSONObject jsonObject) throws JSONException;


    public void setMode(int mallType) {
        this.mode = mallType;
    }


    /**
     * Negative values are ignored and the previous deadline stays in place.
     */
    public void setDeadline(long diamonds) {
        if (diamonds >= 0) {
            this.deadline = diamonds;
        }
    }

    /**
     * Pairs a reference time with the elapsedRealtime taken at the same moment. updateCurrentTime
     * extrapolates from this pair, so both must come from one reading.
     */
    public void setBaseTimes(long time, long realtime) {
        this.baseRealtime = realtime;
        this.baseTime = time;
    }

    /**
     * Asks the gift store to request init again, passing true and the source it was built with.
     */
    public class InitRequest implements Runnable {
        private String source;

        InitRequest(String source) {
            this.source = source;
        }

        @Override
        public void run() {
            KGGiftStore.get().requestInit(true, this.source);
        }
    }


    public synchronized void setPendingTask(Cancelable cancelable) {
        this.pendingTask = cancelable;
    }

    /**
     * The handle is set to null after cancel, so a second call does nothing.
     */
    private synchronized void cancelTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    private synchronized void cancelPollingTask() {
        if (this.pollingTask != null) {
            this.pollingTask.cancel();
            this.pollingTask = null;
        }
    }

    /**
     * Clears the dot of the first extra entry whose windowId matches the page's. The entry id is
     * turned into a string by concatenation before comparing. windowBase must not be null.
     */
    public void resetGiftState(GiftWindow windowBase) {
        if (extraEntries == null || extraEntries.isEmpty()) {
            return;
        }
        for (int i = 0; i < extraEntries.size(); i++) {
            MallEntryInfo entryInfo = extraEntries.get(i);
            if (windowBase.windowId.equals("" + entryInfo.windowId)) {
                entryInfo.dot = false;
                return;
            }
        }
    }

    public com.lorlabex.giftstore.model.Coupon getCoupon(String key) {
        if (coupons != null && !coupons.isEmpty()) {
            return coupons.get(key);
        }
        return null;
    }

    /**
     * Looks up the current copy of a purchased package. It matches page by type and id, then group
     * by chain group id, then package by id, and the package's times must be positive or exactly
     * -1. It returns fresh params carrying the indices found and the original actionFrom. It
     * returns null when anything fails to match.
     */
    public GiftWindowParams matchOrder(GiftWindowParams params) {
        if (params == null) {
            return null;
        }
        List<GiftWindow> tabs = getPageList();
        for (int i = 0; i < tabs.size(); i++) {
            GiftWindow windowBase = tabs.get(i);
            if (windowBase.windowType != params.getWindowType() || !windowBase.windowId.equals(params.getWindowId())) {
                continue;
            }
            // The activity id and type are checked only when params is an activity window and the
            // page is an ActivityInfo. In every other case this test passes.
            if (!(!params.isActivityWindow() || !(windowBase instanceof com.lorlabex.giftstore.model.ActivityInfo)) && (!params.getActivityId().equals(((com.lorlabex.giftstore.model.ActivityInfo) windowBase).activityId)
                    || !params.getActivityType().equals(((com.lorlabex.giftstore.model.ActivityInfo) windowBase).activityType))) {
                continue;
            }
            for (int k = 0; k < windowBase.groups.size(); k++) {
                StoreGroup storeGroup = windowBase.groups.get(k);
                if (!params.getChainGroupId().equals(storeGroup.groupId)) {
                    continue;
                }
                for (int l = 0; l < storeGroup.giftPackages.size(); l++) {
                    GiftPackage coupon = storeGroup.giftPackages.get(l);
                    if (params.getGiftPkg().packageId.equals(coupon.packageId) &&
                            (coupon.times > 0 || coupon.times == -1)) {
                        return new GiftWindowParams()
                                .setWindow(windowBase)
                                .setChain(storeGroup).setChainIndex(k)
                                .setGiftPkg(coupon).setGiftPkgIndex(l)
                                .setActionFrom(params.getActionFrom());
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the first dotted tab, or null if none is dotted or the list is null or empty.
     */
    public WindowIcon getSelectedTab() {
        if (selectedTabs == null || selectedTabs.isEmpty()) {
            return null;
        }
        for (int i = 0; i < selectedTabs.size(); i++) {
            if (selectedTabs.get(i).dot) {
                return selectedTabs.get(i);
            }
        }
        return null;
    }

    public List<WindowIcon> getSelectedTabGroup() {
        List<WindowIcon> tabs = new ArrayList<>();
        if (selectedTabs == null || selectedTabs.isEmpty()) {
            return tabs;
        }
        // Returns every tab with the eventId of the first dotted tab, including that tab. The list
        // is empty if no tab is dotted.
        for (int i = 0; i < selectedTabs.size(); i++) {
            if (selectedTabs.get(i).dot) {
                WindowIcon item = selectedTabs.get(i);
                String group = item.eventId;
                for (WindowIcon windowIcon : selectedTabs) {
                    if (windowIcon.eventId.equals(group)) {
                        tabs.add(windowIcon);
                    }
                }
                return tabs;
            }
        }
        return tabs;
    }

    void setTrackKey(String key) {
        this.trackKey = key;
    }

    void setResourceUrl(String key) {
        this.resourceUrl = GiftImageUrlUtil.toResourceUrl(key);

    }

    public String getResourceUrl() {
        return this.resourceUrl;
    }

    public com.lorlabex.giftstore.model.GiftWindow getCurrentPage() {
        int index = getSelectedIndex();
        // The range check covers a selectedIndex left over from a longer page list.
        if (index < 0 || index >= getPageList().size()) {
            return null;
        }
        return getPageList().get(index);
    }

    public void setGoldCount(String goldCount) {
        this.goldCount = goldCount;
        // If the store view is open, it is refreshed at once to show the new count.
        BaseGiftStoreView giftView = KGWindowManager.getNativeWindow(BaseGiftStoreView.class);
        if (giftView != null)
            giftView.updateGoldCount();
    }


    public String getCacheKey() {
        if (TextUtils.isEmpty(this.trackKey)) {
            // Computed once from userInfo plus the app package name. It is recomputed only while
            // the key is empty.
            trackKey = KGTools.md5(userInfo + KGTools.pkgName);
            return this.trackKey;
        }
        return this.trackKey;
    }

    /**
     * Sends {code:0, message:"ok", data:{type:"changeMallType", mall_type:type}} to the callback,
     * or does nothing when no callback is registered.
     */
    public void notifyMallTypeChanged(int type) {
        OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
        if (null != callback) {
            JSONObject callObj = new JSONObject();
            JsonUtil.put(callObj, "code", 0);
            JsonUtil.put(callObj, "message", "ok");
            JSONObject dataObj = new JSONObject();
            JsonUtil.put(dataObj, "type", "changeMallType");
            JsonUtil.put(dataObj, "mall_type", type);
            JsonUtil.put(callObj, "data", dataObj);
            callback.onGiftStoreCallback(callObj);
        }
    }

    /**
     * If activate has already run, the new task is cancelled at once, so polling cannot start
     * after the store is ready.
     */
    public synchronized void setPollingTask(Cancelable cancelable) {
        this.pollingTask = cancelable;
        if (ready) {
            cancelPollingTask();
        }
    }


    /**
     * Trace: with flags [false, true, false] and selectedIndex -1 the result is 1. With
     * selectedIndex 2 it is 2. With no flag set it is 0, unless selectedIndex says otherwise. An
     * empty list gives -1.
     */
    public int getSelectedIndex() {
        int index = -1;
        if (tabList == null || tabList.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < tabList.size(); i++) {
            if (tabList.get(i).flag) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            index = 0;
        }
        if (index != selectedIndex && selectedIndex >= 0) {
            index = selectedIndex;
        }
        return index;
    }

    void onStateChanged(String goToType) {

    }


    public void setWindowBgImage(String key) {
        this.windowBgImage = key;
    }


    public int getMode() {
        // forcedMall overrides the stored mode and makes the result 1.
        return forcedMall ? 1 : mode;
    }

    public String getGoldCount() {
        if (TextUtils.isEmpty(goldCount)) {
            return "0";
        }
        return goldCount;
    }

    public String getWindowBgImage() {
        return windowBgImage;
    }

    /**
     * Takes out and removes one stored purchase record by key, so each record is returned at most
     * once. The preference is rewritten with the remaining records, or deleted when none are left.
     */
    public GiftWindowParams takeBuyRecord(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String value = SPUtil.getStr(KGTools.getActivity(), KGGiftStore.KEY_BUY_GIFT_PKG_LOG);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        JSONObject jsonValue = JsonUtil.buildJSONObject(value);
        JSONObject params = jsonValue.optJSONObject(key);
        if (params == null) {
            return null;
        }
        jsonValue.remove(key);
        if (jsonValue.length() > 0) {
            SPUtil.putStr(KGTools.getActivity(), KGGiftStore.KEY_BUY_GIFT_PKG_LOG, jsonValue.toString());
        } else {
            SPUtil.remove(KGTools.getActivity(), KGGiftStore.KEY_BUY_GIFT_PKG_LOG);
        }
        GiftWindowParams gift = new GiftWindowParams();
        gift.parse(params);
        return gift;
    }

    public void updateSelectedIndex() {
        if (getPageList().isEmpty()) {
            this.selectedIndex = -1;
            return;
        }
        int index = -1;
        for (int i = 0; i < tabList.size(); i++) {
            if (tabList.get(i).flag) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            this.selectedIndex = 0;
        } else {
            this.selectedIndex = index;
        }
    }


    public synchronized boolean isReady() {
        return released && ready;
    }

    public synchronized void activate() {
        ready = true;
        cancelPollingTask();
        cancelTask();
    }


    /**
     * Gives the same answer as checking getMode() == 1.
     */
    public boolean isSingleMallMode() {
        return (forcedMall || mode == 1);
    }


    /**
     * Only the pending task is cancelled here. Any polling task is left to activate.
     */
    void release() {
        released = true;
        cancelTask();
    }

    /**
     * Example: baseTime 1,000,000 set at realtime 5,000, now 8,000, gives 1,003,000. The result is
     * also stored in cachedTime.
     */
    public long updateCurrentTime() {
        return cachedTime = baseTime + (SystemClock.elapsedRealtime() - baseRealtime);
    }

    /**
     * Each run uses up one count. It sends the countdown JSON to the callback, then posts itself
     * again on the main handler while count stays positive. It stops by setting count to 0 when
     * there is no text, when fewer than 60 seconds are left, or when the time left is below
     * tipsTimes.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (null == countdown) {
                return;
            }
            if (countdown.count <= 0 || TextUtils.isEmpty(countdown.tips)) {
                countdown.count = 0;
                return;
            }
            countdown.count--;
            // An expireTime of 0 is treated as a far-future end. The multiplication is done in
            // long, so it does not overflow int.
            long endtime = countdown.expireTime == 0 ? Integer.MAX_VALUE * 1000L : countdown.expireTime;
            long countTime = (endtime - updateCurrentTime()) / 1000;
            if (countTime < 60) {
                countdown.count = 0;
            } else {
                // The tip is still sent, but no repeat is scheduled, and tipsTimes shrinks to the
                // seconds left. For example, 45 seconds left against tipsTimes 120 sets tipsTimes
                // to 45.
                if (countTime < countdown.tipsTimes) {
                    countdown.count = 0;
                    countdown.tipsTimes = countTime;
                }
                JSONObject jsonCountDown = new JSONObject();
                JsonUtil.put(jsonCountDown, "code", 0);
                JsonUtil.put(jsonCountDown, "message", "ok");
                JsonUtil.put(jsonCountDown, "data", countdown.toJson());
                OnGiftStoreCallback callback = KGGiftStore.get().getCallback();
                if (null != callback) {
                    callback.onGiftStoreCallback(jsonCountDown);
                }
            }
            if (countdown.count > 0) {
                // The next tip fires (tipsTimes + interval) seconds later, so 30 + 5 gives a
                // 35000 ms delay.
                ThreadPools.getInstance().getMainHandler()
                        .postDelayed(this, (countdown.tipsTimes + countdown.interval) * 1000L);
            }
        }
    };


    /**
     * Creates the list on first use, so callers never get null and share this one list.
     */
    public List<GiftWindow> getPageList() {
        if (this.tabList == null) {
            this.tabList = new ArrayList<>();
        }
        return this.tabList;
    }

    public interface Cancelable {
        void cancel();
    }

    /**
     * Objects and extraEntries are shared by reference, but pages are copied into this config's own
     * list. An empty resourceUrl in the source keeps the current one. Mode is left as it is, and
     * the selected page stays selected: the new page with its window id gets the flag.
     */
    void copyFrom(GiftStoreConfig other) {
        this.baseTime = other.baseTime;
        this.baseRealtime = other.baseRealtime;
        // Calling updateCurrentTime on the source also refreshes that source's cachedTime.
        this.cachedTime = other.updateCurrentTime();
        this.popupType = other.popupType;
        this.pageTitle = other.pageTitle;
        this.windowBgImage = other.windowBgImage;
        this.themeImages = other.themeImages;
        this.entryIcon = other.entryIcon;
        if (!TextUtils.isEmpty(other.resourceUrl)) {
            this.resourceUrl = other.resourceUrl;
        }
        this.extraEntries = other.extraEntries;
        this.countdown = other.countdown;
        // The selection must be read before the list is cleared, or it would be lost. If no new
        // page has its window id, every flag ends up false. selectedIndex is not changed and still
        // wins in getSelectedIndex when it is 0 or more.
        GiftWindow selected = getCurrentPage();
        getPageList().clear();
        getPageList().addAll(other.getPageList());
        for (GiftWindow page : getPageList()) {
            page.flag = selected != null && selected.windowId.equals(page.windowId);
        }

    }
}
