package app.chat;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListenerCallbackExecutor;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * The media store (S3 API through the AWS S3 client; x.Ｊ ˑ: base URL, ˍ: bucket). A chat
 * attachment is encrypted for its recipients and put as "<date>/<message id>"
 * (AppUtils.buildStampedName) in the bucket, which makes the link that XmppManager.MessageSender
 * sends; receivers GET it without credentials and decrypt it (ChatMessageAdapter). Once the one
 * recipient of a direct message has it, deleteMedia deletes it. The client signs with the
 * S3Key/S3Secret the REST server handed out at sign-up or sign-in (LoginActivity, PinActivity).
 */
public final class MediaStoreClient {

    /** Bytes sent so far (UploadProgressListener). */
    interface ProgressCallback {
        void onProgress(int bytes);
    }

    private static MediaStoreClient instance;

    private MediaStoreClient() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized MediaStoreClient getInstance() {
        if (instance == null) {
            instance = new MediaStoreClient();
        }
        return instance;
    }

    /**
     * Encrypts the file for the group members (recipients), or else for the buddy user (by the
     * buddy's stored key file, or with key when x.Ｊ ʻ is off) and uploads it under the message
     * id. Runs on the caller's thread and returns when done; false when nothing was stored: the
     * store refused or could not be reached, or the item has no buddy and no group (a locker
     * item, which stays on the device).
     */
    public final boolean upload(String user, String id, String path, byte[] key, String[] recipients, ProgressListener callback) {
        // && binds tighter than ||, so this refuses a missing id, the case where user and
        // recipients are both null, or a missing file.
        if (id == null || user == null && recipients == null || !new File(path).exists()) {
            return false;
        }
        File temp = null;
        try {
            byte[] plain = ByteUtil.readFile(path);
            byte[] cipher;
            boolean perUser = x.Ｊ.ˊ().ʻ();
            // Group recipients take precedence over user. perUser is passed on to the group
            // encryption as well.
            if (recipients != null) {
                cipher = PQChatCrypto.encryptForGroups(recipients, plain, perUser);
            } else if (perUser) {
                cipher = PQChatCrypto.encryptForGroup(user, plain);
            } else {
                cipher = PQChatCrypto.Encrypt(key, plain);
            }
            AmazonS3Client client = client();
            // This is checked before the temp file exists, so missing credentials or a failed
            // encryption leave nothing to clean up.
            if (cipher == null || client == null) {
                return false;
            }
            // The cipher text is sent from a temp file in the cache directory. The finally block
            // deletes it whatever the outcome.
            temp = File.createTempFile("upload", null, PQChat.getContext().getCacheDir());
            ByteUtil.writeFile(cipher, temp.getPath());
            if (callback != null) {
                // Both values are the cipher length, the number of bytes actually sent, not the
                // plain file size.
                callback.onStarted(cipher.length);
                callback.onMaxProgress(cipher.length);
            }
            PutObjectRequest request = new PutObjectRequest(x.Ｊ.ˊ().ˍ(), AppUtils.buildStampedName(id), temp);
            request.setGeneralProgressListener(new UploadProgressListener(this, callback, temp));
            client.putObject(request);
            // The client reports progress on its own thread, in order: the upload is done once its last report is given.
            ProgressListenerCallbackExecutor.progressChanged(event -> { }, new ProgressEvent(0)).get();
            return true;
        } catch (IOException | AmazonClientException | CodecException | CryptoDataException | InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }

    /** Removes a received attachment (its link) from the store. */
    public final void deleteMedia(String url) {
        String prefix = x.Ｊ.ˊ().ˑ() + "/" + x.Ｊ.ˊ().ˍ() + "/";
        AmazonS3Client client = url != null && url.startsWith(prefix) ? client() : null;
        if (client == null) {
            return;
        }
        try {
            client.deleteObject(x.Ｊ.ˊ().ˍ(), url.substring(prefix.length()));
        } catch (AmazonClientException e) {
            e.printStackTrace();
        }
    }

    // A client for the store with the stored credentials (path-style requests); null before the account has them.
    private static AmazonS3Client client() {
        // names[0] is the stored access key and names[1] the secret. A failed read leaves them
        // null, so no client is made.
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
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(accessKey, secret));
        client.setEndpoint(x.Ｊ.ˊ().ˑ());
        // Path-style requests put the bucket in the path rather than the host name, which matches
        // the prefix that deleteMedia strips.
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return client;
    }
}
