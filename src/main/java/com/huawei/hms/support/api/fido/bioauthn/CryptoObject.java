/*
 * Wraps the one crypto primitive, a Cipher, a Mac or a Signature, that an authentication is bound
 * to; the other two getters give null.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class CryptoObject {
    private final Cipher cipher;

    private final Mac mac;

    private final Signature signature;

    public CryptoObject(Cipher cipher) {
        this(cipher, null, null);
    }

    public CryptoObject(Mac mac) {
        this(null, mac, null);
    }

    public CryptoObject(Signature signature) {
        this(null, null, signature);
    }

    private CryptoObject(Cipher cipher, Mac mac, Signature signature) {
        this.cipher = cipher;
        this.mac = mac;
        this.signature = signature;
    }

    public Cipher getCipher() {
        return cipher;
    }

    public Mac getMac() {
        return mac;
    }

    public Signature getSignature() {
        return signature;
    }
}
