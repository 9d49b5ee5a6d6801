package app.chat;

import x.Ｊ;

/**
 * The stored server settings, which are the app's settings.
 */
public final class PQChatStorage {
    private PQChatStorage() {
    }

    public static Ｊ Singleton() {
        // Each call goes to Ｊ.ˊ(); this class holds no state of its own.
        return Ｊ.ˊ();
    }
}
