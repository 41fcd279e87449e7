/*
 * Receives the outcome of an authentication; the library's caller overrides the calls it needs.
 */
package com.huawei.hms.support.api.fido.bioauthn;

public abstract class BioAuthnCallback {
    public void onAuthError(int errMsgId, CharSequence errString) {
    }

    public void onAuthHelp(int helpMsgId, CharSequence helpString) {
    }

    public void onAuthSucceeded(BioAuthnResult result) {
    }

    public void onAuthFailed() {
    }
}
