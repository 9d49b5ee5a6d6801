package x;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The local data cipher: message bodies, thumbnails and media files kept on this device are
 * encrypted with AES-GCM under the key store's data key (x.ᑊ), as mark | iv | ciphertext.
 */
public final class ᵩ {
    private static final byte[] MAGIC = {'P', 'Q', 'L', 'D'};
    /**
     * The shortest valid data is 4 + 12 + 16 = 32 bytes: mark, IV and tag with an empty plaintext.
     */
    private static final int IV = 12, TAG = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private ᵩ() {
    }

    /** Encrypts; null while the key store is shut, and then the caller keeps the data plain. */
    public static byte[] ˊ(byte[] plain) {
        // dataKey makes the key on first use while the store is open.
        byte[] key = ᑊ.ˊ().dataKey();
        if (key == null || plain == null)
            return null;
        try {
            byte[] iv = new byte[IV];
            // A fresh IV on every call; GCM must not reuse an IV under the same key.
            RANDOM.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
            // copyOf extends the mark to the full length, and the IV and ciphertext are copied in
            // after it.
            byte[] out = Arrays.copyOf(MAGIC, MAGIC.length + IV + sealed.length);
            System.arraycopy(iv, 0, out, MAGIC.length, IV);
            System.arraycopy(sealed, 0, out, MAGIC.length + IV, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Decrypts what ˊ made; null for anything else, or while the key store is shut. */
    public static byte[] ˋ(byte[] data) {
        // Data that is too short or lacks the mark is rejected before the store is touched.
        if (data == null || data.length < MAGIC.length + IV + TAG || !Arrays.equals(MAGIC, Arrays.copyOf(data, MAGIC.length)))
            return null;
        byte[] key = ᑊ.ˊ().dataKey();
        if (key == null)
            return null;
        try {
            byte[] iv = Arrays.copyOfRange(data, MAGIC.length, MAGIC.length + IV);
            // A failed tag check throws, and is reported as null.
            return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, MAGIC.length + IV, data.length - MAGIC.length - IV);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // TAG * 8 = a 128-bit GCM tag.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG * 8, iv));
        return cipher;
    }
}
