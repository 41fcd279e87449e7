/*
 * Drives the fingerprint and face entries under Robolectric: each test sets up the device (HMS
 * Core package, build tags, fingerprint sensor or vendor face framework), runs authentications,
 * and compares the callback outcomes and the event lines read back from the BioAuthnEvent log. The
 * integrity answer follows the device: without HMS Core the check fails with status 1, test-keys
 * gives false, and release-keys gives true. The error codes traced are 1001 for a failed integrity
 * check, 1003 for a host failure, 1002 for unsupported face hardware or an unverified crypto
 * object, and 11 for nothing enrolled.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager.AuthenticationCallback;
import android.os.CancellationSignal;

import com.huawei.hms.common.ApiException;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class BioAuthnTest {
    /**
     * Both manufacturers run the same face checks, each through its own face framework factory.
     */
    private static final String[] VENDORS = {"HUAWEI", "HONOR"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records each callback call as text in order. Since JUnit builds a fresh test instance for
     * each method, the list starts empty in every test.
     */
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Holds the BioAuthnResult of the latest success.
     */
    private BioAuthnResult result;
    /**
     * onAuthHelp is not overridden, so help messages never reach outcomes.
     */
    private final BioAuthnCallback callback = new BioAuthnCallback() {
        @Override
        public void onAuthError(int code, CharSequence message) {
            outcomes.add("error " + code + " " + message);
        }

        @Override
        public void onAuthSucceeded(BioAuthnResult value) {
            outcomes.add("succeeded");
            result = value;
        }

        @Override
        public void onAuthFailed() {
            outcomes.add("failed");
        }
    };

    @After
    public void removeKeyStore() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
    }

    /** HMS Core installed or not, and a release or test build. */
    private void device(boolean hmsCore, boolean releaseKeys) {
        if (hmsCore) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.huawei.hwid";
            info.setLongVersionCode(60000000);
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The tags decide the integrity answer: release-keys gives true and test-keys gives false.
        ShadowBuild.setTags(releaseKeys ? "release-keys" : "test-keys");
    }

    private ShadowFingerprintManager sensor(boolean hardware, boolean enrolled) {
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(hardware);
        // With 0 fingerprints the sensor reports hardware but nothing enrolled, which gives status
        // 11.
        sensor.setDefaultFingerprints(enrolled ? 1 : 0);
        return sensor;
    }

    private FingerprintManager fingerprints() {
        // Each call builds a new activity and manager. Runnable::run delivers callbacks on the
        // calling thread, so outcomes is already filled when the sensor call returns.
        return new FingerprintManager(Robolectric.buildActivity(Activity.class).setup().get(), Runnable::run, callback);
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Each message reads "<transaction id> <type> <outcome>", with an error code after a
        // failure.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BioAuthnEvent"))
            events.add(item.msg);
        return events;
    }

    @Test
    public void fingerprintStatusFollowsTheDevice() {
        // With no sensor set up the status is 1. Hardware without a finger gives 11, and
        // authenticate then fails before any event starts, so the log stays empty.
        assertEquals(1, fingerprints().getFingerprintStatus());
        sensor(true, false);
        FingerprintManager fingerprints = fingerprints();
        assertEquals(11, fingerprints.getFingerprintStatus());
        fingerprints.authenticate();
        assertEquals(List.of("error 11 No fingerprints are enrolled."), outcomes);
        assertTrue(events().isEmpty());
        sensor(true, true);
        // The same manager now reports 0, so the status is read from the sensor at each call
        // rather than fixed at construction. With the system service removed, a new manager
        // reports 1004.
        assertEquals(0, fingerprints.getFingerprintStatus());
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        base.removeSystemService(Context.FINGERPRINT_SERVICE);
        assertEquals(1004, fingerprints().getFingerprintStatus());
    }

    @Test
    public void fingerprintAuthenticatesAfterTheIntegrityCheck() {
        device(true, true);
        ShadowFingerprintManager sensor = sensor(true, true);
        fingerprints().authenticate();
        sensor.authenticationFails();
        // The error is delivered straight to the platform callback that the shadow holds for the
        // pending scan.
        AuthenticationCallback pending = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        pending.onAuthenticationError(7, "Too many attempts");
        sensor.authenticationSucceeds();
        assertEquals(List.of("failed", "error 7 Too many attempts", "succeeded"), outcomes);
        // All five lines share the transaction id of the start line. A failed attempt is reported
        // as 512002 and an error as 512003.
        String id = events().get(0).split(" ")[0];
        assertEquals(List.of(id + " FINGER_PRINT start", id + " SYS_INTEGRITY success", id + " FINGER_PRINT failure 512002",
                id + " FINGER_PRINT failure 512003", id + " FINGER_PRINT success"), events());
    }

    @Test
    public void fingerprintSensorWaitsForAPassedIntegrityCheck() {
        // The manager is built before the device is set, which shows that the integrity check runs
        // at authenticate time. The first attempt, without HMS Core, logs a start and then 502002
        // (indices 0 and 1). The second logs a start, SYS_INTEGRITY success and 502001 (indices 2
        // to 4). No scan is ever started, so authenticationSucceeds throws.
        ShadowFingerprintManager sensor = sensor(true, true);
        FingerprintManager fingerprints = fingerprints();
        device(false, true);
        fingerprints.authenticate();
        device(true, false);
        fingerprints.authenticate();
        assertEquals(List.of("error 1003 HMS Core error: 1",
                "error 1001 The system integrity check failed: this device is not safe."), outcomes);
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertTrue(events().get(1).endsWith(" FINGER_PRINT failure 502002"));
        assertTrue(events().get(4).endsWith(" FINGER_PRINT failure 502001"));
    }

    @Test
    public void fingerprintSuccessIsVerifiedThroughTheKeyCipher() {
        Security.addProvider(new AndroidKeyStoreProvider());
        device(true, true);
        ShadowFingerprintManager sensor = sensor(true, true);
        FingerprintManager fingerprints = fingerprints();
        fingerprints.authenticate();
        android.hardware.fingerprint.FingerprintManager.CryptoObject bound =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCryptoObject");
        assertNotNull(bound.getCipher());
        sensor.authenticationSucceeds();
        fingerprints.authenticate();
        // The sensor hands back no crypto object this time, so the key is not proven.
        ReflectionHelpers.setStaticField(ShadowFingerprintManager.class, "pendingCryptoObject", null);
        sensor.authenticationSucceeds();
        assertEquals(List.of("succeeded", "error 1002 The crypto object could not be verified."), outcomes);
        assertEquals(null, result.getCryptoObject());
    }

    @Test
    public void fingerprintHandsBackTheCallersCryptoAndCancels() throws Exception {
        device(true, true);
        ShadowFingerprintManager sensor = sensor(true, true);
        // The caller's cipher comes from a plain JCE key, so no key store provider is needed, and
        // the success hands back that same Cipher instance.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey());
        FingerprintManager fingerprints = fingerprints();
        fingerprints.authenticateWithCrypto(new CryptoObject(cipher));
        sensor.authenticationSucceeds();
        assertSame(cipher, result.getCryptoObject().getCipher());
        fingerprints.authenticate();
        // After cancelAuth no scan is pending, so the sensor call throws and only the first
        // success is recorded.
        fingerprints.cancelAuth();
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertEquals(List.of("succeeded"), outcomes);
    }

    @Test
    public void integrityCheckAnswersOrFailsWithTheHostsCode() {
        List<Object> answers = new ArrayList<>();
        SysIntegrityChecker checker = new SysIntegrityChecker(app);
        // The listeners run before the next line changes the device, so answers follow the order
        // of the calls: status 1 without HMS Core, then false with test-keys, then true with
        // release-keys.
        checker.sysIntegrity(answers::add, e -> answers.add(((ApiException) e).getStatusCode()), "t1");
        device(true, false);
        checker.sysIntegrity(answers::add, answers::add, "t2");
        device(true, true);
        checker.sysIntegrity(answers::add, answers::add, "t3");
        assertEquals(List.of(1, false, true), answers);
    }

    /**
     * Sets the vendor's face framework (a null capability makes its query throw) and gives the faces
     * it can be shown: a match, a stranger, and a scan that fails.
     */
    private Runnable[] face(String vendor, boolean[] capability, boolean hardware, boolean templates) {
        ShadowBuild.setManufacturer(vendor);
        // The library fetches its manager from the same factory, so the settings made here reach
        // it.
        com.huawei.facerecognition.FaceManager device = vendor.equals("HUAWEI")
                ? com.huawei.facerecognition.FaceManagerFactory.getFaceManager(app)
                : com.hihonor.android.facerecognition.FaceManagerFactory.getFaceManager(app);
        // The first flag is isSupport, as the traces below show: false gives canAuth 1 and true
        // lets canAuth reach 11.
        device.setFaceRecognitionCapability(capability == null ? null : new com.huawei.facerecognition.FaceManager
                .FaceRecognitionCapability(capability[0], capability[1], capability[2]));
        device.setHardwareDetected(hardware);
        device.setHasEnrolledTemplates(templates);
        // Index 0 is a match, 1 a stranger, and 2 a lockout error with code 7.
        return new Runnable[]{device::authenticationSucceeds, device::authenticationFails,
                () -> device.authenticationError(7, "lockout")};
    }

    private void faceJob(String vendor) {
        device(true, true);
        Runnable[] shown = face(vendor, new boolean[]{true, true, true}, true, true);
        FaceManager faces = new FaceManager(app);
        assertEquals(0, faces.canAuth());
        assertTrue(faces.isHardwareDetected() && faces.hasEnrolledTemplates());
        assertEquals(3, faces.getFaceModality());
        // The first attempt sees a stranger and then a match, recorded as failed then succeeded.
        // The second attempt ends in error 7. With test-keys the third attempt stops at the
        // integrity check with 1001 and no scan.
        faces.authenticate(null, new CancellationSignal(), 0, callback, null);
        shown[1].run();
        shown[0].run();
        faces.authenticate(null, new CancellationSignal(), 0, callback, null);
        shown[2].run();
        device(true, false);
        faces.authenticate(null, new CancellationSignal(), 0, callback, null);
        assertEquals(List.of("failed", "succeeded", "error 7 lockout",
                "error 1001 The system integrity check failed: this device is not safe."), outcomes);
        String id = events().get(0).split(" ")[0];
        assertTrue(events().contains(id + " FACE success"));
    }

    @Test
    public void faceOnAHuaweiDevice() {
        faceJob("HUAWEI");
    }

    @Test
    public void faceOnAnHonorDevice() {
        faceJob("HONOR");
    }

    @Test
    public void faceCapabilityFallsBackToTheOlderCalls() {
        for (String vendor : VENDORS) {
            // A null capability makes the query throw, so the older calls decide. Hardware without
            // templates gives canAuth 11 and modality 3, because hardware alone yields 3. Without
            // hardware, canAuth and modality are both 1.
            face(vendor, null, true, false);
            FaceManager faces = new FaceManager(app);
            assertEquals(11, faces.canAuth());
            assertEquals(3, faces.getFaceModality());
            assertTrue(faces.isHardwareDetected());
            assertFalse(faces.hasEnrolledTemplates());
            face(vendor, null, false, false);
            // A new FaceManager is built for each check because the modality is cached per
            // authenticator.
            assertEquals(1, new FaceManager(app).canAuth());
            assertEquals(1, new FaceManager(app).getFaceModality());
            // An unsupported capability gives 1 for canAuth and modality, and false for hardware,
            // but hasEnrolledTemplates falls back to the older call and returns true.
            face(vendor, new boolean[]{false, false, true}, true, true);
            faces = new FaceManager(app);
            assertEquals(1, faces.canAuth());
            assertEquals(1, faces.getFaceModality());
            assertFalse(faces.isHardwareDetected());
            assertTrue(faces.hasEnrolledTemplates());
            // A supported capability that is not 3D gives modality 2. Its enrolled flag of false
            // wins over the older template call, so canAuth gives 11.
            face(vendor, new boolean[]{true, false, false}, false, true);
            faces = new FaceManager(app);
            assertEquals(11, faces.canAuth());
            assertEquals(2, faces.getFaceModality());
            assertFalse(faces.hasEnrolledTemplates());
        }
        // On a manufacturer with no face framework, the fallback also reports 1002 and no
        // hardware, and authenticate fails at once with 1002.
        ShadowBuild.setManufacturer("Google");
        FaceManager none = new FaceManager(app);
        assertEquals(1002, none.canAuth());
        assertFalse(none.isHardwareDetected());
        none.authenticate(null, new CancellationSignal(), 0, callback, null);
        assertEquals(List.of("error 1002 Face authentication is not supported on this device or OS version."), outcomes);
    }
}
