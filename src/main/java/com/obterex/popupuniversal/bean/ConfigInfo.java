package com.obterex.popupuniversal.bean;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * The game's config (appId, baseUrl, channel, subChannel), the event ids that the server has, and
 * the queue of popups of the event being shown.
 */
public class ConfigInfo {

    private String appId;
    private String baseUrl;
    private String channel;
    private String subChannel;
    private final Set<String> eventIds = new HashSet<>();
    private final LinkedList<EventDetails> details = new LinkedList<>();

    public void fromJson(JSONObject json) {
        appId = json.optString("appId");
        baseUrl = json.optString("baseUrl");
        channel = json.optString("channel");
        subChannel = json.optString("subChannel");
    }

    /** Queues the popups; null empties the queue. */
    public void addTaskList(LinkedList<EventDetails> list) {
        if (list == null) {
            details.clear();
        } else {
            details.addAll(list);
        }
    }

    public LinkedList<EventDetails> getDetails() {
        return details;
    }

    public void setEventIds(JSONArray array) {
        eventIds.clear();
        for (int i = 0; array != null && i < array.length(); i++) {
            eventIds.add(array.optString(i));
        }
    }

    /** Whether the server listed this event. */
    public boolean isShowEvent(String eventId) {
        return eventIds.contains(eventId);
    }

    /** The popup's page with what it is shown for as query parameters. */
    public String getPopupUrl(String popupsUrl, EventDetails details) {
        return Uri.parse(popupsUrl).buildUpon()
                .appendQueryParameter("game_project", appId)
                .appendQueryParameter("event_id", details.getEventId())
                .appendQueryParameter("event_type", details.getEventType())
                .appendQueryParameter("popups_id", details.getPopupsId())
                .appendQueryParameter("lang", details.getLang())
                .appendQueryParameter("account_id", details.getAccountId())
                .appendQueryParameter("server_id", details.getServerId())
                .appendQueryParameter("role_id", details.getRoleId())
                .appendQueryParameter("json_data", details.getJsonData())
                .build().toString();
    }

    public String getAppId() {
        return appId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getChannel() {
        return channel;
    }

    public String getSubChannel() {
        return subChannel;
    }
}
