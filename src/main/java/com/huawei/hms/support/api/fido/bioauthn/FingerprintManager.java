/*
 * The library's entry for fingerprint authentication: creates a FingerprintAuthenticator for the
 * caller's activity or fragment and hands each call on to it.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import android.app.Activity;
import android.app.Fragment;

import java.util.concurrent.Executor;

public class FingerprintManager {
    private final FingerprintAuthenticator authenticator;

    public FingerprintManager(Activity activity, Executor executor, BioAuthnCallback callback) {
        authenticator = new FingerprintAuthenticator(activity, executor, callback);
    }

    public FingerprintManager(Fragment fragment, Executor executor, BioAuthnCallback callback) {
        authenticator = new FingerprintAuthenticator(fragment, executor, callback);
    }

    public void authenticate() {
        authenticator.authenticate();
    }

    public void authenticateWithCrypto(CryptoObject crypto) {
        authenticator.authenticateWithCrypto(crypto);
    }

    public void cancelAuth() {
        authenticator.cancelAuth();
    }

    public int getFingerprintStatus() {
        return authenticator.getFingerprintStatus();
    }
}
