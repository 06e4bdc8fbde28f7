/*
 * Shows the latest device reading on home-screen widgets, keeping each widget's chosen device as
 * JSON in private shared preferences under a key made from a fixed prefix plus the widget ID. One
 * repeating alarm sends a custom update action back to this provider. onReceive turns that action
 * into onUpdate for every placed widget, which loads each config and passes it to updateWidget.
 * updateWidget fetches the reading over HTTP with Volley and draws it into a one-value or
 * two-value layout. onEnabled schedules the alarm, onDisabled cancels it and onDeleted drops
 * configs, and both alarm methods rely on createUpdateIntent producing a matching PendingIntent.
 */
package cz.quabevel.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.quabevel.R;
import cz.quabevel.activities.SplashActivity;
import cz.quabevel.models.DeviceIdentifier;
import cz.quabevel.models.DeviceReading;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Widget provider showing device readings.
 */
public class WidgetProvider extends AppWidgetProvider
{
    /**
     * Created on the first update that has a configured device and reused by all later requests;
     * it is built from the application context rather than the caller's context.
     */
    private static RequestQueue requestQueue;

    /**
     * Loads configuration of the widget.
     *
     * @param context Application or activity context.
     * @param appWidgetId Widget ID.
     * @return Device configuration if it exists, otherwise null.
     */
    public static DeviceIdentifier loadConfig(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
        // The key is the prefix followed by the widget ID, so widget 7 uses the prefix plus "7";
        // saveConfig and removeConfig use the same file and key scheme, and a missing key yields
        // null.
        String jsonDeviceConfig = prefs.getString(context.getString(R.string.key_shared_pref_widget_config_prefix) + appWidgetId, null);

        DeviceIdentifier deviceIdentifier = null;

        if (jsonDeviceConfig != null)
        {
            Gson gson = new Gson();
            deviceIdentifier = gson.fromJson(jsonDeviceConfig, new TypeToken<DeviceIdentifier>(){}.getType());
        }

        return deviceIdentifier;
    }

