/*
 * Holds one device's latest reading, parsed from a JSON export reply, and decides how it is shown.
 * fromJson reads temperature, optional humidity, timestamp, location, title and domain from the
 * reply. buildExportUrl forms the address that DeviceFetcher and DeviceValidator request, and the
 * fetcher attaches the identifier after parsing. Whether humidity is present selects both the item
 * layout and how many values getValues returns.
 */
package cz.quabevel.models;

import cz.quabevel.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceReading {

    private String title;
    private String location;
    private Date time;
    private URL url;

    private Double temperature = null;
    /**
     * Stays null when the reply's humidity key is null or absent, and that null is what switches
     * the item to the one-value layout.
     */
    private Double humidity = null;

    private DeviceIdentifier identifier;

    protected DeviceReading(String title, String location, Date time, URL url) {
        this.title = title;
        this.location = location;
        this.time = time;
        this.url = url;
    }

    /**
     * Returns null instead of throwing when a required key is missing or has the wrong type, the
     * timestamp does not match the pattern, or the URL cannot be built, so callers must treat null
     * as an unusable reply.
     */
    public static DeviceReading fromJson(JSONObject json) {
        Double temperature;
        Double humidity;
        Date time;
        String location;
        String title;
        URL url;
        try {
            temperature = json.getDouble("teplota");
            if (!json.isNull("vlhkost")) {
                humidity = json.getDouble("vlhkost");
            } else {
                humidity = null;
            }
            String dateString = json.getString("cas");
            location = json.getString("umisteni");
            title = json.getString("nadpis");
            // The pattern has no zone, so the text is read in the device's default time zone;
            // Locale.ENGLISH keeps parsing independent of the user's locale.
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateString);
            url = new URL("http", json.getString("domena"), "/");
        } catch (JSONException | ParseException | MalformedURLException e) {
            return null;
        }
        DeviceReading r = new DeviceReading(title, location, time, url);
        r.temperature = temperature;
        r.humidity = humidity;
        return r;
    }

    public static String buildExportUrl(DeviceIdentifier identifier) {
        return "https://" + identifier.getDomain().getDomain() + "/vystup-json.php?id="
                + identifier.getId() + "&export_key=" + identifier.getKey();
    }

    public int getLayoutRes() {
        if (humidity == null) {
            return R.layout.item_device_one_value;
        } else {
            return R.layout.item_device_two_value;
        }
    }

    /**
     * The order is fixed, temperature first and then humidity, so an array of length one means a
     * temperature-only device.
     */
    public double[] getValues() {
        if (humidity == null) {
            return new double[] {temperature};
        } else {
            return new double[] {temperature, humidity};
        }
    }

    public DeviceIdentifier getIdentifier() {

        return identifier;
    }

    public void setIdentifier(DeviceIdentifier identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public Date getTime() {
        return time;
    }

    public URL getUrl() {
        return url;
    }

}
