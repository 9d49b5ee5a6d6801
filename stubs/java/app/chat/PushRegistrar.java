// Stand-in for the push (cloud messaging) registration client the app was built with (not to be
// had here). It issues this install's registration token itself: a random one, made at the first
// register for a sender id and kept in the app's own data, as the real service keeps one per
// install. Nothing is ever pushed to it.
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public final class PushRegistrar {
    private final Context context;

    private PushRegistrar(Context context) {
        this.context = context;
    }

    /** The registrar of this app's install (its data holds the tokens). */
    public static PushRegistrar getInstance(Context context) {
        return new PushRegistrar(context.getApplicationContext());
    }

    /** This install's push token for these sender ids. */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences tokens = context.getSharedPreferences("push_registrar", 0);
        String key = String.join(",", senderIds), token = tokens.getString(key, null);
        if (token == null) {
            token = new BigInteger(160, new SecureRandom()).toString(36);
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }
}
