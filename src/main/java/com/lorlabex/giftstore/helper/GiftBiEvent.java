package com.lorlabex.giftstore.helper;

import android.content.Context;

import com.lorlabex.giftstore.GiftStoreApi;
import com.lorlabex.giftstore.GiftStoreConfig;
import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.ResourceVersion;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One BI event of the gift store (an event name and its fields, sent by report() through
 * BiReporter), and the two jobs that end in one: a payment that succeeded, and the update of the
 * resource packages (the zips of store images listed by /api/resourcePackage).
 */
public class GiftBiEvent {

    private static final String TAG = "[sdk-log-gift-store]";

    private String event = "click";
    private final Map<String, String> fields = new LinkedHashMap<>();

    public GiftBiEvent() {
    }

    /**
     * Downloads every listed zip, checks its md5 and unpacks its images into the image loader's
     * disk cache, each under md5 of its entry name (the image key), which is where the views
     * (custom key = image key) and GiftStoreHelper.getCacheFile look first. Only when every zip is
     * in is the newest version, with its package id, stored (KGGiftStore.KEY_RESOURCE_VERSION and
     * KEY_RESOURCE_PACKAGE_ID), so the next /api/resourcePackage asks only for newer ones; after a
     * failure the old version is kept and the whole list comes again. The downloads run on
     * ThreadPools workers; an empty list does nothing.
     */
    public void updateResources(final List<ResourceVersion> list) {
        if (list == null || list.isEmpty()) {
            KGLog.i(TAG, "[GiftBiEvent|updateResources]==> no resource package to update");
            return;
        }
        final AtomicInteger left = new AtomicInteger(list.size());
        GiftStoreApi api = new GiftStoreApi();
        for (final ResourceVersion item : list) {
            api.downloadResourceZipAsync(item, new GiftStoreApi.ResultCallback<ResourceVersion>() {
                @Override
                public void onSuccess(ResourceVersion data) {
                    item.complete = unpack(data);
                    if (left.decrementAndGet() == 0) {
                        saveVersion(list);
                    }
                }

                @Override
                public void onError(String message) {
                    KGLog.w(TAG, "[GiftBiEvent|updateResources]==> download failed: " + item + " " + message);
                    if (left.decrementAndGet() == 0) {
                        saveVersion(list);
                    }
                }
            });
        }
    }

    /**
     * Reports a payment the game confirmed (pushMessage cms_iap_center_success), with what was
     * bought: the buy record stored under iap_id (the package id) when the purchase started. The
     * record is taken, so it is reported once.
     */
    public void onPaySucceed(String iapType, String iapId, double amountMultiple) {
        event = "pay_success";
        fields.put("iap_type", iapType);
        fields.put("iap_id", iapId);
        fields.put("amount_multiple", String.valueOf(amountMultiple));
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        GiftWindowParams record = config == null ? null : config.takeBuyRecord(iapId);
        if (record != null) {
            fields.put("window_id", record.getWindowId());
            fields.put("window_key", record.getWindowKey());
            fields.put("window_type", String.valueOf(record.getWindowType()));
            fields.put("activity_id", record.getActivityId());
            fields.put("activity_type", record.getActivityType());
            fields.put("group_id", record.getChainGroupId());
            fields.put("package_id", record.getGiftPkg().packageId);
            fields.put("product_id", record.getGiftPkg().productId);
            fields.put("action_from", record.getActionFrom());
        } else {
            KGLog.w(TAG, "[GiftBiEvent|onPaySucceed]==> no buy record for " + iapId);
        }
        report();
    }

    /** Sends this event, with the user's track key, to BiReporter. */
    public void report() {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        if (config != null) {
            fields.put("track_key", config.getCacheKey());
        }
        BiReporter.getInstance().reportEvent(event, fields);
    }

    /** Checks the downloaded zip's md5 and unpacks it; the zip is deleted either way. */
    private static boolean unpack(ResourceVersion item) {
        File zip = item.localFile;
        ZipInputStream in = null;
        try {
            String md5 = KGTools.md5(zip);
            if (!md5.equalsIgnoreCase(item.md5)) {
                KGLog.w(TAG, "[GiftBiEvent|unpack]==> md5 mismatch: " + item + " got " + md5);
                BiReporter.getInstance().record("md5", item.name + "||" + md5);
                return false;
            }
            Context context = KGTools.getAppContext();
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Written beside the target and renamed, so the loader never reads half a file.
                File target = ImgLoader.getCache().getDiskFile(context, entry.getName());
                File tmp = new File(target.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(tmp)) {
                    KGTools.copy(in, out);
                }
                if (!tmp.renameTo(target)) {
                    tmp.delete();
                    throw new IOException("can't write " + target);
                }
            }
            KGLog.i(TAG, "[GiftBiEvent|unpack]==> unpacked ", item);
            return true;
        } catch (Exception e) {
            KGLog.w(TAG, "[GiftBiEvent|unpack]==> unpack failed: " + item, e);
            BiReporter.getInstance().record("unzip", item.name + "||catch:" + e.getMessage());
            return false;
        } finally {
            KGTools.closeIO(in);
            FileUtil.delete(zip);
        }
    }

    /** Stores the newest version and its package id once every package is complete. */
    private static void saveVersion(List<ResourceVersion> list) {
        ResourceVersion newest = null;
        for (ResourceVersion item : list) {
            if (!item.complete) {
                KGLog.w(TAG, "[GiftBiEvent|saveVersion]==> not every package is in, the version stays");
                return;
            }
            if (newest == null || compareVersion(item.version, newest.version) >= 0) {
                newest = item;
            }
        }
        Context context = KGTools.getAppContext();
        SPUtil.putStr(context, KGGiftStore.KEY_RESOURCE_VERSION, newest.version);
        SPUtil.putStr(context, KGGiftStore.KEY_RESOURCE_PACKAGE_ID, newest.id);
        KGLog.i(TAG, "[GiftBiEvent|saveVersion]==> resource version ", newest.version, " package ", newest.id);
    }

    /** Versions are numbers ("2" before "10"); anything else is compared as text. */
    private static int compareVersion(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
