/*
 * Shows each saved device's latest reading as a list row and keeps the stored device list in step
 * with adds and swipes. onCreate loads the devices from DeviceStorage and hands them to a
 * DeviceFetcher, which answers through onFetched or onError. onFetched replaces readings, the list
 * the adapter reads, so only devices that returned data get rows. The add dialog validates the
 * input and asks DeviceValidator to check the device against the service. Only on success does it
 * append the device, save the list and refetch every device. Swiping a row removes its device from
 * both lists and saves.
 */
package cz.quabevel.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import cz.quabevel.R;
import cz.quabevel.models.DeviceIdentifier;
import cz.quabevel.models.DeviceReading;
import cz.quabevel.models.Domain;
import cz.quabevel.sync.DeviceFetcher;
import cz.quabevel.util.DeviceStorage;
import cz.quabevel.util.DeviceValidator;
import cz.quabevel.util.TimeFormatter;
import cz.quabevel.views.AnimationGapDecoration;
import cz.quabevel.views.DividerDecoration;
import cz.quabevel.views.SwipeToDeleteCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The saved devices with their latest readings. Rows open the device's page, swiping left deletes
 * a device, and the floating menu adds a device or opens the settings.
 */
public class DeviceListActivity extends AppCompatActivity implements View.OnClickListener,
        DeviceFetcher.FetchCallback, SwipeToDeleteCallback.SwipeListener {

    /**
     * Changed in place by onSwiped and by the add dialog, each time followed by
     * DeviceStorage.saveDevices so that storage matches it.
     */
    private List<DeviceIdentifier> devices;
    /**
     * Starts empty so the adapter reports no rows until the first onFetched, which swaps in a new
     * list rather than editing this one.
     */
    private List<DeviceReading> readings = new ArrayList<>();
    /**
     * Kept so that the add dialog can refetch the whole list after a device is added.
     */
    private DeviceFetcher fetcher;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        recyclerView = findViewById(R.id.rv_devices);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ReadingAdapter());
        recyclerView.addItemDecoration(new DividerDecoration(this, R.drawable.divider));
        recyclerView.addItemDecoration(new AnimationGapDecoration());
        // This activity is passed in as the SwipeListener, so a swipe in the ItemTouchHelper.LEFT
        // direction ends in onSwiped.
        new ItemTouchHelper(new SwipeToDeleteCallback(0, ItemTouchHelper.LEFT, this, this))
                .attachToRecyclerView(recyclerView);
        findViewById(R.id.fab_add_device).setOnClickListener(this);
        findViewById(R.id.fab_settings).setOnClickListener(this);

        // The adapter is already set when the fetch starts, so onFetched can notify it.
        devices = DeviceStorage.loadDevices(this);
        fetcher = new DeviceFetcher(this, this);
        fetcher.fetchDevices(devices);
    }

    /**
     * The two menu buttons, or a row, which opens its device's page.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_add_device) {
            showAddDialog();
        } else if (view.getId() == R.id.fab_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Besides the two buttons, only rows have this activity as click listener (set in
            // onCreateViewHolder). The row's adapter position indexes readings, the same list the
            // adapter binds from.
            DeviceReading reading = readings.get(recyclerView.getChildAdapterPosition(view));
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reading.getUrl().toString())));
        }
    }

    @Override
    public void onFetched(List<DeviceReading> found, List<DeviceIdentifier> missing) {
        // Devices in missing get no row, only a count in the Snackbar. For example, three saved
        // devices with one lacking data give two rows and a count of 1.
        readings = found;
        recyclerView.getAdapter().notifyDataSetChanged();
        if (!missing.isEmpty()) {
            Snackbar.make(recyclerView, getString(R.string.devices_missing, missing.size()),
                    Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(VolleyError error) {
        Snackbar.make(recyclerView, R.string.error_fetch, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        int position = viewHolder.getAdapterPosition();
        // Row positions only match readings, not devices, so the device is removed through the
        // reading's identifier.
        devices.remove(readings.remove(position).getIdentifier());
        DeviceStorage.saveDevices(this, devices);
        // A single-item removal, unlike notifyDataSetChanged, lets the row animate out.
        recyclerView.getAdapter().notifyItemRemoved(position);
    }

    /**
     * The dialog stays open while the ID or key is invalid; a valid device is asked for data
     * before it is saved.
     */
    private void showAddDialog() {
        // The view is kept so that the click handler can read its fields.
        final View form = getLayoutInflater().inflate(R.layout.dialog_add_device, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.add_device)
                .setView(form)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // setPositiveButton got a null listener, and this one is set after show() because
        // getButton returns the button only once the dialog is shown. A listener set directly on
        // the button replaces the dialog's dismiss-on-click, so invalid input leaves the dialog
        // open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = textOf(form, R.id.et_device_id);
                String key = textOf(form, R.id.et_device_key);
                // Returns null when both fields pass, else the message for the first failure; the
                // ID is checked before the key, and the domain is not checked here.
                String error = DeviceValidator.validateInput(DeviceListActivity.this, id, key);
                if (error != null) {
                    Toast.makeText(DeviceListActivity.this, error, Toast.LENGTH_LONG).show();
                    return;
                }
                // Dismissed before the asynchronous check, so a failing check is reported by
                // Snackbar rather than in the dialog.
                dialog.dismiss();
                DeviceIdentifier identifier =
                        new DeviceIdentifier(new Domain(textOf(form, R.id.et_domain)), id, key);
                DeviceValidator.checkDevice(DeviceListActivity.this, identifier,
                        new DeviceValidator.CheckCallback() {
                            @Override
                            public void onSuccess(DeviceIdentifier identifier) {
                                // A device whose check fails is not added on this path.
                                devices.add(identifier);
                                DeviceStorage.saveDevices(DeviceListActivity.this, devices);
                                // Refetches every device, not only the new one, so all rows come
                                // from one batch.
                                fetcher.fetchDevices(devices);
                            }

                            @Override
                            public void onError(VolleyError error) {
                                Snackbar.make(recyclerView, R.string.error_check_device,
                                        Snackbar.LENGTH_LONG).show();
                            }
                        });
            }
        });
    }

    private static String textOf(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void setText(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    private class ReadingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // The view type is the reading's layout resource, so one-value and two-value rows are
            // recycled separately and onCreateViewHolder can inflate the type as given.
            return readings.get(position).getLayoutRes();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layoutRes) {
            View view = getLayoutInflater().inflate(layoutRes, parent, false);
            view.setOnClickListener(DeviceListActivity.this);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DeviceReading reading = readings.get(position);
            View view = holder.itemView;
            setText(view, R.id.tv_device_title, reading.getTitle());
            setText(view, R.id.tv_device_location, reading.getLocation());
            setText(view, R.id.tv_device_timestamp,
                    TimeFormatter.formatTimestamp(DeviceListActivity.this, reading.getTime()));
            double[] values = reading.getValues();
            // Needs at least one value. Locale.ENGLISH keeps a dot as the decimal separator
            // whatever the device locale, so 21.46 prints as 21.5 °C.
            setText(view, R.id.tv_device_value_1, String.format(Locale.ENGLISH, "%.1f \u00b0C", values[0]));
            // Only the two-value layout has this field, so a one-value row sets the first value
            // alone.
            if (values.length > 1) {
                setText(view, R.id.tv_device_value_2, String.format(Locale.ENGLISH, "%.1f %%", values[1]));
            }
        }

        @Override
        public int getItemCount() {
            return readings.size();
        }

    }

}
