/*
 * Provides face authentication through a vendor FaceManager that is obtained by reflection, so the
 * field is null on devices without that factory. Support, enrollment and readiness checks prefer
 * the FaceRecognitionCapability query and fall back to the older hardware and template calls when
 * that query throws or returns nothing. The face modality is computed once and cached in a field.
 * authenticate first runs an asynchronous system integrity check and starts the face scan only
 * when that check reports true. Every outcome reaches the caller's BioAuthnCallback, and each
 * result is reported under one trace id.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;

import com.huawei.android.hms.fido.bioauth.R;
import com.huawei.facerecognition.FaceManager;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.fido_bioauthn.BioAuthnEventReporter;
import com.huawei.hms.fido_bioauthn.BioAuthnEventType;
import com.huawei.hms.fido_bioauthn.ContextHolder;
import com.huawei.hms.support.log.HMSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Facial authentication module
 *
 */
final class HuaweiFaceAuthenticator extends BaseAuthenticator {
    private static final String TAG = "HuaweiFaceManager";

    /**
     * The context passed at construction; it is used for resource strings and event reports.
     */
    private final Context appContext;
    private final FaceManager faceManager;
    /**
     * Created on the first authenticate call and reused by later calls on the same instance.
     */
    private SysIntegrityChecker integrityChecker;

    HuaweiFaceAuthenticator(Context context) {
        super(context);
        this.appContext = context;
        this.faceManager = createFaceManager(context);
    }

    /**
     * A negative value means not yet computed; getFaceModality fills it once from
     * initFaceModality.
     */
    private int faceModality = -1;
    /**
     * Derives the modality from the capability query: 1 if there is no manager or support, 3 if
     * the capability is 3D, and 2 otherwise. The shown paths never return 0.
     */
    private int initFaceModality() {
        HMSLog.i(TAG, "initFaceModality start.");
        if (faceManager == null) {
            return 1;
        }

        FaceManager.FaceRecognitionCapability capability = null;
        try {
            capability = faceManager.getFaceRecognitionCapability();
            if (capability == null || !capability.isSupport) {
                return 1;
            }

            if (capability.is3D) {
                return 3;
            }

            return 2;
        } catch (Throwable ex) {
            HMSLog.i(TAG, "getFaceRecognitionCapability not support.");

            // Fall back to hardware detection
            if (!faceManager.isHardwareDetected()) {
                return 1;
            }

            // When the capability query throws, detected hardware alone yields 3, with no 3D
            // check.
            return 3;
        }
    }

    @Override
    boolean hasEnrolledTemplates() {
        HMSLog.i(TAG, "hasEnrolledTemplates start.");

        if (faceManager == null) {
            return false;
        }
        if (getFaceModality() == 0) {
            return false;
        }

        FaceManager.FaceRecognitionCapability capability = null;
        try {
            capability = faceManager.getFaceRecognitionCapability();
        } catch (Throwable ex) {
            HMSLog.i(TAG, "getFaceRecognitionCapability not support.");
        }

        if (capability != null && capability.isSupport) {
            return capability.isEnrolled;
        }

        HMSLog.i(TAG, "hasEnrolledTemplates end.");
        return faceManager.hasEnrolledTemplates();
    }

    @Override
    boolean isHardwareDetected() {
        HMSLog.i(TAG, "isHardwareDetected start.");

        if (faceManager == null) {
            return false;
        }
        if (getFaceModality() == 0) {
            return false;
        }

        FaceManager.FaceRecognitionCapability capability = null;
        try {
            capability = faceManager.getFaceRecognitionCapability();
        } catch (Throwable ex) {
            HMSLog.i(TAG, "getFaceRecognitionCapability not support.");
        }

        if (capability != null) {
            return capability.isSupport;
        }

        HMSLog.i(TAG, "isHardwareDetected end.");
        return faceManager.isHardwareDetected();
    }

    @Override
    int getFaceModality() {
        HMSLog.i(TAG, "getFaceModality start.");
        if (faceModality < 0) {
            faceModality = initFaceModality();
        }
        HMSLog.i(TAG, "getFaceModality end.");
        return faceModality;
    }

    @Override
    int canAuth() {
        HMSLog.i(TAG, "canAuth start.");
        if (faceManager == null) {
            return 1002;
        }

        if (getFaceModality() == 0) {
            return 1;
        }

        FaceManager.FaceRecognitionCapability capability = null;
        try {
            capability = faceManager.getFaceRecognitionCapability();
        } catch (Throwable ex) {
            HMSLog.i(TAG, "getFaceRecognitionCapability not support.");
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
            }
            if (!faceManager.hasEnrolledTemplates()) {
                return 11;
            }
        }

