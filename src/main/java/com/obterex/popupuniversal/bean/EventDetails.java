/*
 * Holds one popup of an event in two halves. The setters take the parameters that the game's
 * showEvent request carried, and fromJson takes the popup's own id, page and interval from its
 * entry in the server's list. ConfigInfo.getPopupUrl reads the getters to build the page's query
 * string, one getter per query parameter.
 */
package com.obterex.popupuniversal.bean;

import org.json.JSONObject;

/** One popup of an event: the showEvent parameters it was asked with and its entry of popups_list. */
public class EventDetails {

    private String eventId;
    private String eventType;
    private String lang;
    private String jsonData;
    private String accountId;
    private String serverId;
    private String roleId;
    /**
     * popupsId, popupsUrl and showInterval have no setters: only fromJson writes them, so they
     * stay null until it runs.
     */
    private String popupsId;
    private String popupsUrl;
    private String showInterval;

    /** Reads an entry of popups_list: popups_id, popups_url and show_interval ("-1", "0" or hours). */
    public void fromJson(JSONObject popup) {
        // optString gives an empty string rather than null for a missing key, so after fromJson
        // these three fields are never null.
        popupsId = popup.optString("popups_id");
        popupsUrl = popup.optString("popups_url");
        showInterval = popup.optString("show_interval");
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getPopupsId() {
        return popupsId;
    }

    public String getPopupsUrl() {
        return popupsUrl;
    }

    public String getShowInterval() {
        return showInterval;
    }
}
