package app.chat;

import com.amazonaws.event.ProgressEvent;
import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The media store (S3 API; x.Ｊ ˑ: base URL, ˍ: bucket). A chat attachment is encrypted for its
 * recipients and PUT as "<bucket>/<date>/<message id>" (AppUtils.buildStampedName), the link that
 * XmppManager.MessageSender sends; receivers GET it without credentials and decrypt it
 * (MessageAdapter3). Once the one recipient of a direct message has it, syncMessage DELETEs it.
 * Requests are signed (AWS Signature V4, unsigned payload, path-style) with the S3Key/S3Secret the
 * REST server handed out at sign-up or sign-in (LoginActivity, PinActivity).
 */
public final class SyncManager {

    /** Bytes sent so far (UploadProgressListener). */
    interface ProgressCallback {
        void onProgress(int bytes);
    }

    private static final String REGION = "us-east-1";
    private static SyncManager instance;

    private SyncManager() {
    }

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * Encrypts the file for the group members (recipients), or else for the buddy user (by the
     * buddy's stored key file, or with key when x.Ｊ ʻ is off) and uploads it under the message
     * id. Runs on the caller's thread and returns when done; false when nothing was stored, as for a
     * locker item (no buddy, no group), which stays on the device.
     */
    public final boolean upload(String user, String id, String path, byte[] key, String[] recipients, ProgressListener callback) {
        if (id == null || user == null && recipients == null || !new File(path).exists()) {
            return false;
        }
        File temp = null;
        try {
            byte[] plain = ByteUtil.readFile(path);
            byte[] cipher;
            boolean perUser = x.Ｊ.ˊ().ʻ();
            if (recipients != null) {
                cipher = PQChatCrypto.encryptForGroups(recipients, plain, perUser);
            } else if (perUser) {
                cipher = PQChatCrypto.encryptForGroup(user, plain);
            } else {
                cipher = PQChatCrypto.Encrypt(key, plain);
            }
            if (cipher == null) {
                return false;
            }
            temp = File.createTempFile("upload", null, PQChat.getContext().getCacheDir());
            ByteUtil.writeFile(cipher, temp.getPath());
            if (callback != null) {
                callback.onStarted(cipher.length);
                callback.onMaxProgress(cipher.length);
            }
            HttpURLConnection connection = open("PUT", AppUtils.buildStampedName(id));
            if (connection == null) {
                return false;
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(cipher.length);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            UploadProgressListener progress = new UploadProgressListener(this, callback, temp);
            InputStream in = new FileInputStream(temp);
            OutputStream out = connection.getOutputStream();
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress.progressChanged(new ProgressEvent(n));
                }
            } finally {
                in.close();
                out.close();
            }
            return finish(connection);
        } catch (IOException | CodecException | CryptoDataException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }

    /** Removes a received attachment (its link) from the store. */
    public final void syncMessage(String url) {
        String prefix = x.Ｊ.ˊ().ˑ() + "/" + x.Ｊ.ˊ().ˍ() + "/";
        if (url == null || !url.startsWith(prefix)) {
            return;
        }
        try {
            HttpURLConnection connection = open("DELETE", url.substring(prefix.length()));
            if (connection != null) {
                finish(connection);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean finish(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        connection.disconnect();
        return status / 100 == 2;
    }

    // A request for the object, signed with the stored credentials; null before the account has them.
    private static HttpURLConnection open(String method, String objectKey) throws IOException {
        String[] names = LoginActivity.mediaStoreKeyNames();
        String accessKey = null, secret = null;
        try {
            accessKey = AppUtils.loadEncryptedPref(names[0]);
            secret = AppUtils.loadEncryptedPref(names[1]);
        } catch (CodecException | CryptoAuthException | ReadException e) {
            e.printStackTrace();
        }
        if (accessKey == null || secret == null) {
            return null;
        }
        StringBuilder path = new StringBuilder("/").append(encode(x.Ｊ.ˊ().ˍ()));
        for (String segment : objectKey.split("/")) {
            path.append('/').append(encode(segment));
        }
        URL url = new URL(x.Ｊ.ˊ().ˑ() + path);
        String host = url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(new Date());
        String scope = amzDate.substring(0, 8) + "/" + REGION + "/s3/aws4_request";
        String canonical = method + "\n" + path + "\n\nhost:" + host + "\nx-amz-content-sha256:UNSIGNED-PAYLOAD\nx-amz-date:" + amzDate
                + "\n\nhost;x-amz-content-sha256;x-amz-date\nUNSIGNED-PAYLOAD";
        try {
            String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + ByteUtil.toHex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes("UTF-8")));
            byte[] signingKey = ("AWS4" + secret).getBytes("UTF-8");
            for (String part : new String[] {amzDate.substring(0, 8), REGION, "s3", "aws4_request"}) {
                signingKey = hmac(signingKey, part);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("x-amz-date", amzDate);
            connection.setRequestProperty("x-amz-content-sha256", "UNSIGNED-PAYLOAD");
            connection.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope
                    + ", SignedHeaders=host;x-amz-content-sha256;x-amz-date, Signature=" + ByteUtil.toHex(hmac(signingKey, toSign)));
            return connection;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException, IOException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes("UTF-8"));
    }

    // RFC 3986 encoding of one path segment, as S3 signs it.
    private static String encode(String segment) throws IOException {
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
