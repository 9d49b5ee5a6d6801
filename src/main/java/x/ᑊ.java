package x;

import android.content.Context;

import app.chat.CodecException;
import app.chat.CryptoAuthException;
import app.chat.CryptoDataException;
import app.chat.ReadException;
import app.chat.WriteException;

import com.vallerio.crypto.PQChatCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's key store, one per process, reached by name at run time and directly.
 *
 * Public keys (the device key bag the server encrypts its replies to, the account key bag) are kept
 * in plain in the public file, so they can be read while the app is locked. The secrets (device and
 * account private keys, database key, local data key, ID seed) are kept in the secrets file,
 * AES-GCM encrypted under PBKDF2 of the credentials: device id, salt and PIN, and, once an NFC tag
 * is paired, the secret written on the tag. Other credentials do not open them. Once opened or
 * created, the secrets stay in memory until ˈ() locks the store; after new credentials are set,
 * writing any secret re-wraps them all under the new credentials (this is how the PIN is changed).
 *
 * Members throw the app's exceptions: ReadException when there is no store or it is not open,
 * CryptoAuthException when the credentials do not open it, CodecException for a damaged file,
 * CryptoDataException for unusable or missing key data (also a public keys file that cannot be
 * read), WriteException when a file cannot be written.
 */
public final class ᑊ {
    /**
     * One instance for the process, so keys opened once are shared by every caller.
     */
    private static final ᑊ INSTANCE = new ᑊ();
    /**
     * Both files start with this mark; read() rejects files that do not.
     */
    private static final byte[] MAGIC = {'P', 'Q', 'K', 'S'};
    /**
     * NFC is a bit in the flag byte after the mark. The secrets file is mark(4) | flags(1) |
     * salt(16) | ciphertext, so the ciphertext starts at byte 21.
     */
    private static final int ITERATIONS = 20000, SALT = 16, NFC = 1;
    /**
     * The names under which each key is kept in the encoded maps.
     */
    private static final String DEVICE = "device", ACCOUNT = "account", DATABASE = "database", DATA = "data", SEED = "seed";
    /**
     * A zero byte between credential parts, so "ab"+"c" and "a"+"bc" give different input.
     */
    private static final byte[] SEPARATOR = {0};
    private static final SecureRandom RANDOM = new SecureRandom();

    private Context context;
    /** The public file's keys once read; secrets is null until the store is opened or created. */
    private Map<String, byte[]> publicKeys, secrets;
    /**
     * credentials: the joined parts. salt: the store's salt. key: the wrapping key derived from
     * these and, with NFC on, the tag.
     */
    private byte[] credentials, tag, salt, key;
    /** nfc: the tag secret is part of the credentials; verified: the current ones open the file. */
    private boolean nfc, verified;

    private ᑊ() {
    }

    public static ᑊ ˊ() {
        return INSTANCE;
    }

    /** The public keys file. */
    public static String ˋ(Context context) {
        return new File(context.getFilesDir(), "keystore.pub").getPath();
    }

    /** The secrets file. */
    public static String ˎ(Context context) {
        return new File(context.getFilesDir(), "keystore.sec").getPath();
    }

    /** The file through which the public keys file is replaced. */
    public static String ˏ(Context context) {
        return ˋ(context) + ".tmp";
    }

    /** The file through which the secrets file is replaced. */
    public static String ᐝ(Context context) {
        return ˎ(context) + ".tmp";
    }

    /** Whether this install has a key store yet. */
    public static boolean ʻ(Context context) {
        return new File(ˎ(context)).exists();
    }

