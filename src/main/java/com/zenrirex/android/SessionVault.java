/*
 * Stores a session JSON object encrypted with an AES-GCM key held in the Android Keystore. The IV
 * and ciphertext are kept as Base64 in the "owner-vault" preferences. save must run before
 * loadAfterBiometricSuccess, which decrypts that same entry; exists only checks that the entry is
 * present, and clear deletes it.
 */
package com.zenrirex.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionVault {
    private static final String ALIAS = "futurvest.owner.session.v1";

    static void save(Context context, JSONObject session) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is created once under ALIAS and reused by every later save and load; clear does
        // not remove it.
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT
                            | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        // No IV is supplied, so the cipher generates one. It is stored beside the ciphertext
        // because decryption needs it.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, store.getKey(ALIAS, null));
        JSONObject wrapper = new JSONObject()
                .put("iv", Base64.encodeToString(cipher.getIV(),
                        Base64.NO_WRAP))
                .put("ciphertext", Base64.encodeToString(cipher.doFinal(
                        session.toString().getBytes(
                                StandardCharsets.UTF_8)), Base64.NO_WRAP));
        // commit is synchronous, and a failed write throws.
        if (!context.getSharedPreferences("owner-vault", Context.MODE_PRIVATE)
                .edit().putString("session", wrapper.toString()).commit())
            throw new Exception("无法保存本机解锁信息");
    }

    static boolean exists(Context context) {
        return context.getSharedPreferences("owner-vault", Context.MODE_PRIVATE)
                .contains("session");
    }

    static JSONObject loadAfterBiometricSuccess(Context context)
            throws Exception {
        // With no stored session, the empty default fails to parse as JSON, so this throws.
        JSONObject wrapper = new JSONObject(context.getSharedPreferences(
                "owner-vault", Context.MODE_PRIVATE).getString("session", ""));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = Base64.decode(wrapper.getString("iv"), Base64.NO_WRAP);
        // The 12-byte IV and 128-bit tag match what encryption produced. A changed ciphertext, IV
        // or key makes doFinal throw.
        if (iv.length != 12)
            throw new Exception("本机解锁信息无效");
        cipher.init(Cipher.DECRYPT_MODE,
                store.getKey(ALIAS, null),
                new GCMParameterSpec(128, iv));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(
                wrapper.getString("ciphertext"), Base64.NO_WRAP)),
                StandardCharsets.UTF_8));
    }

    /**
     * Removes every entry in the vault preferences, asynchronously through apply.
     */
    static void clear(Context context) {
        context.getSharedPreferences("owner-vault", Context.MODE_PRIVATE)
                .edit().clear().apply();
    }
}
