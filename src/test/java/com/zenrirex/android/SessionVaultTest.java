package com.zenrirex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.security.Security;

import javax.crypto.AEADBadTagException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SessionVaultTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The session has no csrf field. The first test compares it with the loaded session by
     * toString, so the loaded object must serialize to exactly the same string.
     */
    private final JSONObject session = new JSONObject().put("cookie", ScriptedService.HEX).put("expires", 42);

    /**
     * The field initializers call JSONObject.put, which declares the checked JSONException on
     * Android, so the constructor must declare it too.
     */
    public SessionVaultTest() throws Exception {
    }

    @Before
    public void installKeyStore() {
        // The provider has to be installed before SessionVault asks for the AndroidKeyStore
        // KeyStore and the AES KeyGenerator. Its keys sit in a static map, so they outlast
        // removeKeyStore and carry over into later tests.
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
    }

    @Test
    public void savedSessionLoadsAfterBiometricSuccessAndClears() throws Exception {
        assertFalse(SessionVault.exists(context));
        SessionVault.save(context, session);
        assertTrue(SessionVault.exists(context));
        assertEquals(session.toString(), SessionVault.loadAfterBiometricSuccess(context).toString());
        SessionVault.clear(context);
        assertFalse(SessionVault.exists(context));
        // Once clear has run, loading must fail, and only the general Exception type is checked.
        assertThrows(Exception.class, () -> SessionVault.loadAfterBiometricSuccess(context));
    }

    @Test
    public void changedCiphertextIsRefused() throws Exception {
        SessionVault.save(context, session);
        // The test depends on SessionVault's storage layout: the preferences file "owner-vault",
        // the key "session", and a JSON wrapper whose "ciphertext" is Base64 without line wraps.
        JSONObject wrapper = new JSONObject(context.getSharedPreferences("owner-vault", Context.MODE_PRIVATE)
                .getString("session", null));
        byte[] data = Base64.decode(wrapper.getString("ciphertext"), Base64.NO_WRAP);
        // Flipping the lowest bit of the first byte is enough for an authenticated cipher mode to
        // reject the data when it decrypts.
        data[0] ^= 1;
        context.getSharedPreferences("owner-vault", Context.MODE_PRIVATE).edit().putString("session",
                wrapper.put("ciphertext", Base64.encodeToString(data, Base64.NO_WRAP)).toString()).commit();
        assertThrows(AEADBadTagException.class, () -> SessionVault.loadAfterBiometricSuccess(context));
    }
}