    /**
     * Schedules widget updates. It also cancels previous scheduled updates.
     *
     * @param context Application or activity context.
     */
    public static void scheduleUpdates(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

        // With no placed widgets nothing is scheduled, and any existing alarm is left as it is.
        if (appWidgetIds.length != 0)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The period is stored as a string of minutes; when it is unset, 30 minutes is used.
            String periodTmp = prefs.getString(context.getString(R.string.key_pref_widget_update_period), null); // In minutes

            if (periodTmp == null)
            {
                periodTmp = "30";
            }

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // For "30" this gives 30 * 60 * 1000 = 1,800,000 ms; the product is computed as an int
            // before widening, and parseInt throws on a non-numeric value.
            long updatePeriod = Integer.parseInt(periodTmp) * 60 * 1000; // In milliseconds
            PendingIntent pendingWidgetUpdate = createUpdateIntent(context);
            // Cancelling with an equivalent PendingIntent first means rescheduling replaces the
            // old alarm instead of adding a second one.
            alarmManager.cancel(pendingWidgetUpdate); // Remove all previous scheduled alarms
            // The first trigger is at the current time so widgets refresh promptly; RTC does not
            // wake the device, and the inexact repeat lets the system batch alarms.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), updatePeriod, pendingWidgetUpdate);
        }
    }

    /**
     * Saves widget configuration.
     *
     * @param context Application or activity context.
     * @param appWidgetId Widget ID.
     * @param deviceIdentifier Device configuration.
     */
    public static void saveConfig(Context context, int appWidgetId, DeviceIdentifier deviceIdentifier)
    {
        Gson gson = new Gson();
        String jsonDeviceIdentifier = gson.toJson(deviceIdentifier);

        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE).edit();
        editor.putString(context.getString(R.string.key_shared_pref_widget_config_prefix) + appWidgetId, jsonDeviceIdentifier);
        editor.apply();
    }

    /**
     * Updates specified widget.
     *
     * @param context Application or activity context.
     * @param appWidgetManager Application or activity AppWidgetManager.
     * @param appWidgetId Widget id to update.
     * @param deviceIdentifier Device identifier.
     */
    public static void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, DeviceIdentifier deviceIdentifier)
    {
        // A widget without a saved config is left unchanged and no request is made.
        if (deviceIdentifier != null)
        {
            // Get data from the server and update widget
            if (requestQueue == null)
            {
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }

            String url = DeviceReading.buildExportUrl(deviceIdentifier);
            // With a null request body this is a plain GET; the error listener is null, so a
            // failed request leaves the widget's current view in place.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    DeviceReading deviceReading = DeviceReading.fromJson(response);
                    if (deviceReading == null)
                    {
                        return; // No reading: the widget keeps its current view
                    }
                    double[] values = deviceReading.getValues();

                    // Any reading with more than one value uses the two-value layout, and only the
                    // first two values are shown.
                    int layoutId = (values.length > 1) ? R.layout.widget_device_two_value : R.layout.widget_device_one_value;
                    RemoteViews widget = new RemoteViews(context.getPackageName(), layoutId);

                    // Update labels
                    widget.setTextViewText(R.id.tv_widget_device_title, deviceReading.getTitle());
                    widget.setTextViewText(R.id.tv_widget_device_location, deviceReading.getLocation());

                    SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss (dd.MM.yyyy)", Locale.ENGLISH);
                    widget.setTextViewText(R.id.tv_widget_device_timestamp, dateFormatter.format(deviceReading.getTime()));

                    // Set "click" intent
                    Intent splashActivity = new Intent(context, SplashActivity.class);
                    // Request code 0 and flags 0 give every widget the same PendingIntent, which
                    // opens SplashActivity.
                    PendingIntent splashPendingIntent = PendingIntent.getActivity(context, 0, splashActivity, 0);
                    widget.setOnClickPendingIntent(R.id.rl_widget_layout, splashPendingIntent);

                    // A single value is shown as a temperature; otherwise the first value is shown
                    // as a temperature and the second as a percentage, for example 21.46 and 55.0
                    // become "21.5 °C" and "55.0 %".
                    if (values.length == 1)
                    {
                        widget.setTextViewText(R.id.tv_widget_device_value, String.format(Locale.ENGLISH, "%.1f \u00b0C", values[0]));
                    }
                    else
                    {
                        widget.setTextViewText(R.id.tv_widget_device_value_1, String.format(Locale.ENGLISH, "%.1f \u00b0C", values[0]));
                        widget.setTextViewText(R.id.tv_widget_device_value_2, String.format(Locale.ENGLISH, "%.1f %%", values[1]));
                    }

                    // This replaces the whole widget view with the newly built RemoteViews.
                    appWidgetManager.updateAppWidget(appWidgetId, widget);
                }
            },
            null);

            // Send request to get data
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Cancels scheduled updates.
     *
     * @param context Application or activity context.
     */
    public static void cancelUpdates(Context context)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingWidgetUpdate = createUpdateIntent(context);
        alarmManager.cancel(pendingWidgetUpdate);
    }

    /**
     * Removes widget configuration.
     *
     * @param context Application or activity context.
     * @param appWidgetId Widget ID.
     */
    public static void removeConfig(Context context, int appWidgetId)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE).edit();
        editor.remove(context.getString(R.string.key_shared_pref_widget_config_prefix) + appWidgetId);
        editor.apply();
    }

    /**
     * The same target, action, request code and flags each time make the system hand back an
     * equivalent PendingIntent, which scheduleUpdates and cancelUpdates rely on.
     */
    private static PendingIntent createUpdateIntent(Context context)
    {
        Intent widgetUpdate = new Intent(context, WidgetProvider.class);
        widgetUpdate.setAction("cz.quabevel.widget.action.UPDATE");
        return PendingIntent.getBroadcast(context, 0, widgetUpdate, 0);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Configs are removed for each deleted widget; the alarm keeps running until the last
        // widget is gone and onDisabled cancels it.
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            removeConfig(context, appWidgetIds[i]);
        }
    }

    @Override
    public void onDisabled(Context context)
    {
        cancelUpdates(context);
    }

    @Override
    public void onEnabled(Context context)
    {
        scheduleUpdates(context);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only the custom alarm action is handled here; every other broadcast, including the
        // system's own widget update, goes to the base class, which dispatches it to onUpdate,
        // onEnabled, onDeleted or onDisabled.
        if (intent.getAction().equals("cz.quabevel.widget.action.UPDATE"))
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(context, WidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
            // Every placed widget is refreshed on each alarm, not just one.
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        else
        {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            // A null config makes updateWidget do nothing for that widget.
            DeviceIdentifier deviceIdentifier = loadConfig(context, appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, deviceIdentifier);
        }
    }
}
