/*
 * Stand-in for the Facebook SDK's CallbackManager (see FacebookSdk): the host activity hands it
 * the activity results, and it passes each to the callback registered for its request code.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Takes the activity result of one screen. */
    private interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    /**
     * Hands a screen's activity result to its callback: a cancel, an error (the result carries
     * "error") or a success, whose result is read from the data. A later registration for the same
     * request code replaces the earlier one.
     */
    public synchronized <T> void register(int requestCode, FacebookCallback<T> callback, Function<Intent, T> reader) {
        handlers.put(requestCode, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data == null || data.hasExtra("error")) {
                callback.onError(new FacebookException(data == null ? "the screen gave no result" : data.getStringExtra("error")));
            } else {
                callback.onSuccess(reader.apply(data));
            }
        });
    }

    /** True when a callback took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler;
        synchronized (this) {
            handler = handlers.get(requestCode);
        }
        if (handler == null) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }
}
