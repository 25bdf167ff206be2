/*
 * Stand-in for the runtime's com.ibm.pkcs11.P11Key: a key held in a PKCS#11 token, a device that is
 * not rebuilt here. Nothing in this library makes one.
 */
package com.ibm.pkcs11;

import javax.crypto.SecretKey;

public interface P11Key extends SecretKey {

    /** Removes the key from its token. */
    void rm();
}
