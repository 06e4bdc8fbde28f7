/*
 * Persists the user's device identifiers as one Gson JSON string in private SharedPreferences and
 * reads them back as a list.
 */
package cz.quabevel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.quabevel.R;
import cz.quabevel.models.DeviceIdentifier;

import java.util.ArrayList;
import java.util.List;

public class DeviceStorage {

    public static List<DeviceIdentifier> loadDevices(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(
                context.getString(R.string.key_shared_pref_device_list), null);
        if (json != null) {
            // The TypeToken keeps the ArrayList element type, which erasure would otherwise lose,
            // so Gson builds DeviceIdentifier objects.
            return new Gson().fromJson(json, new TypeToken<ArrayList<DeviceIdentifier>>() {
            }.getType());
        } else {
            // When nothing has been saved yet, this returns a new empty list rather than null.
            return new ArrayList<>();
        }
    }

    public static void saveDevices(Context context, List<DeviceIdentifier> devices) {
        String json = new Gson().toJson(devices);
        SharedPreferences sp = context.getSharedPreferences(
                context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        sp.edit().putString(context.getString(R.string.key_shared_pref_device_list), json).apply();
    }

}
