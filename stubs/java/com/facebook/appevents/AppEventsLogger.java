/*
 * Stand-in for the Facebook SDK's appevents.AppEventsLogger (see com.facebook.FacebookSdk): each
 * event is printed and kept in loggedEvents, as "app id: event name".
 */
package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    public static final List<String> loggedEvents = new ArrayList<>();

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(FacebookSdk.getApplicationId());
    }

    public void logEvent(String eventName) {
        String line = applicationId + ": " + eventName;
        synchronized (loggedEvents) {
            loggedEvents.add(line);
        }
        System.out.println("[facebook] event logged " + line);
    }
}
