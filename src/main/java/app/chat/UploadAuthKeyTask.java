/*
 * Uploads the key stored under LoginActivity.authKeyName() to a server as a background AsyncTask,
 * encrypted with a buddy's public key. uploadKey opens a key store by reflection and reads an auth
 * key from it, gets the contact's public key, loads the stored key, encrypts and Base64-encodes
 * it, and sends it as the body of an HTTP PUT. The PUT's query string is built from the auth key,
 * the instance name, the contact's username and a stored preference. Most failures are printed and
 * end the task with a null result, and onPostExecute does nothing.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class UploadAuthKeyTask extends AsyncTask
{
    private String taskName;
    private Contact contact;

    /**
     * Parameters are ignored; all work happens in uploadKey on the AsyncTask's worker thread.
     */
    protected final Object doInBackground(Object params[])
    {
        return uploadKey();
    }

    protected final void onPostExecute(Object result)
    {
    }

    public UploadAuthKeyTask(String username)
    {
        taskName = "UploadAuthkeyToServer";
        // contact is looked up once, here. uploadKey reads its public key and username later.
        contact = ContactLookup.findContact(username);
    }

    private Void uploadKey()
    {
        try {
            byte[] authKey = null;
            byte[] publicKey = null;
            Object keyStore;
            try {
                // Gets the key-store object from a static method; rethrowing getCause lets the
                // invoked method's own exception escape.
                keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            Context app = PQChat.getContext();
            try {
                // The application context is handed to the store before the auth key is read from
                // it.
                Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyStore, new Object[] {app});
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                try {
                    authKey = (byte[])Loader.loadClass("x.\u144a").getMethod("\u02ce", null).invoke(keyStore, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                // If the constructor's lookup found no contact, this call throws; the catch below
                // prints it, and the null check then ends the task.
                publicKey = contact.getPublicKey();
                // A buddy just added or just heard from: the key fetch that the contact started
                // may not have ended; it is fetched here first.
                if (publicKey == null) {
                    // Calling doInBackground directly runs the fetch synchronously on this thread,
                    // so the key can be read again right after.
                    contact.new PublicKeyFetchTask().doInBackground(XmppManager.getCurrentUser());
                    publicKey = contact.getPublicKey();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing or empty key ends the task before the stored key is loaded.
            if (publicKey == null || publicKey.length == 0 || authKey == null || authKey.length == 0) {
                return null;
            }

            byte[] deviceKey = null;

            try {
                // Any of the three read failures leaves deviceKey null, which ends the task below.
                deviceKey = AppUtils.loadEncryptedBytes(LoginActivity.authKeyName());
            } catch (CodecException e) {
                e.printStackTrace();
            } catch (CryptoAuthException e) {
                e.printStackTrace();
            } catch (ReadException e) {
                e.printStackTrace();
            }

            if (deviceKey == null)
                return null;

            // The stored key is encrypted with the contact's public key before upload.
            deviceKey = PQChatCrypto.Encrypt(publicKey, deviceKey);
            // The body has no line breaks.
            deviceKey = Base64.encode(deviceKey, Base64.NO_WRAP);

            // If building the query string throws, requestData keeps this single space, which is
            // not null, so the PUT below is still sent with it.
            String requestData = " ";

            PQChat.getInstanceName();
            try {
                // Instance name and username are upper-cased; the last argument is a stored
                // preference whose key decodeString(1) builds.
                requestData = PQChatCrypto.CreatePQChatPutAuthKeyQueryString(authKey,
                        PQChat.getInstanceName().toUpperCase(),
                        contact.username.toUpperCase(),
                        AppUtils.loadEncryptedPref(decodeString(1).intern()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (requestData != null) {
                String responseText = null;
                JSONObject json = null;

                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    // The query string goes in the URL, while the Base64 ciphertext is the request
                    // body.
                    HttpPut httpput = new HttpPut(AppUtils.authKeyUrl + "?" + requestData);
                    httpput.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    httpput.addHeader("Accept-Charset", "UTF-8");
                    HttpEntity httpKeyEntity = new ByteArrayEntity(deviceKey);
                    httpput.setEntity(httpKeyEntity);

                    HttpResponse response = httpclient.execute(httpput);
                    HttpEntity entity = response.getEntity();

                    // A response without an entity leaves responseText null, so no JSON parsing is
                    // tried.
                    if (entity != null)
                        responseText = EntityUtils.toString(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each stage runs only if the one before produced a value; a parse failure leaves
                // json null and no status is read.
                if (responseText != null) {
                    try {
                        json = new JSONObject(responseText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (json != null) {
                    try {
                        json.getInt("httpStatus");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Table that decodeString reads from; its eight entries limit which keyIndex values work.
     */
    private static final byte[] keyBytes = new byte[] {
            99, 12, 40, -11, -16, 122, -126, 41
    };

    /**
     * Builds a three-character string: the first byte is 98, and each next byte adds keyBytes[4 +
     * 2*keyIndex + i] minus 24 to the one before. keyIndex 0 reads entries 4 and 5, and keyIndex 1
     * reads 6 and 7; keyIndex 2 or more would index past the table and throw. The hibyte-0 String
     * constructor makes each char the byte's low eight bits.
     */
    private static String decodeString(int keyIndex) {
        int i = 0;
        int n = keyIndex * 2;
        int sum = i += 98;
        byte b[] = new byte[3];
        for (i = 0; ; i++) {
            b[i] = (byte)sum;
            if (i == 2) break;
            sum += keyBytes[(4+n+i)] - 24;
        }
        return new String(b, 0);
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
