/*
 * Robolectric tests that drive the widget provider the way the system does: they place widgets
 * through the shadow AppWidgetManager, configure them through the configuration screen or by
 * saving a config directly, and send the provider explicit lifecycle broadcasts. They check the
 * text shown in the widget views and the repeating update alarm read from the shadow AlarmManager.
 * Widget updates finish asynchronously, so most checks wait on a condition rather than asserting
 * straight away. Every helper reads the shared context from the base class.
 */
package cz.quabevel.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import cz.quabevel.R;
import cz.quabevel.ServerTestBase;
import cz.quabevel.activities.SettingsActivity;
import cz.quabevel.activities.WidgetConfigActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends ServerTestBase {

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(context));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Peeks without removing, so repeated calls see the same alarm; the result is null once no
        // alarm is scheduled, which the deletion test waits for.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private String text(int widgetId, int viewId) {
        TextView view = widgets().getViewFor(widgetId).findViewById(viewId);
        // Returns null when the widget's current view has no such id, so a missing view can be
        // told apart from an empty text.
        return view == null ? null : view.getText().toString();
    }

    private void broadcast(String action, int widgetId) {
        // Setting the class makes the broadcast explicit, so it reaches only WidgetProvider, with
        // the widget id in the standard extra.
        context.sendBroadcast(new Intent(action).setClass(context, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    /** Places a widget and picks the saved device at the position on its configuration screen. */
    private int placeAndConfigure(int position) {
        int widgetId = widgets().createWidget(WidgetProvider.class, R.layout.widget_device_one_value);
        Intent intent = new Intent(context, WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigActivity activity = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
        // Clicks the list row at position, passing the position as the row id too.
        activity.getListView().performItemClick(null, position, position);
        // The configuration screen must finish with RESULT_OK and echo the same widget id, or the
        // host drops the new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return widgetId;
    }

    @Test
    public void configuredWidgetShowsChosenDevice() throws Exception {
        saveDevices(3);
        // The device at position 2 is expected to leave the title empty; absence can't be waited
        // for, so a fixed sleep and a main-looper flush give any update time to land.
        int none = placeAndConfigure(2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(none, R.id.tv_widget_device_title));

        int two = placeAndConfigure(0);
        // Waits until the asynchronous update has filled in the title before the other fields are
        // read.
        waitFor(() -> "Garden".equals(text(two, R.id.tv_widget_device_title)));
        assertEquals("Behind the house", text(two, R.id.tv_widget_device_location));
        assertEquals("08:30:00 (16.12.2026)", text(two, R.id.tv_widget_device_timestamp));
        assertEquals("21.5 °C", text(two, R.id.tv_widget_device_value_1));
        assertEquals("55.0 %", text(two, R.id.tv_widget_device_value_2));

        int one = placeAndConfigure(1);
        waitFor(() -> "Cellar".equals(text(one, R.id.tv_widget_device_title)));
        assertEquals("12.3 °C", text(one, R.id.tv_widget_device_value));
    }

    @Test
    public void alarmOfStoredPeriodUpdatesEveryConfiguredWidget() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_pref_widget_update_period), "15").commit();
        int first = widgets().createWidget(WidgetProvider.class, R.layout.widget_device_one_value);
        int second = widgets().createWidget(WidgetProvider.class, R.layout.widget_device_one_value);
        WidgetProvider.saveConfig(context, first, device("1001", "abc123"));
        WidgetProvider.saveConfig(context, second, device("1002", "def456"));
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, first);
        // The stored string "15" means minutes: 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000, alarm().getIntervalMs());

        // Sending the alarm's PendingIntent fires the same update the scheduled alarm would.
        alarm().operation.send();
        waitFor(() -> "Garden".equals(text(first, R.id.tv_widget_device_title))
                && "Cellar".equals(text(second, R.id.tv_widget_device_title)));
        // Counts running Volley dispatcher threads; a second alarm must not start more, so the
        // same request queue has to be reused.
        long dispatchers = dispatchers();
        alarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dispatchers, dispatchers());
    }

    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void deletingWidgetRemovesConfigAndLastCancelsAlarm() throws Exception {
        int widgetId = widgets().createWidget(WidgetProvider.class, R.layout.widget_device_one_value);
        WidgetProvider.saveConfig(context, widgetId, device("1001", "abc123"));
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, widgetId);
        // No period is stored here, so the default of 30 minutes applies: 30 × 60 × 1000 = 1800000
        // ms.
        assertEquals(30 * 60 * 1000, alarm().getIntervalMs());

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, widgetId);
        // Deletion clears the saved config asynchronously, so the check polls until loadConfig
        // returns null.
        waitFor(() -> WidgetProvider.loadConfig(context, widgetId) == null);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, widgetId);
        waitFor(() -> alarm() == null);
    }

    @Test
    public void changedPeriodReschedulesAlarm() {
        widgets().createWidget(WidgetProvider.class, R.layout.widget_device_one_value);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference period = (ListPreference) settings.findPreference(
                context.getString(R.string.key_pref_widget_update_period));
        assertEquals("30", period.getValue());
        // Changing the preference alone must reschedule the alarm, now at 60 × 60 × 1000 = 3600000
        // ms.
        period.setValue("60");
        assertEquals(60 * 60 * 1000, alarm().getIntervalMs());
    }

}
