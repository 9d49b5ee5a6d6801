/*
 * Gathers static helpers for a chat client: server endpoint URLs, values kept encrypted in the
 * private "a1" preference file, message, delivery, group and locker rows written through content
 * providers, media files encrypted into per-type folders on external storage, and formatting of
 * dates, durations, avatars and random codes. Preference helpers come in load and save pairs, and
 * each pair must use the same key and the same cipher path; loadToken and saveToken choose between
 * two such paths at run time. Message inserts create delivery rows first so that their ids can be
 * stored in the conversation row, and status updates later address both rows by those ids. There
 * is no instance state: everything shared lives in preferences, providers and files, reached
 * through PQChat.getContext().
 */
package app.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Base64;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;
import com.vallerio.pqchat.messages.UserMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

public final class AppUtils {
    // table used to decode the encoded preference keys
    private static final byte[] decodeKey = {89, -43, 116, -53, 26, -26, 17};
    /**
     * Builds a key string of 3 - f bytes: the first is computed from k, and each later one
     * subtracts a table entry plus 26 from the previous one, walking decodeKey from index l + 5
     * upward. With f = 0 two entries are read and with f = 1 one, so the shown calls (l = 1 or -1)
     * stay inside the seven-entry table. Load and save sides must pass the same triple, or they
     * address different preference keys.
     */
    private static String decodeString(int k, int f, int l) {
        byte[] t = decodeKey;
        l += 4;
        int i = 0, s = k * 3 + 98, j = 3 - f;
        byte[] b = new byte[j];
        for ( ; ; ) {
            b[i++] = (byte) s;
            // The two-argument String constructor takes 0 as the high byte, so each byte becomes
            // one char whose upper eight bits are zero; the loop ends here once j bytes are
            // filled, before the index moves again.
            if (i == j) return new String(b, 0);
            l++;
            s -= t[l] + 26;
        }
    }

    /**
     * Evaluated once, when the class is first loaded, so every URL below fixes the scheme and host
     * stored at that moment; later changes in PQChatStorage do not reach these constants while the
     * process lives. The scheme text is joined directly to the host, so it must carry its own
     * separator.
     */
    private static final String baseUrl = PQChatStorage.Singleton().loadServerScheme()
            + PQChatStorage.Singleton().loadServerHost() + "/api/v3/";

    public final static String userUrl = baseUrl + "user";
    public final static String signupUrl = baseUrl + "user/signup";
    public final static String signinUrl = baseUrl + "user/signin";
    public final static String profileKeyUrl = baseUrl + "user/profile/key";
    public final static String activateSubmitUrl = baseUrl + "user/activate/submit";
    public final static String activateCallUrl = baseUrl + "user/activate/call";
    public final static String profileIdUrl = baseUrl + "user/profile/id";
    public final static String profilePhotoUrl = baseUrl + "user/profile/photo";
    public final static String profileMetaKeyUrl = baseUrl + "user/profile/metakey";
    public final static String authVideoUrl = baseUrl + "user/profile/authvideo";
    public final static String authKeyUrl = baseUrl + "user/authkey";
    public final static String deviceValidateUrl = baseUrl + "device/validate";
    public final static String crashReportUrl = baseUrl + "crash/report";
    public final static String deviceUpdateUrl = baseUrl + "device/update";

    static {
        new Random();
    }

    /**
     * Media type codes read by getStorageFile and the storage helpers to pick a subfolder; a code
     * outside 1 to 5 makes getStorageFile use the app root folder itself.
     */
    public static int audioType = 1;
    public static int imageType = 2;
    public static int videoType = 3;
    public static int authVideoType = 4;
    public static int othersType = 5;

    // loads common encrypted preference
    public static String loadEncryptedPref(String key) throws CodecException, CryptoAuthException, ReadException {
        byte[] secureKey, bytes;
        String res = null;

        // prepare key holder
        x.ᑊ crypto = x.ᑊ.ˊ();
        // Every method here that uses the key holder first hands it the context and only then asks
        // it for a key; saveEncryptedPref, loadEncryptedBytes, saveEncryptedBytes and
        // saveProfilePhoto keep the same order.
        crypto.ˊ(PQChat.getContext());

        // load saved string
        Context context = PQChat.getContext();
        // Every helper in this class reads and writes the same private "a1" preference file.
        SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        // A missing key yields null and skips decryption, so an unset preference returns null.
        String value = settings.getString(key, null);

        // if string found
        if (value != null) {
            // obtain decryption key
            secureKey = crypto.ʾ();
            // decrypt it
            bytes = PQChatCrypto.Decrypt(secureKey, Base64.decode(value, Base64.NO_WRAP));
            // A null or empty decrypt result is treated like an absent value, so callers such as
            // loadToken see null and can fall back.
            if (bytes != null && bytes.length > 0) {
                // and save result string
                res = new String(bytes);
            }
        }
        return res;
    }

