// Stand-in for the push (cloud messaging) registration client the app was built with (not to be
// had here). There is no push service on this machine: register fails with an IOException, which
// Main takes as "no push token" (ConnectivityHelper already says the service is missing).
package app.chat;

import android.content.Context;

import java.io.IOException;

public final class PushRegistrar {
    private static PushRegistrar instance;

    private PushRegistrar() {
    }

    public static synchronized PushRegistrar getInstance(Context context) {
        if (instance == null)
            instance = new PushRegistrar();
        return instance;
    }

    /** The push token for these sender ids; here always an IOException. */
    public String register(String... senderIds) throws IOException {
        throw new IOException("no push service available here");
    }
}
