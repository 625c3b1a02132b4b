package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the gift store's game server, which cannot be had here. It serves, on 127.0.0.1 at
 * a free port, every POST /api/* endpoint the client calls, GET /img/&lt;key&gt; (a placeholder PNG
 * per image key) and GET /zip/&lt;package_number&gt; (the resource zips), from the data file
 * stubs/server/giftstore-catalogue.json (read from the working directory, the project root under
 * Maven) plus a little state: claims, group visits and fired triggers.
 *
 * <p>Requests come as application/x-www-form-urlencoded fields. In encrypted mode the only field is
 * request_data (the fields as JSON, AES/CBC/PKCS5Padding + Base64, the same key and IV as the
 * client's EncryptUtil) with a "sign" header (hex HMAC-SHA256 over the sorted "k=v&amp;..." text); the
 * answer is then encrypted the same way. errCode: 0 ok; 1 a required field is missing or wrong;
 * 2 nothing to claim or sold out; 3 (productCheck) the package changed, data.item_list holds its
 * items; 4 request_data cannot be decrypted or the sign does not match.
 *
 * <p>Times: every end_time and buffer_expired above 0 in the catalogue is seconds after the
 * server's start and is answered as an absolute time in seconds; "{baseUrl}" in any text becomes
 * {@link #baseUrl()}.
 */
public final class GiftStoreBackend {

    static final String CATALOGUE = "stubs/server/giftstore-catalogue.json";

    private static final byte[] KEY = "g1ftSt0reReqKey!".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV  = "g1ftSt0reReqIv00".getBytes(StandardCharsets.UTF_8);
    private static final String FREE_PAY_ID = "com.obterex.free";
    private static final List<String> ENDPOINTS = Arrays.asList("/api/init", "/api/initTriggerPopData",
            "/api/resourcePackage", "/api/initIsRefresh", "/api/productCheck", "/api/checkGrowthFund",
            "/api/setIapPackageGroupVisitLog", "/api/activityEvent", "/api/recvActivityPackage",
            "/api/recvFreePackage", "/api/receiveGrowthFund", "/api/receiveSupply");

    private final HttpServer server;
    private final long startSeconds = System.currentTimeMillis() / 1000L;
    /** The /api/init data, changed in place by claims and visits. */
    private final JSONObject store;
    private final JSONArray triggers;
    private final JSONObject resources;
    private final Map<String, byte[]> zips = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> claims = new ArrayList<>();
    /** Failures the tests ask for: per path, HTTP statuses (500 and up) or errCodes for the next calls. */
    private final StandInHttp.Failures failures = new StandInHttp.Failures();
    /** Set by any state change, cleared by /api/init; answered as initIsRefresh's is_refresh. */
    private boolean changed;

