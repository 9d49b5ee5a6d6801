package app.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Brings a buddy's verification data up to date: the key the buddy shared with us (uploaded by the
 * buddy's UploadAuthKeyTask) and the hash of the buddy's video, read with a GET on the auth key
 * route, give Contact.sharedKey, avatarHash and statusMessage (the buddy's verification ID), which
 * Contact.MediaDownloadTask needs. For a name that is no longer a buddy, the local copy of its video
 * is erased instead.
 */
class ContactSyncTask extends AsyncTask<String, Object, Object> {
    final String username;

    ContactSyncTask(String name) {
        // The name goes through ContactLookup.bareName, so a full jid may be passed, as
        // ContactRemover does.
        this.username = ContactLookup.bareName(name);
    }

    @Override
    protected Object doInBackground(String... params) {
        Contact contact = ContactLookup.findContact(username);
        if (contact == null) {
            // This check keeps the erase inside the video folder. A name like "a/b" fails it, and
            // then nothing is erased.
            if (isFileName(username + ".mp4")) {
                File video = AppUtils.getStorageFile(AppUtils.authVideoType, username + ".mp4");
                if (video != null) {
                    AppUtils.eraseFile(video);
                }
            }
            return null;
        }
        try {
            // Both the current user and the buddy are named in upper case. Each keyStore value is
            // cast to byte[].
            String query = PQChatCrypto.CreatePQChatGetPublicKeyQueryString((byte[]) keyStore("\u02ce"),
                    XmppManager.getCurrentUser().toUpperCase(), username.toUpperCase(), null);
            HttpGet request = new HttpGet(AppUtils.authKeyUrl + "?" + query);
            request.addHeader("Accept-Charset", "UTF-8");
            HttpResponse response = new DefaultHttpClient().execute(request);
            HttpEntity entity = response.getEntity();
            // Any failed step ends the task and leaves the contact unchanged.
            if (entity == null) {
                return null;
            }
            JSONObject reply = new JSONObject(EntityUtils.toString(entity));
            if (reply.getInt("httpStatus") != 200 || !reply.has("data")) {
                return null;
            }
            // The reply's data is decrypted first. Its authkey field is then decrypted with a
            // second key.
            byte[] plain = PQChatCrypto.Decrypt((byte[]) keyStore("\u02be"), Base64.decode(reply.getString("data"), 0));
            if (plain == null) {
                return null;
            }
            JSONObject data = new JSONObject(new String(plain, "UTF-8"));
            byte[] shared = PQChatCrypto.Decrypt((byte[]) keyStore("\u02bc"), Base64.decode(data.getString("authkey"), 0));
            // An empty shared key counts as a failure, so sharedKey keeps its old value.
            if (shared == null || shared.length == 0) {
                return null;
            }
            contact.sharedKey = shared;
            // This ID comes from the upper-case name and the new key, so it changes whenever the
            // key does.
            contact.statusMessage = PQChatCrypto.PQChatBiometricID(username.toUpperCase(), shared);
            // A JSON null leaves avatarHash null, and ContactVideoSyncTask then downloads nothing.
            contact.avatarHash = data.isNull("hash") ? null : data.getString("hash");
            // A buddy removed meanwhile stays removed.
            if (ContactLookup.findContact(username) != null) {
                ContactLookup.saveContact(contact);
            }
        } catch (Throwable e) {
            // Network, JSON and crypto failures are only logged. The task always returns null.
            e.printStackTrace();
        }
        return null;
    }

    // A getter of the key store (x.ᑊ), bound to the app context first.
    static Object keyStore(String member) throws Throwable {
        try {
            Class<?> store = Loader.loadClass("x.\u144a");
            Object instance = store.getMethod("\u02ca").invoke(null);
            store.getMethod("\u02ca", Context.class).invoke(instance, PQChat.getContext());
            return store.getMethod(member).invoke(instance);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A reflective failure is unwrapped, so callers see the store's own exception.
            throw e.getCause();
        }
    }

    // A bare file name: no separator, not "." or "..".
    static boolean isFileName(String name) {
        // "a.mp4" passes. "dir/a.mp4" fails, because getName gives "a.mp4". An empty name fails.
        return name.length() > 0 && !name.equals(".") && !name.equals("..") && new File(name).getName().equals(name);
    }
}
