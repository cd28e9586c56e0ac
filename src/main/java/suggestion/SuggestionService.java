/*
 * Posts a screenshot to an HTTP reply service on a background thread and, back on the main thread,
 * stores the image in ImageDataCache and opens ReplyDialogActivity with the replies.
 * fetchSuggestions reduces every failure to null; requestSuggestions turns null into a false
 * callback and a list into a true one.
 */
package suggestion;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cache.ImageDataCache;

import com.zalvovio.zhimachat.bubble.ReplyDialogActivity;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 智能回复服务：把截图发给 AI 回复服务，成功后打开回复弹窗
 */
public final class SuggestionService {

    private static final String TAG = "SuggestionService";

    /** Told on the main thread whether new suggestions were shown. */
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Context context;
    private final String serviceUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SuggestionService(Context context, String serviceUrl) {
        this.context = context;
        this.serviceUrl = serviceUrl;
    }

    public void requestSuggestions(byte[] imageData, Callback callback) {
        // A new thread per call keeps the blocking exchange off the main thread; two calls run in
        // parallel, independently.
        new Thread(() -> {
            ArrayList<String> suggestions = fetchSuggestions(imageData);
            mainHandler.post(() -> {
                if (suggestions != null) {
                    // Stored before the panel starts so a refresh from the panel can send the same
                    // screenshot again; NEW_TASK is required to start an activity from a
                    // non-activity context such as a service.
                    ImageDataCache.data = imageData;
                    // CLEAR_TOP 让新弹窗替换已打开的弹窗
                    context.startActivity(new Intent(context, ReplyDialogActivity.class)
                            .putStringArrayListExtra("suggestions", suggestions)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                // Runs after the panel start, so true means the panel has already been asked to
                // open.
                callback.onComplete(suggestions != null);
            });
        }).start();
    }

    /** Posts the image and reads the JSON list of replies; null on any failure or an empty list. */
    private ArrayList<String> fetchSuggestions(byte[] imageData) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            // 10 s to connect and 30 s for each read; a timeout throws and ends as null in the
            // catch below.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The request body is the raw PNG bytes, with no form or JSON wrapper.
            connection.setRequestProperty("Content-Type", "image/png");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(imageData);
            }
            // Sends the request and waits for the status; anything but 200 is a failure and the
            // body is not read.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "❌ Suggestion service answered " + status);
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies the body in 8 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body must be a JSON array; anything else throws and ends as null. An array of
            // two strings gives a list of two, in order.
            JSONArray replies = new JSONArray(body.toString("UTF-8"));
            ArrayList<String> suggestions = new ArrayList<>();
            for (int i = 0; i < replies.length(); i++) {
                suggestions.add(replies.getString(i));
            }
            Log.d(TAG, "✅ Received " + suggestions.size() + " suggestions");
            // An empty array counts as failure, so no panel is opened without replies.
            return suggestions.isEmpty() ? null : suggestions;
        } catch (Exception e) {
            Log.e(TAG, "❌ Suggestion request failed", e);
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting in finally frees the connection on every path, including the early
                // return.
                connection.disconnect();
            }
        }
    }
}
