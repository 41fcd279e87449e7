/*
 * Stand-in for the Huawei face recognition framework's FaceManager, a part of the device that
 * can't be had here. Whoever runs the device sets its face state (a capability, or none, so that
 * the capability query throws as on older devices; hardware; enrolment) and presents a face to
 * the request in progress (a match, no match, or an error).
 */
package com.huawei.facerecognition;

import android.os.CancellationSignal;
import android.os.Handler;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class FaceManager {
    private FaceRecognitionCapability capability;
    private boolean hardwareDetected;
    private boolean enrolled;
    private CryptoObject pendingCrypto;
    private AuthenticationCallback pendingCallback;

    public FaceRecognitionCapability getFaceRecognitionCapability() {
        if (capability == null)
            throw new NoSuchMethodError("getFaceRecognitionCapability");
        return capability;
    }

    public boolean isHardwareDetected() {
        return hardwareDetected;
    }

    public boolean hasEnrolledTemplates() {
        return enrolled;
    }

    public void authenticate(CryptoObject crypto, CancellationSignal cancel, int flags,
            AuthenticationCallback callback, Handler handler) {
        pendingCrypto = crypto;
        pendingCallback = callback;
    }

    public void setFaceRecognitionCapability(FaceRecognitionCapability capability) {
        this.capability = capability;
    }

    public void setHardwareDetected(boolean hardwareDetected) {
        this.hardwareDetected = hardwareDetected;
    }

    public void setHasEnrolledTemplates(boolean enrolled) {
        this.enrolled = enrolled;
    }

    /** A face that matches an enrolled one ends the request in progress. */
    public void authenticationSucceeds() {
        AuthenticationCallback callback = pendingCallback;
        pendingCallback = null;
        callback.onAuthenticationSucceeded(new AuthenticationResult(pendingCrypto));
    }

    /** A face that matches none leaves the request running for another try. */
    public void authenticationFails() {
        pendingCallback.onAuthenticationFailed();
    }

    public void authenticationError(int errMsgId, CharSequence errString) {
        AuthenticationCallback callback = pendingCallback;
        pendingCallback = null;
        callback.onAuthenticationError(errMsgId, errString);
    }

    public static class FaceRecognitionCapability {
        public boolean isSupport;
        public boolean isEnrolled;
        public boolean is3D;

        public FaceRecognitionCapability(boolean isSupport, boolean isEnrolled, boolean is3D) {
            this.isSupport = isSupport;
            this.isEnrolled = isEnrolled;
            this.is3D = is3D;
        }
    }

    public static class CryptoObject {
        private final Object crypto;

        public CryptoObject(Cipher cipher) {
            crypto = cipher;
        }

        public CryptoObject(Mac mac) {
            crypto = mac;
        }

        public CryptoObject(Signature signature) {
            crypto = signature;
        }

        public Cipher getCipher() {
            return crypto instanceof Cipher ? (Cipher) crypto : null;
        }

        public Mac getMac() {
            return crypto instanceof Mac ? (Mac) crypto : null;
        }

        public Signature getSignature() {
            return crypto instanceof Signature ? (Signature) crypto : null;
        }
    }

    public static class AuthenticationResult {
        private final CryptoObject cryptoObject;

        public AuthenticationResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return cryptoObject;
        }
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }
}
