package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the event popups' server, which cannot be had here. On 127.0.0.1 at a free port it
 * serves, from the data file stubs/server/event-popups.json (read from the working directory, the
 * project root under Maven):
 * <ul>
 * <li>POST /sdk/event/list: {"code":0,"data":{"event_ids":[...]}}, the events of the file;</li>
 * <li>POST /sdk/event/detail: {"code":0,"data":{"popups_list":[{popups_id, popups_url,
 * show_interval}]}} for the body's event_id; code 1 for an event the file does not have;</li>
 * <li>GET /h5/&lt;popups_id&gt;: the popup's H5 page. It shows the popup's title and text; on load it
 * calls bi_track with its track_data, its "Go" link calls event with its callback_url, and its
 * "Close" link closes it, each by navigating to an fph5:// URL.</li>
 * </ul>
 * A POST must carry AUTH, the hex HMAC-SHA256 of its exact body under the client's key, and Sec-Tag
 * "&lt;game_project&gt;-v1", else it gets HTTP 401; a body for another game_project gets code 1. Tests
 * make a path fail with failNext.
 */
public final class EventPopupBackend {

    static final String DATA = "stubs/server/event-popups.json";
    private static final String HMAC_KEY = "YOUR_HMAC_SECRET_KEY";

    private final HttpServer server;
    private final String project;
    private final JSONObject events;
    /** HTTP statuses that the next calls to a path get, one a call. */
    private final StandInHttp.Failures failures = new StandInHttp.Failures();

    private EventPopupBackend() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        project = data.getString("game_project");
        events = data.getJSONObject("events");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Reads the data file and starts serving on 127.0.0.1 at a free port. */
    public static EventPopupBackend start() {
        try {
            EventPopupBackend backend = new EventPopupBackend();
            backend.server.start();
            return backend;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot start on " + DATA, e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;": the client's baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The game_project of the data file: the client's appId. */
    public String project() {
        return project;
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes the next calls to the path fail with these HTTP statuses, one a call. */
    public void failNext(String path, Integer... statuses) {
        failures.add(path, statuses);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Integer failure = failures.next(path);
            if (failure != null) {
                StandInHttp.send(ex, failure, "text/plain", "failure asked for");
            } else if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/sdk/event/")) {
                api(ex, path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/h5/") && popup(path.substring(4)) != null) {
                StandInHttp.send(ex, 200, "text/html; charset=utf-8", page(popup(path.substring(4)), StandInHttp.form(ex.getRequestURI().getRawQuery())));
            } else {
                StandInHttp.send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            StandInHttp.send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, String body) throws Exception {
        JSONObject request = new JSONObject(body);
        String game = request.optString("game_project");
        if (!StandInHttp.hmacSha256Hex(HMAC_KEY.getBytes(StandardCharsets.UTF_8), body).equals(ex.getRequestHeaders().getFirst("AUTH"))
                || !(game + "-v1").equals(ex.getRequestHeaders().getFirst("Sec-Tag"))) {
            StandInHttp.send(ex, 401, "text/plain", "AUTH or Sec-Tag does not match");
            return;
        }
        JSONObject answer;
        if (!project.equals(game)) {
            answer = new JSONObject().put("code", 1).put("msg", "unknown game_project");
        } else if ("/sdk/event/list".equals(path)) {
            JSONArray ids = new JSONArray();
            for (Iterator<String> it = events.keys(); it.hasNext(); ) {
                ids.put(it.next());
            }
            answer = new JSONObject().put("code", 0).put("msg", "ok").put("data", new JSONObject().put("event_ids", ids));
        } else if ("/sdk/event/detail".equals(path)) {
            JSONArray popups = events.optJSONArray(request.optString("event_id"));
            if (popups == null) {
                answer = new JSONObject().put("code", 1).put("msg", "unknown event_id");
            } else {
                JSONArray list = new JSONArray();
                for (int i = 0; i < popups.length(); i++) {
                    JSONObject p = popups.getJSONObject(i);
                    list.put(new JSONObject().put("popups_id", p.getString("popups_id"))
                            .put("popups_url", baseUrl() + "/h5/" + p.getString("popups_id"))
                            .put("show_interval", p.getString("show_interval")));
                }
                answer = new JSONObject().put("code", 0).put("msg", "").put("data", new JSONObject().put("popups_list", list));
            }
        } else {
            StandInHttp.send(ex, 404, "text/plain", "not found");
            return;
        }
        StandInHttp.send(ex, 200, "application/json", answer.toString());
    }

    private JSONObject popup(String id) {
        for (Iterator<String> it = events.keys(); it.hasNext(); ) {
            JSONArray popups = events.optJSONArray(it.next());
            for (int i = 0; i < popups.length(); i++) {
                if (popups.optJSONObject(i).optString("popups_id").equals(id)) {
                    return popups.optJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The popup's page, for the event, popup and player named in the query. */
    private static String page(JSONObject popup, Map<String, String> q) throws JSONException {
        String track = new JSONObject().put("action", "page_view").put("event_id", q.get("event_id"))
                .put("popups_id", q.get("popups_id")).put("lang", q.get("lang")).put("role_id", q.get("role_id")).toString();
        String event = new JSONObject().put("callback_url", popup.getString("callback_url")).toString();
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + popup.getString("title") + "</title></head>\n"
                + "<body style=\"background:#fff3d6;font-family:sans-serif;text-align:center\">\n"
                + "<h2>" + popup.getString("title") + "</h2>\n<p>" + popup.getString("text") + "</p>\n"
                + "<p><a href=\"fph5://event?event_data=" + enc(event) + "\">Go</a> <a href=\"fph5://close\">Close</a></p>\n"
                + "<script>location.href = \"fph5://bi_track?track_data=" + enc(track) + "\";</script>\n"
                + "</body></html>\n";
    }


    private static String enc(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
