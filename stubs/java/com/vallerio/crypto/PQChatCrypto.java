// Replacement for the maker's native crypto library (com.vallerio.crypto.PQChatCrypto), which cannot
// be had. It is written from the app's own callers, with only the members they call, and does real
// cryptography with the JDK: X25519, HKDF-SHA-256, AES-256-GCM and PBKDF2-HMAC-SHA-256. parseRequest
// is added for the local REST stand-in, which holds this same class.
//
// Keys and byte formats
//  - public key: 32 bytes, raw X25519 (RFC 7748); private key: 32 bytes, the X25519 scalar.
//  - key bag ("public_key" of CreateKeyPair, the server's public-key reply, <filesDir>/<user>.pub):
//    "PQKB" + the default public key, 36 bytes.
//  - CreateKeyPair(password): seed = PBKDF2-HMAC-SHA-256(password, "key pair", 100000);
//    private_key = HMAC(seed, "private key"), account_data = HMAC(seed, "account data"), so the same
//    password gives the same keys on any device.
//  - Encrypt(public key or bag, m) = ephemeral public key (32) | AES-GCM(k, m), k = HKDF(X25519 secret,
//    salt: ephemeral public | recipient public); Decrypt(private key, c) inverts it, null on failure.
//  - encryptForGroup(s) = u16 count | per recipient: UTF name (lower case) | u16 length |
//    Encrypt(its key, content key) | AES-GCM(content key, m). The recipient's key bag is read from
//    <PQChat.getContext().getFilesDir()>/<lower-case name>.pub, the file Contact writes; recipients
//    without a usable file are left out, and with none left FileNotFoundException is thrown
//    (CodecException if a file held no key bag). decryptForUser and decryptForGroup open the entry
//    of the given user (any case); a wrong key, user or tampered data gives CryptoAuthException.
//  - AES-GCM(k, m) = iv (12) | ciphertext | tag (16). SaltedEncrypt(key, m) = salt (16) |
//    AES-GCM(HKDF(key, salt), m), for a key of any length; SaltedDecrypt gives an empty array on failure.
//
// Requests: every builder returns "d=" + URL-safe Base64 (no padding) of Encrypt(server key, form),
// form = "op=<op>&<field>=<value>..." (URL-encoded UTF-8; byte[] values standard Base64; null values
// left out). Field "key" is the client's public key (or bag): the server encrypts its reply with
// Encrypt(key, reply), which the client opens with Decrypt(its private key, reply).
//   signup            key secret key_bag device_id model label phone account_data wrapped_key
//   signin            key key_bag device_id model token phone
//   sms_activation    key registration_id code pref
//   resend_sms        key registration_id phone pref
//   update_device     key tag credential model pqchat_id token
//   validate_device   key tag credential version push_token
//   get_public_key    key user contact lookup
//   put_auth_key      key instance contact pref
//   put_profile_photo key instance token
//   query_pqid, query_pqchat_id   key country phone pref
//   biometric_get     key instance contact lookup
//   biometric_put     key user hash host
// The server key pair is derived from a constant below, like SecureKey(): a stand-in's key, no secret.
package com.vallerio.crypto;

