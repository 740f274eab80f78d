/*
 * Stand-in for the secure-storage plugin's storage (outside code no registry serves): b its
 * Context, d the cipher it stores under, e the factory of ciphers. The static e re-encrypts every
 * value under a cipher into the preferences.
 */
package g0;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import G.m_2;

public class f_2 {
    public final Context b;
    public m_2 d;
    public final CipherFactory e = new CipherFactory();

    public f_2(Context context, m_2 cipher) {
        this.b = context;
        this.d = cipher;
    }

    public static void e(HashMap<String, String> values, SharedPreferences preferences, m_2 cipher) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            byte[] sealed = cipher.encrypt(entry.getValue().getBytes(StandardCharsets.UTF_8));
            editor.putString(entry.getKey(), Base64.encodeToString(sealed, Base64.NO_WRAP));
        }
        editor.commit();
    }

    public static class CipherFactory {
        /** The storage cipher around a Cipher that biometric authentication unlocked. */
        public m_2 d(Context context, Cipher cipher) {
            return new m_2(cipher);
        }
    }
}
