package app.chat;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;

/**
 * Byte helpers (hex, whole-file read and write, the key stream that masks the NFC tag's data), and
 * the handle of a stored message that AppUtils.insertMessage and insertGroupMessage return.
 */
public final class ByteUtil {
    /** The message row's id. */
    public final int id;
    /** The delivery row's id of a one-to-one message; -1 for a group message. */
    public final int timeId;
    /** The delivery row ids of a group message, one per recipient; null for a one-to-one message. */
    public final JSONArray items;

    public ByteUtil(int id, int timeId) {
        this.id = id;
        this.timeId = timeId;
        this.items = null;
    }

    public ByteUtil(int id, JSONArray items) {
        this.id = id;
        this.timeId = -1;
        this.items = items;
    }

    /** Lower-case hex of the bytes, two digits each; null for null. */
    public static String toHex(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Each byte is split into its high and low nibble. Masking with 15 after the shift drops
        // the sign bits, so the byte -1 gives "ff".
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    /** The whole file; null when it cannot be read to the end. */
    public static byte[] readFile(String path) throws FileNotFoundException {
        // A missing file throws to the caller. Only errors after opening return null.
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until -1 into a growing buffer, so the whole file must fit in memory.
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    /** Writes the bytes as the whole file; a failure is printed. */
    public static void writeFile(byte[] data, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(data);
            } finally {
                // Closed even when the write fails. An exception from close reaches the outer
                // catch and is printed too.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * length bytes derived from the seed (the NFC tag's id): SHA-256(seed | block number, 4 bytes
     * big-endian) for blocks 0, 1, ... XORed over the tag's data when it is written and again when
     * it is read, so the same id gives the data back.
     */
    public static byte[] deriveKeyStream(byte[] seed, int length) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] stream = new byte[length];
        for (int block = 0, off = 0; off < length; block++, off += 32) {
            // digest() resets the MessageDigest, so every block hashes the seed again from a fresh
            // state.
            sha.update(seed);
            // The block number is 4 bytes, big-endian: block 1 is 00 00 00 01.
            sha.update(new byte[]{(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] digest = sha.digest();
            // The last block may be partial. For length 40, block 0 gives 32 bytes and block 1
            // gives 8. A length of 0 returns an empty array without hashing.
            System.arraycopy(digest, 0, stream, off, Math.min(32, length - off));
        }
        return stream;
    }
}
