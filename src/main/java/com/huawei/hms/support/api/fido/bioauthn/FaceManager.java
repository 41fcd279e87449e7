/*
 * The library's entry for face authentication: uses the Huawei face framework where the device
 * gives its manager and the Honor one otherwise, and hands each call on to that authenticator.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;

import com.huawei.hms.fido_bioauthn.ContextHolder;

public class FaceManager {
    private final BaseAuthenticator authenticator;

    public FaceManager(Context context) {
        ContextHolder.setContext(context.getApplicationContext());
        BaseAuthenticator huawei = new HuaweiFaceAuthenticator(context);
        // canAuth gives 1002 only when the framework gave no manager.
        authenticator = huawei.canAuth() != 1002 ? huawei : new FaceAuthenticator(context);
    }

    public int canAuth() {
        return authenticator.canAuth();
    }

    public boolean isHardwareDetected() {
        return authenticator.isHardwareDetected();
    }

    public boolean hasEnrolledTemplates() {
        return authenticator.hasEnrolledTemplates();
    }

    public int getFaceModality() {
        return authenticator.getFaceModality();
    }

    public void authenticate(CryptoObject crypto, CancellationSignal cancel, int flags, BioAuthnCallback callback,
            Handler handler) {
        authenticator.authenticate(crypto, cancel, flags, callback, handler);
    }
}
