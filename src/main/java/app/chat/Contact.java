/*
 * Keeps one chat contact's state (name, nickname, avatar, keys, presence, request state) and
 * notifies Observable observers when its media download ends. Both constructors look for the
 * public key in the app files directory as <name>.pub. If that file is missing or empty they
 * create it empty and start PublicKeyFetchTask, which writes the server reply there for
 * getPublicKey to read later. MediaDownloadTask downloads media to a temp file, decrypts it with
 * sharedKey, checks its SHA-256 against avatarHash and writes a re-encrypted copy to
 * getVideoFile(). updateFromVCard decrypts the nickname and avatar, saves the avatar and crops it
 * round.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Observable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public final class Contact extends Observable {

    /** Downloads the contact's media file, verifies it and stores it re-encrypted. */
    final class MediaDownloadTask extends AsyncTask<Object, Object, Void> {

        /**
         * Bound to the enclosing Contact, so the worker thread reads its username, sharedKey and
         * avatarHash and sets its mediaDownloaded flag.
         */
        private Contact owner;
        /**
         * Only the entries at index 4 and 5 are read, by the loop in downloadMedia.
         */
        final static private byte [] lookupBytes = { 0x02, (byte)0xc9, (byte)0xbb, 0x77, 0x19, (byte)0xe7 };

        MediaDownloadTask()
        {
            owner = Contact.this;
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Runs on a worker thread and always yields null; onPostExecute then runs on the UI
            // thread.
            return downloadMedia();
        }

        private Void downloadMedia()
        {
            // If building the query throws, params keeps this non-null placeholder, so the
            // download below is still attempted with it.
            String params = " ";

            x.ᑊ crypto = x.ᑊ.ˊ();
            Context context = PQChat.getContext();

            crypto.ˊ(context);

            PQChatCrypto.SecureKey();

            try {
                byte[] sig = crypto.ˎ();
                String instance = PQChat.getInstanceName().toUpperCase();
                String email = this.owner.username.toUpperCase();
                // Assemble the preference key at runtime
                int lkus = 3;
                int pos = 0;
                int letter = 98;
                byte hidden[] = new byte[3];
                // Writes three bytes: the first is fixed at 98, and each later byte is derived
                // from the previous one and the next lookupBytes entry. The loop breaks right
                // after the third write.
                while(true) {

                    hidden[pos] = (byte)letter;
                    if(pos == 2)
                        break;
                    pos++;
                    lkus++;
                    letter = letter - lookupBytes[lkus] - 24;
                }
                // String(byte[], int) with a high byte of 0 maps each byte to one char of the key
                // name.
                String lookupKey = AppUtils.loadEncryptedPref(new String(hidden, 0).intern());
                params = PQChatCrypto.buildBiometricGetQuery(sig, instance , email, lookupKey);

            } catch(Exception e) { e.printStackTrace(); }

            // The download only runs when username + ".mp4" has no directory part; otherwise the
            // task does nothing and returns.
            if(params != null && isFileName(owner.username + ".mp4"))
            {

                String filename = owner.username + ".mp4";
                String fullPath = owner.getVideoFile().getAbsolutePath();
                // The raw download goes to a dl_ prefixed file in the app files directory, kept
                // apart from the final video path.
                String tempfullPath = PQChat.getContext().getFilesDir() + "/dl_" + filename;

                InputStream is = null;
                OutputStream os = null;
                // Read the file so we can decrypt it too
                RandomAccessFile tempReader = null;

                FileOutputStream writer = null;

                try {

                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(AppUtils.authVideoUrl + "?" + params);

                    request.addHeader("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    request.addHeader("Accept-Charset", "UTF-8");

                    HttpResponse httpResponse = httpClient.execute(request);

                    HttpEntity httpEntity = httpResponse.getEntity();

                    is = httpEntity.getContent();
                    if (is != null) {

                        int len;

                        // Only a 200 response is written; any other status leaves both files
                        // untouched, yet mediaDownloaded is still set below.
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                            byte[] buffer = new byte[1024];

                            os = new FileOutputStream(tempfullPath);

                            while ((len = is.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                            }

                            os.flush();
                            os.close();
                            os = null;


                            tempReader = new RandomAccessFile(tempfullPath, "r");
                            // The whole temp file is read into memory, so its length must fit in
                            // an int-sized array.
                            byte[] inputData = new byte[(int)tempReader.length()];
                            tempReader.read(inputData);
                            tempReader.close();
                            tempReader = null;

                            // An empty sharedKey skips decryption, so nothing is written to
                            // fullPath.
                            if(owner.sharedKey.length > 0)
                            {
                                byte[] decrypted = null;
                                byte[] decryptKey = owner.sharedKey;

                                decrypted = PQChatCrypto.SaltedDecrypt(decryptKey, inputData);
                                String hashData = null;
                                // An empty decryption result is treated as a failed decrypt and
                                // nothing is stored.
                                if(decrypted.length > 0)
                                {
                                    hashData = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(decrypted), Base64.NO_WRAP);

                                    // The stored copy is written only when the Base64 (no wrap)
                                    // SHA-256 of the decrypted bytes equals avatarHash. A null
                                    // avatarHash throws here and lands in the catch below.
                                    if(owner.avatarHash.equals(hashData))
                                    {

                                        x.ᑊ authStore = x.ᑊ.ˊ();
                                        authStore.ˊ(PQChat.getContext());
                                        byte[] authenticationKey = authStore.ᐝ();

                                        // The file on disk is encrypted with the key from
                                        // authStore rather than sharedKey, so fullPath only ever
                                        // receives outData.
                                        byte[] outData = PQChatCrypto.Encrypt(authenticationKey, decrypted);

                                        writer = new FileOutputStream(fullPath);
                                        writer.write(outData);
                                        writer.close();
                                        writer = null;
                                    }
                                }
                            }

                        }

                    }

                    // Reached on every path that does not throw, including non-200 replies and
                    // hash mismatches.
                    this.owner.mediaDownloaded = true;

                } catch (Exception e) {
                    e.printStackTrace();
                    // On an exception, any final video file is removed. The temp file is removed
                    // by the finally block.
                    File tempFile = new File(fullPath);
                    // Not valid video file, discard it
                    if(tempFile.exists())
                        tempFile.delete();
                } finally {
                    try {
                        if(is != null)
                            is.close();
                        if(os != null)
                            os.close();
                        if(tempReader != null)
                            tempReader.close();
                        if(writer != null)
                            writer.close();

                        // Runs whether the download worked or not, so the raw download never stays
                        // on disk.
                        File tempFile = new File(tempfullPath);

                        if(tempFile.exists())
                            tempFile.delete();
                    }
                    catch(Exception e) { e.printStackTrace(); }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // setChanged is required because Observable.notifyObservers does nothing unless the
            // changed flag is set.
            owner.loading = false;
            owner.setChanged();
            owner.notifyObservers();
        }

    }

    /** Fetches the contact's public key from the server and stores it in a file. */
    final class PublicKeyFetchTask extends AsyncTask<String, Object, Void> {

        private Contact owner;
        /**
         * Like the other task's table, only index 4 and 5 are read, by the loop in fetchPublicKey.
         */
        final static private byte [] lookupBytes = { 0x65, (byte)0xe6, 0x72, 0x10, (byte)0xe7, 0x19 };

        PublicKeyFetchTask()
        {
            owner = Contact.this;
        }

        @Override
        protected Void doInBackground(String... params) {
            return fetchPublicKey(params);
        }

        private Void fetchPublicKey(String... params)
        {
            InputStream in = null;

            x.ᑊ crypto = x.ᑊ.ˊ();
            Context context = PQChat.getContext();

            String getQuery = null;
            crypto.ˊ(context);

            try {
                // Assemble the preference key at runtime
                int lkus = 3;
                int pos = 0;
                int letter = 98;
                byte hidden[] = new byte[3];
                // Same three-byte build as in downloadMedia, but each byte adds the lookupBytes
                // entry. The break tests the position saved before the increments.
                while(true) {

                    hidden[pos] = (byte) letter;
                    int current = pos;
                    lkus++;
                    pos++;
                    if (current == 2)
                        break;
                    letter = lookupBytes[lkus] + letter - 24;
                }

                String lookupKey = AppUtils.loadEncryptedPref(new String(hidden, 0).intern());
                // params[0] is the current user passed by the caller; the contact's name is sent
                // uppercased.
                getQuery = PQChatCrypto.CreatePQChatGetPublicKeyQueryString(crypto.ˎ(), params[0], this.owner.username.toUpperCase(), lookupKey);

            }
            catch(app.chat.CodecException e) { e.printStackTrace(); }
            catch(app.chat.CryptoAuthException e) { e.printStackTrace(); }
            catch(app.chat.ReadException e) { e.printStackTrace(); }
            catch(app.chat.CryptoDataException e) { e.printStackTrace(); }

            HttpResponse response = null;

            // If one of the four exceptions above was caught, getQuery is null and no request is
            // made, though keyRequested is still cleared below.
            if (getQuery != null) {

                try {

                    DefaultHttpClient httpClient = new DefaultHttpClient();

                    HttpGet request = new HttpGet(AppUtils.profileKeyUrl + "?" + getQuery);

                    request.addHeader("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    request.addHeader("Accept-Charset", "UTF-8");

                    response = httpClient.execute(request);

                } catch (UnsupportedEncodingException | ClientProtocolException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // response stays null when execute threw.
                if (response != null) {
                    byte[] responseData = null;
                    try {
                        int length = 0;
                        // The whole reply body is collected in memory, read in 16 KiB chunks.
                        byte[] buf = new byte[16 * 1024];

                        in = response.getEntity().getContent();

                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        while ((length = in.read(buf, 0, buf.length)) != -1) {
                            out.write(buf, 0, length);
                        }

                        out.flush();

                        responseData = out.toByteArray();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (responseData != null) {
                        // The body is stored only for a 200 status, so any other reply leaves the
                        // key file as it was, for example the empty file a constructor created.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                                && isFileName(owner.username + ".pub")) {
                            String filename = PQChat.getContext().getFilesDir() + "/" + owner.username + ".pub";

                            ByteUtil.writeFile(responseData, filename);
                        }
                    }
                }
            }

            // Allow further public key requests for this contact
            owner.keyRequested = false;

            return null;
        }

    }

    // Base64 SHA-256 hash the downloaded media must match.
    public String avatarHash;
    // User's nickname.
    public String nickname = "";
    public String pendingText = "";
    public int messageCount = 0;
    public int avatarState = 0;
    // Contact's user name.
    public String username;
    public String statusMessage;
    // Cleared once the media download task has finished.
    public boolean loading;
    // Contact request state.
    public RequestState requestState;
    public String label;
    // Avatar image, generated from the nickname if none is stored.
    public Bitmap avatar;
    // Key used to decrypt the downloaded media.
    public byte[] sharedKey;
    // Row id used in the contact's content provider URI.
    public int rowId;
    public String ownerId;
    public ConversationActivity chatHistory = null;
    private String defaultNickname = "Buddy";
    public int sequence = 0;
    public boolean picked = false;
    // Pending flag for public key query to avoid spawning multiple object queries
    boolean keyRequested = false;

    public PresenceState presence = PresenceState.OFFLINE;
    // Contact's public key as read from the stored key bag.
    public byte[] publicKey;
    // Set once the media download has completed.
    public boolean mediaDownloaded = false;

    // All possible presence states
    public static enum PresenceState{
        /**
         * Each code is the constant's ordinal position: 0, 1, 2.
         */
        OFFLINE(0), ONLINE(1), PENDING(2);
        public int code;
        private PresenceState(int code){
            this.code = code;
        }
    }

    //User's Contact request state
    public static enum RequestState{
        ADDED(0),ACCEPTED(1),RECEIVED(2);
        public int code;
        // Place in the buddy list (AppUtils.sortContacts, highest first): requests received, then
        // buddies, then requests sent.
        public long time;
        private RequestState(int code){
            this.code = code;
            // time lives on the shared enum constant, so a change to it is seen by every contact
            // holding that state.
            this.time = code;
        }
    }

    //Constructor
    public Contact(String username) {

        // Lowercased with the default locale; the .pub file name below follows this lowercased
        // name.
        this.username = username.toLowerCase(Locale.getDefault());

        File f = new File(PQChat.getContext().getFilesDir()
                + "/" + this.username + ".pub");
        boolean keyFileNamed = isFileName(this.username + ".pub");

        // A zero-length file counts as missing, which matches the empty file created below while a
        // fetch is pending.
        if (keyFileNamed && f.exists() && f.length() > 0) {
            try {
                byte[] publicKeyBytes = ByteUtil.readFile(f.getPath());

                publicKey = PQChatCrypto.defaultPublicKeyFromKeyBag(publicKeyBytes);
            } catch (FileNotFoundException e) {
                    e.printStackTrace();
            }
        } else if (keyFileNamed) {
            // Key file missing or empty, create it
            try {
                // createNewFile leaves an existing empty file alone and returns false, so calling
                // it again is harmless.
                f.createNewFile();
            } catch (IOException e) {
                    e.printStackTrace();
            }
            // Fetch the key from the network
            if(!keyRequested) {
                // keyRequested is always false in a new object, so one fetch always starts here.
                keyRequested = true;
                new PublicKeyFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, XmppManager.getCurrentUser());
            }
        }
    }

    //Constructor
    public Contact(String username, RequestState requestState, String nickname) {

        // Read once and passed to the fetch task as params[0].
        String uname = XmppManager.getCurrentUser();
        // Stored as given. Only the key file name below is lowercased, so the avatar file uses the
        // name with its original case.
        this.username = username;
        this.requestState = requestState;

        if (nickname!=null) this.nickname = nickname;

        //Check for avatar
        File file = new File(PQChat.getContext().getFilesDir()
                + "/" + username);
        if (isFileName(username) && file.exists()) {
            String path = file.getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            avatar = BitmapFactory.decodeFile(path, options);
            // decodeFile returns null when the file is not a decodable image, and the generated
            // avatar is used instead.
            if (avatar == null) {
                avatar = defaultAvatar();
            }

        } else {
            avatar = defaultAvatar();
        }

        // Lowercased so the key file matches the one named by the single-argument constructor.
        String filename = username.toLowerCase(Locale.getDefault());
        File f = new File(PQChat.getContext().getFilesDir()
                + "/" + filename + ".pub");
        boolean keyFileNamed = isFileName(filename + ".pub");

        if (keyFileNamed && f.exists() && f.length() > 0) {
            try {
                byte[] publicKeyBytes = ByteUtil.readFile(f.getPath());

                publicKey = PQChatCrypto.defaultPublicKeyFromKeyBag(publicKeyBytes);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (keyFileNamed) {
            // Key file missing or empty, create it
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(!keyRequested) {
                keyRequested = true;
                new PublicKeyFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uname);
            }
        }
    }

    private Bitmap defaultAvatar() {
        // A null or one-character nickname is replaced in the field itself with the localized
        // unknown string. For example "A" becomes that string before the avatar is drawn from it.
        if (nickname == null) {
            nickname = PQChat.getContext().getResources()
                    .getString(R.string.unknown);
        } else if (nickname.length() <= 1) {
            nickname = PQChat.getContext().getResources()
                    .getString(R.string.unknown);

        }
        return AppUtils.createAvatar(nickname);
    }

    /** Updates contact object from XMPP vCard. */
    public final void updateFromVCard(VCard vcard, Boolean prerender) {

        // Without a nickname the method returns early, and ContactLookup is not told of an update.
        if (vcard.getNickName() == null)
            return;

        {

            String encodedNickname = vcard.getNickName();

            if(encodedNickname != null) {

                // The vCard nickname holds Base64 text of encrypted bytes: it is decoded first,
                // then decrypted.
                byte[] decodedNickname = Base64.decode(encodedNickname, Base64.DEFAULT);

                // This local shadows the sharedKey field, which stays unchanged. The same key also
                // decrypts the avatar below.
                byte[] sharedKey = PQChatCrypto.SecureKey();

                byte[] decryptedNickname = PQChatCrypto.SaltedDecrypt(sharedKey, decodedNickname);

                try {
                    nickname = new String(decryptedNickname, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Decrypt and store the avatar if one is attached
                if(vcard.getAvatar() != null)
                {
                    byte[] encryptedAvatar = null;

                    try
                    {
                        encryptedAvatar = vcard.getAvatar();
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    if(encryptedAvatar != null) {

                        byte[] buffer = PQChatCrypto.SaltedDecrypt(sharedKey, encryptedAvatar);

                        // decodeByteArray returns null for bytes that are not an image, and that
                        // leads to the default avatar.
                        Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

                        Context context = PQChat.getContext();

                        if (bm != null) {

                            File avatarFile;
                            File filesDir = new File(context.getFilesDir() + "/");
                            // avatarFile stays null if the directory cannot be made or the
                            // username has a directory part. The avatar is then still cropped and
                            // shown, but it is not saved.
                            if (!filesDir.exists() && !filesDir.mkdirs()) {
                                avatarFile = null;
                            } else if (isFileName(username)) {
                                avatarFile = new File(filesDir.getPath() + File.separator + username);
                            } else {
                                avatarFile = null;
                            }

                            if (avatarFile != null) {

                                String path = avatarFile.getAbsolutePath();

                                try {

                                    FileOutputStream out = new FileOutputStream(avatarFile);
                                    // PNG is lossless, so the quality value 90 has no effect.
                                    bm.compress(Bitmap.CompressFormat.PNG, 90, out);
                                    out.close();

                                    // Points the provider row numbered rowId at the saved file, so
                                    // rowId must already be set.
                                    Uri uri = Uri.parse(BuddyProvider.contentUri + "/"
                                            + rowId);
                                    ContentValues values = new ContentValues();
                                    values.put("_avatar", path);

                                    context.getContentResolver().update(uri, values, null,
                                            null);

                                } catch (FileNotFoundException e) {

                                } catch (IOException e) {

                                }
                            }

                            // Side of the square output is the shorter edge: a 200x120 bitmap
                            // gives 120.
                            int avatarDimen = bm.getWidth() > bm.getHeight() ? bm.getHeight() : bm.getWidth();

                            Bitmap output = Bitmap.createBitmap(avatarDimen, avatarDimen, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(output);

                            final int color = 0xff424242;
                            final Paint paint = new Paint();
                            // Used as both source and destination, so the top-left square of bm is
                            // kept, for example x 0..119 of a 200-wide image.
                            final Rect rect = new Rect(0, 0, avatarDimen, avatarDimen);

                            paint.setAntiAlias(true);
                            canvas.drawARGB(0, 0, 0, 0);
                            paint.setColor(color);
                            // Integer division centres the circle: for side 120, centre (60,60)
                            // and radius 60.
                            canvas.drawCircle(avatarDimen / 2, avatarDimen / 2, avatarDimen / 2, paint);

                            // SRC_IN keeps bitmap pixels only where the circle was drawn, which
                            // leaves transparent corners.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(bm, rect, rect, paint);

                            avatar = output;

                        } else {
                            avatar = defaultAvatar();
                        }

                    } else {
                        avatar = defaultAvatar();
                    }

                } else {
                    avatar = defaultAvatar();
                }
            }
        }
        // prerender is unboxed here, so it must not be null. Passing true skips the ContactLookup
        // notice.
        if(!prerender) {
            ContactLookup.onContactUpdated(this);
        }
    }

    /**
     * An empty key array is treated as missing. While the key file does not exist or is the empty
     * placeholder, each call starts a new fetch task and returns null.
     */
    public final byte[] getPublicKey()
    {
        if(publicKey != null && publicKey.length == 0)
            publicKey = null;

        if(publicKey == null) {

            // An invalid name returns null without starting a fetch.
            if (!isFileName(username + ".pub")) {
                return null;
            }

            File f = new File(PQChat.getContext().getFilesDir()
                    + "/" + username + ".pub");

            if (f.exists() && f.length() > 0) {
                try {
                    byte[] publicKeyBytes = ByteUtil.readFile(f.getPath());

                    publicKey = PQChatCrypto.defaultPublicKeyFromKeyBag(publicKeyBytes);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {

                // Fetch the key from the network
                new PublicKeyFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, XmppManager.getCurrentUser());
            }
        }

        return publicKey;
    }

    public final void deletePublicKeyFile()
    {
        File f = new File(PQChat.getContext().getFilesDir()
                + "/" + username + ".pub");
        // Only the file is removed. A cached publicKey stays in memory, so getPublicKey keeps
        // returning it.
        if(isFileName(username + ".pub") && f.exists())
            f.delete();
    }

    public final File getVideoFile()
    {
        String filename = username + ".mp4";

        // downloadMedia checks this same name before calling, so it never reaches this throw.
        if (!isFileName(filename))
            throw new IllegalArgumentException("Invalid file name: " + filename);

        String fullPath = AppUtils.getStorageFile(AppUtils.authVideoType, filename).getAbsolutePath();

        return new File(fullPath);
    }

    /**
     * True only for a non-empty name with no directory part that is not "." or "..". For example
     * "bob.pub" passes, while "a/b.pub" fails because getName gives "b.pub".
     */
    private static boolean isFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && new File(name).getName().equals(name);
    }
}