import android.content.Context;
import app.chat.CodecException;
import app.chat.CryptoAuthException;
import app.chat.CryptoDataException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class PQChatCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] BAG = {'P', 'Q', 'K', 'B'};
    private static final String DATA = "pqcrypto.dat", DATA_KEY = "pqcrypto.key";
    private static final byte[] SERVER_PRIVATE = sha256("REST stand-in server key");
    private static final byte[] SERVER_PUBLIC;

    static {
        try {
            SERVER_PUBLIC = x25519(SERVER_PRIVATE, null);
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private PQChatCrypto() {
    }

    public static HashMap<String, byte[]> CreateKeyPair(String password) {
        if (password == null)
            return null;
        try {
            byte[] seed = SCRAMIterativeHash(password.getBytes(UTF_8), "key pair".getBytes(UTF_8), 100000);
            byte[] privateKey = mac(seed).doFinal("private key".getBytes(UTF_8));
            HashMap<String, byte[]> keys = new HashMap<>();
            keys.put("private_key", privateKey);
            keys.put("public_key", cat(BAG, x25519(privateKey, null)));
            keys.put("account_data", mac(seed).doFinal("account data".getBytes(UTF_8)));
            return keys;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] defaultPublicKeyFromKeyBag(byte[] bag) {
        if (bag == null || bag.length != 36 || !Arrays.equals(BAG, Arrays.copyOf(bag, 4)))
            return null;
        return Arrays.copyOfRange(bag, 4, 36);
    }

    /** The one key every install shares: what one user salts with it, any other user can read. */
    public static byte[] SecureKey() {
        return sha256("SecureKey, the same on every install");
    }

    /** Encrypts to a public key or key bag: CodecException for an unusable key. */
    public static byte[] Encrypt(byte[] key, byte[] plain) throws CodecException, CryptoDataException {
        byte[] publicKey = key != null && key.length == 32 ? key : defaultPublicKeyFromKeyBag(key);
        if (publicKey == null)
            throw new CodecException("no public key");
        try {
            return encrypt(publicKey, plain);
        } catch (GeneralSecurityException e) {
            throw new CryptoDataException(e);
        }
    }

    /** Inverts Encrypt with the matching private key; null for any other key or data. */
    public static byte[] Decrypt(byte[] key, byte[] cipher) {
        if (key == null || key.length != 32 || cipher == null || cipher.length < 32 + 28)
            return null;
        try {
            return decrypt(key, cipher);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static byte[] encryptForGroup(String jid, byte[] plain) throws FileNotFoundException, CodecException, CryptoDataException {
        return encryptFor(new String[] {jid}, plain);
    }

    /** flag is the app's encryption-mode switch; the format is the same either way. */
    public static byte[] encryptForGroups(String[] recipients, byte[] plain, boolean flag) throws FileNotFoundException, CodecException, CryptoDataException {
        return encryptFor(recipients, plain);
    }

    public static byte[] decryptForUser(byte[] privateKey, String user, byte[] cipher) throws CodecException, CryptoAuthException {
        return decryptFor(privateKey, user, cipher);
    }

    public static byte[] decryptForGroup(byte[] privateKey, String user, byte[] cipher) throws CodecException, CryptoAuthException {
        return decryptFor(privateKey, user, cipher);
    }

    public static byte[] SaltedEncrypt(byte[] key, byte[] plain) {
        try {
            byte[] salt = random(16);
            return cat(salt, seal(hkdf(key, salt), plain));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] SaltedDecrypt(byte[] key, byte[] cipher) {
        try {
            return saltedOpen(key, cipher);
        } catch (GeneralSecurityException | RuntimeException e) {
            return new byte[0];
        }
    }

    public static String PQChatPasswordForPQID(String pqId, byte[] salt) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(salt, "XMPP password " + pqId));
    }

    public static String PQChatXMPPResource(String deviceId) {
        return "res-" + hex(sha256("XMPP resource " + deviceId), 6);
    }

    /** Sixteen hex digits in groups of four, e.g. "1A2B-3C4D-5E6F-7081". */
    public static String PQChatBiometricID(String instanceName, byte[] seed) {
        return hex(hmac(seed, "biometric ID " + instanceName), 8).toUpperCase(Locale.ROOT).replaceAll("(.{4})(?!$)", "$1-");
    }

    /** RFC 5802 Hi(): PBKDF2 with HMAC-SHA-256, one 32-byte block. */
    public static byte[] SCRAMIterativeHash(byte[] password, byte[] salt, int iterations) {
        try {
            Mac mac = mac(password);
            byte[] u = mac.doFinal(cat(salt, new byte[] {0, 0, 0, 1})), result = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < u.length; j++)
                    result[j] ^= u[j];
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The blob last given to saveData, or null when none was saved or it does not open. */
    public static byte[] getData(Context context) {
        File dir = context.getFilesDir();
        try {
            return saltedOpen(Files.readAllBytes(new File(dir, DATA_KEY).toPath()), Files.readAllBytes(new File(dir, DATA).toPath()));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** Keeps the blob in the app's files, encrypted under a random key made at the first save. */
    public static void saveData(Context context, byte[] data) {
        File dir = context.getFilesDir(), keyFile = new File(dir, DATA_KEY);
        try {
            if (!keyFile.exists())
                Files.write(keyFile.toPath(), random(32));
            Files.write(new File(dir, DATA).toPath(), SaltedEncrypt(Files.readAllBytes(keyFile.toPath()), data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String CreatePQChatSignUpPOSTData(String secret, byte[] key, byte[] keyBag, String deviceId, String model, String label, String phone, byte[] accountData, String wrappedKey) throws CodecException, CryptoDataException {
        return request("signup", "key", key, "secret", secret, "key_bag", keyBag, "device_id", deviceId, "model", model, "label", label, "phone", phone, "account_data", accountData, "wrapped_key", wrappedKey);
    }

    public static String CreatePQChatSignInPOSTData(byte[] key, byte[] keyBag, String deviceId, String model, String token, String phone) throws CodecException, CryptoDataException {
        return request("signin", "key", key, "key_bag", keyBag, "device_id", deviceId, "model", model, "token", token, "phone", phone);
    }

    public static String CreatePQChatSMSActivationPOSTData(byte[] key, String registrationId, String code, String pref) throws CodecException, CryptoDataException {
        return request("sms_activation", "key", key, "registration_id", registrationId, "code", code, "pref", pref);
    }

    public static String CreatePQChatResendSMSActivationCodePOSTData(byte[] key, String registrationId, String phone, String pref) throws CodecException, CryptoDataException {
        return request("resend_sms", "key", key, "registration_id", registrationId, "phone", phone, "pref", pref);
    }

    public static String CreatePQChatUpdateDevicePOSTData(byte[] key, String tag, String credential, String model, String pqChatId, String token) throws CodecException, CryptoDataException {
        return request("update_device", "key", key, "tag", tag, "credential", credential, "model", model, "pqchat_id", pqChatId, "token", token);
    }

    public static String CreatePQChatValidateDeviceQueryString(byte[] key, String tag, String credential, String version, String pushToken) throws CodecException, CryptoDataException {
        return request("validate_device", "key", key, "tag", tag, "credential", credential, "version", version, "push_token", pushToken);
    }

    public static String CreatePQChatGetPublicKeyQueryString(byte[] key, String user, String contact, String lookup) throws CodecException, CryptoDataException {
        return request("get_public_key", "key", key, "user", user, "contact", contact, "lookup", lookup);
    }

    public static String CreatePQChatPutAuthKeyQueryString(byte[] key, String instance, String contact, String pref) throws CodecException, CryptoDataException {
        return request("put_auth_key", "key", key, "instance", instance, "contact", contact, "pref", pref);
    }

    public static String CreatePQChatPutProfilePhotoQueryString(byte[] key, String instance, String token) throws CodecException, CryptoDataException {
        return request("put_profile_photo", "key", key, "instance", instance, "token", token);
    }

    public static String CreatePQChatQueryPQIDQueryString(byte[] key, String country, String phone, String pref) {
        return request("query_pqid", "key", key, "country", country, "phone", phone, "pref", pref);
    }

    public static String CreatePQChatQueryPQChatIDQueryString(byte[] key, String country, String phone, String pref) {
        return request("query_pqchat_id", "key", key, "country", country, "phone", phone, "pref", pref);
    }

    public static String buildBiometricGetQuery(byte[] key, String instance, String contact, String lookup) throws CodecException, CryptoDataException {
        return request("biometric_get", "key", key, "instance", instance, "contact", contact, "lookup", lookup);
    }

    /** user is what the app passes as salt: its saved user id (AppUtils.loadSaltedString()). */
    public static String buildBiometricPutQuery(byte[] key, String user, String hash, String host) throws CodecException, CryptoDataException {
        return request("biometric_put", "key", key, "user", user, "hash", hash, "host", host);
    }

    /**
     * For the REST stand-in: the fields of a body or query string made by one of the builders, "op"
     * included (byte[] fields as standard Base64), or null when it holds no such request.
     */
    public static Map<String, String> parseRequest(String bodyOrQuery) {
        for (String param : bodyOrQuery == null ? new String[0] : bodyOrQuery.split("&")) {
            if (!param.startsWith("d="))
                continue;
            try {
                byte[] form = decrypt(SERVER_PRIVATE, Base64.getUrlDecoder().decode(param.substring(2)));
                Map<String, String> fields = new HashMap<>();
                for (String pair : new String(form, UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
                }
                return fields;
            } catch (GeneralSecurityException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static String request(String op, Object... fields) {
        StringBuilder form = new StringBuilder("op=" + op);
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1] instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) fields[i + 1]) : fields[i + 1];
            if (value != null)
                form.append('&').append(fields[i]).append('=').append(URLEncoder.encode((String) value, UTF_8));
        }
        try {
            return "d=" + Base64.getUrlEncoder().withoutPadding().encodeToString(encrypt(SERVER_PUBLIC, form.toString().getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] encryptFor(String[] users, byte[] plain) throws FileNotFoundException, CodecException, CryptoDataException {
        try {
            byte[] contentKey = random(32);
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(entries);
            FileNotFoundException missing = new FileNotFoundException("no recipients");
            CodecException unreadable = null;
            int count = 0;
            for (String user : users) {
                String name = user.toLowerCase(Locale.ROOT);
                byte[] publicKey = null;
                try (InputStream in = new FileInputStream(new File(com.vallerio.pqchat.PQChat.getContext().getFilesDir(), user.toLowerCase(Locale.getDefault()) + ".pub"))) {
                    publicKey = defaultPublicKeyFromKeyBag(in.readAllBytes());
                    if (publicKey == null)
                        unreadable = new CodecException(name + ".pub");
                } catch (FileNotFoundException e) {
                    missing = e;
                }
                if (publicKey != null) {
                    byte[] wrapped = encrypt(publicKey, contentKey);
                    out.writeUTF(name);
                    out.writeShort(wrapped.length);
                    out.write(wrapped);
                    count++;
                }
            }
            if (count == 0 && unreadable != null)
                throw unreadable;
            if (count == 0)
                throw missing;
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            new DataOutputStream(result).writeShort(count);
            entries.writeTo(result);
            result.write(seal(contentKey, plain));
            return result.toByteArray();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            throw new CryptoDataException(e);
        }
    }

    private static byte[] decryptFor(byte[] privateKey, String user, byte[] cipher) throws CodecException, CryptoAuthException {
        String name = user.toLowerCase(Locale.ROOT);
        byte[] contentKey = null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(cipher));
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                String entry = in.readUTF();
                byte[] wrapped = new byte[in.readUnsignedShort()];
                in.readFully(wrapped);
                if (entry.equals(name))
                    contentKey = Decrypt(privateKey, wrapped);
            }
            if (contentKey == null)
                throw new CryptoAuthException(name);
            return open(contentKey, in.readAllBytes());
        } catch (IOException e) {
            throw new CodecException(e);
        } catch (GeneralSecurityException e) {
            throw new CryptoAuthException(e);
        }
    }

    private static byte[] encrypt(byte[] publicKey, byte[] plain) throws GeneralSecurityException {
        byte[] ephemeralKey = random(32), ephemeral = x25519(ephemeralKey, null);
        return cat(ephemeral, seal(hkdf(x25519(ephemeralKey, publicKey), cat(ephemeral, publicKey)), plain));
    }

    private static byte[] decrypt(byte[] privateKey, byte[] cipher) throws GeneralSecurityException {
        byte[] ephemeral = Arrays.copyOf(cipher, 32);
        return open(hkdf(x25519(privateKey, ephemeral), cat(ephemeral, x25519(privateKey, null))), Arrays.copyOfRange(cipher, 32, cipher.length));
    }

    private static byte[] saltedOpen(byte[] key, byte[] cipher) throws GeneralSecurityException {
        return open(hkdf(key, Arrays.copyOf(cipher, 16)), Arrays.copyOfRange(cipher, 16, cipher.length));
    }

    /** X25519(scalar, u) with raw little-endian keys; u null means the base point, giving the public key. */
    private static byte[] x25519(byte[] privateKey, byte[] publicKey) throws GeneralSecurityException {
        byte[] u = new byte[32];
        u[0] = 9;
        if (publicKey != null)
            System.arraycopy(publicKey, 0, u, 0, 32);
        u[31] &= 0x7f;
        for (int i = 0; i < 16; i++) {
            byte b = u[i];
            u[i] = u[31 - i];
            u[31 - i] = b;
        }
        KeyFactory factory = KeyFactory.getInstance("XDH");
        KeyAgreement agreement = KeyAgreement.getInstance("XDH");
        agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey)));
        agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, u))), true);
        return agreement.generateSecret();
    }

    /** HKDF-SHA-256 (RFC 5869), one 32-byte block. */
    private static byte[] hkdf(byte[] secret, byte[] salt) throws GeneralSecurityException {
        return mac(mac(salt).doFinal(secret)).doFinal(cat("hkdf".getBytes(UTF_8), new byte[] {1}));
    }

    private static byte[] seal(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cat(iv, cipher.doFinal(plain));
    }

    private static byte[] open(byte[] key, byte[] sealed) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    private static Mac mac(byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // HMAC pads a key with zeros, so an empty (or missing) key is the same as the key {0}.
        mac.init(new SecretKeySpec(key == null || key.length == 0 ? new byte[1] : key, "HmacSHA256"));
        return mac;
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            return mac(key).doFinal(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes, int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++)
            s.append(String.format("%02x", bytes[i]));
        return s.toString();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
