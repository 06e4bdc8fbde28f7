package cz.quabevel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cz.quabevel.models.DeviceIdentifier;
import cz.quabevel.models.Domain;
import cz.quabevel.stubs.ExportServer;
import cz.quabevel.util.DeviceStorage;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the stand-in export service for each test (stubs/devices.txt: 1001 has two values, 1002
 * one, 1003 no reading).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected Application context;
    protected ExportServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ExportServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected DeviceIdentifier device(String id, String key) {
        return new DeviceIdentifier(new Domain("localhost:" + server.getPort()), id, key);
    }

    /** Saves the first devices of stubs/devices.txt as the app's list. */
    protected void saveDevices(int count) {
        DeviceStorage.saveDevices(context, Arrays.asList(device("1001", "abc123"), device("1002", "def456"),
                device("1003", "ghi789")).subList(0, count));
    }

    /**
     * Runs the main looper, where Volley hands its replies, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

}
