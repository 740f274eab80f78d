/*
 * Stand-in for the secure-storage plugin's type that serves both as a completion callback (i on
 * success, j on failure) and as a storage cipher around a javax.crypto.Cipher.
 */
package G;

import javax.crypto.Cipher;

public class m_2 {
    public final Cipher cipher;

    public m_2(Cipher cipher) {
        this.cipher = cipher;
    }

    public byte[] encrypt(byte[] input) throws Exception {
        return cipher.doFinal(input);
    }

    public void i(Object result) {
    }

    public void j(Exception error) {
    }
}
