package cz.quabevel.models;

/**
 * What the user enters to add a device: the service's domain, the device ID and its export key.
 * Stored as JSON by Gson.
 */
public class DeviceIdentifier {

    private Domain domain;
    private String id;
    private String key;

    public DeviceIdentifier(Domain domain, String id, String key) {
        this.domain = domain;
        this.id = id;
        this.key = key;
    }

    public Domain getDomain() {
        return domain;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

}
