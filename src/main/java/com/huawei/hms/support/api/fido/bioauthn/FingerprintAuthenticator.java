/*
 * Runs fingerprint authentication through the Android FingerprintManager, but only after an
 * asynchronous system-integrity check passes, and reports each step through BioAuthnEventReporter.
 * Both authenticate and authenticateWithCrypto first turn getFingerprintStatus into an error via
 * checkAvailable. They then start a reporting transaction and let SysIntegrityChecker decide
 * whether the sensor is started. The outcome arrives in the callback built by createAuthCallback,
 * which reads the useCrypto flag in AuthContext to choose how a success is verified. All instances
 * share one static CancellationSignal, so cancelAuth or a new request stops whichever request is
 * running.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.huawei.android.hms.fido.bioauth.R;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.fido_bioauthn.BioAuthnEventReporter;
import com.huawei.hms.fido_bioauthn.BioAuthnEventType;
import com.huawei.hms.support.log.HMSLog;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

final class FingerprintAuthenticator {

    /**
     * May be null when the service is absent; getFingerprintStatus turns that into status 1004, so
     * checkAvailable stops both authenticate paths before this field is dereferenced.
     */
    private final FingerprintManager fingerprintManager;

    private static final String TAG = com.huawei.hms.support.api.fido.bioauthn.FingerprintManager.class.getName();

    /**
     * Built from the activity itself in both constructors, while AuthContext keeps only the
     * application context.
     */
    private SysIntegrityChecker integrityChecker = null;

    private Executor executor;

    /**
     * Each authenticate call replaces it with a fresh value from startEvent; the integrity
     * listeners read the local copy taken then, so a later call does not change their reports.
     */
    private String transactionId;

    /**
     * Static, so every instance shares one signal; volatile so the signal swapped in by
     * resetCancelSignal is seen by cancelAuth on another thread.
     */
    private static volatile CancellationSignal cancelSignal = new CancellationSignal();

    private AuthContext authContext;

    FingerprintAuthenticator(Activity activity, Executor executor, BioAuthnCallback callback) {
        authContext = new AuthContext(activity.getApplicationContext(), callback);
        fingerprintManager = (FingerprintManager) authContext.context.getSystemService(Context.FINGERPRINT_SERVICE);
        integrityChecker = new SysIntegrityChecker(activity);
        this.executor = executor;
    }

    /**
     * fragment.getActivity() must be non-null here, or getApplicationContext fails before any
     * field is set.
     */
    FingerprintAuthenticator(Fragment fragment, Executor executor, BioAuthnCallback callback) {
        final Activity activity = fragment.getActivity();
        authContext = new AuthContext(activity.getApplicationContext(), callback);
        fingerprintManager = (FingerprintManager) authContext.context.getSystemService(Context.FINGERPRINT_SERVICE);
        integrityChecker = new SysIntegrityChecker(activity);
        this.executor = executor;
    }

    /**
     * A cancelled CancellationSignal stays cancelled, so the old one is cancelled (ending any
     * request still bound to it) and a new one is created for the next framework call.
     */
    private static void resetCancelSignal() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        cancelSignal = new CancellationSignal();
    }

    /**
     * @return  true  if authentication can go on
     *          false   if an error was found and reported to the callback
     */
    private boolean checkAvailable() {
        // Any status other than 11, 1004 and 1, including 0 from a ready sensor, counts as
        // available. For example, hardware with no enrolled finger gives 11, so the callback
        // receives 11 with the no-fingerprints message and the method returns false.
        String errorMsg = "";
        int errStatus = this.getFingerprintStatus();
        boolean available = false;
        switch (errStatus) {
            case 11:
                errorMsg = authContext.getString(R.string.error_no_fingerprints);
                break;
            case 1004:
                errorMsg = authContext.getString(R.string.error_unsupported_os_ver);
                break;
            case 1:
                errorMsg = authContext.getString(R.string.error_hw_unavailable);
                break;
            default:
                available = true;
                break;
        }
        if (!available) {
            // The error goes out through the executor, not on the calling thread.
            notifyError(errStatus, errorMsg);
        }
        return available;
    }

    /**
     * Operation of this API is asynchronous. onAuthError or onAuthSucceeded in {@link BioAuthnCallback}
     * will be invoked to get operation result.
     */
    void authenticate() {
        // Returns before a reporting transaction is opened, so unavailable hardware produces no
        // event.
        if (!checkAvailable()) {
            return;
        }
        // Captured for the elapsed time that both integrity listeners log.
        final long startTime = System.currentTimeMillis();
        final String transactionId = this.transactionId = BioAuthnEventReporter.startEvent(authContext.context, BioAuthnEventType.FINGER_PRINT);
        // Reset when the request starts, so a cancelAuth made while the integrity check runs
        // cancels the very signal that the sensor is then started with.
        resetCancelSignal();
        final CancellationSignal signal = cancelSignal;
        OnSuccessListener<Boolean> integritySuccessListener = new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean isSafe) {
                BioAuthnEventReporter.reportSuccess(authContext.context, BioAuthnEventType.SYS_INTEGRITY, transactionId);
                HMSLog.i(TAG, "System integrity detect cost:" + (System.currentTimeMillis() - startTime));
                HMSLog.i(TAG, "System integrity detect result: " + isSafe);
                if (isSafe) {
                    // A cipher for hw_fingerprint_key binds the request to it and sets useCrypto,
                    // so the success callback will test that cipher with verifyCrypto; without a
                    // cipher, the sensor runs with no crypto object.
                    Cipher cipher = CryptoKeyManager.getInstance().getCipher("hw_fingerprint_key");
                    if (cipher != null) {
                        CryptoObject crypto = new CryptoObject(cipher);
                        authContext.useCrypto = true;
                        // Flags 0 and a null handler leave callback delivery to the framework's
                        // default looper.
                        fingerprintManager.authenticate(toFrameworkCrypto(crypto), signal, 0,
                            createAuthCallback(authContext.callback, transactionId), null);
                    } else {
                        authContext.useCrypto = false;
                        fingerprintManager.authenticate(null, signal, 0, createAuthCallback(authContext.callback, transactionId), null);
                    }
                } else {
                    HMSLog.e(TAG, "System integrity detect failed. OS is not safe.");
                    // Goes out through notifyError on the executor, whereas sensor results reach
                    // the callback directly.
                    notifyError(1001, authContext.getString(R.string.generic_error_sys_integrity_failed));
                    BioAuthnEventReporter.reportFailure(authContext.context, BioAuthnEventType.FINGER_PRINT, transactionId, 502001);
                }
            }
        };
        OnFailureListener integrityFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                HMSLog.i(TAG, "System integrity detect cost:" + (System.currentTimeMillis() - startTime));
                HMSLog.e(TAG, "System integrity detect error. " + e.getMessage());
                // Both reach the caller as 1003: an ApiException with its status code appended to
                // the message, any other exception with its own message.
                if (e instanceof ApiException) {
                    notifyError(1003, authContext.context.getString(R.string.hms_framework_error) + ((ApiException) e).getStatusCode());
                } else {
                    notifyError(1003, authContext.context.getString(R.string.hms_framework_error) + e.getMessage());
                }
                BioAuthnEventReporter.reportFailure(authContext.context, BioAuthnEventType.FINGER_PRINT, transactionId, 502002);
            }
        };
        // Returns at once; the sensor starts only when the success listener runs.
        integrityChecker.sysIntegrity(integritySuccessListener, integrityFailureListener, transactionId);

    }

    /**
     * Cancels the shared static signal, which stops the current request of any instance; with
     * nothing running, it only marks the signal, and the next authentication replaces it.
     */
    void cancelAuth() {
        HMSLog.i(TAG, "call cancelAuth.");
        cancelSignal.cancel();
    }

    /**
     * Follows the same availability, integrity and authenticate path as authenticate, but with the
     * caller's crypto object. useCrypto stays false, so a success returns the framework's crypto
     * object in BioAuthnResult instead of running verifyCrypto.
     */
    void authenticateWithCrypto(final CryptoObject crypto) {
        if (!checkAvailable()) {
            return;
        }
        final long startTime = System.currentTimeMillis();
        final String transactionId = this.transactionId = BioAuthnEventReporter.startEvent(authContext.context, BioAuthnEventType.FINGER_PRINT);
        // Reset when the request starts, so a cancelAuth made while the integrity check runs
        // cancels the very signal that the sensor is then started with.
        resetCancelSignal();
        final CancellationSignal signal = cancelSignal;
        OnSuccessListener<Boolean> integritySuccessListener = new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean isSafe) {
                BioAuthnEventReporter.reportSuccess(authContext.context, BioAuthnEventType.SYS_INTEGRITY, transactionId);
                HMSLog.i(TAG, "System integrity detect cost:" + (System.currentTimeMillis() - startTime));
                HMSLog.i(TAG, "System integrity detect result: " + isSafe);
                if (isSafe) {
                    authContext.useCrypto = false;
                    fingerprintManager.authenticate(toFrameworkCrypto(crypto), signal, 0,
                        createAuthCallback(authContext.callback, transactionId), null);
                } else {
                    HMSLog.e(TAG, "System integrity check failed. OS is not safe.");
                    notifyError(1001, authContext.context.getString(R.string.generic_error_sys_integrity_failed));
                    BioAuthnEventReporter.reportFailure(authContext.context, BioAuthnEventType.FINGER_PRINT, transactionId, 502001);
                }
            }
        };
        OnFailureListener integrityFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                HMSLog.i(TAG, "System integrity detect cost:" + (System.currentTimeMillis() - startTime));
                HMSLog.e(TAG, "System integrity invocation error. " + e.getMessage());
                if (e instanceof ApiException) {
                    notifyError(1003, authContext.context.getString(R.string.hms_framework_error) + ((ApiException) e).getStatusCode());
                } else {
                    notifyError(1003, authContext.context.getString(R.string.hms_framework_error) + e.getMessage());
                }
                BioAuthnEventReporter.reportFailure(authContext.context, BioAuthnEventType.FINGER_PRINT, transactionId, 502002);
            }
        };
        integrityChecker.sysIntegrity(integritySuccessListener, integrityFailureListener, transactionId);

    }

    /**
     * Checks service, then hardware, then enrollment, and returns the first failure: 1004, 1 or
     * 11, else 0.
     */
    int getFingerprintStatus() {
        if (fingerprintManager == null) {
            return 1004;
        }
        if (!fingerprintManager.isHardwareDetected()) {
            return 1;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            return 11;
        }
        return 0;
    }

    /**
     * Runs onAuthError on the caller's executor; used for errors found before the sensor starts.
     */
    private void notifyError(final int errCode, final CharSequence errorMsg) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                authContext.callback.onAuthError(errCode, errorMsg);
            }
        });
    }

    /**
     * transactionId is captured as a parameter, so every report from this callback carries the id
     * of the run that created it.
     */
    private FingerprintManager.AuthenticationCallback createAuthCallback(final BioAuthnCallback callback, final String transactionId) {
        return new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                HMSLog.e(TAG, "fingerprint authentication error.");
                // Sensor errors and rejections go to the callback directly on the framework's
                // callback thread, not through the executor.
                callback.onAuthError(errMsgId, errString);
                BioAuthnEventReporter.reportFailure(authContext.context, BioAuthnEventType.FINGER_PRINT, transactionId, 512003);
            }

            @Override
            public void onAuthenticationFailed() {
                HMSLog.e(TAG, "fingerprint authentication failed.");
                callback.onAuthFailed();
                BioAuthnEventReporter.reportFailure(authContext.context, BioAuthnEventType.FINGER_PRINT, transactionId, 512002);
            }

            @Override
            public void onAuthenticationHelp(int msgId, CharSequence helpString) {
                HMSLog.e(TAG, "fingerprint authentication onAuthenticationHelp.");
                callback.onAuthHelp(msgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // Without app crypto, the framework's crypto object (possibly null) is converted
                // back and handed over. With app crypto, the result carries null once verifyCrypto
                // passes, and a failed check becomes error 1002.
                if (!authContext.useCrypto) {
                    HMSLog.i(TAG, "No need verify with crypto.");
                    callback.onAuthSucceeded(new BioAuthnResult(fromFrameworkCrypto(result.getCryptoObject())));
                    BioAuthnEventReporter.reportSuccess(authContext.context, BioAuthnEventType.FINGER_PRINT, transactionId);
                } else if (verifyCrypto(result)) {
                    HMSLog.i(TAG, "Verify with crypto succeeded.");
                    callback.onAuthSucceeded(new BioAuthnResult(null));
                    BioAuthnEventReporter.reportSuccess(authContext.context, BioAuthnEventType.FINGER_PRINT, transactionId);
                } else {
                    HMSLog.e(TAG, "Verify with crypto failed.");
                    callback.onAuthError(1002, authContext.getString(R.string.generic_error_crypto_verify_failed));
                    BioAuthnEventReporter.reportFailure(authContext.context, BioAuthnEventType.FINGER_PRINT, transactionId, 512001);
                }
            }
        };
    }

    /**
     * Treats a working cipher as proof that the fingerprint unlocked the key: doFinal runs on the
     * UTF-8 bytes of hw_fingerprint_key, and any security or encoding exception means failure. A
     * missing crypto object or cipher also fails.
     */
    private static boolean verifyCrypto(FingerprintManager.AuthenticationResult result) {
        if (result.getCryptoObject() == null || result.getCryptoObject().getCipher() == null) {
            HMSLog.e(TAG, "Verify with crypto failed due to no crypto presented in BioAuthnResult.");
            return false;
        }

        Cipher cipher = result.getCryptoObject().getCipher();
        try {
            cipher.doFinal("hw_fingerprint_key".getBytes("UTF-8"));
        } catch (GeneralSecurityException | UnsupportedEncodingException ex) {
            HMSLog.e(TAG, "Verify with crypto failed due to encrypt error. " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Picks the first non-null of cipher, MAC and signature; gives null when the input is null or
     * holds none.
     */
    private CryptoObject fromFrameworkCrypto(FingerprintManager.CryptoObject crypto) {
        if (crypto == null) {
            return null;
        } else if (crypto.getCipher() != null) {
            return new CryptoObject(crypto.getCipher());
        } else if (crypto.getMac() != null) {
            return new CryptoObject(crypto.getMac());
        } else if (crypto.getSignature() != null) {
            return new CryptoObject(crypto.getSignature());
        }
        return null;
    }

    /**
     * Uses the same cipher, MAC, signature order in the other direction; null input gives null, so
     * the sensor runs without crypto.
     */
    private FingerprintManager.CryptoObject toFrameworkCrypto(CryptoObject crypto) {
        if (crypto == null) {
            return null;
        } else if (crypto.getCipher() != null) {
            return new FingerprintManager.CryptoObject(crypto.getCipher());
        } else if (crypto.getMac() != null) {
            return new FingerprintManager.CryptoObject(crypto.getMac());
        } else if (crypto.getSignature() != null) {
            return new FingerprintManager.CryptoObject(crypto.getSignature());
        }
        return new FingerprintManager.CryptoObject(crypto.getCipher());
    }

    /**
     * Bundles the application context, the caller's callback and useCrypto; useCrypto is written
     * before each framework authenticate and read in onAuthenticationSucceeded.
     */
    private static final class AuthContext {
        private final Context context;

        private final BioAuthnCallback callback;

        private boolean useCrypto;

        AuthContext(Context context, BioAuthnCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        String getString(int id) {
            return this.context.getString(id);
        }
    }
}
