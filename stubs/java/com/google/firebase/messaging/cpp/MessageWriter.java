/*
 * Stand-in for Firebase messaging's cpp.MessageWriter (not served by the registries here): it
 * appends each message, as one JSON line, to an app-private file for the game to read.
 */
package com.google.firebase.messaging.cpp;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MessageWriter {

    public static final String FILE_NAME = "firebase-messages.jsonl";

    private static final MessageWriter DEFAULT = new MessageWriter();

    public static MessageWriter defaultInstance() {
        return DEFAULT;
    }

    public static File messageFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    public synchronized void writeMessage(Context context, RemoteMessage message, boolean notificationOpened, Uri linkUri)
            throws IOException, JSONException {
        // Only these five fields are written, as JSON text; the Firebase C++ library's writer
        // encodes messages with FlatBuffers and keeps more of them.
        JSONObject line = new JSONObject()
                .put("from", message.getFrom())
                .put("message_id", message.getMessageId())
                .put("data", new JSONObject(message.getData()))
                .put("notification_opened", notificationOpened)
                .put("link", linkUri == null ? JSONObject.NULL : linkUri.toString());
        try (FileOutputStream out = new FileOutputStream(messageFile(context), true)) {
            out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
