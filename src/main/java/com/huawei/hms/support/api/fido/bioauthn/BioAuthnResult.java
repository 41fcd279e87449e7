/*
 * A successful authentication: the crypto object it was bound to, or null.
 */
package com.huawei.hms.support.api.fido.bioauthn;

public class BioAuthnResult {
    private final CryptoObject cryptoObject;

    public BioAuthnResult(CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public CryptoObject getCryptoObject() {
        return cryptoObject;
    }
}
