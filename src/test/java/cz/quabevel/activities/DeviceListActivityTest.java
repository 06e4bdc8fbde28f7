/*
 * Drives DeviceListActivity through Robolectric against the export server that ServerTestBase
 * starts for each test, entering devices, tapping and swiping as a user would. launch and
 * addDevice are public and are also called by StartApp. launch always begins at SplashActivity and
 * waits, through waitFor, until the adapter and the laid-out children both show the expected row
 * count. The tests check row text, the missing-device Snackbar, the opened page, validation,
 * saving and swipe deletion. They also check the pixel bounds that the decorations and the swipe
 * callback paint, the menu's move above a Snackbar, and which batches DeviceFetcher reports.
 */
package cz.quabevel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.quabevel.R;
import cz.quabevel.ServerTestBase;
import cz.quabevel.models.DeviceIdentifier;
import cz.quabevel.models.DeviceReading;
import cz.quabevel.models.Domain;
import cz.quabevel.sync.DeviceFetcher;
import cz.quabevel.util.DeviceStorage;
import cz.quabevel.views.AnimationGapDecoration;
import cz.quabevel.views.DividerDecoration;
import cz.quabevel.views.SwipeToDeleteCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Native graphics, so that drawables reach the canvas as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceListActivityTest extends ServerTestBase {

    /** Starts the app as the launcher does and waits for the given number of rows. */
    public static DeviceListActivity launch(int rows) throws InterruptedException {
        // setup() runs the splash lifecycle, which starts the list activity and finishes.
        // Robolectric does not start the next activity, so its Intent is taken from the shadow and
        // used to build it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_devices);
        // Both counts are checked because the adapter count changes in onFetched before the
        // RecyclerView lays out the rows, and tests read rows through getChildAt.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return activity;
    }

    /** Types a device into the add-device dialog as a user does and confirms it. */
    public static AlertDialog addDevice(DeviceListActivity activity, String domain, String id, String key) {
        activity.findViewById(R.id.fab_add_device).performClick();
        // The dialog is created in the click handler, so it is the latest dialog once performClick
        // returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_domain)).setText(domain);
        ((TextView) dialog.findViewById(R.id.et_device_id)).setText(id);
        ((TextView) dialog.findViewById(R.id.et_device_key)).setText(key);
        // Clicks through the listener the activity installed, so invalid input leaves the dialog
        // showing, and callers can check that on the returned dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String text(View view, int id) {
        TextView textView = view.findViewById(id);
        // null when the view has no such field, as in a one-value row or before any Snackbar
        // exists.
        return textView == null ? null : textView.getText().toString();
    }

    private static String snackbarText(DeviceListActivity activity) {
        // Searched from the window's decor view, since the Snackbar is not inside the list.
        return text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
    }

    @Test
    public void listShowsReadingsReportsMissingAndOpensPage() throws Exception {
        // Three devices saved but two rows expected: the third has no reading on the server, so it
        // appears only in the Snackbar count.
        saveDevices(3);
        DeviceListActivity activity = launch(2);
        RecyclerView list = activity.findViewById(R.id.rv_devices);
        // Row order is not assumed. The Garden row is found by title, and index ^ 1 picks the
        // other of the two rows (0 gives 1, 1 gives 0).
        View garden = list.getChildAt(text(list.getChildAt(0), R.id.tv_device_title).equals("Garden") ? 0 : 1);
        View cellar = list.getChildAt(list.indexOfChild(garden) ^ 1);

        assertEquals("Behind the house", text(garden, R.id.tv_device_location));
        // Only the clock part is fixed; the relative text before it depends on the current time.
        assertTrue(text(garden, R.id.tv_device_timestamp).endsWith(" (08:30:00)"));
        assertEquals("21.5 °C", text(garden, R.id.tv_device_value_1));
        assertEquals("55.0 %", text(garden, R.id.tv_device_value_2));
        assertEquals("Cellar", text(cellar, R.id.tv_device_title));
        assertEquals("12.3 °C", text(cellar, R.id.tv_device_value_1));
        // The one-value layout has no second value field, so text returns null.
        assertNull(text(cellar, R.id.tv_device_value_2));
        waitFor(() -> "Devices without data: 1".equals(snackbarText(activity)));

        // Tapping the row starts ACTION_VIEW with the URL of that row's reading.
        cellar.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://sklep.example.cz/", page.getDataString());
    }

    @Test
    public void addDeviceValidatesChecksAndSaves() throws Exception {
        DeviceListActivity activity = launch(0);
        String domain = "localhost:" + server.getPort();
        // An empty ID fails validation, so the dialog stays open and the message comes as a Toast.
        assertTrue(addDevice(activity, domain, "", "abc123").isShowing());
        assertEquals("Device ID must not be empty", ShadowToast.getTextOfLatestToast());

        // ID 9999 passes validation but fails the server check, so a Snackbar appears and nothing
        // is stored.
        addDevice(activity, domain, "9999", "abc123");
        waitFor(() -> "The device sent no data or could not be reached".equals(snackbarText(activity)));
        assertTrue(DeviceStorage.loadDevices(context).isEmpty());

        addDevice(activity, domain, "1001", "abc123");
        RecyclerView list = activity.findViewById(R.id.rv_devices);
        // The device is saved before the refetch, so once its row is shown the stored list already
        // holds it, with the domain as typed.
        waitFor(() -> list.getChildCount() == 1);
        List<DeviceIdentifier> saved = DeviceStorage.loadDevices(context);
        assertEquals("1001", saved.get(0).getId());
        assertEquals(domain, saved.get(0).getDomain().getDomain());
    }

    @Test
    public void swipingRowLeftDeletesDevice() throws Exception {
        saveDevices(2);
        RecyclerView list = launch(2).findViewById(R.id.rv_devices);
        View row = list.getChildAt(1);
        // The swiped second row may be either device, depending on the order the rows came in, so
        // the id expected to disappear is read from its title.
        String deleted = text(row, R.id.tv_device_title).equals("Garden") ? "1001" : "1002";

        float[] xs = {300, 260, 100, 10};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Moves from x 300 to x 10 within the row's height, with events 10 ms apart; the test
            // relies on ItemTouchHelper taking this as a left swipe.
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], xs[i], row.getY() + 10, 0));
        }
        // Advances the main looper's clock 2 s so that the swipe animation ends and onSwiped runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        List<DeviceIdentifier> saved = DeviceStorage.loadDevices(context);
        assertEquals(1, saved.size());
        assertNotEquals(deleted, saved.get(0).getId());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The examples in the decorations' and the swipe callback's comments. */
    @Test
    public void decorationsPaintTheirBounds() throws Exception {
        saveDevices(2);
        DeviceListActivity activity = launch(2);
        RecyclerView list = activity.findViewById(R.id.rv_devices);
        int width = list.getWidth();
        List<Rect> drawn = new ArrayList<>();
        // Records the bounds of drawRect and drawBitmap calls instead of painting, so the test can
        // compare rectangles.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                drawn.add(new Rect(rect));
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.add(new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(new Rect(dst));
            }
        };
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // Rows are laid out by hand at 0–100 and 100–200, so the expected numbers don't depend on
        // the real layout.
        first.layout(0, 0, width, 100);
        second.layout(0, 100, width, 200);
        ((RecyclerView.LayoutParams) second.getLayoutParams()).bottomMargin = 8;
        second.setTranslationY(-20.5f);
        new DividerDecoration(activity, R.drawable.divider).onDrawOver(canvas, list, null);
        // Second row: bottom 200 + margin 8 + translation −20.5 = 187.5, drawn from 188 to 189,
        // one pixel tall. It is the second rectangle recorded.
        assertEquals(new Rect(0, 188, width, 189), drawn.get(1));

        drawn.clear();
        first.setTranslationY(-30);
        second.setTranslationY(40);
        AnimationGapDecoration gap = new AnimationGapDecoration();
        gap.onDrawOver(canvas, list, null);
        // With both rows moved but no animation running, the decoration paints nothing.
        assertTrue("nothing is painted while no animation runs", drawn.isEmpty());
        ((SimpleItemAnimator) list.getItemAnimator()).animateRemove(list.getChildViewHolder(first));
        gap.onDrawOver(canvas, list, null);
        // Once a removal animation runs on the first row, the gap is painted from that row's moved
        // bottom, 100 − 30 = 70, to the second row's moved top, 100 + 40 = 140.
        assertEquals(new Rect(0, 70, width, 140), drawn.get(0));

        drawn.clear();
        first.layout(0, 0, 1080, 72);
        new SwipeToDeleteCallback(0, ItemTouchHelper.LEFT, activity, null).onChildDraw(canvas, list,
                list.getChildViewHolder(first), -300, 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        // Row 1080 wide and 72 tall, dX −300: the background runs from 1080 − 300 = 780 to 1080.
        // The 18 px icon sits (72 − 18) / 2 = 27 from the top and 27 from the right, ending at
        // 1053.
        assertEquals(Arrays.asList(new Rect(780, 0, 1080, 72), new Rect(1035, 27, 1053, 45)), drawn);
    }

    @Test
    public void menuMovesAboveSnackbarOnlyWhileTheyOverlap() throws Exception {
        View menu = launch(0).findViewById(R.id.fam_actions);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) menu.getLayoutParams();
        // At the top, the menu does not overlap a Snackbar at the bottom, so it must not shift.
        params.gravity = Gravity.TOP | Gravity.END;
        menu.requestLayout();
        Snackbar snackbar = Snackbar.make(menu, "message", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        // Lets the Snackbar's show animation and the menu's reaction finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, menu.getTranslationY(), 0);

        snackbar.dismiss();
        params.gravity = Gravity.BOTTOM | Gravity.END;
        menu.requestLayout();
        snackbar = Snackbar.make(menu, "message", Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // At the bottom they overlap, and the menu moves up by exactly the Snackbar's height.
        assertEquals(-snackbar.getView().getHeight(), menu.getTranslationY(), 0);
    }

    @Test
    public void fetcherReportsOnlyCompleteLatestBatch() throws Exception {
        List<String> calls = new ArrayList<>();
        DeviceFetcher fetcher = new DeviceFetcher(context, new DeviceFetcher.FetchCallback() {
            @Override
            public void onFetched(List<DeviceReading> found, List<DeviceIdentifier> missing) {
                calls.add("fetched " + found.size());
            }

            @Override
            public void onError(VolleyError error) {
                calls.add("error");
            }
        });
        // One reachable device and one on localhost port 1, which the test expects to fail.
        fetcher.fetchDevices(Arrays.asList(device("1001", "abc123"),
                new DeviceIdentifier(new Domain("localhost:1"), "1002", "def456")));
        waitFor(() -> calls.contains("error"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Only onError is reported. The sleep and the extra idle show that no onFetched follows
        // for the device that did answer.
        assertEquals(Arrays.asList("error"), calls);

        calls.clear();
        fetcher.fetchDevices(Arrays.asList(device("1001", "abc123"), device("1002", "def456")));
        // The second batch starts before the first answers, and only its result, one reading, is
        // reported; the first batch's result is dropped.
        fetcher.fetchDevices(Arrays.asList(device("1002", "def456")));
        waitFor(() -> !calls.isEmpty());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("fetched 1"), calls);
    }

}
