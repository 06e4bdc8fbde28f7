package cz.quabevel.models;

/**
 * The host (with an optional port) of the export service, as the user typed it.
 */
public class Domain {

    private String domain;

    public Domain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

}
