package com.calvabex.utils;

/**
 * The CCPA signals sent with ad requests, from the stored CCPA state.
 */
public class CCPAHelper {

    public static class Settings {
        /** Google's restricted data processing flag: 1 = restrict. */
        public int rdpValue;
        /** IAB US Privacy String: version, notice given, opted out of sale, LSPA covered. */
        public String iabValue;
    }

    /**
     * Null unless CCPA applies (enabled for the paper and the device detected in California).
     * Then notice is given ("Y"); a user who has not accepted is opted out of sale ("Y", rdp 1),
     * one who has is not ("N", rdp 0); the app is not under the LSPA ("N"): "1YYN" or "1YNN".
     */
    public static Settings getSettings() {
        if (!AppConfig.isCCPAEnabled() || !UserPrefs.isCCPADeviceInCA()) {
            return null;
        }
        boolean optedOut = !UserPrefs.isCCPAAccpeted();
        Settings settings = new Settings();
        settings.rdpValue = optedOut ? 1 : 0;
        settings.iabValue = "1Y" + (optedOut ? "Y" : "N") + "N";
        return settings;
    }
}
