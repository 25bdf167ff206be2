/*
 * Loads classes by name, so their static initializers run. Seven classes are expected to load.
 * AppInputStream and DhKeyExchange are expected to fail in initialization, with an
 * IllegalArgumentException and a NumberFormatException as their causes.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** With the hidden strings empty, the classes load but for the two that README names. */
class ClassLoadingTest {

    @Test
    void classesLoadWithEmptyStringTables() {
        for (String name : new String[] {"ByteBufferArray", "CipherBox", "OutputRecord", "SSLEngineOutputRecord",
                "util.CertChainValidator", "util.ChainValidationException", "util.PkixChainBuilder"}) {
            assertDoesNotThrow(() -> Class.forName("com.ibm.jsse2." + name), name);
        }
        assertEquals(IllegalArgumentException.class, loadFailure("AppInputStream").getClass());
        assertEquals(NumberFormatException.class, loadFailure("DhKeyExchange").getClass());
    }

    private static Throwable loadFailure(String name) {
        // Class.forName initializes the class, so an initializer failure arrives as an
        // ExceptionInInitializerError, whose cause is returned.
        return assertThrows(ExceptionInInitializerError.class, () -> Class.forName("com.ibm.jsse2." + name))
                .getCause();
    }
}
