/*
 * Checks SecureStore's save and read under Robolectric, looking keys up through the
 * "AndroidKeyStore" KeyStore. Saving twice must replace the stored profile yet keep the same key
 * under its alias. Altering the stored "server_profile" preference must make read throw.
 */
package com.mellezo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    private static KeyStore keys() throws Exception
    {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The store is loaded with no stream, as "AndroidKeyStore" reads none; getKey and aliases
        // throw on a KeyStore that was never loaded.
        store.load(null);
        return store;
    }

    @Test
    public void aSecondSaveReplacesTheFirstUnderTheSameKey() throws Exception
    {
        SecureStore.save(context, "http://a", "jeton-a", null);
        // A null fingerprint reads back as an empty string.
        assertArrayEquals(new String[] {"http://a", "jeton-a", ""}, SecureStore.read(context));
        // Only the first alias is read, so this expects the store to hold SecureStore's key alone.
        String alias = keys().aliases().nextElement();
        java.security.Key first = keys().getKey(alias, null);
        SecureStore.save(context, "https://b", "jeton-b", "ab:cd");
        assertArrayEquals(new String[] {"https://b", "jeton-b", "ab:cd"},
                SecureStore.read(context));
        // The same Key object shows that the second save made no new key.
        assertSame(first, keys().getKey(alias, null));
    }

    @Test
    public void anAlteredProfileMakesReadThrow() throws Exception
    {
        SecureStore.save(context, "http://a", "jeton", "");
        SharedPreferences prefs = context.getSharedPreferences("mobile_secure",
                Context.MODE_PRIVATE);
        char[] stored = prefs.getString("server_profile", "").toCharArray();
        // A character past the 12-byte IV, in the ciphertext, so only the GCM tag can catch it.
        stored[20] = stored[20] == 'A' ? 'B' : 'A';
        prefs.edit().putString("server_profile", new String(stored)).commit();
        assertThrows(Exception.class, () -> SecureStore.read(context));
    }
}
