/*
 * The README's start command: runs the app in Robolectric, its host here, as a user would. Starts
 * the stand-in export service (stubs/) on -Dstub.port (8443), launches SplashActivity, enters each
 * device of -Ddevices ("domain,id,key" separated by spaces) in the add-device dialog, then prints
 * the rows and any Snackbar on the screen and saves a screenshot to target/screen.png.
 */
package cz.quabevel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.quabevel.activities.DeviceListActivity;
import cz.quabevel.activities.DeviceListActivityTest;
import cz.quabevel.stubs.ExportServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics, so that the screenshot holds what the views actually draw; it runs as a JUnit
 * test under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Gives pending replies 2 s to arrive. waitFor runs the main looper every 20 ms until the
     * deadline passes, well within its own 10 s limit.
     */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        ServerTestBase.waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Collects the text of each TextView under view, depth first in child order, each followed by
     * " | "; other non-group views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    @Test
    public void run() throws Exception {
        // The port comes from -Dstub.port, else 8443. The server is stopped in finally, so the
        // port is released even when a step throws.
        ExportServer server = new ExportServer(Integer.getInteger("stub.port", 8443));
        try {
            // launch(0) waits for zero rows, so no devices may be stored before the run.
            DeviceListActivity activity = DeviceListActivityTest.launch(0);
            for (String device : System.getProperty("devices", "").trim().split("\\s+")) {
                // Appending ",," and splitting with limit −1 keeps missing trailing fields as
                // empty strings. For example, "host,1001" becomes ["host", "1001", "", ""], so
                // fields[2] always exists.
                String[] fields = (device + ",,").split(",", -1);
                DeviceListActivityTest.addDevice(activity, fields[0], fields[1], fields[2]);
                // Lets the device check and the refetch answer before the next device is entered.
                settle();
            }
            RecyclerView list = activity.findViewById(R.id.rv_devices);
            // Only rows currently laid out as children are printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row: " + texts(list.getChildAt(i)));
            }
            View snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
            // isShown is also false when any ancestor is hidden.
            if (snackbar != null && snackbar.isShown()) {
                System.out.println("Snackbar: " + texts(snackbar));
            }
            screenshot(activity, "target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The activity must already be laid out, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it;
        // for PNG the quality argument has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

}
