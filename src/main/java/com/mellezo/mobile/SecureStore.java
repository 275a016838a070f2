/*
 * Keeps the paired server profile (server URL, bearer token, optional TLS pin) encrypted in
 * private SharedPreferences under an AES-GCM key held in the Android Keystore. save joins the
 * three fields with newlines and encrypts them with a fresh IV chosen by the cipher. It stores the
 * IV plus the ciphertext as one Base64 string. read reverses these steps and splits the text back
 * into a three-element array. key() creates the keystore entry on first use and reuses it
 * afterwards, so save and read always work with the same key.
 */
package com.mellezo.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore
{
    private static final String PREFS = "mobile_secure";
    private static final String VALUE = "server_profile";
    private static final String ALIAS = "dailies-delivery-mobile-v2";

    private static SecretKey key() throws Exception
    {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded before use and takes no stream or password,
        // hence load(null).
        store.load(null);
        if (store.containsAlias(ALIAS))
        {
            // Reusing the existing key keeps earlier saves decryptable; generating a new key would
            // leave any stored profile unreadable.
            return (SecretKey) store.getKey(ALIAS, null);
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                                                          "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                                                       KeyProperties.PURPOSE_ENCRYPT
                                                               | KeyProperties.PURPOSE_DECRYPT)
                               .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                               .setRandomizedEncryptionRequired(true)
                               .build());
        return generator.generateKey();
    }

    static void save(Context context, String server, String token, String tlsPin) throws Exception
    {
        // Server and token must not contain "\n", because read splits on the first two newlines
        // and treats everything after the second one as the pin. A null pin is stored as an empty
        // field.
        String plain = server + "\n" + token + "\n" + (tlsPin == null ? "" : tlsPin);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // Layout is the IV followed by the ciphertext, with the GCM tag appended by doFinal. read
        // assumes the IV is 12 bytes long.
        byte[] payload = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(VALUE, Base64.encodeToString(payload, Base64.NO_WRAP))
                .apply();
    }

    static String[] read(Context context) throws Exception
    {
        String encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(VALUE, null);
        if (encoded == null)
        {
            return null;
        }
        byte[] payload;
        try
        {
            payload = Base64.decode(encoded, Base64.NO_WRAP);
        }
        catch (IllegalArgumentException exception)
        {
            return null;
        }
        // A payload of 12 bytes or fewer has nothing after the IV and counts as no profile.
        // Tampered or foreign data instead makes doFinal throw to the caller.
        if (payload == null || payload.length <= 12) return null;
        byte[] iv = new byte[12];
        byte[] ciphertext = new byte[payload.length - iv.length];
        System.arraycopy(payload, 0, iv, 0, iv.length);
        System.arraycopy(payload, iv.length, ciphertext, 0, ciphertext.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the tag produced by save.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        String plain = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        int first = plain.indexOf('\n');
        // Text with no newline at all cannot hold a server and a token, so it reads as no profile.
        if (first < 0) return null;
        int second = plain.indexOf('\n', first + 1);
        if (second < 0)
        {
            // A profile stored without a TLS pin has only two fields.
            return new String[] {
                    plain.substring(0, first),
                    plain.substring(first + 1),
                    ""
            };
        }
        return new String[] {
                plain.substring(0, first),
                plain.substring(first + 1, second),
                plain.substring(second + 1)
        };
    }

    /**
     * Only the preferences file is wiped; the keystore key under ALIAS stays and is reused by the
     * next save.
     */
    static void clear(Context context)
    {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
