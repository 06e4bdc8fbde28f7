/*
 * Checks a device before it is added. validateInput screens the typed ID and key offline and
 * returns a localized message, or null when both pass. checkDevice asks the server's export
 * endpoint whether the device reports any data and answers through CheckCallback.
 */
package cz.quabevel.util;

import android.content.Context;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import cz.quabevel.R;
import cz.quabevel.models.DeviceIdentifier;
import cz.quabevel.models.DeviceReading;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DeviceValidator {

    /**
     * Both strings must be non-null. The checks run in a fixed order and stop at the first
     * failure: empty ID, a non-digit in the ID, empty key, then a character outside ASCII letters
     * and digits in the key. For example, ID "12a" fails the second check, and the message names
     * the ID hint.
     */
    public static String validateInput(Context context, String deviceId, String deviceKey) {
        String hintId = context.getString(R.string.hint_device_id);
        String hintKey = context.getString(R.string.hint_device_key);
        if (deviceId.length() == 0) {
            return context.getString(R.string.error_empty_input, hintId);
        }
        // find() on the negated class succeeds on any disallowed character anywhere in the string.
        Pattern pattern = Pattern.compile("[^0-9]");
        Matcher matcher = pattern.matcher(deviceId);
        if (matcher.find()) {
            return context.getString(R.string.error_illegal_characters, hintId);
        }
        if (deviceKey.length() == 0) {
            return context.getString(R.string.error_empty_input, hintKey);
        }
        pattern = Pattern.compile("[^0-9a-zA-Z]");
        matcher = pattern.matcher(deviceKey);
        if (matcher.find()) {
            return context.getString(R.string.error_illegal_characters, hintKey);
        }
        return null;
    }

    public static void checkDevice(Context context, final DeviceIdentifier identifier, final CheckCallback callback) {
        String url = DeviceReading.buildExportUrl(identifier);
        // A new request queue is created for each check rather than reusing one.
        Volley.newRequestQueue(context).add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    // A reply counts as valid unless both the temperature and humidity keys are
                    // null or absent. The no-data case is reported as an empty VolleyError,
                    // through the same onError path as network failures.
                    @Override
                    public void onResponse(JSONObject response) {
                        // check whether the device really sent any data
                        if (response.isNull("teplota") && response.isNull("vlhkost")) {
                            // no data
                            callback.onError(new VolleyError());
                        } else {
                            // valid device
                            callback.onSuccess(identifier);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }));
    }

    public interface CheckCallback {

        void onSuccess(DeviceIdentifier identifier);

        void onError(VolleyError error);

    }

}
