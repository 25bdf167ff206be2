/*
 * Reads javax.net.debug afresh on every call, so a change to the property takes effect at once.
 */
package com.ibm.jsse2;

/**
 * Debug output switch, driven by the system property {@code javax.net.debug}.
 */
public final class Debug {

    private static final String PROPERTY = "javax.net.debug";

    private Debug() {
    }

    /**
     * An instance when {@code javax.net.debug} is set, null when it is not.
     */
    public static Debug getInstance(String component) {
        // The component does not change the answer; any set value yields an instance.
        return System.getProperty(PROPERTY) == null ? null : new Debug();
    }

    /**
     * True when {@code javax.net.debug} names the option, or {@code all}.
     */
    public static boolean isOn(String option) {
        String value = System.getProperty(PROPERTY);
        if (value == null) {
            return false;
        }
        // Options are split on whitespace, commas and colons and matched ignoring case; for
        // example, "ssl,Record" turns on record but not handshake.
        for (String named : value.split("[\\s,:]+")) {
            if (named.equalsIgnoreCase("all") || named.equalsIgnoreCase(option)) {
                return true;
            }
        }
        return false;
    }
}
