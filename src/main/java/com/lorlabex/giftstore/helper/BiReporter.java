package com.lorlabex.giftstore.helper;

import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.GiftPackage;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.tools.KGLog;

import java.util.Collection;
import java.util.Map;

/**
 * The gift store's BI (analytics) reports. The BI pipeline itself is not part of this SDK layer,
 * so each report is written to the log (KGLog, tag "[sdk-log-gift-bi]") as its event name and
 * fields, e.g. "tab_open: window_id=101, window_type=1, first_open=true". get() and getInstance()
 * return the same instance.
 */
public final class BiReporter {

    private static final String TAG = "[sdk-log-gift-bi]";
    private static final BiReporter INSTANCE = new BiReporter();

    private BiReporter() {
    }

    public static BiReporter get() {
        return INSTANCE;
    }

    public static BiReporter getInstance() {
        return INSTANCE;
    }

    /** One /api/init answer: source is why it was asked ("init", "pay", "event", "web"...). */
    public void reportInit(String source, boolean ok) {
        log("init", "source", source, "ok", ok);
    }

    /** Whether the successful init was the first one ("init") or a refresh ("click"). */
    public void reportInitType(String type) {
        log("init_type", "type", type);
    }

    /** A resource step ("list", "download", "md5", "unzip"...) that failed; ext says how. */
    public void record(String kind, String ext) {
        log("resource", "kind", kind, "ext", ext);
    }

    /** A transport error of /api/init. */
    public void recordError(int code, String msg) {
        log("init_error", "code", code, "msg", msg);
    }

    /** Whether a request of the given kind ("trigger") got an answer. */
    public void recordState(String kind, boolean ok) {
        log("state", "kind", kind, "ok", ok);
    }

    public void reportGroupSelected(String groupId, String trackKey) {
        log("group_selected", "group_id", groupId, "track_key", trackKey);
    }

    public void reportPackageClick(String tabKey, String targetScore, String packageId, String itemId, GiftPackage pkg) {
        log("package_click", "tab_key", tabKey, "target_score", targetScore, "package_id", packageId,
                "item_id", itemId, "product_id", pkg == null ? null : pkg.productId);
    }

    public void reportActivityClick(GiftWindow window, String actionFrom) {
        logWindow("activity_click", window, "action_from", actionFrom);
    }

    /** A page opened in the store; first is true when it is the page the store opened on or moved to. */
    public void reportTabOpen(GiftWindow window, boolean first) {
        logWindow("tab_open", window, "first_open", first);
    }

    /** A page left; maxPosition is the furthest list position seen on it. */
    public void reportTabLeave(GiftWindow window, int maxPosition, String actionFrom) {
        logWindow("tab_leave", window, "max_position", maxPosition, "action_from", actionFrom);
    }

    public void reportChainVisible(GiftWindow window, int first, int last, String actionFrom) {
        logWindow("chain_visible", window, "first", first, "last", last, "action_from", actionFrom);
    }

    public void reportVisibleItems(GiftWindow window, int first, int last, String actionFrom) {
        logWindow("items_visible", window, "first", first, "last", last, "action_from", actionFrom);
    }

    public void reportItemExposure(GiftWindow window, int first, int last, String actionFrom) {
        logWindow("item_exposure", window, "first", first, "last", last, "action_from", actionFrom);
    }

    public void reportViewExposure(GiftWindow window, int index, String actionFrom) {
        logWindow("view_exposure", window, "index", index, "action_from", actionFrom);
    }

    /** A group of an activity page shown or chosen. */
    public void report(GiftWindow window, int index, String actionFrom) {
        logWindow("activity_group", window, "index", index, "action_from", actionFrom);
    }

    /** The groups of an activity page that were seen. */
    public void report(GiftWindow window, Collection<Integer> indexes, String actionFrom) {
        logWindow("activity_groups", window, "indexes", indexes, "action_from", actionFrom);
    }

    /** A popup closed; first and last are the list positions seen. */
    public void reportWindowClose(GiftWindow window, int first, int last, String actionFrom) {
        logWindow("window_close", window, "first", first, "last", last, "action_from", actionFrom);
    }

    public void reportWindowClosed(GiftWindow window, int index, String actionFrom) {
        logWindow("window_close", window, "index", index, "action_from", actionFrom);
    }

    /** An event built by GiftBiEvent. */
    public void reportEvent(String event, Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            append(sb, field.getKey(), field.getValue());
        }
        KGLog.i(TAG, event, ": ", sb);
    }

    private void logWindow(String event, GiftWindow window, Object... keyValues) {
        Object[] all;
        if (window instanceof ActivityInfo) {
            ActivityInfo activity = (ActivityInfo) window;
            all = new Object[]{"window_id", activity.windowId, "window_type", activity.windowType,
                    "activity_id", activity.activityId, "activity_type", activity.activityType};
        } else if (window != null) {
            all = new Object[]{"window_id", window.windowId, "window_type", window.windowType};
        } else {
            all = new Object[]{"window_id", null};
        }
        Object[] merged = new Object[all.length + keyValues.length];
        System.arraycopy(all, 0, merged, 0, all.length);
        System.arraycopy(keyValues, 0, merged, all.length, keyValues.length);
        log(event, merged);
    }

    private void log(String event, Object... keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            append(sb, keyValues[i], keyValues[i + 1]);
        }
        KGLog.i(TAG, event, ": ", sb);
    }

    private static void append(StringBuilder sb, Object key, Object value) {
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(key).append('=').append(value);
    }
}
