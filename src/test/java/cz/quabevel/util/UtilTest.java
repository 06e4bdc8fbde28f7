/*
 * Tests the helpers in cz.quabevel.util against the Robolectric application context. They cover
 * the messages of DeviceValidator.validateInput, the wording of TimeFormatter.formatTimestamp and
 * a DeviceStorage save-and-load round trip.
 */
package cz.quabevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.format.DateUtils;

import cz.quabevel.models.DeviceIdentifier;
import cz.quabevel.models.Domain;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void validateInputChecksIdBeforeKey() {
        assertEquals("Device ID must not be empty", DeviceValidator.validateInput(context, "", "abc123"));
        // Both fields are bad here, yet the ID message wins, so the key is checked only after the
        // ID passes; a letter is not allowed in an ID.
        assertEquals("Device ID contains illegal characters", DeviceValidator.validateInput(context, "12a4", ""));
        assertEquals("Export key must not be empty", DeviceValidator.validateInput(context, "1234", ""));
        // The key accepts letters of either case and digits, but not a hyphen.
        assertEquals("Export key contains illegal characters", DeviceValidator.validateInput(context, "1234", "ab-c"));
        assertNull(DeviceValidator.validateInput(context, "1234", "abC123"));
    }

    @Test
    public void timestampIsJustNowUnderAMinute() {
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Date recent = new Date(System.currentTimeMillis() - 10 * 1000);
        // Ten seconds is under a minute, so the text is Just now, followed by the clock time in
        // parentheses.
        assertEquals("Just now (" + clock.format(recent) + ")", TimeFormatter.formatTimestamp(context, recent));
        Date older = new Date(System.currentTimeMillis() - 5 * 60 * 1000);
        // At five minutes the text falls back to DateUtils' relative span, followed by the same
        // clock suffix.
        assertEquals(DateUtils.getRelativeTimeSpanString(older.getTime()) + " (" + clock.format(older) + ")",
                TimeFormatter.formatTimestamp(context, older));
    }

    @Test
    public void storedDevicesLoadBack() {
        // A fresh test application has no stored devices, and loading gives an empty list, not
        // null.
        assertTrue(DeviceStorage.loadDevices(context).isEmpty());
        DeviceStorage.saveDevices(context, Arrays.asList(new DeviceIdentifier(new Domain("localhost:8443"), "2", "k2")));
        DeviceIdentifier loaded = DeviceStorage.loadDevices(context).get(0);
        // Domain, ID and key all come back unchanged.
        assertEquals("localhost:8443 2 k2", loaded.getDomain().getDomain() + " " + loaded.getId() + " " + loaded.getKey());
    }

}
