package support;

public final class SsidCodec {
    private SsidCodec() {
    }

    /** Drops one pair of surrounding double quotes, as Android stores SSIDs. */
    public static String stripQuotes(String ssid) {
        // The length check keeps a lone quote as it is. "\"Home\"" becomes "Home", "\"\"" becomes
        // "", and only one pair is removed.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
