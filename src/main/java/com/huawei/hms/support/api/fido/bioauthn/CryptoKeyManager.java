/*
 * Gives encrypting ciphers on AES keys held in the AndroidKeyStore, one key per alias, made on
 * first use. A device without that key store gives null, and its callers go on without crypto.
 */
package com.huawei.hms.support.api.fido.bioauthn;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.huawei.hms.support.log.HMSLog;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

final class CryptoKeyManager {
    private static final String TAG = CryptoKeyManager.class.getName();

    private static final CryptoKeyManager INSTANCE = new CryptoKeyManager();

    private CryptoKeyManager() {
    }

    static CryptoKeyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the AndroidKeyStore, creates an AES-GCM key under alias only if none exists, then
     * returns a fresh Cipher set to encrypt with that key. Because the key is built with
     * setUserAuthenticationRequired(true), the cipher is meant to be bound to an authentication,
     * not used on its own.
     */
    synchronized Cipher getCipher(String alias) {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (!store.containsAlias(alias)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(true)
                        .build());
                generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // AndroidKeyStore keys carry no password, so getKey is passed null.
            cipher.init(Cipher.ENCRYPT_MODE, store.getKey(alias, null));
            return cipher;
        } catch (GeneralSecurityException | IOException e) {
            HMSLog.e(TAG, "No key cipher for " + alias + ": " + e.getMessage());
            return null;
        }
    }
}
