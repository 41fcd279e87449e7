/*
 * Provides face authentication on top of a FaceManager obtained by reflection, gating each request
 * behind a system-integrity check and reporting events with BioAuthnEventReporter. canAuth,
 * hasEnrolledTemplates and isHardwareDetected share one pattern. A missing manager means
 * unsupported. Otherwise getFaceRecognitionCapability is tried, and the older isHardwareDetected
 * and hasEnrolledTemplates calls decide when it throws or returns null. getFaceModality caches
 * what initFaceModality computes on first use, and authenticate converts the caller's CryptoObject
 * and routes results through createAuthCallback.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;

import com.hihonor.android.facerecognition.FaceManager;
import com.huawei.android.hms.fido.bioauth.R;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.fido_bioauthn.BioAuthnEventReporter;
import com.huawei.hms.fido_bioauthn.BioAuthnEventType;
import com.huawei.hms.fido_bioauthn.ContextHolder;
import com.huawei.hms.support.log.HMSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class FaceAuthenticator extends BaseAuthenticator {

    private final Context context;

    private static final String TAG = "HonorFaceManager";

    private SysIntegrityChecker integrityChecker;

    private final FaceManager faceManager;

    /**
     * -1 marks "not computed"; initFaceModality returns 1, 2 or 3, so after the first call the
     * cached value is never recomputed.
     */
    private int faceModality = -1;

    FaceAuthenticator(Context context) {
        super(context);
        this.context = context;
        this.faceManager = getFaceManager(context);
    }

    /**
     * Loads the factory class by name and invokes its static getFaceManager. Each listed
     * reflection failure is logged and yields null, which every public method checks before using
     * the manager.
     */
    private static synchronized FaceManager getFaceManager(Context context) {
        FaceManager faceManager = null;
        try {
            Class<?> aClass = Class.forName("com.hihonor.android.facerecognition.FaceManagerFactory");
            Method method = aClass.getDeclaredMethod("getFaceManager", Context.class);
            faceManager = (FaceManager) method.invoke(null, context);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, " Throw exception: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.i(TAG, " Throw exception: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.i(TAG, " Throw exception: IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.i(TAG, " Throw exception: InvocationTargetException");
        }
        return faceManager;
    }

    @Override
    int getFaceModality() {
        HMSLog.i(TAG, " getFaceModality start.");
        // Computed lazily so the capability query runs only once per instance.
        if (faceModality < 0) {
            faceModality = initFaceModality();
        }
        HMSLog.i(TAG, " getFaceModality end.");
        return faceModality;
    }

    @Override
    int canAuth() {
        // Returns 1002 with no manager, 1 without support, 11 with nothing enrolled, else 0. A
        // capability object decides when present: isSupport true with isEnrolled false gives 11
        // without calling hasEnrolledTemplates.
        HMSLog.i(TAG, " canAuth start.");
        if (faceManager == null) {
            return 1002;
        }
        if (getFaceModality() == 0) {
            return 1;
        }
        FaceManager.FaceRecognitionCapability capability = null;
        try {
            // Throwable is caught so that Errors, not just exceptions, fall back to the older
            // hardware and enrollment checks.
            capability = faceManager.getFaceRecognitionCapability();
        } catch (Throwable e) {
            HMSLog.i(TAG, " getFaceRecognitionCapability not support.");
        }
        if (capability != null) {
            if (!capability.isSupport) {
                return 1;
            }
            if (!capability.isEnrolled) {
                return 11;
            }
        } else {
            if (!faceManager.isHardwareDetected()) {
                return 1;
            } else if (!faceManager.hasEnrolledTemplates()) {
                return 11;
            }
        }
        HMSLog.i(TAG, " canAuth end.");
        return 0;
    }

    @Override
    void authenticate(final CryptoObject crypto, final CancellationSignal cancel, final int flags,
            final BioAuthnCallback callback, final Handler handler) {
        HMSLog.i(TAG, " auth start.");
        // Reported directly on the calling thread, before any transaction is started.
        if (faceManager == null) {
            HMSLog.e(TAG, " auth failed. Device not support, or OS version too old.");
            callback.onAuthError(1002, context.getString(R.string.face_error_unsupported_os));
            return;
        }
        final String transactionId = BioAuthnEventReporter.startEvent(context, BioAuthnEventType.FACE);
        final long startTime = System.currentTimeMillis();
        // Created lazily on the first authenticate and then reused, using the context from
        // ContextHolder rather than the one passed to the constructor.
        if (integrityChecker == null) {
            integrityChecker = new SysIntegrityChecker(ContextHolder.getContext());
        }
        integrityChecker.sysIntegrity(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean isSafe) {
                BioAuthnEventReporter.reportSuccess(context, BioAuthnEventType.SYS_INTEGRITY, transactionId);
                HMSLog.i(TAG, " System integrity detect cost:" + (System.currentTimeMillis() - startTime));
                if (isSafe) {
                    // cancel, flags and handler pass through unchanged; toFaceCryptoObject gives
                    // null when the caller's crypto is null or holds nothing.
                    faceManager.authenticate(toFaceCryptoObject(crypto), cancel, flags, createAuthCallback(callback, transactionId), handler);
                } else {
                    HMSLog.e(TAG, " System integrity check failed. OS is not safe.");
                    callback.onAuthError(1001, context.getString(R.string.generic_error_sys_integrity_failed));
                    BioAuthnEventReporter.reportFailure(context, BioAuthnEventType.FACE, transactionId, 502001);
                }
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                HMSLog.i(TAG, " system integrity detect cost:" + (System.currentTimeMillis() - startTime));
                HMSLog.e(TAG, " System integrity detect error. " + e.getMessage());
                // Both reach the caller as 1003: an ApiException with its status code appended,
                // any other exception with its own message.
                if (e instanceof ApiException) {
                    callback.onAuthError(1003, context.getString(R.string.hms_framework_error) + ((ApiException) e).getStatusCode());
                } else {
                    callback.onAuthError(1003, context.getString(R.string.hms_framework_error) + e.getMessage());
                }
                BioAuthnEventReporter.reportFailure(context, BioAuthnEventType.FACE, transactionId, 502002);
            }
        }, transactionId);
    }

    @Override
    boolean hasEnrolledTemplates() {
        // Uses capability.isEnrolled only when the capability reports support; a null or
        // unsupported capability falls back to faceManager.hasEnrolledTemplates.
        HMSLog.i(TAG, " hasEnrolledTemplates start.");
        if (faceManager == null) {
            return false;
        }
        if (getFaceModality() == 0) {
            return false;
        }
        FaceManager.FaceRecognitionCapability capability = null;
        try {
            capability = faceManager.getFaceRecognitionCapability();
        } catch (Throwable e) {
            HMSLog.i(TAG, " getFaceRecognitionCapability not support.");
        }
        if (capability != null && capability.isSupport) {
            return capability.isEnrolled;
        } else {
            HMSLog.i(TAG, " hasEnrolledTemplates end.");
            return faceManager.hasEnrolledTemplates();
        }

    }

    @Override
    boolean isHardwareDetected() {
        // Any non-null capability decides through isSupport, so a false there is not re-checked
        // against faceManager.isHardwareDetected.
        HMSLog.i(TAG, " isHardwareDetected start.");
        if (faceManager == null) {
            return false;
        }
        if (getFaceModality() == 0) {
            return false;
        }
        FaceManager.FaceRecognitionCapability capability = null;
        try {
            capability = faceManager.getFaceRecognitionCapability();
        } catch (Throwable e) {
            HMSLog.i(TAG, " getFaceRecognitionCapability not support.");
        }
        if (capability != null) {
            return capability.isSupport;
        } else {
            HMSLog.i(TAG, " isHardwareDetected end.");
            return faceManager.isHardwareDetected();
        }
    }

    private int initFaceModality() {
        // A supporting capability gives 3 when is3D and 2 otherwise, and a null or unsupported
        // capability gives 1. Only when the query throws does the hardware check decide: 1 without
        // hardware, 3 with it.
        HMSLog.i(TAG, " initFaceModality start.");
        if (faceManager == null) {
            return 1;
        }
        FaceManager.FaceRecognitionCapability capability = null;
        try {
            capability = faceManager.getFaceRecognitionCapability();
            if (capability != null && capability.isSupport) {
                if (capability.is3D) {
                    return 3;
                } else {
                    return 2;
                }
            }
            return 1;
        } catch (Throwable e) {
            HMSLog.i(TAG, " getFaceRecognitionCapability not support.");
        }
        if (!faceManager.isHardwareDetected()) {
            return 1;
        }
        return 3;
    }

    /**
     * Forwards every event straight to the caller's callback. Errors report 522002 and rejected
     * faces 522001, while help messages are forwarded without a report.
     */
    private FaceManager.AuthenticationCallback createAuthCallback(final BioAuthnCallback callback, final String transactionId) {
        return new FaceManager.AuthenticationCallback() {
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                callback.onAuthError(errMsgId, errString);
                BioAuthnEventReporter.reportFailure(context, BioAuthnEventType.FACE, transactionId, 522002);
            }

            public void onAuthenticationFailed() {
                callback.onAuthFailed();
                BioAuthnEventReporter.reportFailure(context, BioAuthnEventType.FACE, transactionId, 522001);
            }

            public void onAuthenticationHelp(int msgId, CharSequence helpString) {
                callback.onAuthHelp(msgId, helpString);
            }

            public void onAuthenticationSucceeded(FaceManager.AuthenticationResult result) {
                // No crypto verification runs here; the framework's crypto object is converted
                // back and returned as is.
                callback.onAuthSucceeded(new BioAuthnResult(fromFaceCryptoObject(result.getCryptoObject())));
                BioAuthnEventReporter.reportSuccess(context, BioAuthnEventType.FACE, transactionId);
            }
        };
    }

    /**
     * Takes the first non-null of cipher, MAC and signature; returns null for null input or an
     * empty object.
     */
    private CryptoObject fromFaceCryptoObject(FaceManager.CryptoObject crypto) {
        if (crypto == null) {
            return null;
        }
        if (crypto.getCipher() != null) {
            return new CryptoObject(crypto.getCipher());
        } else if (crypto.getMac() != null) {
            return new CryptoObject(crypto.getMac());
        } else if (crypto.getSignature() != null) {
            return new CryptoObject(crypto.getSignature());
        }
        return null;
    }

    /**
     * Mirrors fromFaceCryptoObject in the other direction, so null input lets
     * faceManager.authenticate run without crypto.
     */
    private FaceManager.CryptoObject toFaceCryptoObject(CryptoObject crypto) {
        if (crypto == null) {
            return null;
        } else if (crypto.getCipher() != null) {
            return new FaceManager.CryptoObject(crypto.getCipher());
        } else if (crypto.getMac() != null) {
            return new FaceManager.CryptoObject(crypto.getMac());
        } else if (crypto.getSignature() != null) {
            return new FaceManager.CryptoObject(crypto.getSignature());
        }
        return null;
    }
}
