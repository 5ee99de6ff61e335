/* Stand-in for the mediation SDK (outside code, not served by any registry): only the members the project's files call. */
package com.drateno.mas;

public final class Yodo1Mas {
    private Yodo1Mas() {}

    /** The ad formats the mediation SDK serves; the placement "default" stands for the format's own placement. */
    public enum AdType {
        Interstitial("interstitial"),
        Reward("reward");

        private final String name;

        AdType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getDefaultPlacement() {
            return name + "_default";
        }
    }
}
