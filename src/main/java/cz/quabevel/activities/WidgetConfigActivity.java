/*
 * Lists the saved devices for a widget that is being placed. When one is picked, it stores that
 * device as the widget's device, draws the widget and returns RESULT_OK with the widget id. labels
 * is built in the same order as devices, so a clicked position indexes both.
 */
package cz.quabevel.activities;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.quabevel.models.DeviceIdentifier;
import cz.quabevel.util.DeviceStorage;
import cz.quabevel.widgets.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened when a widget is placed: picking a saved device makes the widget show it.
 */
public class WidgetConfigActivity extends ListActivity {

    private int appWidgetId;
    private List<DeviceIdentifier> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving with back cancels the placement.
        setResult(RESULT_CANCELED);
        // INVALID_APPWIDGET_ID when the starting intent carries no id.
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        devices = DeviceStorage.loadDevices(this);
        List<String> labels = new ArrayList<>();
        for (DeviceIdentifier device : devices) {
            labels.add(device.getDomain().getDomain() + " / " + device.getId());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        DeviceIdentifier device = devices.get(position);
        // The choice is stored under this widget id before the widget is drawn once with the same
        // device.
        WidgetProvider.saveConfig(this, appWidgetId, device);
        WidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId, device);
        // The widget host reads the same widget id back from the result to accept the placement.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }

}