        HMSLog.i(TAG, "canAuth end.");
        return 0;
    }

    /**
     * Looks up the static factory method by reflection so the class loads on devices without it.
     * Any of the four caught reflection failures leaves the result null. Other exceptions, such as
     * a failed cast, are not caught here.
     */
    private static synchronized FaceManager createFaceManager(Context context) {
        FaceManager faceManager = null;
        try {
            Class<?> clazz = Class.forName("com.huawei.facerecognition.FaceManagerFactory");

            Method method = clazz.getDeclaredMethod("getFaceManager", Context.class);
            // The target is null because getFaceManager is invoked as a static method.
            faceManager = (FaceManager) method.invoke(null, context);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "Throw exception: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "Throw exception: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.i(TAG, "Throw exception: IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.i(TAG, "Throw exception: InvocationTargetException");
        }
        return faceManager;
    }

    @Override
    void authenticate(CryptoObject cryptoObject, CancellationSignal cancel, int flags, BioAuthnCallback callback, Handler handler) {
        HMSLog.i(TAG, "auth start.");
        if (faceManager == null) {
            HMSLog.e(TAG, "auth failed. Device not support, or OS version too old.");
            callback.onAuthError(1002, appContext.getString(R.string.face_error_unsupported_os));
            return;
        }

        // TraceId for tracking the function call
        final String traceId = BioAuthnEventReporter.startEvent(appContext, BioAuthnEventType.FACE);

        // to compute time cost
        final long startTime = System.currentTimeMillis();

        // check SYS integrity
        if (integrityChecker == null) {
            // Built from ContextHolder's context rather than the constructor's context.
            integrityChecker = new SysIntegrityChecker(ContextHolder.getContext());
        }

        // Authenticate with FaceManager only once the system integrity check passes
        integrityChecker.sysIntegrity(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean isSafe) {
                // upload system integrity detect event
                BioAuthnEventReporter.reportSuccess(appContext, BioAuthnEventType.SYS_INTEGRITY, traceId);
                HMSLog.i(TAG, "System integrity detect cost:" + (System.currentTimeMillis() - startTime));

                // A false result ends the attempt with 1001. The same traceId is handed to the
                // face callback wrapper so the scan result is reported under it.
                if (isSafe) {
                    faceManager.authenticate(toFaceCryptoObject(cryptoObject), cancel, flags, toAuthenticationCallback(callback, traceId), handler);
                } else {
                    HMSLog.e(TAG, "System integrity check failed. OS is not safe.");
                    callback.onAuthError(1001, appContext.getString(R.string.generic_error_sys_integrity_failed));
                    // upload system integrity detect result
                    BioAuthnEventReporter.reportFailure(appContext, BioAuthnEventType.FACE, traceId, 502001);
                }
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                HMSLog.i(TAG, "system integrity detect cost:" + (System.currentTimeMillis() - startTime));
                HMSLog.e(TAG, "System integrity detect error. " + e.getMessage());
                // Every failure reaches the callback as 1003, with the status code of an
                // ApiException or else the exception's message appended. A failure report is
                // sent in either case.
                if (e instanceof ApiException) {
                    callback.onAuthError(1003, appContext.getString(R.string.hms_framework_error) + ((ApiException) e).getStatusCode());
                } else {
                    callback.onAuthError(1003, appContext.getString(R.string.hms_framework_error) + e.getMessage());
                }

                // upload system integrity detect result
                BioAuthnEventReporter.reportFailure(appContext, BioAuthnEventType.FACE, traceId, 502002);
            }
        }, traceId);
    }

    /**
     * Wraps the first non-null primitive, checked in the order cipher, then MAC, then signature.
     * It returns null when the input is null or all three are null.
     */
    private FaceManager.CryptoObject toFaceCryptoObject(CryptoObject cryptoObject) {
        if (cryptoObject == null) {
            return null;
        }

        if (cryptoObject.getCipher() != null) {
            return new FaceManager.CryptoObject(cryptoObject.getCipher());
        } else if (cryptoObject.getMac() != null) {
            return new FaceManager.CryptoObject(cryptoObject.getMac());
        } else if (cryptoObject.getSignature() != null) {
            return new FaceManager.CryptoObject(cryptoObject.getSignature());
        }

        return null;
    }

    /**
     * Mirrors toFaceCryptoObject in the same priority order, so a round trip keeps the same
     * primitive.
     */
    private CryptoObject fromFaceCryptoObject(FaceManager.CryptoObject cryptoObject) {
        if (cryptoObject == null) {
            return null;
        }

        if (cryptoObject.getCipher() != null) {
            return new CryptoObject(cryptoObject.getCipher());
        } else if (cryptoObject.getMac() != null) {
            return new CryptoObject(cryptoObject.getMac());
        } else if (cryptoObject.getSignature() != null) {
            return new CryptoObject(cryptoObject.getSignature());
        }

        return null;
    }

    /**
     * Adapts FaceManager events to the caller's callback. Errors, failed attempts and successes
     * each send one report under traceId; help messages are passed on without a report.
     */
    private FaceManager.AuthenticationCallback toAuthenticationCallback(final BioAuthnCallback callback, final String traceId) {
        return new FaceManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                callback.onAuthError(errMsgId, errString);

                // upload face auth result
                BioAuthnEventReporter.reportFailure(appContext, BioAuthnEventType.FACE, traceId, 522002);
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onAuthFailed();

                // upload face auth result
                BioAuthnEventReporter.reportFailure(appContext, BioAuthnEventType.FACE, traceId, 522001);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                // don't upload any msg
                callback.onAuthHelp(helpMsgId, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FaceManager.AuthenticationResult authResult) {
                // The converted crypto object may be null when the scan was not bound to one.
                callback.onAuthSucceeded(new BioAuthnResult(fromFaceCryptoObject(authResult.getCryptoObject())));

                // upload face auth result
                BioAuthnEventReporter.reportSuccess(appContext, BioAuthnEventType.FACE, traceId);
            }
        };
    }
}