    // saves common encrypted preference
    public static void saveEncryptedPref(String key, String value) throws CodecException, CryptoDataException {
        byte[] secureKey;

        // get secure key
        x.ᑊ crypto = x.ᑊ.ˊ();
        crypto.ˊ(PQChat.getContext());
        // Saving asks the holder for its key through a different call than loading does; when that
        // key is null nothing is written and no exception reports it.
        secureKey = crypto.ˎ();

        if (secureKey != null) {
            // encrypt value
            byte[] bytes = PQChatCrypto.Encrypt(secureKey, value.getBytes());
            // NO_WRAP keeps the Base64 text on one line, and every load side decodes with the same
            // flag.
            String res = Base64.encodeToString(bytes, Base64.NO_WRAP);

            // save encrypted value
            Context context = PQChat.getContext();
            SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, res);
            // commit writes synchronously and returns after the file is stored, so a load right
            // after this call sees the new value.
            editor.commit();
        }
    }

    // loads common encrypted preference
    public static byte[] loadEncryptedBytes(String key) throws CodecException, CryptoAuthException, ReadException {
        byte[] secureKey;
        byte[] res = null;

        // prepare key holder
        x.ᑊ crypto = x.ᑊ.ˊ();
        crypto.ˊ(PQChat.getContext());

        // load saved string
		Context context = PQChat.getContext();
		SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
		// Unlike loadEncryptedPref, an empty decrypt result is returned as it is rather than
		// turned into null; only an absent key gives null.
		String value = settings.getString(key, null);
		
        // if string found
        if (value != null) {
			// obtain decryption key
			secureKey = crypto.ʾ();
			// decrypt it
			res = PQChatCrypto.Decrypt(secureKey, Base64.decode(value, Base64.NO_WRAP));
        }
        return res;
    }

    // saves common encrypted preference
    public static void saveEncryptedBytes(String key, byte[] bytes) throws CodecException, CryptoDataException {
        byte[] secureKey;

        // get secure key
        x.ᑊ crypto = x.ᑊ.ˊ();
        crypto.ˊ(PQChat.getContext());
        secureKey = crypto.ˎ();

        // encrypt value
		String res = Base64.encodeToString(PQChatCrypto.Encrypt(secureKey, bytes), Base64.NO_WRAP);
		
        // save encrypted value
		Context context = PQChat.getContext();
		SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, res);
		editor.commit();
    }

    // loads salt encrypted preference
    public static String loadSaltedString() {
        byte[] bytes;
        String res = null;

        // load saved string
        Context context = PQChat.getContext();
        SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        // The salted string lives under a computed key, and saveSaltedString must compute it from
        // the same arguments (0, 1, 1); interning returns the canonical instance of the string and
        // does not change which entry is read.
        String value = settings.getString(decodeString(0, 1, 1).intern(), null);

        // if string found
        if (value != null) {
            // decrypt it
            bytes = PQChatCrypto.SaltedDecrypt(PQChatCrypto.SecureKey(), Base64.decode(value, Base64.NO_WRAP));
            if (bytes != null && bytes.length > 0) {
                // and save result string
                res = new String(bytes);
            }
        }
        return res;
    }

    // saves salt encrypted preference
    public static void saveSaltedString(String value) {
        // encrypt value
        byte[] bytes = PQChatCrypto.SaltedEncrypt(PQChatCrypto.SecureKey(), value.getBytes());
        String res = Base64.encodeToString(bytes, Base64.NO_WRAP);

        // save encrypted value
        Context context = PQChat.getContext();
        SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(decodeString(0, 1, 1).intern(), res);
        editor.commit();
    }

    // check for salt encrypted preference
    public static boolean hasSavedBytes() {
        Context context = PQChat.getContext();
        SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        // Only presence is checked, not whether the stored text can be decrypted; the key from (1,
        // 0, -1) is the one loadSavedBytes and saveSavedBytes use.
        String value = settings.getString(decodeString(1, 0, -1).intern(), null);

        // if string found
        return !(value == null);
    }

    // loads common salt encrypted preference
    public static byte[] loadSavedBytes() {
        byte[] bytes = null;

        // load saved string
        Context context = PQChat.getContext();
        SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        String value = settings.getString(decodeString(1, 0, -1).intern(), null);

        // if string found
        if (value != null) {
            // The text is decoded from Base64 first and only then decrypted; an absent key gives
            // null.
            bytes = Base64.decode(value, Base64.NO_WRAP);
            if (bytes != null) {
                // decrypt it
                return PQChatCrypto.SaltedDecrypt(PQChatCrypto.SecureKey(), bytes);
            }
        }
        return bytes;
    }

    // saves salt encrypted preference, removes it when bytes is null
    public static void saveSavedBytes(byte[] bytes) {
        String res;

        // load saved string
        Context context = PQChat.getContext();
        SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // A null argument removes the entry, so hasSavedBytes returns false afterwards; otherwise
        // the encrypted value replaces any earlier one.
        if (bytes != null) {
            // encrypt value
            bytes = PQChatCrypto.SaltedEncrypt(PQChatCrypto.SecureKey(), bytes);
            res = Base64.encodeToString(bytes, Base64.NO_WRAP);

            // save encrypted value
            editor.putString(decodeString(1, 0, -1).intern(), res);
        }
        else {
            editor.remove(decodeString(1, 0, -1).intern());
        }
        // One commit covers both the put branch and the remove branch.
        editor.commit();
    }

    // loads common saved token session
    public static String loadToken() {
        String res = null;
        try {
            // token as common preference
            res = loadEncryptedPref("h2");
        }
        catch (CodecException e) {
            // falls back to the salt encrypted preference below
        }
        catch (CryptoAuthException e) {
            // falls back to the salt encrypted preference below
        }
        catch (ReadException e) {
            // falls back to the salt encrypted preference below
        }
        finally {
            // finally runs after both the normal path and a caught exception, so the salted "h3"
            // copy is read whenever "h2" gave nothing. Example: an earlier saveToken failed to
            // encrypt and wrote only "h3"; here res is still null after the catch, and "h3"
            // supplies the token.
            if (res == null) {
                // token as salt encrypted preference
                Context context = PQChat.getContext();
                SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
                String value = settings.getString("h3", null);
                if (value != null) {
                    byte[] tt = PQChatCrypto.SaltedDecrypt(PQChatCrypto.SecureKey(), Base64.decode(value, Base64.NO_WRAP));
                    if (tt != null && tt.length > 0) {
                        res = new String(tt);
                    }
                }
            }
        }
        // Callers such as getCredential always get a String, "" when neither entry holds a token.
        if(res==null)
            res  = "";
        return res;
    }

    // saves common saved token session
    public static void saveToken(String token) {
        // Null or empty tokens are ignored, so this method never clears a token; clearToken does
        // that.
        if (token == null || token.length() == 0) return;
        try {
            // token as common preference
            saveEncryptedPref("h2", token);
            Context context = PQChat.getContext();
            SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
            // After "h2" is saved, any older "h3" copy is removed, so no outdated salted token
            // remains beside the new one.
            if (settings.contains("h3")) {
                // token as salt encrypted preference
                settings.edit().remove("h3").commit();
            }
        }
        catch (CodecException e) {
            // token as salt encrypted preference
            byte[] bytes = PQChatCrypto.SaltedEncrypt(PQChatCrypto.SecureKey(), token.getBytes());
            String res = Base64.encodeToString(bytes, Base64.NO_WRAP);
            Context context = PQChat.getContext();
            SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("h3", res);
            editor.commit();
        }
        catch (CryptoDataException e) {
            // token as salt encrypted preference
            byte[] bytes = PQChatCrypto.SaltedEncrypt(PQChatCrypto.SecureKey(), token.getBytes());
            String res = Base64.encodeToString(bytes, Base64.NO_WRAP);
            Context context = PQChat.getContext();
            SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("h3", res);
            editor.commit();
        }
    }

    // clear saved token
    public static void clearToken() {
        // common preference
        Context context = PQChat.getContext();
        SharedPreferences settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        // Both token entries are removed, so loadToken returns "" afterwards.
        settings.edit().remove("h2").commit();
        // salt preference
        context = PQChat.getContext();
        settings = context.getSharedPreferences("a1", Context.MODE_PRIVATE);
        if (settings.contains("h3")) {
            settings.edit().remove("h3").commit();
        }
    }

    // loads the push registration id last sent to the server, "" when there is none
    public static String getRegistrationId() {
        return PQChat.getContext().getSharedPreferences("a1", Context.MODE_PRIVATE).getString("b", "");
    }

    // saves the push registration id
    public static void setRegistrationId(String id) {
        PQChat.getContext().getSharedPreferences("a1", Context.MODE_PRIVATE).edit().putString("b", id).commit();
    }

    // drops the push registration id ("b"), so that the next start sends it to the server again
    public static void clearRegistrationId() {
        PQChat.getContext().getSharedPreferences("a1", Context.MODE_PRIVATE).edit().remove("b").commit();
    }

    // the user's country: the network's ISO code, or the device locale's country
    public static String getCountryIso() {
        Context context = PQChat.getContext();
        // When the network gives null or an empty code, the locale's country is used instead.
        String country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        if (country == null || country.length() == 0) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        // Upper-casing with Locale.US gives the same result under any device locale; for example
        // "us" becomes "US".
        return country.toUpperCase(Locale.US);
    }

    // the session token that identifies this device's sign-up to the server
    public static String getCredential() {
        // Delegates to loadToken, so the result is never null, and "" means no token is stored.
        return loadToken();
    }

    // returns the device id, or the android id when there is none
    public static String getDeviceIdentifier() {
        Context context = PQChat.getContext();
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, androidId;
        // The telephony device id is preferred; only when it is null does the ANDROID_ID setting
        // stand in. Either value is returned unchanged.
        tmDevice = tm.getDeviceId();
        if (tmDevice == null)
            androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        else
            androidId = tmDevice;
        return androidId;
    }

    // inserts a message into database
    // returns the conversation row id and the delivery row id
    public static ByteUtil insertMessage(Context c, String body, String xmpp, int type, String server_id, int media, int status, long expiry, String group) {
        // One timestamp in ms since 1970 serves as the delivery row's sent and transit time and as
        // the conversation row's time.
        String sent = String.valueOf(Calendar.getInstance().getTimeInMillis());
        ContentValues cv = new ContentValues();
        cv.put("_xmpp_id", xmpp);
        cv.put("_sent", sent);
        cv.put("_transit", sent);
        // The delivery row is inserted first because its id, taken from the last path segment of
        // the returned Uri, is stored as _time_id in the conversation row; a Uri ending in "/42"
        // gives idt = 42.
        String str = c.getContentResolver().insert(DeliveryContract.CONTENT_URI, cv).toString();
        int idt = Integer.valueOf(str.substring(str.lastIndexOf("/") + 1, str.length()));
        ContentValues cvc;
        // refresh the group's last update time
        if (group != null) {
            touchGroupTime(c, group);
        }
        // The stored body is the Base64 of this call's result, or the plain body when the call
        // returns null.
        byte[] encrypted = x.ᵩ.ˊ(body.getBytes());
        final String tobeSaved;

        if (encrypted != null) tobeSaved = Base64.encodeToString(encrypted, Base64.DEFAULT);
        else tobeSaved = body;
        // _user gets "" for a null id, while the delivery row above keeps the null it was given.
        if (xmpp == null) xmpp = "";
        cvc = new ContentValues();
        cvc.put("_user", xmpp);
        cvc.put("_type", type);
        cvc.put("_body", tobeSaved);
        cvc.put("_status", status);
        cvc.put("_expiry", String.valueOf(expiry));
        cvc.put("_flag", 0);
        cvc.put("_server_id", server_id);
        cvc.put("_media", media);
        cvc.put("_time", sent);
        cvc.put("_time_id", idt);
        cvc.put("_group_pqid", group);
        str = c.getContentResolver().insert(ConversationProvider.CONTENT_URI, cvc).toString();
        // The conversation id is parsed the same way; the returned pair matches the idm and idt
        // arguments that updateMessageStatus takes.
        int ids = Integer.valueOf(str.substring(str.lastIndexOf("/") + 1, str.length()));
        return new ByteUtil(ids, idt);
    }

    // inserts a group message into database
    // returns the conversation row id and the delivery row ids
    public static ByteUtil insertGroupMessage(Context c, String body, String[] xmpps, String server_id, int media, int status, long expiry, String group) {
        String sent = String.valueOf(Calendar.getInstance().getTimeInMillis());
        ContentValues cv = new ContentValues();
        JSONArray array = new JSONArray();

        // One delivery row is inserted per recipient and null entries are skipped; cv is reused,
        // and each pass overwrites the same three columns before its insert.
        for (int i=0; i<xmpps.length; i++) {
            String xmpp = xmpps[i];
            if (xmpp == null || sent == null) continue;

            cv.put("_xmpp_id", xmpp);
            cv.put("_sent", sent);
            cv.put("_transit", sent);
            String str = c.getContentResolver().insert(DeliveryContract.CONTENT_URI, cv).toString();
            int idt = Integer.valueOf(str.substring(str.lastIndexOf("/") + 1, str.length()));
            // The collected ids become a JSON array: three recipients whose rows are 7, 8 and 9
            // give "[7,8,9]", which is stored as the conversation row's _time_id.
            array.put(idt);
        }
        // refresh the group's last update time
        if (group != null) {
            touchGroupTime(c, group);
        }
        byte[] encrypted = x.ᵩ.ˊ(body.getBytes());
        final String tobeSaved;

        if (encrypted != null) tobeSaved = Base64.encodeToString(encrypted, Base64.DEFAULT);
        else tobeSaved = body;
        ContentValues cvc = new ContentValues();
        // A group row has no single user: _user is " " and _type is fixed at 1, while the
        // recipients appear only through the delivery ids.
        cvc.put("_user", " ");
        cvc.put("_type", 1);
        cvc.put("_body", tobeSaved);
        cvc.put("_status", status);
        cvc.put("_expiry", String.valueOf(expiry));
        cvc.put("_flag", 0);
        cvc.put("_server_id", server_id);
        cvc.put("_media", media);
        cvc.put("_time", sent);
        cvc.put("_time_id", array.toString());
        cvc.put("_group_pqid", group);
        String str = c.getContentResolver().insert(ConversationProvider.CONTENT_URI, cvc).toString();
        int ids = Integer.valueOf(str.substring(str.lastIndexOf("/") + 1, str.length()));
        return new ByteUtil(ids, array);
    }

    /**
     * Sets _last_update of the group whose _pqid matches to the current time. Only the first
     * matching row is touched, and when no row matches nothing is updated.
     */
    private static void touchGroupTime(Context c, String group) {
        final String[] columns = {"_id", "_pqid"};
        int idt = -1;
        long when = Calendar.getInstance().getTimeInMillis();
        String where = "(_pqid = ?)";
        Cursor cursor = c.getContentResolver().query(GroupContract.CONTENT_URI, columns, where, new String[]{group}, null);
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            idt = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        // The cursor is closed before the update, which is sent to the row's own Uri, the content
        // Uri plus "/" plus its id.
        cursor.close();
        if (idt != -1) {
            where = String.valueOf(when);
            ContentValues cv = new ContentValues();
            cv.put("_last_update", where);
            where = GroupContract.CONTENT_URI + "/" + idt;
            Uri uri = Uri.parse(where);
            c.getContentResolver().update(uri, cv, null, null);
        }
    }

    // updates a message status
    public static boolean updateMessageStatus(Context c, int idm, int idt, int status, long when) {
        // Status codes map to delivery timestamps: 1 transit, 2 delivered, 3 displayed, 4
        // acknowledge; any other code puts no timestamp into cv.
        ContentValues cv = new ContentValues();
        if (status == 1) {
            cv.put("_transit", when);
        }
        else if (status == 2) {
            cv.put("_delivered", when);
        }
        else if (status == 3) {
            cv.put("_displayed", when);
        }
        else if (status == 4) {
            cv.put("_acknowledge", when);
        }

        // An idt of -1 means there is no delivery row, so only the conversation row's _status
        // changes.
        if (idt != -1) {
            String where = DeliveryContract.CONTENT_URI + "/" + idt;
            Uri uri = Uri.parse(where);
            c.getContentResolver().update(uri, cv, null, null);
        }
        cv = new ContentValues();
        cv.put("_status", status);
        String where = ConversationProvider.CONTENT_URI + "/" + idm;
        Uri uri = Uri.parse(where);
        c.getContentResolver().update(uri, cv, null, null);
        // The result is always true.
        return true;
    }

    /**
     * Sets only the delivery row's _displayed time and leaves the conversation row's status alone;
     * an idt of -1 does nothing.
     */
    public static void markDisplayed(Activity ma, int idt, long when) {
        ContentValues cv = new ContentValues();
        cv.put("_displayed", when);
        if (idt != -1) {
            String where = DeliveryContract.CONTENT_URI + "/" + idt;
            Uri uri = Uri.parse(where);
            ma.getContentResolver().update(uri, cv, null, null);
        }
    }

    public static void markRead(Activity ma, int idt) {
        String where = ConversationProvider.CONTENT_URI + "/" + idt;
        Uri uri = Uri.parse(where);
        ContentValues cv = new ContentValues();
        // 3 is the code that updateMessageStatus pairs with the _displayed timestamp; here idt is
        // used as a conversation row id, and only that row changes.
        cv.put("_status", 3);
        ma.getContentResolver().update(uri, cv, null, null);
    }

    public static String encryptToBase64(String text) {
        String res = "";
        // A null text returns null, while a null result from the call returns "" rather than the
        // plain text.
        if (text == null) return text;
        byte[] encrypted = x.ᵩ.ˊ(text.getBytes());
        if (encrypted != null) res = Base64.encodeToString(encrypted, Base64.DEFAULT);
        return res;
    }

    // returns the input unchanged when it cannot be decrypted
    public static String decryptFromBase64(String ciphertext) {
        String res = ciphertext;
        if (ciphertext == null) return ciphertext;
        // DEFAULT matches the flag that insertMessage, insertGroupMessage and encryptToBase64 use
        // when encoding.
        byte[] t = Base64.decode(ciphertext, Base64.DEFAULT);
        byte[] raw = x.ᵩ.ˋ(t);
        if (raw != null) res = new String(raw);
        return res;
    }

    /**
     * Orders contacts by nickname, ignoring case; a null nickname on either side compares as
     * equal.
     */
    static final class ContactNameComparator implements Comparator {
        @Override
        public final int compare(Object ob0, Object ob1) {
            Contact c1 = (Contact) ob0;
            Contact c2 = (Contact) ob1;
            if (c1.nickname == null || c2.nickname == null) return 0;
            return c1.nickname.compareToIgnoreCase(c2.nickname);
        }
    }

    public static ArrayList<Contact> sortContacts(ArrayList<Contact> contacts) {
        if (contacts != null) {
            // Collections.sort is stable, so the second sort by request time keeps the name order
            // among contacts with equal times, giving newest request first with ties alphabetical.
            // Example: names b, c, a with times 5, 9, 9 end as a(9), c(9), b(5).
            Collections.sort(contacts, new ContactNameComparator());
            Collections.sort(contacts, new ContactTimeComparator());
        }
        return contacts;
    }

    /**
     * Subjects compare ignoring case; a null subject on either side compares as equal.
     */
    static final class GroupSubjectComparator implements Comparator {
        @Override
        public final int compare(Object ob0, Object ob1) {
            GroupInfo b1 = (GroupInfo) ob0;
            GroupInfo b2 = (GroupInfo) ob1;
            if (b1.subject == null || b2.subject == null) return 0;
            return b1.subject.compareToIgnoreCase(b2.subject);
        }
    }

    public static ArrayList<GroupInfo> sortGroups(ArrayList<GroupInfo> groups) {
        if (groups != null) {
            Collections.sort(groups, new GroupSubjectComparator());
        }
        return groups;
    }

    /**
     * Stores a locker row holding the text, encoded the same way as insertMessage's body, with the
     * media type, file id and current time, and returns the new row id parsed from the Uri.
     */
    public static int insertMediaMessage(Context c, String text, int type, String file) {
        byte[] encrypted = x.ᵩ.ˊ(text.getBytes());
        final String body;

        if (encrypted != null) body = Base64.encodeToString(encrypted, Base64.DEFAULT);
        else body = text;
        Calendar calendar = Calendar.getInstance();
        ContentValues cv = new ContentValues();
        cv.put("_message", body);
        cv.put("_media", type);
        cv.put("_file_id", file);
        cv.put("_time", String.valueOf(calendar.getTimeInMillis()));
        String str = c.getContentResolver().insert(LockerProvider.CONTENT_URI, cv).toString();
        return Integer.valueOf(str.substring(str.lastIndexOf("/") + 1, str.length()));
    }

    public static File getPrivateFile(Context context, String name) {
        // getFilesDir plus "/" names the app's private files folder; mkdirs runs only when it is
        // missing, and a failure gives null instead of a File.
        File dir = new File(context.getFilesDir() + "/");

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        return new File(dir.getPath() + File.separator + name);
    }

    // Formats "HH:MM" when called with time in ms since 1970
    public static String formatTime(long time) {
        String hour, min;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Pads one-digit hours and minutes with a zero, so 9 h 5 min gives "09:05"; hours use the
        // 24-hour clock in the default time zone.
        hour = (cal.get(Calendar.HOUR_OF_DAY) < 10) ? "0" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) : String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        min = (cal.get(Calendar.MINUTE) < 10) ? "0" + String.valueOf(cal.get(Calendar.MINUTE)) : String.valueOf(cal.get(Calendar.MINUTE));
        return hour + ":" + min;
    }

    // Formats < 10 value by adding '0' before it
    private static String formatVal(int val) {
        String ret = String.valueOf(val);
        // For example 7 gives "07", and 12 stays "12".
        if (val < 10) ret = "0" + String.valueOf(val);
        return ret;
    }

    // Add date stamp before file
    public static String buildStampedName(String file) {
        Calendar mCal = Calendar.getInstance();
        // Joins day, zero-padded month and four-digit year without separators, then "/" and the
        // file name, so the stamp acts as a folder. Calendar.MONTH counts from 0, so the month
        // part runs from "00" to "11".
        return formatVal(mCal.get(Calendar.DAY_OF_MONTH)) +
                formatVal(mCal.get(Calendar.MONTH)) +
                String.valueOf(mCal.get(Calendar.YEAR)) +
                "/" +
                file;
    }

    // Formats time as [day], [DD] [month] [YYYY]
    public static String formatDateWithWeekday(long when, Context context) {
        String mDate;
        // Time.set uses the default time zone; weekDay runs 0 to 6 and month 0 to 11, the ranges
        // that daysOfWeek and monthName expect.
        Time t = new Time();
        t.set(when);
        mDate = "";
        mDate += daysOfWeek(t.weekDay, context) + ", ";
        mDate += formatVal(t.monthDay) + " ";
        mDate += monthName(t.month, context) + " ";
        mDate += String.valueOf(t.year);
        return mDate;
    }

    // formats time as [DD] [month] [YYYY] [HH]:[MM]:[SS]
    public static String formatDateTime(long when, Context context) {
        // Same fields as formatDateWithWeekday without the weekday, followed by zero-padded hour,
        // minute and second.
        Time t = new Time();
        t.set(when);
        String result = formatVal(t.monthDay);
        result += " " + monthName(t.month, context);
        result += " " + String.valueOf(t.year);
        result += " " + formatVal(t.hour) + ":";
        result += formatVal(t.minute) + ":";
        result += formatVal(t.second);
        return result;
    }

    // formats time as [DD]_[month]_[YYYY]_[HH]:[MM]:[SS]
    public static String formatFileStamp(long when, SecureActivity activity) {
        // Like formatDateTime, but with "_" between the parts; the time part keeps its ":"
        // separators.
        Time t = new Time();
        t.set(when);
        String result = formatVal(t.monthDay);
        result += "_" + monthName(t.month, activity);
        result += "_" + String.valueOf(t.year);
        result += "_" + formatVal(t.hour) + ":";
        result += formatVal(t.minute) + ":";
        result += formatVal(t.second);
        return result;
    }

    // orders messages by time, newest first
    static final class MessageTimeComparator implements Comparator {
        @Override
        public final int compare(Object ob0, Object ob1) {
            UserMessage c1 = (UserMessage) ob0;
            UserMessage c2 = (UserMessage) ob1;
            // Equal times compare as 0, so the stable sort keeps such messages in their existing
            // list order.
            if (c1.time > c2.time) {
                return -1;
            }
            else if (c1.time < c2.time) {
                return 1;
            }
            return 0;
        }
    }

    public static ArrayList<UserMessage> sortMessages(ArrayList<UserMessage> messages) {
        if (messages != null) {
            Collections.sort(messages, new MessageTimeComparator());
        }
        return messages;
    }

    /**
     * Orders contacts by requestState.time, newest first, and sortContacts applies it after the
     * name sort; requestState must be non-null on every contact.
     */
    static final class ContactTimeComparator implements Comparator {
        @Override
        public final int compare(Object ob0, Object ob1) {
            Contact c1 = (Contact) ob0;
            Contact c2 = (Contact) ob1;
            if (c1.requestState.time > c2.requestState.time) {
                return -1;
            }
            else if (c1.requestState.time < c2.requestState.time) {
                return 1;
            }
            return 0;
        }
    }

    // returns month names
    private static String monthName(int month, Context context) {
        Resources res = context.getResources();
        // m_0 is the default, so month 0 and any value outside 1 to 11 both give m_0.
        String mon = res.getString(R.string.m_0);
        if (month == 1) mon = res.getString(R.string.m_1);
        else if (month == 2) mon = res.getString(R.string.m_2);
        else if (month == 3) mon = res.getString(R.string.m_3);
        else if (month == 4) mon = res.getString(R.string.m_4);
        else if (month == 5) mon = res.getString(R.string.m_5);
        else if (month == 6) mon = res.getString(R.string.m_6);
        else if (month == 7) mon = res.getString(R.string.m_7);
        else if (month == 8) mon = res.getString(R.string.m_8);
        else if (month == 9) mon = res.getString(R.string.m_9);
        else if (month == 10) mon = res.getString(R.string.m_10);
        else if (month == 11) mon = res.getString(R.string.m_11);
        return mon;
    }

    // return days of week
    private static String daysOfWeek(int weekDay, Context context) {
        Resources res = context.getResources();
        // Weekdays follow the same scheme: d_0 covers 0, which Time uses for Sunday, and any value
        // outside 1 to 6.
        String day = res.getString(R.string.d_0);
        if (weekDay == 1) day = res.getString(R.string.d_1);
        else if (weekDay == 2) day = res.getString(R.string.d_2);
        else if (weekDay == 3) day = res.getString(R.string.d_3);
        else if (weekDay == 4) day = res.getString(R.string.d_4);
        else if (weekDay == 5) day = res.getString(R.string.d_5);
        else if (weekDay == 6) day = res.getString(R.string.d_6);
        return day;
    }

    public static float getFontSize(Context ctx) {
        float size = 16.0f;
        SharedPreferences setting = ctx.getSharedPreferences("a1", Context.MODE_PRIVATE);
        // The "d2" setting is an index from 0 to 4 that maps to 14, 16, 18, 21 or 24; a missing
        // entry reads as 1, and any other index keeps the 16 default.
        int ts = setting.getInt("d2", 1);
        if (ts == 0) size = 14.0f;
        else if (ts == 1) size = 16.0f;
        else if (ts == 2) size = 18.0f;
        else if (ts == 3) size = 21.0f;
        else if (ts == 4) size = 24.0f;
        return size;
    }

    public static String generateRandomCode() {
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        // Ten SecureRandom draws from a 36-symbol alphabet of digits and capitals give 36^10,
        // about 3.7e15, possible codes.
        for (int i = 0; i < 10; i++) sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(random.nextInt("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".length())));
        return sb.toString();
    }

    // Encrypts the source file into the video storage folder
    public static boolean moveEncryptedFile(String file, String path, boolean deleteFile) {
        boolean res;
        byte[] plain, encrypted = null;
        File fa = new File(path);
        if (!fa.exists()) return false;
        // The destination is in the Video folder under the name file; path is the source, and when
        // it does not exist false is returned before anything is read.
        String str = AppUtils.getStorageFile(AppUtils.videoType, file).getAbsolutePath();
        // read
        plain = new byte[(int) fa.length()];
        try {
            BufferedInputStream buff = new BufferedInputStream(new FileInputStream(fa.getPath()));
            buff.read(plain, 0, plain.length);
            buff.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // write
        encrypted = x.ᵩ.ˊ(plain);
        BufferedOutputStream bfos = null;
        boolean success = true;
        try {
            bfos = new BufferedOutputStream(new FileOutputStream(str));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        }
        if (bfos != null) {
            try {
                bfos.write(encrypted);
                bfos.flush();
                bfos.close();
            }
            catch (IOException e) {
                success =  false;
            }
        }
        else {
            success = false;
        }
        // remove source file, once its encrypted copy is written
        if (deleteFile && success) fa.delete();
        return success;
    }

    // Saves encrypted jpeg, as a whole through its ".tmp" file, one save at a time: a reader never
    // sees it half written, also while a second download of the same photo saves it again
    public static synchronized boolean saveEncryptedJpeg(String filePath, Bitmap bmp) {
        byte[] jpeg, encrypted;
        boolean success = false;
        File file = new File(filePath + ".tmp");
        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        // JPEG quality 50 is used, and the compressed image and its encrypted form are both held
        // in memory before writing.
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, bitmapStream);
        jpeg = bitmapStream.toByteArray();
        encrypted = x.ᵩ.ˊ(jpeg);

        BufferedOutputStream bfos = null;
        try {
            bfos = new BufferedOutputStream(new FileOutputStream(file));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bfos != null) {
            try {
                bfos.write(encrypted);
                bfos.flush();
                bfos.close();
                // success becomes true only when the rename onto filePath succeeds; any earlier
                // write error leaves it false.
                success = file.renameTo(new File(filePath));
            }
            catch (IOException e) {

            }
        }
        return success;
    }

    // Saves profile photo
    public static boolean saveProfilePhoto(Bitmap bmp, Activity activity) {
        boolean success = false;
        // The name in private storage is fixed, so each save overwrites the previous photo.
        File file = new File(activity.getFilesDir() + "/profile_photo.png");

        ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
        byte[] png = bitmapStream.toByteArray();

        x.ᑊ crypto = x.ᑊ.ˊ();
        crypto.ˊ(activity);

        byte[] bytes = null;
        try {
            byte[] secureKey = crypto.ˎ();
            bytes = PQChatCrypto.Encrypt(secureKey, png);
        }
        catch (CodecException e) {
            e.printStackTrace();
        }
        catch (CryptoDataException e) {
            e.printStackTrace();
        }
        // Without ciphertext nothing is written and false is returned, so this method never stores
        // the PNG unencrypted.
        if (bytes == null) return success;

        BufferedOutputStream bfos = null;
        try {
            bfos = new BufferedOutputStream(new FileOutputStream(file));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bfos != null) {
            try {
                bfos.write(bytes);
                bfos.flush();
                bfos.close();
                success = true;
            }
            catch (IOException e) {

            }
        }
        return success;
    }

    // Encrypts an audio file into storage and deletes the source
    public static void moveAudioToStorage(String localPath, String filePath) {
        // filePath is the source file, and localPath names the encrypted copy in the Audio folder.
        File file = new File(filePath);
        // read
        byte[] plain = new byte[(int) file.length()];
        try {
            BufferedInputStream buff = new BufferedInputStream(new FileInputStream(file.getPath()));
            buff.read(plain, 0, plain.length);
            buff.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }

        byte[] encrypted = x.ᵩ.ˊ(plain);
        // write
        BufferedOutputStream bfos = null;
        try {
            bfos = new BufferedOutputStream(new FileOutputStream(getStorageFile(AppUtils.audioType, localPath)));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bfos != null) {
            try {
                bfos.write(encrypted);
                bfos.flush();
                bfos.close();
                // delete, once the encrypted copy is written
                file.delete();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encrypts bytes already in memory into the Audio folder under localPath, returning true only
     * when the stream closes without error.
     */
    public static boolean saveEncryptedAudio(byte[] data, String localPath) {
        boolean success = false;
        byte[] encrypted = x.ᵩ.ˊ(data);
        // write
        File af = getStorageFile(AppUtils.audioType, localPath);
        BufferedOutputStream bfos = null;
        try {
            bfos = new BufferedOutputStream(new FileOutputStream(af));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bfos != null) {
            try {
                bfos.write(encrypted);
                bfos.flush();
                bfos.close();
                success = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    // Encrypts another file into the others storage folder
    public static void copyOtherToStorage(String localPath, String filePath) {
        // Unlike moveAudioToStorage, the source file is kept after the copy.
        File file = new File(filePath);
        // read
        byte[] plain = new byte[(int) file.length()];
        try {
            BufferedInputStream buff = new BufferedInputStream(new FileInputStream(file.getPath()));
            buff.read(plain, 0, plain.length);
            buff.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        byte[] encrypted = x.ᵩ.ˊ(plain);
        // write
        file = getStorageFile(AppUtils.othersType, localPath);
        BufferedOutputStream bfos = null;
        try {
            bfos = new BufferedOutputStream(new FileOutputStream(file));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bfos != null) {
            try {
                bfos.write(encrypted);
                bfos.flush();
                bfos.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as saveEncryptedAudio, but writes into the Others folder.
     */
    public static boolean saveEncryptedOther(byte[] data, String localPath) {
        boolean success = false;
        byte[] encrypted = x.ᵩ.ˊ(data);
        // write
        File file = getStorageFile(AppUtils.othersType, localPath);
        BufferedOutputStream bfos = null;
        try {
            bfos = new BufferedOutputStream(new FileOutputStream(file));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bfos != null) {
            try {
                bfos.write(encrypted);
                bfos.flush();
                bfos.close();
                success = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    // get storage file for the given media type
    public static File getStorageFile(int type, String file) {
        // The root is external storage plus the app name from PQChatStorage, and the type code
        // adds a subfolder; audioType with "a.m4a" gives root/Audio/a.m4a.
        String path = Environment.getExternalStorageDirectory() + File.separator + PQChatStorage.Singleton().loadAppName();
        if (type == audioType) path += File.separator + "Audio";
        else if (type == imageType) path += File.separator + "Image";
        else if (type == videoType) path += File.separator + "Video";
        else if (type == authVideoType) path += File.separator + "AuthVideo";
        else if (type == othersType) path += File.separator + "Others";
        File folder = new File(path);
        if (!folder.exists()) {
            // When a folder cannot be created, the result is null instead of a File.
            if (!folder.mkdirs()) return null;
        }
        return new File(path + File.separator + file);
    }

    /**
     * Same root that getStorageFile uses, without a subfolder; this method creates nothing.
     */
    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory() + File.separator + PQChatStorage.Singleton().loadAppName();
    }

    // get search directory
    public static String getStorageRoot() {
        // Uses the search name instead of the app name, so this root sits beside getStoragePath
        // rather than inside it.
        return Environment.getExternalStorageDirectory() + File.separator + PQChatStorage.Singleton().loadSearchName();
    }

    /**
     * Creates the app root with its Image, Video and Audio folders, plus the search root;
     * AuthVideo and Others are left for getStorageFile to create on first use, and mkdirs also
     * builds any missing parents.
     */
    public static void createStorageDirs() {
        final String path = Environment.getExternalStorageDirectory() + File.separator + PQChatStorage.Singleton().loadAppName();
        final String imgPath = path + File.separator + "Image";
        final String videoPath = path + File.separator + "Video";
        final String audioPath = path + File.separator + "Audio";
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        file = new File(imgPath);
        if (!file.exists()) file.mkdirs();
        file = new File(videoPath);
        if (!file.exists()) file.mkdirs();
        file = new File(audioPath);
        if (!file.exists()) file.mkdirs();
        final String searchPath = Environment.getExternalStorageDirectory() + File.separator + PQChatStorage.Singleton().loadSearchName();
        file = new File(searchPath);
        if (!file.exists()) file.mkdirs();
    }

    // make profile circular
    public static Bitmap makeCircleBitmap(Bitmap photo, Context c) {
        Bitmap returnBitmap;
        if (photo != null) {
            // The diameter is the shorter side, so 200 by 100 gives 100; the source rect is the
            // top-left square of that size, so a wide photo loses its right part.
            int diameter = (photo.getWidth() > photo.getHeight()) ? photo.getHeight() : photo.getWidth();
            returnBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnBitmap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, diameter, diameter);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            // The opaque grey circle marks where pixels may appear; with SRC_IN the photo is then
            // kept only inside it, and the corners stay transparent.
            canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(photo, rect, rect, paint);
        }
        else
            returnBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.photo);
        return returnBitmap;
    }

    // Generates random alpha-numeric string
    public static String generateRandomString(int len) {
        String result = "";
        SecureRandom random = new SecureRandom();
        // Appends len characters drawn with SecureRandom from 62 letters and digits; a len of zero
        // or less gives "".
        while (len > 0) {
            result += "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".length()));
            len--;
        }
        return result;
    }

    // Format given seconds to time duration
    public static String formatDuration(Activity ctx, int value) {
        String label = "";
        if (value < 60) {
            if (value <= 1) label = ctx.getResources().getString(R.string.second);
            else label = String.valueOf(value) + " " + ctx.getResources().getString(R.string.seconds);
        }
        else if (value >= 60 && value < 3600) { // 3600 sec = 1 hour
            // Each range adds one to its whole units: 90 seconds gives 90 / 60 + 1 = 2 minutes,
            // and 5400 seconds gives 5400 / 3600 + 1 = 2 hours. Below 60, both 0 and 1 give the
            // singular second label.
            value = value / 60 + 1;
            if (value == 1) label = ctx.getResources().getString(R.string.minute);
            else label = String.valueOf(value) + " " + ctx.getResources().getString(R.string.minutes);
        }
        else if (value >= 3600 && value < 86400) {  // 86400, 1 day
            value = value / 3600 + 1;
            if (value == 1) label = ctx.getResources().getString(R.string.hour);
            else label = String.valueOf(value) + " " + ctx.getResources().getString(R.string.hours);
        }
        else if (value >= 86400) {
            value = value / 86400 + 1;
            if (value == 1) label = ctx.getResources().getString(R.string.day);
            else label = String.valueOf(value) + " " + ctx.getResources().getString(R.string.days);
        }
        return label;
    }

    public static void eraseFile(File file) {
        if (file.exists()) {
            if (!file.isDirectory()) {
                // A file is first truncated to zero bytes by opening it for writing, and delete
                // then removes the entry; a directory skips the truncation and is only deleted,
                // which succeeds once it is empty.
                byte[] buff = "".getBytes();
                BufferedOutputStream output = null;
                try {
                    output = new BufferedOutputStream(new FileOutputStream(file));
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (output != null) {
                    try {
                        output.write(buff);
                        output.flush();
                        output.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            file.delete();
        }
    }

    // Recursively delete file/directory
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // Children are handled first, so the directory is empty when eraseFile deletes it, and
            // every file in the tree is truncated before removal.
            for (File child : file.listFiles()) deleteRecursively(child);
        }
        eraseFile(file);
    }

    /**
     * Source and destination both sit in the same type folder, and bytes move through a 1024-byte
     * buffer until read returns 0 or -1.
     */
    public static void copyFile(String fileSrc, int type, String fileDest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(AppUtils.getStorageFile(type, fileSrc));
            out = new FileOutputStream(AppUtils.getStorageFile(type, fileDest));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (in == null || out == null) return;
        byte[] buff = new byte[1024];
        int i = 0;
        try {
            while ((i = in.read(buff)) > 0) out.write(buff, 0, i);
            in.close();
            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the buddy row whose id is buddyId, and returns false on any exception from the
     * update.
     */
    public static boolean markBioApproved(MediaActivity activity, int buddyId, int val) {
        // buddyId becomes the last Uri segment, so the update addresses that single row.
        String where = BuddyProvider.contentUri + "/" + buddyId;
        Uri uri = Uri.parse(where);
        ContentValues cv = new ContentValues();
        cv.put("_bio_approved", val);
        try {
            activity.getContentResolver().update(uri, cv, null, null);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPathFromUri(final Context context, final Uri uri) {
        // Document Uris from the three known providers are mapped to file paths by hand; other
        // content Uris are asked for their _data column, file Uris give their path, and any other
        // Uri gives null.
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id has the form "type:rest": "primary:Download/a.pdf" gives external
                // storage plus "/Download/a.pdf", and any volume other than primary falls through
                // to null.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            // DownloadsProvider
            else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A download's document id is a number; it is appended to the public downloads
                // Uri, and the _data column is then looked up there.
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return queryDataColumn(context, contentUri, null, null);
            }
            // MediaProvider
            else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type)) {
                    contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type)) {
                    contentUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The part after ":" is the row id, so "image:31" selects _id = 31 from the
                // external images table.
                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{split[1]};
                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) return queryDataColumn(context, uri, null, null);
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();

        return null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = "_data";
        final String[] projection = { column };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first row's _data is read; a null cursor or no rows gives null, and finally
            // closes the cursor even on the early return.
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    // check if network is present
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) PQChat.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Null info means there is no active network; an active one must also report itself
        // connected.
        return info != null && info.isConnected();
    }

    public static Bitmap createAvatar(String name) {
        String text = "";

        // Initials are the first character, plus the one after the last space when that space is
        // past index 1 and is not the last character: "Ann Lee" gives "AL", "A B" gives "A"
        // because its space is at index 1, and an empty name gives no text.
        if (name.length() > 0) {
            text = name.substring(0, 1);
            if (name.lastIndexOf(" ")>1 && name.lastIndexOf(" ")<name.length()-1) {
                text += name.substring(name.lastIndexOf(" ")+1, name.lastIndexOf(" ")+2);
            }
        }
        
        Bitmap mask = BitmapFactory.decodeResource(PQChat.getContext().getResources(), R.drawable.mask);
        // The avatar takes the mask's size; DST_IN keeps the background colour only where the mask
        // is opaque, so the mask's shape cuts out the avatar.
        Bitmap avatar = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatar);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Random random = new Random();
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);
        // Averaging each channel with 255 lifts it into 127 to 255, so 0 becomes 127 and 100
        // becomes 177, which keeps the colour light behind the white text.
        red = (red+255)/2;
        green = (green+255)/2;
        blue = (blue+255)/2;
        canvas.drawColor(Color.rgb(red, green, blue));
        
        canvas.drawBitmap(mask, 0, 0, paint);
        
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.rgb(255, 255, 255));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(45f);
        // Text is centred horizontally, and the +15 shifts the baseline down so the 45-pixel
        // letters sit near the vertical middle.
        canvas.drawText(text, mask.getWidth()/2, mask.getHeight()/2+15, textPaint);
        
        return avatar;
    }
}
