/*
 * Requests the JSON export of each given device in parallel and reports the batch once through a
 * callback. Each identifier becomes one GET request tagged with this fetcher. Replies are parsed
 * with DeviceReading.fromJson and sorted into readings and identifiers whose reply could not be
 * parsed. A counter, reset per batch, tells when the last reply has arrived, and starting a new
 * batch first cancels this fetcher's unfinished requests.
 */
package cz.quabevel.sync;

import android.content.Context;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.quabevel.models.DeviceIdentifier;
import cz.quabevel.models.DeviceReading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceFetcher {

    /**
     * Static so every fetcher shares one queue; it is built from the application context so it
     * does not hold on to an activity.
     */
    private static RequestQueue queue;
    private Context context;
    private FetchCallback callback;
    /**
     * Only touched from Volley listeners, which Volley runs on the main thread by default, so the
     * increments do not race.
     */
    private int processedCount;

    public DeviceFetcher(Context context, FetchCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void fetchDevices(final List<DeviceIdentifier> identifiers) {
        final List<DeviceReading> found = new ArrayList<>();
        final List<DeviceIdentifier> missing = new ArrayList<>();
        // Created lazily on the first fetch and then kept for the life of the process.
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.cancelAll(this); // replies still pending for an earlier batch are dropped
        processedCount = 0;
        // An empty identifier list sends no requests, so onFetched is never called for it.
        for (final DeviceIdentifier identifier : identifiers) {
            String url = DeviceReading.buildExportUrl(identifier);
            queue.add(new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            DeviceReading reading = DeviceReading.fromJson(response);
                            if (reading != null) {
                                reading.setIdentifier(identifier);
                                found.add(reading);
                            } else {
                                missing.add(identifier);
                            }
                            processedCount++;
                            // report once every identifier has been answered
                            if (processedCount == identifiers.size()) {
                                callback.onFetched(found, missing);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures go straight to onError and are not counted in
                            // processedCount.
                            callback.onError(error);
                        }
                    })).setTag(this);
        }
    }

    public interface FetchCallback {

        void onFetched(List<DeviceReading> found, List<DeviceIdentifier> missing);

        void onError(VolleyError error);

    }

}
