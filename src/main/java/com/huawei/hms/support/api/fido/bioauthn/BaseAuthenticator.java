/*
 * The face authenticators' common type: FaceManager picks one of them for the device and calls it
 * through these five methods.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;

abstract class BaseAuthenticator {
    BaseAuthenticator(Context context) {
    }

    abstract int canAuth();

    abstract boolean isHardwareDetected();

    abstract boolean hasEnrolledTemplates();

    abstract int getFaceModality();

    abstract void authenticate(CryptoObject crypto, CancellationSignal cancel, int flags, BioAuthnCallback callback,
            Handler handler);
}