    /** Binds the store to the app's files; the keys in memory stay unless the app is another one. */
    public synchronized void ˊ(Context context) {
        if (context == null)
            return;
        // The application context is kept so the store does not hold on to an activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != this.context) {
            // Moving to another app's context locks the store first, so no keys carry over.
            if (this.context != null)
                ˈ();
            this.context = app;
        }
    }

    /**
     * Sets the credentials (device id, salt, PIN) and opens the store with them when they fit.
     * When they do not, the secrets already in memory are kept, to be re-wrapped by the next write.
     */
    public synchronized void ˊ(byte[] deviceId, byte[] saltString, byte[] pin) {
        // Joined as deviceId, 0, salt, 0, pin; cat skips null parts.
        credentials = cat(deviceId, SEPARATOR, saltString, SEPARATOR, pin);
        // Stays false unless this call opens the file.
        verified = false;
        byte[] reuse = null;
        try {
            byte[] file = read(secretsFile());
            // A file shorter than 21 bytes (mark, flag, salt) is damaged.
            if (file.length < MAGIC.length + 1 + SALT)
                throw new CodecException(file.length);
            boolean fileNfc = (file[MAGIC.length] & NFC) != 0;
            byte[] fileSalt = Arrays.copyOfRange(file, MAGIC.length + 1, MAGIC.length + 1 + SALT);
            // Null when the file needs the tag and no tag secret is held.
            byte[] fileKey = derive(fileNfc, fileSalt);
            // When the file holds the secrets already in memory, this key is kept even if it fails
            // to open the file. The next write then re-wraps the secrets under the new
            // credentials.
            if (secrets != null && nfc == fileNfc && Arrays.equals(salt, fileSalt))
                reuse = fileKey;
            if (fileKey != null) {
                byte[] plain = PQChatCrypto.SaltedDecrypt(fileKey, Arrays.copyOfRange(file, MAGIC.length + 1 + SALT, file.length));
                // Only a non-empty result counts as opened.
                if (plain.length > 0) {
                    secrets = decode(plain);
                    nfc = fileNfc;
                    salt = fileSalt;
                    key = fileKey;
                    verified = true;
                    return;
                }
            }
        } catch (ReadException | CodecException e) {
            // no store, or not this one: the credentials stay set for a store made or re-wrapped next
        }
        // Otherwise the key is derived from the salt and NFC state in memory; it is null when no
        // salt is held.
        key = reuse != null ? reuse : derive(nfc, salt);
    }

    /** Whether the credentials set last open the store. */
    public synchronized Boolean dbActivated() {
        // Boxed from a primitive, so never null.
        return verified;
    }

    /** The device's public key bag, sent with every server request; the server answers to it. */
    public synchronized byte[] ˎ() throws CodecException, CryptoDataException {
        byte[] bag;
        try {
            // The public file is read lazily; a file that cannot be read is reported as missing
            // key data.
            bag = publicKeys().get(DEVICE);
        } catch (ReadException e) {
            throw new CryptoDataException(e);
        }
        if (bag == null)
            throw new CryptoDataException("no device key");
        // Cloned, so callers cannot change the cached bag.
        return bag.clone();
    }

    /** The device's private key, which opens what is encrypted to ˎ(); null when there is none. */
    public synchronized byte[] ʾ() throws CodecException, CryptoAuthException, ReadException {
        return secret(DEVICE);
    }

    /** Stores the account's public key bag; with no store open, it starts a new one (a new account). */
    public synchronized void ˋ(byte[] keyBag) throws CryptoDataException, WriteException {
        // Checked before any state changes, so a bad bag leaves the store as it was.
        if (PQChatCrypto.defaultPublicKeyFromKeyBag(keyBag) == null)
            throw new CryptoDataException("not a key bag");
        Map<String, byte[]> keys;
        try {
            // With no secrets in memory, start() makes a new salt and device key pair, and the
            // next write replaces any store on disk.
            keys = secrets != null ? publicKeys() : start();
        } catch (ReadException | CodecException e) {
            // An unreadable public file is started over with only this bag.
            keys = new HashMap<>();
        }
        keys.put(ACCOUNT, keyBag.clone());
        // Secrets are written first; if that fails, the public file is left unchanged.
        persist();
        writePublic(keys);
    }

    /** The account's public key bag, as ˋ(byte[]) stored it; null when there is none. */
    public synchronized byte[] ᐝ() throws CodecException, CryptoDataException {
        byte[] bag;
        try {
            bag = publicKeys().get(ACCOUNT);
        } catch (ReadException e) {
            throw new CryptoDataException(e);
        }
        return bag == null ? null : bag.clone();
    }

    /** The account's private key (messages and group media sent to the account); null when none. */
    public synchronized byte[] ʼ() throws CodecException, CryptoAuthException, ReadException {
        return secret(ACCOUNT);
    }

    /**
     * Sets the account's private key; null removes it. The store must be open.
     */
    public synchronized void ˎ(byte[] privateKey) throws ReadException, WriteException {
        put(ACCOUNT, privateKey);
    }

    /** The database key, made at the first request. */
    public synchronized byte[] ʿ() throws CodecException, ReadException, WriteException {
        byte[] value;
        try {
            value = secret(DATABASE);
        } catch (CryptoAuthException e) {
            throw new ReadException(e);
        }
        if (value == null) {
            // First request: 32 random bytes, written to the file before they are returned.
            value = random(32);
            put(DATABASE, value);
        }
        return value;
    }

    /**
     * Replaces the database key; null removes it.
     */
    public synchronized void ˏ(byte[] databaseKey) throws ReadException, WriteException {
        put(DATABASE, databaseKey);
    }

    /** Seed of the user's biometric ID, made at the first request; empty while the store is shut. */
    public synchronized byte[] ˏ() {
        byte[] seed = created(SEED);
        return seed != null ? seed : new byte[0];
    }

    /**
     * The NFC tag secret in memory. With no tag paired yet and the store open, a new secret is made
     * here, to be written on a tag and kept by ι().
     */
    public synchronized byte[] ʽ() {
        // A secret is made only after the current credentials opened the store and no tag is
        // paired; it lives in memory until ι() pairs it.
        if (tag == null && !nfc && secrets != null && verified)
            tag = random(32);
        return tag == null ? null : tag.clone();
    }

    /** The secret read from the paired tag, for the credentials set next. */
    public synchronized void ˊ(byte[] tagSecret) {
        // An unchanged secret skips re-deriving, which would clear verified while NFC is on.
        if (!Arrays.equals(tag, tagSecret))
            setTag(tagSecret == null ? null : tagSecret.clone());
    }

    /** Forgets the tag secret (another tag was shown). */
    public synchronized void ˉ() {
        setTag(null);
    }

    /** The tag secret was written on a tag: from now on the store opens only with it. */
    public synchronized void ι() {
        // Needs a pending tag secret and an open, verified store; otherwise nothing changes.
        if (tag != null && secrets != null && verified)
            setNfc(true);
    }

    /** Turns the NFC factor off: the store opens with the PIN alone again. */
    public synchronized void eraseTagAuthBytes() {
        if (nfc && secrets != null && verified)
            setNfc(false);
        // Cleared in every case; the key is not derived again here.
        tag = null;
    }

    /** Locks the store: every key and credential leaves memory. */
    public synchronized void ˈ() {
        publicKeys = null;
        secrets = null;
        // The wrapping key goes too, so the next write needs credentials set again.
        credentials = tag = salt = key = null;
        nfc = verified = false;
    }

    /** The key of the local data cipher (x.ᵩ), made at the first request; null while shut. */
    synchronized byte[] dataKey() {
        return created(DATA);
    }

    /** With the NFC factor on, another tag secret is not known to open the store. */
    private void setTag(byte[] tagSecret) {
        tag = tagSecret;
        // derive ignores the tag while NFC is off, so the key then stays the same.
        key = derive(nfc, salt);
        if (nfc)
            verified = false;
    }

    private void setNfc(boolean on) {
        nfc = on;
        // Derived for the new state before the write, so the file is re-wrapped under it.
        key = derive(nfc, salt);
        try {
            persist();
        } catch (WriteException e) {
            e.printStackTrace();
            // On failure the flag and key are restored, so memory matches the file.
            nfc = !on;
            key = derive(nfc, salt);
        }
    }

    /** A secret that is made at its first request, while the store is open with its credentials. */
    private byte[] created(String name) {
        if (secrets == null)
            return null;
        // Made only while verified, so a new secret is written only under credentials known to
        // open the store.
        if (secrets.get(name) == null && verified) {
            try {
                put(name, random(32));
            } catch (ReadException | WriteException e) {
                e.printStackTrace();
                // A failed write drops the new value, so an unstored value is not handed out.
                secrets.remove(name);
            }
        }
        byte[] value = secrets.get(name);
        return value == null ? null : value.clone();
    }

    private byte[] secret(String name) throws CodecException, CryptoAuthException, ReadException {
        // Not open: ReadException when there is no file, otherwise CryptoAuthException.
        if (secrets == null) {
            byte[] file = read(secretsFile());
            throw new CryptoAuthException(file.length);
        }
        // Cloned, so callers cannot change the value held in memory.
        byte[] value = secrets.get(name);
        return value == null ? null : value.clone();
    }

    private void put(String name, byte[] value) throws ReadException, WriteException {
        if (secrets == null)
            throw new ReadException("key store not open");
        // Null removes the entry.
        if (value == null)
            secrets.remove(name);
        else
            secrets.put(name, value.clone());
        // Every change is written at once, under the current key.
        persist();
    }

    /** A new store for the credentials set last, with a new device key pair; its public keys. */
    private Map<String, byte[]> start() throws CryptoDataException {
        // A store cannot be started without credentials and a context.
        if (credentials == null || context == null)
            throw new CryptoDataException("no credentials");
        // The key pair is seeded from 32 random bytes, passed as hex.
        HashMap<String, byte[]> device = PQChatCrypto.CreateKeyPair(new BigInteger(1, random(32)).toString(16));
        secrets = new LinkedHashMap<>();
        secrets.put(DEVICE, device.get("private_key"));
        publicKeys = new LinkedHashMap<>();
        publicKeys.put(DEVICE, device.get("public_key"));
        // A new salt, so keys derived for any earlier store do not fit.
        salt = random(SALT);
        // A new store opens with the PIN alone; the caller writes it out.
        nfc = false;
        key = derive(nfc, salt);
        return publicKeys;
    }

    private void persist() throws WriteException {
        // The key is null when the tag is needed but not held, or when no credentials are set.
        if (secrets == null || key == null)
            throw new WriteException(nfc ? "no NFC tag secret" : "no credentials");
        // Order: mark, flag byte, 16-byte salt, then the encrypted map.
        write(secretsFile(), cat(MAGIC, new byte[] {(byte) (nfc ? NFC : 0)}, salt, PQChatCrypto.SaltedEncrypt(key, encode(secrets))));
        // The file was just written under the current key, so these credentials open it.
        verified = true;
    }

    private void writePublic(Map<String, byte[]> keys) throws WriteException {
        // Stored in plain: the mark, then the encoded map.
        write(new File(ˋ(context)), cat(MAGIC, encode(keys)));
        // Cached only after the write succeeds.
        publicKeys = keys;
    }

    private Map<String, byte[]> publicKeys() throws CodecException, ReadException {
        if (publicKeys == null) {
            File file = context == null ? null : new File(ˋ(context));
            // A missing file gives an empty map that is not cached, so a file written later is
            // still read.
            if (file == null || !file.exists())
                return new HashMap<>();
            byte[] data = read(file);
            // The mark is skipped; the rest is the encoded map.
            publicKeys = decode(Arrays.copyOfRange(data, MAGIC.length, data.length));
        }
        return publicKeys;
    }

    /** The wrapping key for the credentials, the tag secret when nfc, and the store's salt. */
    private byte[] derive(boolean withTag, byte[] storeSalt) {
        // Null when there are no credentials or salt, or when the tag is needed and not held.
        if (credentials == null || storeSalt == null || (withTag && tag == null))
            return null;
        // 20000 salted hash iterations; the tag follows the credentials after a zero byte.
        return PQChatCrypto.SCRAMIterativeHash(withTag ? cat(credentials, SEPARATOR, tag) : credentials, storeSalt, ITERATIONS);
    }

    private File secretsFile() {
        return context == null ? null : new File(ˎ(context));
    }

    /** The whole file, checked to start with the store's mark. */
    private static byte[] read(File file) throws ReadException, CodecException {
        if (file == null || !file.exists())
            throw new ReadException("no key store");
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            throw new ReadException(e);
        }
        // copyOf pads a short file with zeros, which cannot match the mark, so it is rejected.
        if (!Arrays.equals(MAGIC, Arrays.copyOf(data, MAGIC.length)))
            throw new CodecException(file.getName());
        return data;
    }

    /** Replaces the file as a whole, through its ".tmp" file. */
    private static void write(File file, byte[] data) throws WriteException {
        // The same ".tmp" names that ˏ and ᐝ give.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            // Synced before the rename, so the file that gets renamed holds all the data.
            out.getFD().sync();
        } catch (IOException e) {
            throw new WriteException(e);
        }
        // A failed rename is reported; the temp file stays behind.
        if (!temp.renameTo(file))
            throw new WriteException(file.getName());
    }

    private static byte[] encode(Map<String, byte[]> map) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The entry count and each value length must fit in 16 bits (at most 65535), because
            // writeShort keeps only the low 16 bits.
            out.writeShort(map.size());
            for (Map.Entry<String, byte[]> entry : map.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeShort(entry.getValue().length);
                out.write(entry.getValue());
            }
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static Map<String, byte[]> decode(byte[] data) throws CodecException {
        Map<String, byte[]> map = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // The count is read unsigned, matching encode.
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                String name = in.readUTF();
                byte[] value = new byte[in.readUnsignedShort()];
                in.readFully(value);
                map.put(name, value);
            }
        } catch (IOException e) {
            // Truncated data ends in EOFException and is reported as CodecException.
            throw new CodecException(e);
        }
        return map;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Null parts are skipped.
        for (byte[] part : parts)
            if (part != null)
                out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
