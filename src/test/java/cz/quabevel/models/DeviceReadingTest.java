/*
 * Checks how DeviceReading.fromJson turns one reply of the export service into a reading, and how
 * buildExportUrl forms the request address. reply() builds a complete reply that each test alters.
 * The teplota value becomes the first value and vlhkost the second, and the layout follows the
 * number of values. A missing or malformed required key makes fromJson return null rather than
 * throw.
 */
package cz.quabevel.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.quabevel.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceReadingTest {

    private static JSONObject reply() throws JSONException {
        return new JSONObject().put("teplota", 21.46).put("vlhkost", 55.0).put("cas", "2026-12-16 08:30:00")
                .put("umisteni", "Garden").put("nadpis", "Thermometer").put("domena", "teplomer.example.cz");
    }

    @Test
    public void fullReplyGivesTwoValues() throws Exception {
        DeviceReading reading = DeviceReading.fromJson(reply());
        // A delta of 0 requires the values exactly as sent, before any display rounding.
        assertArrayEquals(new double[] {21.46, 55.0}, reading.getValues(), 0);
        assertEquals(R.layout.item_device_two_value, reading.getLayoutRes());
        assertEquals("Thermometer", reading.getTitle());
        assertEquals("Garden", reading.getLocation());
        assertEquals("2026-12-16 08:30:00",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(reading.getTime()));
        assertEquals("http://teplomer.example.cz/", reading.getUrl().toString());
    }

    @Test
    public void replyWithoutHumidityGivesOneValue() throws Exception {
        JSONObject withoutHumidity = reply();
        withoutHumidity.remove("vlhkost");
        // An absent vlhkost key and one set to JSON null are treated alike.
        for (JSONObject json : new JSONObject[] {withoutHumidity, reply().put("vlhkost", JSONObject.NULL)}) {
            DeviceReading reading = DeviceReading.fromJson(json);
            assertArrayEquals(new double[] {21.46}, reading.getValues(), 0);
            assertEquals(R.layout.item_device_one_value, reading.getLayoutRes());
        }
    }

    @Test
    public void missingOrMalformedRequiredKeyGivesNull() throws Exception {
        JSONObject withoutTitle = reply();
        withoutTitle.remove("nadpis");
        assertNull(DeviceReading.fromJson(withoutTitle));
        // Each input breaks one required key: teplota is null, teplota is not a number, or cas
        // uses another date pattern.
        assertNull(DeviceReading.fromJson(reply().put("teplota", JSONObject.NULL)));
        assertNull(DeviceReading.fromJson(reply().put("teplota", "warm")));
        assertNull(DeviceReading.fromJson(reply().put("cas", "16.12.2026 08:30")));
    }

    @Test
    public void exportUrlCarriesDomainIdAndKey() {
        // Export requests use https, unlike the page URL, and carry the ID as id and the key as
        // export_key.
        assertEquals("https://teplomer.example.cz/vystup-json.php?id=1001&export_key=abc123",
                DeviceReading.buildExportUrl(new DeviceIdentifier(new Domain("teplomer.example.cz"), "1001", "abc123")));
    }

}
