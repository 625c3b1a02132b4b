/*
 * Sends the gift store's HTTP calls and turns each JSON reply into config state or a callback
 * result. Each call reads the shared GiftStoreConfig from KGGiftStore for userInfo, baseUrl and
 * the cache key. It then builds its body either as plain fields or, when encryptRequests is set,
 * as one encrypted request_data field plus a sign header, and posts to a path under baseUrl.
 * Replies are decrypted under the same flag, and errCode is read with a default of -1 in all calls
 * but one. Results go to a ResultCallback or DotCallback, and most of them are posted to the UI
 * thread. queryResourceVersions sets the zip base URL that downloadResourceZipAsync needs, while
 * initGiftStore and initTriggerPopData write parsed pages, entries and image bases back into the
 * config.
 */
package com.lorlabex.giftstore;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lorlabex.giftstore.helper.BiReporter;
import com.lorlabex.giftstore.helper.EncryptUtil;
import com.lorlabex.giftstore.helper.GiftImageUrlUtil;
import com.lorlabex.giftstore.helper.GiftStoreHelper;
import com.lorlabex.giftstore.impl.GiftStoreConfigImpl;
import com.lorlabex.giftstore.model.ActivityInfo;
import com.lorlabex.giftstore.model.ActivityTask2;
import com.lorlabex.giftstore.model.Coupon;
import com.lorlabex.giftstore.model.DefaultGiftGroup;
import com.lorlabex.giftstore.model.GiftItem;
import com.lorlabex.giftstore.model.GiftWindow;
import com.lorlabex.giftstore.model.GiftWindowParams;
import com.lorlabex.giftstore.model.MallEntryInfo;
import com.lorlabex.giftstore.model.ResourceVersion;
import com.lorlabex.giftstore.model.StoreGroup;
import com.lorlabex.giftstore.model.ThemeImages;
import com.lorlabex.giftstore.model.WindowGiftGroup;
import com.lorlabex.giftstore.model.WindowIcon;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadPools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGRequest;
import com.lorlabex.tools.http.KGRequestBody;
import com.lorlabex.tools.http.KGResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GiftStoreApi {

    /**
     * Chooses the wire format for every request in this class. It is read a second time when each
     * reply arrives, to decide whether to decrypt it, so it must keep the same value while any
     * request is in flight. When true, the parameters go into a key-sorted map that is
     * JSON-encoded and encrypted into request_data, and the same map is signed into the sign
     * header.
     */
    public static boolean encryptRequests;

    /**
     * Asks /api/initIsRefresh whether the store should refresh and reports a Boolean. errCode 0
     * gives data.is_refresh, or false when data or that key is missing. Any other errCode, or a
     * failed request, goes to onError. The callback is called directly from the request callback,
     * not posted to the UI thread, and the request is built with retryCount(1).
     */
    public void queryIsRefresh(final ResultCallback<Boolean> callback) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();

        KGRequest     request = new KGRequest();
        KGRequestBody body    = new KGRequestBody();

        if (encryptRequests) {
            // A TreeMap iterates its keys in sorted order, so sign sees userInfo before trackKey
            // whatever order they are put in; every encrypted body in this class is built the same
            // way.
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("trackKey", config.getCacheKey());

            body.add("request_data", EncryptUtil.encrypt(new JSONObject(orderedParams).toString()));
            request.addHeader("sign", EncryptUtil.sign(orderedParams));

        } else {
            body.add("userInfo", config.userInfo)
                .add("trackKey", config.getCacheKey());
        }

        request.url(config.baseUrl + "/api/initIsRefresh")
               .body(body)
               .post()
               .callback(new Callback() {

                   @Override
                   public void onResponse(KGResponse response) {
                       KGLog.i("[sdk-log-gift-store]", "[KGApi|initIsRefresh|onResponse]==> ", response);
                       String         resStr = response.string();
                       // A reply is decrypted only if encryptRequests is true at the moment it
                       // arrives; a reply without errCode reads as -1 and takes the error branch
                       // below.
                       JSONObject     obj    = JsonUtil.buildJSONObject(encryptRequests ? EncryptUtil.decrypt(resStr) : resStr);
                       int            code   = obj.optInt("errCode", -1);
                       final boolean  flag;

                       if (code == 0) {
                           JSONObject data = obj.optJSONObject("data");
                           if (data != null) {
                               flag = data.optBoolean("is_refresh", false);
                           } else {
                               flag = false;
                           }

                           callback.onSuccess(flag);

                       } else {
                           // Every code other than 0 ends here, so onError receives text such as
                           // initIsRefresh code ==-1 for a reply that has no errCode.
                           callback.onError("initIsRefresh code ==" + code);
                       }
                   }

                   @Override
                   public void onError(KGResponse response) {
                       KGLog.w("[sdk-log-gift-store]", "[KGApi|initIsRefresh|onError]==> " + response);
                       callback.onError(response.message());
                   }
               })
               .retryCount(1)
               .start();
    }

    /**
     * Checks with /api/productCheck whether the package in params still matches the server,
     * sending its ids, md5_code, item JSON and pool. The errCode is delivered as a success Integer
     * on the UI thread, after two codes are handled: 3 replaces the package's items with the
     * returned list, and 7 stores data in params.extraJson. A parse failure on code 3, or a failed
     * request, goes to onError instead. getActivityType must be non-null, since equals is called
     * on it.
     */
    public void checkGiftPackageChange(final GiftWindowParams params, final ResultCallback<Integer> callback) {
        // Growth-fund windows are checked by checkGrowthFund and its own endpoint instead, and
        // that method reports to the same callback.
        if (params.getActivityType().equals("growth_fund")) {
            checkGrowthFund(params, callback);
            return;
        }

        GiftStoreConfig config = KGGiftStore.get().getConfig();
        KGRequestBody   body   = new KGRequestBody();

        KGRequest request = new KGRequest();
        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            // params must already carry a gift package, because its packageId, group id, md5 code,
            // item JSON and pool are all read here.
            orderedParams.put("package_id", params.getGiftPkg().packageId);
            orderedParams.put("group_id", params.getGiftPkg().packageGroupId);
            orderedParams.put("md5_code", params.getGiftPkg().md5Code);
            orderedParams.put("trackKey", config.getCacheKey());
            orderedParams.put("item_list", params.getGiftPkg().getItemsJson());
            orderedParams.put("gift_pool", params.getGiftPkg().giftPool);
            orderedParams.put("window_id", params.getWindowId());
            orderedParams.put("window_key", params.getWindowKey());
            orderedParams.put("activity_id", params.getActivityId());

            body.add("request_data", EncryptUtil.encrypt(new JSONObject(orderedParams).toString()));
            request.addHeader("sign", EncryptUtil.sign(orderedParams));

        } else {
            body.add("userInfo", config.userInfo)
                .add("package_id", params.getGiftPkg().packageId)
                .add("group_id", params.getGiftPkg().packageGroupId)
                .add("md5_code", params.getGiftPkg().md5Code)
                .add("trackKey", config.getCacheKey())
                .add("item_list", params.getGiftPkg().getItemsJson())
                .add("gift_pool", params.getGiftPkg().giftPool)
                .add("window_id", params.getWindowId())
                .add("window_key", params.getWindowKey())
                .add("activity_id", params.getActivityId());
        }

        request.url(config.baseUrl + "/api/productCheck")
               .body(body)
               .post()
               .callback(new Callback() {
                   @Override
                   public void onResponse(KGResponse response) {
                       KGLog.i("[sdk-log-gift-store]", "[KGApi|checkGiftPackageChange|onResponse]==> ", response);

                       String     resStr = response.string();
                       JSONObject obj    = JsonUtil.buildJSONObject(encryptRequests ? EncryptUtil.decrypt(resStr) : resStr);
                       int        code   = obj.optInt("errCode", -1);

                       if (code == 3) { //内容发生改变
                           try {
                               // getJSONObject and getJSONArray throw when data or item_list is
                               // missing, and the catch below turns that into onError.
                               JSONObject data = obj.getJSONObject("data");
                               JSONArray  list = data.getJSONArray("item_list");
                               List<GiftItem> itemList = new ArrayList<>(list.length());
                               for (int i = 0; i < list.length(); i++) {
                                   GiftItem item = new GiftItem();
                                   item.parse(list.getJSONObject(i));
                                   itemList.add(item);
                               }

                               // Items are swapped only after every entry has parsed, so a failure
                               // part way through leaves the old items untouched. The existing
                               // list object is cleared and refilled rather than replaced, so
                               // anyone holding params.getGiftPkg().items sees the new contents.
                               params.getGiftPkg().items.clear();
                               params.getGiftPkg().items.addAll(itemList);

                           } catch (Exception e) {
                               KGLog.w("[sdk-log-gift-store]", "[KGApi|checkGiftPackageChange|onResponse]==> response parse failed", e);
                               postResultToUI(callback, e.toString());
                               return;
                           }
                       } else if (code == 7) {
                           JSONObject data = obj.optJSONObject("data");
                           if (data != null) {
                               params.extraJson = data;
                           }
                       }

                       // code is an int, so it boxes to Integer and selects the Object overload of
                       // postResultToUI. That overload calls onSuccess, so codes 0, 3, 7 and -1
                       // all arrive as success values for the caller to interpret.
                       postResultToUI(callback, code);
                   }

                   @Override
                   public void onError(KGResponse response) {
                       KGLog.w("[sdk-log-gift-store]", "[KGApi|checkGiftPackageChange|onError]==> " + response.toString());
                       // toString yields a String, which selects the overload that calls onError.
                       postResultToUI(callback, response.toString());
                   }
               }).backOnThread()
               .start();
    }

    /**
     * Runs the download through ThreadPools.limitExecute so that the calling thread does not issue
     * it. The callback is then invoked from the download code itself and is not posted to the UI
     * thread.
     */
    public void downloadResourceZipAsync(final ResourceVersion item, final ResultCallback<ResourceVersion> callback) {
        ThreadPools.getInstance().limitExecute(new Runnable() {
            @Override
            public void run() {
                downloadResourceZip(item, callback);
            }
        });
    }

    /**
     * Fetches zipBaseUrl plus item.name with a GET and streams the body into a file of that name
     * under the ZIP_DIR_TMP cache dir. On success item.localFile is set and the same item goes to
     * onSuccess. On any failure onError gets a message and BiReporter records the failure under
     * download. The request has a 60 second timeout and retryCount(1) and is started with
     * startOnCurrentThread on the thread that calls this method.
     */
    private void downloadResourceZip(final ResourceVersion item, final ResultCallback<ResourceVersion> callback) {
        KGRequestBody body = new KGRequestBody();
        // zipBaseUrl is filled from "cdn_path_zip" in queryResourceVersions, so that call must
        // succeed before any download. Otherwise only item.name is used as the URL.
        String actionUrl = KGGiftStore.get().getConfig().zipBaseUrl + item.name;
        new KGRequest().url(actionUrl)
                       .get()
                       .body(body)
                       .callback(new Callback() {
                           @Override
                           public void onResponse(KGResponse response) {
                               KGLog.i("[sdk-log-gift-store]", "[KGApi|downloadResourceZip|onResponse]==> start download: ", response.request().url());
                               File dirFile = FileUtil.getFilesCacheDir(KGTools.getActivity(), KGGiftStore.ZIP_DIR_TMP);
                               File file    = new File(dirFile, item.name);
                               // item.name comes from the server's package_number, so the file is
                               // checked to resolve under dirFile before anything is written. A
                               // name such as ../x resolves outside the dir, and the download
                               // stops here with onError.
                               if (!isInsideDir(dirFile, file)) {
                                   KGLog.w("[sdk-log-gift-store]", "[KGApi|downloadResourceZip|onResponse]==> invalid file name: " + item);
                                   callback.onError("download failed: " + item.name);
                                   return;
                               }
                               FileUtil.createFile(dirFile, file);
                               BufferedInputStream  is = null;
                               BufferedOutputStream bos = null;
                               try {
                                   is = new BufferedInputStream(response.getInputStream());
                                   bos = new BufferedOutputStream(new FileOutputStream(file));
                                   // The body is copied in 4096-byte chunks until read returns -1
                                   // at end of stream. flush then pushes the last buffered bytes
                                   // out before the file is handed to the caller.
                                   byte[] bys = new byte[4096];
                                   int    len;
                                   while ((len = is.read(bys)) != -1) {
                                       bos.write(bys, 0, len);
                                   }
                                   bos.flush();
                                   // localFile is set before onSuccess, so the callback can open
                                   // the finished file at once.
                                   item.localFile = file;
                                   callback.onSuccess(item);

                               } catch (Exception e) {
                                   KGLog.w("[sdk-log-gift-store]", "[KGApi|downloadResourceZip|onResponse]==> download failed: " + item, e);
                                   callback.onError("download failed: " + item.name);
                                   // The report joins the name and the exception message with
                                   // ||catch:, which keeps stream failures apart from the
                                   // name||code records written in onError.
                                   String ext = item.name + "||catch:" + e.getMessage();
                                   BiReporter.getInstance().record("download", ext);
                               } finally {
                                   // Runs on both the success and failure paths, so both streams
                                   // are released even after onSuccess or onError has been called.
                                   KGTools.closeIO(bos, is);
                               }
                           }

                           @Override
                           public void onError(KGResponse response) {
                               String errStr = response.toString();
                               KGLog.w("[sdk-log-gift-store]", "[KGApi|downloadResourceZip|onError]==> " + errStr);
                               // An error response with code 206 still carries a body. It is
                               // written to the same temp path, hashed with KGTools.md5 and then
                               // deleted, so only the hash travels into the report.
                               int code = response.code();
                               String md5 = null;
                               if (code == 206) {
                                   File dirFile = FileUtil.getFilesCacheDir(KGTools.getActivity(), KGGiftStore.ZIP_DIR_TMP);
                                   File file    = new File(dirFile, item.name);
                                   if (isInsideDir(dirFile, file)) {
                                       FileUtil.createFile(dirFile, file);

                                       BufferedInputStream bis = null;
                                       BufferedOutputStream bos = null;
                                       try {
                                           bis = new BufferedInputStream(response.getInputStream());
                                           bos = new BufferedOutputStream(new FileOutputStream(file));
                                           byte[] bys = new byte[4096];
                                           int    len;
                                           while ((len = bis.read(bys)) != -1) {
                                               bos.write(bys, 0, len);
                                           }
                                           bos.flush();
                                           md5 = KGTools.md5(file);
                                           FileUtil.delete(file);
                                       } catch (Exception e) {
                                           // A failure while saving or hashing the 206 body is
                                           // only logged; md5 stays null and the report goes out
                                           // without it.
                                           KGLog.e("[sdk-log-gift-store]", "[KGApi|downloadResourceZipImpl|onError206]", e);
                                       } finally {
                                           KGTools.closeIO(bos, bis);
                                       }
                                   }
                               }
                               // onError fires for every failed response, 206 included. The report
                               // is name||code, for example a.zip||404, and ||md5: plus the hash
                               // is added only when a hash was made.
                               callback.onError(errStr);
                               StringBuilder record = new StringBuilder()
                                       .append(item.name)
                                       .append("||")
                                       .append(response.code());
                               if (!TextUtils.isEmpty(md5)) {
                                   record.append("||md5:")
                                         .append(md5);
                               }
                               BiReporter.getInstance().record("download", record.toString());
                           }
                       })
                       .timeout(60 * 1000)
                       .retryCount(1)
                       .backOnThread()
                       .startOnCurrentThread();
    }

    /**
     * Reloads trigger popups. On any answer it replaces config.selectedTabs and triggerEntries,
     * notifies KGGiftStore, and reports whether errCode was 0. The callback is invoked directly,
     * not posted to the UI thread.
     */
    public void initTriggerPopData(String action, String triggerId, String trackKey, final ResultCallback<Boolean> callback){
        // config is final because the reply handler writes selectedTabs, triggerEntries and
        // possibly imageBaseUrl back into it.
        final GiftStoreConfig config = KGGiftStore.get().getConfig();
        KGRequestBody  body    = new KGRequestBody();
        KGRequest request = new KGRequest();
        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("trackKey", trackKey);
            orderedParams.put("action", action);
            // trigger_id is added only when it is non-empty, in both body formats, so an empty id
            // is sent the same way as no id.
            if (!TextUtils.isEmpty(triggerId)) {
                orderedParams.put("trigger_id", triggerId);
            }

            JSONObject object = new JSONObject(orderedParams);
            final String sign = EncryptUtil.sign(orderedParams);
            body.add("request_data", EncryptUtil.encrypt(object.toString()));
            request.addHeader("sign", sign);

        } else {
            body.add("userInfo", config.userInfo)
                .add("trackKey", trackKey)
                .add("action", action);
            if (!TextUtils.isEmpty(triggerId)) {
                body.add("trigger_id", triggerId);
            }
        }

        request.url(config.baseUrl + "/api/initTriggerPopData")
               .post()
               .body(body)
               .callback(new Callback() {
                   @Override
                   public void onResponse(KGResponse response) {
                       KGLog.i("[sdk-log-gift-store]", "[KGApi|initTriggerPopData|onResponse]==> ", response);
                       String resStr = response.string();
                       if (encryptRequests) {
                           resStr = EncryptUtil.decrypt(resStr);
                           KGLog.i("[sdk-log-gift-store]", "[KGApi|initTriggerPopData|onResponseStr]==> ", resStr);
                       }
                       JSONObject obj = JsonUtil.buildJSONObject(resStr);

                        try {
                            List<WindowIcon> list = null;
                            List<MallEntryInfo> triggerEntries = null;

                            // The trigger state is recorded as true for any reply that arrives,
                            // whatever its errCode; only a failed request records false, in
                            // onError.
                            BiReporter.getInstance().recordState("trigger", true);
                            int code = obj.optInt("errCode", -1);

                            // On errCode 0 both lists are rebuilt from data, with one WindowIcon
                            // and one MallEntryInfo for each element, at matching positions.
                            if (code == 0) {
                                list = new ArrayList<>();
                                triggerEntries = new ArrayList<>();

                               JSONArray jtabs = obj.optJSONArray("data");
                               // A missing or empty data array gives two empty lists, and these
                               // still replace the config's lists below.
                               if (jtabs != null && jtabs.length() != 0) {
                                   WindowIcon info;
                                   JSONObject jtable;
                                   StoreGroup storeGroup;
                                   for (int i = 0; i < jtabs.length(); i++) {
                                       jtable = jtabs.optJSONObject(i);
                                       info = new WindowIcon();
                                       info.parse(jtable);
                                       // info.group must be non-null and hold at least one gift
                                       // package, because its endTime and the first package's ids
                                       // are copied into the entry. Otherwise the exception skips
                                       // the list update and reaches onError.
                                       storeGroup = info.group;

                                    // Only the first trigger entry may override the image path,
                                    // and only with a non-empty value. It is set before the
                                    // first icon is resolved against it.
                                    if (i == 0) {
                                        String imagePath = jtable.optString("cdn_path_image");
                                        if (!TextUtils.isEmpty(imagePath)) {
                                            config.imageBaseUrl = imagePath;
                                        }
                                    }
                                    MallEntryInfo extraGoods = new MallEntryInfo();
                                    extraGoods.type = "trigger";
                                    // The entry holds the resolved URL, while info keeps its raw
                                    // iconDefault value.
                                    extraGoods.icon = GiftImageUrlUtil.getImageUrl(info.iconDefault);
                                    // triggerId must be a decimal integer string: 12 gives 12,
                                    // while a value such as t12 throws NumberFormatException,
                                    // which aborts the whole list and goes to onError.
                                    extraGoods.windowId = Integer.parseInt(info.triggerId);
                                    extraGoods.name = info.iconName;
                                    extraGoods.dot = info.dot;
                                    extraGoods.endTime = storeGroup.endTime;
                                       // Only the first package of the group is linked from the
                                       // entry, whatever else the group holds.
                                       extraGoods.groupId = storeGroup.giftPackages.get(0).packageGroupId;
                                       extraGoods.packageId = storeGroup.giftPackages.get(0).packageId;
                                       extraGoods.productId = storeGroup.giftPackages.get(0).productId;
                                       extraGoods.eventId = info.eventId;

                                    triggerEntries.add(extraGoods);

                                    list.add(info);
                                }

                               } else {
                                   list =  new ArrayList<>();
                                   triggerEntries = new ArrayList<>();
                               }

                               // Both lists are replaced together and only after the loop has
                               // finished, so a failure in the middle keeps the previous lists.
                               // imageBaseUrl may already have been changed by the first element
                               // by then.
                               config.selectedTabs = list;
                               config.triggerEntries = triggerEntries;
                               // callbackTriggerInfo runs after both fields are assigned, so it
                               // reads the new lists.
                               KGGiftStore.get().callbackTriggerInfo();
                               callback.onSuccess(true);

                           } else {
                               config.selectedTabs = new ArrayList<>();
                               config.triggerEntries = new ArrayList<>();
                               KGGiftStore.get().callbackTriggerInfo();
                               callback.onSuccess(false);
                               KGLog.e("[sdk-log-gift-store]", "[KGApi|initTriggerPopData] ==> code=" + code);
                           }

                       } catch (Exception e) {
                           // Any exception in the try ends here, including one thrown by the
                           // caller's own onSuccess, so a caller can see onSuccess followed by
                           // onError.
                           callback.onError(e.getMessage());
                           KGLog.e("[sdk-log-gift-store]", "[KGApi|initTriggerPopData|exception]", e);
                       }
                   }

                   @Override
                   public void onError(KGResponse response) {
                       callback.onError(response.message());
                       BiReporter.getInstance().recordState("trigger", false);
                       KGLog.w("[sdk-log-gift-store]", "[KGApi|initTriggerPopData|onError]==> " + response.toString());
                   }
               }).timeout(30 * 1000).start();
    }

    /**
     * Reports package group ids as visited to /api/setIapPackageGroupVisitLog. The ids travel as
     * one JSON array string in group_ids. errCode 0 gives onSuccess(null), and anything else,
     * including a missing errCode read as Integer.MIN_VALUE, gives onError. The callback is called
     * directly and is not posted to the UI thread.
     */
    public void setPackageGroupVisited(List<String> ids, final ResultCallback<Object> callback) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        StringBuilder builder = new StringBuilder();

        // The array is built by hand. For ids a and b the builder holds ["a","b", after the loop;
        // the last comma is then cut and ] closes the array.
        builder.append('[');
        for (String id: ids) {
            builder.append('\"')
                   .append(id)
                   .append("\",");
        }

        // A length of 1 means only [ is present because the list was empty, so nothing is cut and
        // the result is [].
        if (builder.length() > 1) {
            builder.setLength(builder.length() - 1);
        }
        builder.append(']');

        KGRequest request = new KGRequest();
        KGRequestBody body = new KGRequestBody();

        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("trackKey", config.getCacheKey());
            orderedParams.put("group_ids", builder.toString());

            body.add("request_data", EncryptUtil.encrypt(new JSONObject(orderedParams).toString()));
            request.addHeader("sign", EncryptUtil.sign(orderedParams));

        } else {
            body.add("userInfo", config.userInfo)
                .add("trackKey", config.getCacheKey())
                .add("group_ids", builder.toString());
        }

        request.url(config.baseUrl + "/api/setIapPackageGroupVisitLog")
               .body(body)
               .post()
               .callback(new Callback() {
                   @Override
                   public void onError(KGResponse response) {
                       KGLog.w("[sdk-log]", "[KGApi|setGiftPkgChainVisited|onError]==> " + response);
                       callback.onError(response.message());
                   }

                   @Override
                   public void onResponse(KGResponse response) {
                       KGLog.i("[sdk-log]", "[KGApi|setGiftPkgChainVisited|onResponse]==> ", response);
                       String resStr = response.string();
                       JSONObject jObj = JsonUtil.buildJSONObject(encryptRequests ? EncryptUtil.decrypt(resStr) : resStr);
                       int code = jObj.optInt("errCode", Integer.MIN_VALUE);
                       if (code == 0) {
                           callback.onSuccess(null);
                       } else {
                           callback.onError("error code: " + code);
                       }
                   }
               })
               .retryCount(1)
               .start();
    }

    /**
     * Loads the full store setup from /api/init, with action init or sync_data plus device info.
     * On success it builds a new GiftStoreConfig from data: clock base, popup type, theme images,
     * entry icon, extra entries, coupons and the page list. The new config goes to onSuccess on
     * the UI thread. A non-zero errCode, a parse error or a failed request goes to onError, and
     * when init is true a failed request also schedules a delayed InitRequest on the main handler.
     */
    public void initGiftStore(final boolean init, final String trackKey, final String source, final ResultCallback<GiftStoreConfig> callback) {
        final GiftStoreConfig config = KGGiftStore.get().getConfig();

        // A retry still waiting from an earlier failed init is removed from the main handler
        // first, so this call and that retry do not both reach the server.
        if (config.requestTask != null) {
            ThreadPools.getInstance().getMainHandler().removeCallbacks(config.requestTask);
            config.requestTask = null;
        }

        KGRequestBody  body    = new KGRequestBody();
        KGRequest request = new KGRequest();

        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            // true sends the action init and false sends sync_data; the same choice is made in
            // both body formats.
            orderedParams.put("action", init ? "init" : "sync_data");
            orderedParams.put("trackKey", trackKey);
            orderedParams.put("device_info", GiftStoreHelper.buildDeviceInfo());

            JSONObject object = new JSONObject(orderedParams);
            final String sign = EncryptUtil.sign(orderedParams);
            body.add("request_data", EncryptUtil.encrypt(object.toString()));
            request.addHeader("sign", sign);

        } else {
            body.add("userInfo", config.userInfo)
                .add("action", init ? "init" : "sync_data")
                .add("trackKey", trackKey)
                .add("device_info", GiftStoreHelper.buildDeviceInfo());
        }

        final GiftStoreConfig finalConfig = config;
        request.url(config.baseUrl + "/api/init")
               .post()
               .body(body)
               .callback(new Callback() {
                   @Override
                   public void onResponse(KGResponse response) {
                       try {
                           String resStr = response.string();
                           if (encryptRequests) {
                               resStr = EncryptUtil.decrypt(resStr);
                               KGLog.i("[sdk-log-gift-store]", "[KGApi|init|onResponse]==> ", resStr);
                           }

                           JSONObject obj     = JsonUtil.buildJSONObject(resStr);
                           int        retCode = obj.optInt("errCode", -1);

                           if (retCode == 0) {
                               // Boot time is read as soon as the reply is accepted, which pairs
                               // the server timestamp with the local elapsedRealtime clock taken
                               // at nearly the same moment.
                               long curBootTime = SystemClock.elapsedRealtime();

                               // A fresh config object is built and handed to the caller. The
                               // current config (finalConfig) only has its empty imageBaseUrl filled in.
                               GiftStoreConfig config = new GiftStoreConfigImpl();
                               JSONObject      data   = obj.getJSONObject("data");
                               // timestamp is in seconds and is scaled to milliseconds, so 120
                               // becomes 120000; a missing timestamp reads as 0.
                               config.setBaseTimes(data.optLong("timestamp") * 1000, curBootTime);
                               // popup is read as an int, and a missing value becomes 0.
                               config.popupType = data.optInt("popup");

                               // The live config gains an image base only when it has none, so a
                               // base already set by queryResourceVersions or a trigger entry is
                               // kept.
                               if (TextUtils.isEmpty(finalConfig.imageBaseUrl)) {
                                   finalConfig.imageBaseUrl = data.optString("cdn_path_image");
                               }

                               JSONObject basicImgSource = data.optJSONObject("basic_img_source");
                               // themeImages is created only when basic_img_source has at least
                               // one key; otherwise the new config keeps whatever value it starts
                               // with.
                               if (basicImgSource != null && basicImgSource.length() > 0) {
                                   config.themeImages = new ThemeImages();
                                   config.themeImages.load(basicImgSource);
                               }

                               config.setResourceUrl(data.optString("icon_default"));
                               config.pageTitle = data.optString("page_title");
                               config.setWindowBgImage(data.optString("window_bg_img"));

                               config.entryIcon = new MallEntryInfo();
                               // The entry icon starts from icon_default; the recommended-page
                               // checks further down may replace its icon, endTime and dot.
                               config.entryIcon.icon = config.getResourceUrl();
                               config.entryIcon.name = data.optString("icon_name");

                               //是否展示红点与Tips开关
                               JSONObject dotJson = data.getJSONObject("init");
                               // getJSONObject and getBoolean throw when init, dot or status is
                               // missing, which sends the whole reply to the parse-failed onError.
                               config.entryIcon.dot = dotJson.getBoolean("dot");
                               config.entryIcon.status = dotJson.getBoolean("status");

                               {
                                   // extra_enter must be parsed before page_data, because the
                                   // type-2 pages below link their activity ids into these
                                   // extraEntries.
                                   JSONArray jsonArray = data.optJSONArray("extra_enter");
                                   if (jsonArray != null && jsonArray.length() > 0) {
                                       List<MallEntryInfo> extraEntries = new ArrayList<>();
                                       for (int i = 0; i < jsonArray.length(); i++) {
                                           JSONObject goodsJson = jsonArray.getJSONObject(i);
                                           MallEntryInfo mallEntryInfo = new MallEntryInfo();
                                           mallEntryInfo.type = "mall";
                                           // Both window_id and window_key are kept, so the type-2
                                           // pages below can find this entry by either one.
                                           mallEntryInfo.windowId = goodsJson.optInt("window_id");
                                           mallEntryInfo.windowKey = goodsJson.optString("window_key");
                                           mallEntryInfo.icon = GiftImageUrlUtil.getImageUrl(goodsJson.optString("icon"));
                                           mallEntryInfo.name = goodsJson.optString("title");
                                           mallEntryInfo.dot = goodsJson.optBoolean("dot");
                                           mallEntryInfo.status = true;
                                           // end_time is in seconds, so 60 becomes 60000 ms; a
                                           // missing value becomes 0.
                                           mallEntryInfo.endTime = goodsJson.optLong("end_time") * 1000L;
                                           extraEntries.add(mallEntryInfo);
                                       }
                                       // extraEntries is assigned only when the array has
                                       // elements, so a missing or empty extra_enter leaves the
                                       // field as the new config holds it.
                                       config.extraEntries = extraEntries;
                                   }
                               }

                               JSONObject couponJson = data.optJSONObject("coupon_info");
                               // coupons is always a non-null map, and it is left empty when
                               // coupon_info is absent.
                               config.coupons = new HashMap<>();
                               // Each key whose value is a JSON object becomes a Coupon stored
                               // under the same key; keys with any other kind of value are
                               // skipped.
                               if (couponJson != null) {
                                   Iterator<String> keys = couponJson.keys();
                                   while (keys.hasNext()) {
                                       String     key  = keys.next();
                                       JSONObject couponItem = couponJson.optJSONObject(key);
                                       if (couponItem == null) {
                                           continue;
                                       }
                                       Coupon info = new Coupon(couponItem);
                                       config.coupons.put(key, info);
                                   }
                               }

                               JSONArray pageJsonArray = data.optJSONArray("page_data");
                               GiftWindow page;
                               if (pageJsonArray != null && pageJsonArray.length() > 0) {
                                   // Pages are appended to the list returned by the new config's
                                   // getPageList, in the order page_data lists them.
                                   List<GiftWindow> pageList = config.getPageList();
                                   JSONObject object;

                                   for (int i = 0; i < pageJsonArray.length(); i++) {
                                       object = pageJsonArray.getJSONObject(i);

                                       // A missing window_type counts as 1. Types other than 1, 2
                                       // and 3 match no case and are dropped.
                                       int pageType = object.optInt("window_type", 1);
                                       switch (pageType) {
                                           case 1:
                                               // Types 1 and 3 only parse themselves; type 2 needs
                                               // the extra linking step below.
                                               page = new DefaultGiftGroup();
                                               page.parse(object);
                                               pageList.add(page);
                                               break;

                                           case 2:
                                               ActivityInfo activityInfo = new ActivityInfo();
                                               activityInfo.parse(object);

                                               // Each type-2 page links to the first extra entry
                                               // whose window_id equals its own, or whose
                                               // window_key equals the page's non-empty key. That
                                               // entry then carries the activity's ids and
                                               // windowType 2. An entry and a page that both lack
                                               // window_id both read 0, so they match.
                                               if (config.extraEntries != null) {
                                                   for (MallEntryInfo item : config.extraEntries) {
                                                       String windowKey = object.optString("window_key");
                                                       if (item.windowId == object.optInt("window_id", 0)
                                                               || (!TextUtils.isEmpty(windowKey) && item.windowKey.equals(windowKey))) {
                                                           item.activityId = activityInfo.activityId;
                                                           item.activityType = activityInfo.activityType;
                                                           item.productId = activityInfo.productId;
                                                           item.windowType = 2;
                                                           break;
                                                       }
                                                   }
                                               }
                                               pageList.add(activityInfo);
                                               break;

                                           case 3:
                                               page = new WindowGiftGroup();
                                               page.parse(object);
                                               pageList.add(page);
                                               break;
                                       }
                                   }

                                   // The selected index picks the page that may drive the entry
                                   // icon; an index outside the list, such as -1, leaves the icon
                                   // as built above.
                                   int curTabIndex = config.getSelectedIndex();
                                   // isDot is true when any page has a dot: pages with false,
                                   // true, false give true.
                                   boolean isDot = false;
                                   for (int i = 0; i < pageList.size(); ++i) {
                                       isDot |= pageList.get(i).hasDot;
                                   }
                                   if (curTabIndex >= 0 && curTabIndex < pageList.size()) {
                                       // A type-1 page uses its first group, and only when both
                                       // the page and that group have isRecommend 1; its dot is
                                       // then the any-page isDot value.
                                       GiftWindow giftGroup = pageList.get(curTabIndex);
                                       if (giftGroup.windowType == 1 && !giftGroup.groups.isEmpty()) {
                                           StoreGroup group = giftGroup.groups.get(0);
                                           if (giftGroup.isRecommend == 1 && group.isRecommend == 1) {
                                               config.entryIcon.endTime = group.endTime;
                                               config.entryIcon.icon = GiftImageUrlUtil.getImageUrl(group.getIcon());
                                               config.entryIcon.dot = isDot;
                                               if (group.hasTips && group.tips != null && !TextUtils.isEmpty(group.tips.tips)) {
                                                   // countdown refers to the group's own tips object,
                                                   // so setting expireTime here changes that object
                                                   // too.
                                                   config.countdown = group.tips;
                                                   config.countdown.expireTime = group.endTime;
                                               }
                                           }
                                       } else if (giftGroup.windowType == 2) {
                                           // The cast relies on type-2 pages being ActivityInfo
                                           // objects, as case 2 builds them. Here the dot comes
                                           // from this activity alone, not from isDot.
                                           ActivityInfo activity = (ActivityInfo) giftGroup;
                                           if (giftGroup.isRecommend == 1 && activity.activityIsRecommend == 1) {
                                               config.entryIcon.endTime = activity.endTime;
                                               config.entryIcon.icon = GiftImageUrlUtil.getImageUrl(activity.getIcon());
                                               config.entryIcon.dot = activity.hasDot;
                                               if (activity.hasTips && activity.tips != null && !TextUtils.isEmpty(activity.tips.tips)) {
                                                   config.countdown = activity.tips;
                                                   config.countdown.expireTime = activity.endTime;
                                               }
                                           }
                                       }
                                   }
                               }

                               // config is a GiftStoreConfig, so the Object overload runs and the
                               // caller receives onSuccess on the UI thread.
                               postResultToUI(callback, config);

                           } else { //错误处理
                               KGLog.w("[sdk-log-gift-store]", "[KGApi|init|onResponse]==> " + response.toString());
                               // Any non-zero errCode is passed on as the response text through
                               // onError, and no config is built.
                               postResultToUI(callback, response.toString());
                           }

                       } catch (Exception e) {
                           KGLog.w("[sdk-log-gift-store]", "[KGApi|init|onResponse]==> response parse failed", e);
                           // Any exception while the config is being built, such as a missing data
                           // or init object, ends here with a fixed message, and no partial config
                           // is delivered.
                           postResultToUI(callback, "response parse failed");
                       }
                   }

                   @Override
                   public void onError(KGResponse response) {
                       KGLog.w("[sdk-log-gift-store]", "[KGApi|init|onError]==> " + response.toString());
                       // Only init calls are retried, and only while counter[0] is below 3. The
                       // counter goes from 0 to 1, 1 to 2 and 2 to 3 and then stops, which allows
                       // at most three retries, each 60 seconds after a failure. Nothing in this
                       // method resets the counter, and onError still fires for each failure.
                       if (init && finalConfig.counter[0] < 3) {
                           finalConfig.counter[0]++;
                           finalConfig.requestTask = finalConfig.new InitRequest(source);
                           ThreadPools.getInstance().getMainHandler()
                                      .postDelayed(finalConfig.requestTask, 60 * 1000);
                       }
                       postResultToUI(callback, response.toString());
                       BiReporter.getInstance().recordError(response.code(), response.toString());
                   }
               })
               .backOnThread()
               .timeout(30 * 1000)
               .start();
    }

    /**
     * Sends an activity event to /api/activityEvent for a window and an activity, adding type push
     * when isCheckUpgrade is true. On errCode 0 with data, the data.dot flag is copied to every
     * page whose windowId equals windowId. When task_list is also present, the dot and the parsed
     * tasks go to onSuccess on the UI thread, and every other outcome reaches onError on the UI
     * thread. The method is static, so no GiftStoreApi instance is needed.
     */
    public static void reportActivityEvent(String windowId, String activityId, final boolean isCheckUpgrade, DotCallback<List<ActivityTask2>> callback) {
        final GiftStoreConfig config = KGGiftStore.get().getConfig();
        KGRequestBody body = new KGRequestBody();
        KGRequest request = new KGRequest();
        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("window_id", windowId);
            if (isCheckUpgrade) {
                orderedParams.put("type", "push");
            }
            orderedParams.put("activity_id", activityId);

            JSONObject object = new JSONObject(orderedParams);
            final String sign = EncryptUtil.sign(orderedParams);
            body.add("request_data", EncryptUtil.encrypt(object.toString()));
            request.addHeader("sign", sign);

        } else {
            body.add("userInfo", config.userInfo)
                .add("window_id", windowId)
                .add("activity_id", activityId);
            if (isCheckUpgrade) {
                body.add("type", "push");
            }
        }

        request.url(config.baseUrl + "/api/activityEvent")
               .body(body)
               .post()
               .callback(new Callback() {
                   @Override
                   public void onResponse(KGResponse response) {
                       KGLog.i("[sdk-log-gift-store]", "[KGApi|activityEvent|onResponse]==> ", response);
                       String resStr = response.string();
                       JSONObject obj = JsonUtil.buildJSONObject(encryptRequests ? EncryptUtil.decrypt(resStr) : resStr);
                       int code = obj.optInt("errCode", -1);

                       // When errCode is non-zero, data is absent or task_list is absent, onError
                       // fires. A page dot is still updated when data is present.
                       if (code == 0) {
                           JSONObject data = obj.optJSONObject("data");
                           if (data != null) {
                               JSONArray taskList = data.optJSONArray("task_list");
                               boolean dot = data.optBoolean("dot");
                               // Pages come from the live config. windowId must be non-null,
                               // because equals is called on it, and if several pages share the id
                               // they all get the dot.
                               List<GiftWindow> pageList = config.getPageList();
                               Iterator<GiftWindow> iter = pageList.iterator();
                               while (iter.hasNext()) {
                                   GiftWindow page = iter.next();
                                   if (windowId.equals(page.windowId)) {
                                       page.hasDot = dot;
                                   }
                               }
                               if (taskList != null) {
                                   // The task list is parsed inside the posted lambda, so
                                   // parseTasks runs on the UI thread.
                                   ThreadUtil.runOnUI(() -> callback.onSuccess(dot, new ActivityTask2().parseTasks(taskList)));
                                   return;
                               }
                           }
                       }
                       ThreadUtil.runOnUI(() -> callback.onError("errCode: " + code));
                   }

                   @Override
                   public void onError(KGResponse response) {
                       KGLog.w("[sdk-log-gift-store]", "[KGApi|activityEvent|onError]==> " + response);
                       ThreadUtil.runOnUI(() -> callback.onError(response.message()));
                   }
               })
               .backOnThread()
               .start();
    }

    /**
     * Fetches the resource-package list and sets the CDN bases used afterwards. zipBaseUrl becomes
     * the zip base that downloadResourceZip prepends to each name.
     */
    void queryResourceVersions(final ResultCallback<List<ResourceVersion>> callback) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        KGRequestBody body = new KGRequestBody();
        KGRequest request = new KGRequest();

        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("trackKey", config.getCacheKey());
            orderedParams.put("resource_version", config.resourceVersion);
            orderedParams.put("resource_package_id", config.resourcePackageId);

            JSONObject object = new JSONObject(orderedParams);
            final String sign = EncryptUtil.sign(orderedParams);
            body.add("request_data", EncryptUtil.encrypt(object.toString()));
            request.addHeader("sign", sign);

        } else {
            body.add("userInfo", config.userInfo)
                    .add("trackKey", config.getCacheKey())
                    .add("resource_version", config.resourceVersion)
                    .add("resource_package_id", config.resourcePackageId);
        }

        request.url(config.baseUrl + "/api/resourcePackage")
                .body(body)
                .post()
                .callback(new Callback() {
                    @Override
                    public void onError(KGResponse response) {
                        String str_error = response.toString();
                        KGLog.w("[sdk-log-gift-store]", "[KGApi|queryResourceVersionInfo|onError]==> " + str_error);
                        callback.onError(str_error);
                        // A failed request is recorded under list with no detail; errCode failures
                        // record the code, and parse failures record catch.
                        BiReporter.getInstance().record("list", null);
                    }

                    @Override
                    public void onResponse(KGResponse response) {
                        String resStr = response.string();
                        if (encryptRequests) {
                            resStr = EncryptUtil.decrypt(resStr);
                        }
                        KGLog.d("[sdk-log-gift-store]", "解密：" + resStr);
                        JSONObject jo = JsonUtil.buildJSONObject(resStr);
                        int code = jo.optInt("errCode", -1);

                        try {
                            if (code == 0) {
                                // The config is fetched again when the reply arrives. Both CDN
                                // bases are overwritten, and each becomes an empty string when its
                                // key is missing.
                                GiftStoreConfig config = KGGiftStore.get().getConfig();
                                JSONObject data = jo.getJSONObject("data");
                                config.zipBaseUrl = data.optString("cdn_path_zip");
                                config.imageBaseUrl = data.optString("cdn_path_image");
                                List<ResourceVersion> packageList = new ArrayList<>();

                                // resource_version maps each version key to an array of packages,
                                // and each package becomes one ResourceVersion tagged with that
                                // key. For example, {"2":[{"id":"a","package_number":"b.zip"}]}
                                // gives one item with version 2, id a and name b.zip.
                                JSONObject resource_version = data.optJSONObject("resource_version");
                                if (resource_version != null && resource_version.length() > 0) {
                                    Iterator<String> iterator = resource_version.keys();

                                    while (iterator.hasNext()) {
                                        String version = iterator.next();
                                        JSONArray jsonArray = resource_version.getJSONArray(version);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject json = jsonArray.getJSONObject(i);
                                            ResourceVersion resourceVersion = new ResourceVersion();
                                            resourceVersion.version = version;
                                            resourceVersion.id = json.optString("id");
                                            resourceVersion.name = json.optString("package_number");
                                            resourceVersion.md5 = json.optString("md5");
                                            packageList.add(resourceVersion);
                                        }
                                    }
                                }
                                // An absent or empty resource_version still succeeds, and the
                                // callback receives an empty list.
                                callback.onSuccess(packageList);

                            } else {
                                KGLog.w("[sdk-log-gift-store]", "[KGApi|queryResourceVersionInfo|onResponse]==> errCode: " + code);
                                callback.onError("errCode: " + code);
                                BiReporter.getInstance().record("list", Integer.toString(code));
                            }
                        } catch (Exception e) {
                            KGLog.w("[sdk-log-gift-store]", "[KGApi|queryResourceVersionInfo|onResponse]==> parse failed", e);
                            callback.onError("parse failed");
                            BiReporter.getInstance().record("list", "catch");
                        }
                    }
                })
                .retryCount(1)
                .backOnThread()
                .start();
    }

    /**
     * Checks a growth-fund window with /api/checkGrowthFund, sending device info and the window
     * and activity ids. As in checkGiftPackageChange, code 3 replaces the package items with
     * data.item_list, and the errCode then reaches onSuccess as an Integer on the UI thread. Code
     * 7 gets no special handling here. Parse failures and request failures go to onError.
     */
    public void checkGrowthFund(final GiftWindowParams params, final ResultCallback<Integer> callback) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        KGRequest request = new KGRequest();
        KGRequestBody body = new KGRequestBody();

        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("trackKey", config.getCacheKey());
            orderedParams.put("device_info", GiftStoreHelper.buildDeviceInfo());
            orderedParams.put("window_id", params.getWindowId());
            orderedParams.put("window_key", params.getWindowKey());
            orderedParams.put("activity_id", params.getActivityId());
            orderedParams.put("activity_type", params.getActivityType());

            body.add("request_data", EncryptUtil.encrypt(new JSONObject(orderedParams).toString()));
            request.addHeader("sign", EncryptUtil.sign(orderedParams));

        } else {
            body.add("userInfo", config.userInfo)
                .add("trackKey", config.getCacheKey())
                .add("device_info", GiftStoreHelper.buildDeviceInfo())
                .add("window_id", params.getWindowId())
                .add("window_key", params.getWindowKey())
                .add("activity_id", params.getActivityId())
                .add("activity_type", params.getActivityType());
        }

        request.url(config.baseUrl + "/api/checkGrowthFund")
                .body(body)
                .post()
                .callback(new Callback() {
                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-gift-store]", "[KGApi|checkGrowthFund|onResponse]==> ", response);
                        String resStr = response.string();
                        JSONObject jObj = JsonUtil.buildJSONObject(encryptRequests ? EncryptUtil.decrypt(resStr) : resStr);
                        int code = jObj.optInt("errCode", -1);

                        if (code == 3) { //内容发生改变
                            try {
                                JSONObject data = jObj.getJSONObject("data");
                                JSONArray list = data.getJSONArray("item_list");
                                List<GiftItem> itemList = new ArrayList<>(list.length());
                                for (int i = 0; i < list.length(); i++) {
                                    GiftItem item = new GiftItem();
                                    item.parse(list.getJSONObject(i));
                                    itemList.add(item);
                                }

                                params.getGiftPkg().items.clear();
                                params.getGiftPkg().items.addAll(itemList);
                            } catch (Exception e) {
                                KGLog.w("[sdk-log-gift-store]", "[KGApi|checkGiftPackageChange|onResponse]==> response parse failed", e);
                                postResultToUI(callback, e.toString());
                                return;
                            }
                        }
                        // The boxed code reaches onSuccess whatever its value, so a reply without
                        // errCode is delivered as -1 rather than as an error.
                        postResultToUI(callback, code);
                    }

                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-gift-store]", "[KGApi|checkGrowthFund|onError]==> " + response);
                        // message() is a String, so this call takes the onError overload.
                        postResultToUI(callback, response.message());
                    }
                }).backOnThread()
                .start();
    }

    /**
     * Claims an activity package with action "init" and the task id from getActivityTaskId. Every
     * errCode is delivered as a success Integer on the UI thread.
     */
    public void receiveActivityPackage(final GiftWindowParams params, final ResultCallback<Integer> callback) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        KGRequest request = new KGRequest();
        KGRequestBody body = new KGRequestBody();

        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("trackKey", config.getCacheKey());
            orderedParams.put("action", "init");
            orderedParams.put("window_id", params.getWindowId());
            orderedParams.put("window_key", params.getWindowKey());
            orderedParams.put("group_id", params.getChainGroupId());
            orderedParams.put("package_id", params.getGiftPkg().packageId);
            orderedParams.put("activity_id", params.getActivityId());
            orderedParams.put("activity_type", params.getActivityType());
            // group_id and activity_task_id come from getChainGroupId and getActivityTaskId;
            // receiveFreePackage sends neither the task id nor the action.
            orderedParams.put("activity_task_id", params.getActivityTaskId());

            body.add("request_data", EncryptUtil.encrypt(new JSONObject(orderedParams).toString()));
            request.addHeader("sign", EncryptUtil.sign(orderedParams));

        } else {
            body.add("userInfo", config.userInfo)
                    .add("trackKey", config.getCacheKey())
                    .add("action", "init")
                    .add("window_id", params.getWindowId())
                    .add("window_key", params.getWindowKey())
                    .add("group_id", params.getChainGroupId())
                    .add("package_id", params.getGiftPkg().packageId)
                    .add("activity_id", params.getActivityId())
                    .add("activity_type", params.getActivityType())
                    .add("activity_task_id", params.getActivityTaskId());
        }

        request.url(config.baseUrl + "/api/recvActivityPackage")
                .body(body)
                .post()
                .callback(new Callback() {
                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-gift-store]", "[KGApi|getFreePackage|onError]==> " + response);
                        postResultToUI(callback, response.message());
                    }

                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-gift-store]", "[KGApi|getFreePackage|onResponse]==> ", response);
                        String resStr = response.string();
                        JSONObject jObj = JsonUtil.buildJSONObject(encryptRequests ? EncryptUtil.decrypt(resStr) : resStr);
                        int code = jObj.optInt("errCode", -1);
                        // A missing errCode arrives through onSuccess as -1, so the caller has to
                        // check the value.
                        postResultToUI(callback, code);
                    }
                })
                .backOnThread()
                .start();
    }

    /**
     * Claims a free package at /api/recvFreePackage for the window, chain group and package in
     * params. It sends no action, device info or task id. Every errCode, -1 when absent, is passed
     * to onSuccess on the UI thread, and only a failed request calls onError.
     */
    public void receiveFreePackage(final GiftWindowParams params, final ResultCallback<Integer> callback) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        KGRequest request = new KGRequest();
        KGRequestBody body = new KGRequestBody();

        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("trackKey", config.getCacheKey());
            orderedParams.put("window_id", params.getWindowId());
            orderedParams.put("window_key", params.getWindowKey());
            orderedParams.put("group_id", params.getChainGroupId());
            orderedParams.put("package_id", params.getGiftPkg().packageId);
            orderedParams.put("activity_id", params.getActivityId());
            orderedParams.put("activity_type", params.getActivityType());

            body.add("request_data", EncryptUtil.encrypt(new JSONObject(orderedParams).toString()));
            request.addHeader("sign", EncryptUtil.sign(orderedParams));

        } else {
            body.add("userInfo", config.userInfo)
                .add("trackKey", config.getCacheKey())
                .add("window_id", params.getWindowId())
                .add("window_key", params.getWindowKey())
                .add("group_id", params.getChainGroupId())
                .add("package_id", params.getGiftPkg().packageId)
                .add("activity_id", params.getActivityId())
                .add("activity_type", params.getActivityType());
        }

        request.url(config.baseUrl + "/api/recvFreePackage")
                .body(body)
                .post()
                .callback(new Callback() {
                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-gift-store]", "[KGApi|getFreePackage|onError]==> " + response);
                        postResultToUI(callback, response.message());
                    }

                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-gift-store]", "[KGApi|getFreePackage|onResponse]==> ", response);

                        String resStr = response.string();
                        JSONObject jObj = JsonUtil.buildJSONObject(encryptRequests ? EncryptUtil.decrypt(resStr) : resStr);
                        int code = jObj.optInt("errCode", -1);
                        postResultToUI(callback, code);
                    }
                }).backOnThread()
                .start();
    }

    /**
     * Claims a growth-fund reward at /api/receiveGrowthFund, sending device info and the window,
     * group, package, activity and task ids. The errCode is handed to onSuccess on the UI thread
     * whatever its value, and a failed request gives onError with its message.
     */
    public void receiveGrowthFund(final GiftWindowParams params, final ResultCallback<Integer> callback) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        KGRequest request = new KGRequest();
        KGRequestBody body = new KGRequestBody();

        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("trackKey", config.getCacheKey());
            orderedParams.put("device_info", GiftStoreHelper.buildDeviceInfo());
            orderedParams.put("window_id", params.getWindowId());
            orderedParams.put("window_key", params.getWindowKey());
            orderedParams.put("group_id", params.getChainGroupId());
            orderedParams.put("package_id", params.getGiftPkg().packageId);
            orderedParams.put("activity_id", params.getActivityId());
            orderedParams.put("activity_type", params.getActivityType());
            orderedParams.put("activity_task_id", params.getActivityTaskId());

            body.add("request_data", EncryptUtil.encrypt(new JSONObject(orderedParams).toString()));
            request.addHeader("sign", EncryptUtil.sign(orderedParams));

        } else {
            body.add("userInfo", config.userInfo)
                    .add("trackKey", config.getCacheKey())
                    .add("device_info", GiftStoreHelper.buildDeviceInfo())
                    .add("window_id", params.getWindowId())
                    .add("window_key", params.getWindowKey())
                    .add("group_id", params.getChainGroupId())
                    .add("package_id", params.getGiftPkg().packageId)
                    .add("activity_id", params.getActivityId())
                    .add("activity_type", params.getActivityType())
                    .add("activity_task_id", params.getActivityTaskId());
        }

        request.url(config.baseUrl + "/api/receiveGrowthFund")
                .body(body)
                .post()
                .callback(new Callback() {
                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-gift-store]", "[KGApi|receiveSupply|onError]==> " + response);
                        postResultToUI(callback, response.message());
                    }

                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-gift-store]", "[KGApi|receiveSupply|onResponse]==> ", response);

                        String resStr = response.string();
                        JSONObject jObj = JsonUtil.buildJSONObject(encryptRequests ? EncryptUtil.decrypt(resStr) : resStr);
                        int code = jObj.optInt("errCode", -1);
                        postResultToUI(callback, code);
                    }
                }).backOnThread()
                .start();
    }

    /**
     * Claims a supply package at /api/receiveSupply, with action init and the same fields as
     * receiveActivityPackage and no device info. The errCode, -1 when absent, reaches onSuccess on
     * the UI thread; only a failed request reaches onError.
     */
    public void receiveSupply(final GiftWindowParams params, final ResultCallback<Integer> callback) {
        GiftStoreConfig config = KGGiftStore.get().getConfig();
        KGRequest request = new KGRequest();
        KGRequestBody body = new KGRequestBody();

        if (encryptRequests) {
            Map<String, String> orderedParams = new TreeMap<>();
            orderedParams.put("userInfo", config.userInfo);
            orderedParams.put("trackKey", config.getCacheKey());
            orderedParams.put("action", "init");
            orderedParams.put("window_id", params.getWindowId());
            orderedParams.put("window_key", params.getWindowKey());
            orderedParams.put("group_id", params.getChainGroupId());
            orderedParams.put("package_id", params.getGiftPkg().packageId);
            orderedParams.put("activity_id", params.getActivityId());
            orderedParams.put("activity_type", params.getActivityType());
            orderedParams.put("activity_task_id", params.getActivityTaskId());

            body.add("request_data", EncryptUtil.encrypt(new JSONObject(orderedParams).toString()));
            request.addHeader("sign", EncryptUtil.sign(orderedParams));

        } else {
            body.add("userInfo", config.userInfo)
                    .add("trackKey", config.getCacheKey())
                    .add("action", "init")
                    .add("window_id", params.getWindowId())
                    .add("window_key", params.getWindowKey())
                    .add("group_id", params.getChainGroupId())
                    .add("package_id", params.getGiftPkg().packageId)
                    .add("activity_id", params.getActivityId())
                    .add("activity_type", params.getActivityType())
                    .add("activity_task_id", params.getActivityTaskId());
        }

        request.url(config.baseUrl + "/api/receiveSupply")
                .body(body)
                .post()
                .callback(new Callback() {
                    @Override
                    public void onError(KGResponse response) {
                        KGLog.w("[sdk-log-gift-store]", "[KGApi|receiveSupply|onError]==> " + response);
                        postResultToUI(callback, response.message());
                    }

                    @Override
                    public void onResponse(KGResponse response) {
                        KGLog.i("[sdk-log-gift-store]", "[KGApi|receiveSupply|onResponse]==> ", response);

                        String resStr = response.string();
                        JSONObject jObj = JsonUtil.buildJSONObject(encryptRequests ? EncryptUtil.decrypt(resStr) : resStr);
                        int code = jObj.optInt("errCode", -1);
                        postResultToUI(callback, code);
                    }
                }).backOnThread()
                .start();
    }

    /**
     * Tells whether file resolves to a path under dir once both are made canonical, which resolves
     * .. segments and symbolic links first. The separator is added to the base before the prefix
     * test: with base /cache/zip, /cache/zip/a.zip passes but /cache/zip2/a.zip does not. dir
     * itself does not pass, and an IOException from either path counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Java picks this overload by the argument's static type, so any String argument is reported
     * through onError on the UI thread, even when the text looks like data.
     */
    private void postResultToUI(final ResultCallback callback, final String msg) {
        ThreadPools.postToUI(new Runnable() {
            @Override
            public void run() {
                callback.onError(msg);
            }
        });
    }

    /**
     * Any non-String argument, such as a boxed errCode or a config object, is delivered as a
     * success on the UI thread. With the raw ResultCallback type, the value is not checked against
     * the callback's type parameter.
     */
    private void postResultToUI(final ResultCallback callback, final Object data) {
        ThreadPools.postToUI(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(data);
            }
        });
    }

    /**
     * Receives the outcome of the calls in this class: onSuccess carries the parsed value and
     * onError a text message. Which thread calls it depends on the method.
     */
    public interface ResultCallback<T> {

        void onSuccess(T data);

        void onError(String message);
    }

    /**
     * dot carries the server's "dot" flag for the activity.
     */
    public interface DotCallback<T> {

        /**
         * reportActivityEvent calls this on the UI thread with the dot flag and the parsed tasks.
         */
        void onSuccess(boolean dot, T data);

        /**
         * Receives the errCode text or the failed request's message, also on the UI thread.
         */
        void onError(String message);
    }
}
