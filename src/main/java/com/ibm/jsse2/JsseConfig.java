/*
 * Reads two integer system properties on each call through Integer.getInteger, which falls back to
 * 0 when a property is unset or is not a decimal integer.
 */
package com.ibm.jsse2;

/**
 * Settings of the provider, read from system properties.
 */
final class JsseConfig {

    private JsseConfig() {
    }

    /** {@code com.ibm.jsse2.dhGroupMode}: 1 picks the alternative Diffie-Hellman group; 0 when unset. */
    static int getDhGroupMode() {
        return Integer.getInteger("com.ibm.jsse2.dhGroupMode", 0);
    }

    /** {@code com.ibm.jsse2.dhGroupOverride}: not 0 picks the alternative Diffie-Hellman group; 0 when unset. */
    static int getDhGroupOverride() {
        return Integer.getInteger("com.ibm.jsse2.dhGroupOverride", 0);
    }
}