    private GiftStoreBackend() throws IOException, JSONException, GeneralSecurityException {
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
        store = catalogue.getJSONObject("init");
        triggers = catalogue.getJSONArray("trigger_data");
        resources = catalogue.getJSONObject("resource_package");
        // Each zip is built once so that the md5 in the answer is that of the bytes served.
        JSONObject versions = resources.getJSONObject("resource_version");
        for (Iterator<String> it = versions.keys(); it.hasNext(); ) {
            JSONArray packages = versions.getJSONArray(it.next());
            for (int i = 0; i < packages.length(); i++) {
                JSONObject pkg = packages.getJSONObject(i);
                byte[] zip = zipOf(pkg.getJSONArray("images"));
                zips.put(pkg.getString("package_number"), zip);
                pkg.put("md5", StandInHttp.hex(MessageDigest.getInstance("MD5").digest(zip)));
                pkg.remove("images");
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Reads the catalogue and starts serving on 127.0.0.1 at a free port. */
    public static GiftStoreBackend start() {
        System.setProperty("java.awt.headless", "true");
        try {
            GiftStoreBackend backend = new GiftStoreBackend();
            backend.server.start();
            return backend;
        } catch (IOException | JSONException | GeneralSecurityException e) {
            throw new IllegalStateException("cannot start on " + CATALOGUE, e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;", without a trailing slash: the client's baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The paths requested so far, in order (e.g. "/api/init", "/img/item_gold.png"). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** What claims marked as received so far: each entry is "&lt;path&gt; &lt;package_id or activity_task_id&gt;". */
    public synchronized List<String> claims() {
        return new ArrayList<>(claims);
    }

    /**
     * Makes the next calls to the path fail, one value a call: a value of 500 or more is answered
     * as that HTTP status, any other as errCode with no data.
     */
    public void failNext(String path, Integer... failuresInOrder) {
        failures.add(path, failuresInOrder);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (this) {
            requests.add(path);
        }
        Integer failure = failures.next(path);
        if (failure != null && failure >= 500) {
            StandInHttp.send(ex, failure, "text/plain", "failure asked for");
            ex.close();
            return;
        }
        final Integer errCode = failure;
        try {
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/") && "POST".equals(method)) {
                api(ex, path, errCode);
            } else if (path.startsWith("/img/") && "GET".equals(method) && path.substring(5).matches("[\\w.-]+")) {
                StandInHttp.send(ex, 200, "image/png", PlaceholderImages.png(path.substring(5)));
            } else if (path.startsWith("/zip/") && "GET".equals(method) && zips.containsKey(path.substring(5))) {
                StandInHttp.send(ex, 200, "application/zip", zips.get(path.substring(5)));
            } else {
                StandInHttp.send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            StandInHttp.send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, Integer errCode) throws IOException, JSONException {
        Map<String, String> fields = StandInHttp.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean encrypted = fields.containsKey("request_data");
        JSONObject answer = null;
        if (encrypted) {
            fields = decryptFields(fields.get("request_data"));
            if (fields == null || !sign(fields).equals(ex.getRequestHeaders().getFirst("sign"))) {
                answer = error(4, "request_data or sign");
            }
        }
        if (answer == null && errCode != null) {
            answer = error(errCode, "failure asked for");
        }
        if (answer == null) {
            synchronized (this) {
                answer = answer(path, fields);
            }
        }
        if (answer == null) {
            StandInHttp.send(ex, 404, "text/plain", "not found");
            return;
        }
        String text = encrypted ? encrypt(answer.toString()) : answer.toString();
        StandInHttp.send(ex, 200, encrypted ? "text/plain" : "application/json", text);
    }

    /** The answer to one /api call, or null for an unknown path. */
    private JSONObject answer(String path, Map<String, String> f) throws JSONException {
        if (!ENDPOINTS.contains(path)) {
            return null;
        }
        if (!isObject(f.get("userInfo"))) {
            return error(1, "userInfo");
        }
        // activityEvent is the only call without trackKey.
        if (!"/api/activityEvent".equals(path) && empty(f.get("trackKey"))) {
            return error(1, "trackKey");
        }
        switch (path) {
            case "/api/init":
                return init(f);
            case "/api/initTriggerPopData":
                return triggerData(f);
            case "/api/resourcePackage":
                return resourcePackage(f);
            case "/api/initIsRefresh":
                return ok(new JSONObject().put("is_refresh", changed));
            case "/api/productCheck":
                return productCheck(f);
            case "/api/checkGrowthFund":
                return checkGrowthFund(f);
            case "/api/setIapPackageGroupVisitLog":
                return visit(f);
            case "/api/activityEvent":
                return activityEvent(f);
            default:
                return claim(path, f);
        }
    }

    private JSONObject init(Map<String, String> f) throws JSONException {
        String action = f.get("action");
        if (!"init".equals(action) && !"sync_data".equals(action)) {
            return error(1, "action");
        }
        if (!isObject(f.get("device_info"))) {
            return error(1, "device_info");
        }
        changed = false;
        JSONObject data = (JSONObject) resolve(new JSONObject(store.toString()));
        data.put("timestamp", System.currentTimeMillis() / 1000L);
        return ok(data);
    }

    /**
     * With a trigger_id, that trigger has fired: its entries get dot=true, and the answer lists the
     * entries of its event first, so that the pop-up the client opens is this event's.
     */
    private JSONObject triggerData(Map<String, String> f) throws JSONException {
        if (empty(f.get("action"))) {
            return error(1, "action");
        }
        String triggerId = f.get("trigger_id");
        JSONObject fired = null;
        for (int i = 0; !empty(triggerId) && i < triggers.length(); i++) {
            JSONObject trigger = triggers.getJSONObject(i);
            if (triggerId.equals(trigger.optString("trigger_id"))) {
                trigger.put("dot", true);
                fired = trigger;
            }
        }
        if (!empty(triggerId) && fired == null) {
            return error(1, "trigger_id");
        }
        JSONArray answer = new JSONArray();
        for (boolean firedEvent : new boolean[]{true, false}) {
            for (int i = 0; i < triggers.length(); i++) {
                JSONObject trigger = triggers.getJSONObject(i);
                if (firedEvent == (fired != null && fired.optString("event_id").equals(trigger.optString("event_id")))) {
                    answer.put(trigger);
                }
            }
        }
        return ok(resolve(new JSONArray(answer.toString())));
    }

    /** Lists the packages of every version newer than the client's resource_version. */
    private JSONObject resourcePackage(Map<String, String> f) throws JSONException {
        long known;
        try {
            known = Long.parseLong(f.get("resource_version"));
        } catch (NumberFormatException e) {
            return error(1, "resource_version");
        }
        if (empty(f.get("resource_package_id"))) {
            return error(1, "resource_package_id");
        }
        JSONObject all = resources.getJSONObject("resource_version");
        JSONObject newer = new JSONObject();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String version = it.next();
            if (Long.parseLong(version) > known) {
                newer.put(version, all.getJSONArray(version));
            }
        }
        JSONObject data = (JSONObject) resolve(new JSONObject(resources.toString()));
        data.put("resource_version", newer);
        return ok(data);
    }

    /** 0 go on buying; 2 sold out; 3 the client's md5_code is not the package's (item_list sent). */
    private JSONObject productCheck(Map<String, String> f) throws JSONException {
        if (empty(f.get("md5_code"))) {
            return error(1, "md5_code");
        }
        JSONObject pkg = null;
        List<JSONObject> all = packagesOf(store.getJSONArray("page_data"));
        all.addAll(packagesOf(triggers));
        for (JSONObject p : all) {
            if (pkg == null && p.optString("package_id").equals(f.get("package_id"))) {
                pkg = p;
            }
        }
        if (pkg == null) {
            return error(1, "package_id");
        }
        if (pkg.optInt("times") == 0) {
            return error(2, "sold out");
        }
        if (!pkg.optString("md5_code").equals(f.get("md5_code"))) {
            JSONObject answer = new JSONObject().put("errCode", 3).put("msg", "package changed");
            return answer.put("data", new JSONObject().put("item_list", resolve(new JSONArray(pkg.optJSONArray("gift_package_item").toString()))));
        }
        return ok(new JSONObject());
    }

    private JSONObject checkGrowthFund(Map<String, String> f) throws JSONException {
        JSONObject page = page(f);
        if (page == null || !"growth_fund".equals(activityType(page))) {
            return error(1, "window_id");
        }
        if (!activityId(page).equals(f.get("activity_id"))) {
            return error(1, "activity_id");
        }
        return ok(new JSONObject());
    }

    /**
     * A visited group clears the dot of the page holding it, of that page's extra entry and of the
     * trigger entries holding it. Nothing changes if any id is unknown.
     */
    private JSONObject visit(Map<String, String> f) throws JSONException {
        JSONArray ids;
        try {
            ids = new JSONArray(f.get("group_ids"));
        } catch (JSONException | NullPointerException e) {
            return error(1, "group_ids");
        }
        List<JSONObject> visited = new ArrayList<>();
        for (int n = 0; n < ids.length(); n++) {
            int found = visited.size();
            JSONArray pages = store.getJSONArray("page_data");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                if (holdsGroup(page.getJSONArray("group_data"), ids.getString(n))) {
                    visited.add(page);
                    JSONArray enters = store.optJSONArray("extra_enter");
                    for (int k = 0; enters != null && k < enters.length(); k++) {
                        if (enters.getJSONObject(k).optString("window_id").equals(page.optString("window_id"))) {
                            visited.add(enters.getJSONObject(k));
                        }
                    }
                }
            }
            for (int i = 0; i < triggers.length(); i++) {
                if (holdsGroup(new JSONArray().put(triggers.getJSONObject(i).getJSONObject("group_data")), ids.getString(n))) {
                    visited.add(triggers.getJSONObject(i));
                }
            }
            if (visited.size() == found) {
                return error(1, "group_ids: " + ids.getString(n));
            }
        }
        for (JSONObject o : visited) {
            o.put("dot", false);
        }
        changed = true;
        return ok(new JSONObject());
    }

    /** The page's dot and its activity_task entries as tasks (param_x = task_need, status = rec_status). */
    private JSONObject activityEvent(Map<String, String> f) throws JSONException {
        JSONObject page = page(f);
        if (page == null || page.optJSONObject("activity_info") == null) {
            return error(1, "window_id");
        }
        if (!activityId(page).equals(f.get("activity_id"))) {
            return error(1, "activity_id");
        }
        JSONArray list = new JSONArray();
        JSONArray tasks = page.optJSONArray("activity_task");
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            list.put(new JSONObject()
                    .put("activity_id", Integer.parseInt(activityId(page)))
                    .put("activity_task_id", task.optString("activity_task_id"))
                    .put("param_x", task.optInt("task_need"))
                    .put("desc", task.optString("desc"))
                    .put("goto", "")
                    .put("status", task.optInt("rec_status"))
                    .put("process", task.optInt("task_process"))
                    .put("probability_val", "0"));
        }
        return ok(new JSONObject().put("dot", page.optBoolean("dot")).put("task_list", list));
    }

    /**
     * recvFreePackage: the page's free package (pay_id com.obterex.free) named by package_id, not
     * yet taken, gets buy_status true and one fewer times. recvActivityPackage, receiveSupply and
     * receiveGrowthFund: the page's task or growth-fund entry named by activity_task_id, else its
     * package named by package_id, whose rec_status is 1 (claimable) gets rec_status 2 (received).
     * Anything else is errCode 2.
     */
    private JSONObject claim(String path, Map<String, String> f) throws JSONException {
        JSONObject page = page(f);
        if (page == null) {
            return error(1, "window_id");
        }
        if (page.optJSONObject("activity_info") != null && !activityId(page).equals(f.get("activity_id"))) {
            return error(1, "activity_id");
        }
        String packageId = f.get("package_id");
        String taskId = f.get("activity_task_id");
        if (empty(packageId) && empty(taskId)) {
            return error(1, "package_id");
        }
        JSONArray one = new JSONArray().put(page);
        if ("/api/recvFreePackage".equals(path)) {
            for (JSONObject pkg : packagesOf(one)) {
                if (pkg.optString("package_id").equals(packageId) && FREE_PAY_ID.equals(pkg.optString("pay_id"))
                        && !pkg.optBoolean("buy_status") && pkg.optInt("times") != 0) {
                    pkg.put("buy_status", true);
                    if (pkg.optInt("times") > 0) {
                        pkg.put("times", pkg.optInt("times") - 1);
                    }
                    return claimed(path, packageId);
                }
            }
            return error(2, "nothing to claim");
        }
        for (String key : new String[]{"activity_task", "activity_growth_fund"}) {
            JSONArray tasks = page.optJSONArray(key);
            for (int i = 0; tasks != null && !empty(taskId) && i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                if (taskId.equals(task.optString("activity_task_id")) && task.optInt("rec_status") == 1) {
                    task.put("rec_status", 2);
                    return claimed(path, taskId);
                }
            }
        }
        for (JSONObject pkg : packagesOf(one)) {
            if (pkg.optString("package_id").equals(packageId) && pkg.optInt("rec_status") == 1) {
                pkg.put("rec_status", 2);
                return claimed(path, packageId);
            }
        }
        return error(2, "nothing to claim");
    }

    private JSONObject claimed(String path, String id) throws JSONException {
        claims.add(path + " " + id);
        changed = true;
        return ok(new JSONObject());
    }

    /** The page named by window_id, or by a non-empty window_key. */
    private JSONObject page(Map<String, String> f) throws JSONException {
        JSONArray pages = store.getJSONArray("page_data");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            if (page.optString("window_id").equals(f.get("window_id"))
                    || (!empty(f.get("window_key")) && page.optString("window_key").equals(f.get("window_key")))) {
                return page;
            }
        }
        return null;
    }

    private static String activityId(JSONObject page) {
        JSONObject info = page.optJSONObject("activity_info");
        return info == null ? "" : info.optString("activity_id");
    }

    private static String activityType(JSONObject page) {
        JSONObject info = page.optJSONObject("activity_info");
        return info == null ? "" : info.optString("activity_type");
    }

    private static boolean holdsGroup(JSONArray groups, String id) throws JSONException {
        for (int i = 0; i < groups.length(); i++) {
            if (id.equals(groups.getJSONObject(i).optString("group_id"))) {
                return true;
            }
        }
        return false;
    }

    /** Every package object under the given pages or trigger entries, at any depth. */
    private static List<JSONObject> packagesOf(JSONArray roots) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        collectPackages(roots, out);
        return out;
    }

    private static void collectPackages(Object node, List<JSONObject> out) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (o.has("package_id") && o.has("gift_package_item")) {
                out.add(o);
            }
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                collectPackages(o.get(it.next()), out);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                collectPackages(a.get(i), out);
            }
        }
    }

    /** Replaces "{baseUrl}" in texts and turns end_time / buffer_expired offsets into absolute seconds. */
    private Object resolve(Object node) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            for (String key : keys) {
                Object v = o.get(key);
                if ((key.equals("end_time") || key.equals("buffer_expired")) && v instanceof Number && ((Number) v).longValue() > 0) {
                    o.put(key, startSeconds + ((Number) v).longValue());
                } else {
                    o.put(key, resolve(v));
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                a.put(i, resolve(a.get(i)));
            }
        } else if (node instanceof String) {
            return ((String) node).replace("{baseUrl}", baseUrl());
        }
        return node;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("errCode", 0).put("msg", "ok").put("data", data);
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("errCode", code).put("msg", msg);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean isObject(String s) {
        try {
            return !empty(s) && new JSONObject(s).length() > 0;
        } catch (JSONException e) {
            return false;
        }
    }


    /** The decrypted fields in sorted order (JSON null counts as ""), or null if request_data is bad. */
    private static Map<String, String> decryptFields(String requestData) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            JSONObject json = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(requestData.trim())), StandardCharsets.UTF_8));
            Map<String, String> fields = new TreeMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                fields.put(key, json.isNull(key) ? "" : String.valueOf(json.get(key)));
            }
            return fields;
        } catch (Exception e) {
            return null;
        }
    }

    private static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(Map<String, String> sorted) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        return StandInHttp.hmacSha256Hex(KEY, text.toString());
    }


    /** A zip of placeholder PNGs, one entry per image key, with fixed entry times. */
    private static byte[] zipOf(JSONArray keys) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < keys.length(); i++) {
                ZipEntry entry = new ZipEntry(keys.getString(i));
                entry.setTime(0L);
                zip.putNextEntry(entry);
                zip.write(PlaceholderImages.png(keys.getString(i)));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
