/* Stand-in for the Open Measurement SDK (outside code, no registry serves it): only the members the renderer calls. */
package com.iab.omid.library.aurion11.adsession;

public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) { this.name = name; this.version = version; }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.isEmpty() || version == null || version.isEmpty()) {
            throw new IllegalArgumentException("Partner name and version must not be empty");
        }
        return new Partner(name, version);
    }

    public String getName() { return name; }

    public String getVersion() { return version; }
}
