package x;

/**
 * The app's build and server settings, reached by name at run time. This is the one place that
 * points the app at its servers: here the local stand-ins on this machine (stubs/servers).
 */
public final class Ｊ {
    private static final Ｊ instance = new Ｊ();

    private Ｊ() {
    }

    public static Ｊ ˊ() {
        return instance;
    }

    /** XMPP host, service name and the domain of every user's JID. */
    public String ˈ() {
        // Also the domain of every user's JID, so changing it changes every address.
        return "localhost";
    }

    /** XMPP port; the socket is TLS from the first byte. */
    public Integer ˉ() {
        return 15223;
    }

    /** Group chat (MUC) service domain. */
    public String ᐨ() {
        // The subdomain "conference" of the host in ˈ().
        return "conference.localhost";
    }

    /** File attachments; also picks the socket factory. */
    public Boolean ˏ() {
        return true;
    }

    /** Smack's debugger. */
    public Boolean ˌ() {
        return false;
    }

    /** Messages encrypted to each recipient's stored public key ("q") rather than "n". */
    public Boolean ʻ() {
        return true;
    }

    /** Package name: provider authority prefix and store link. */
    public String ʼ() {
        return "com.vallerio.pqchat";
    }

    /** Seconds between checks for an update. */
    public Integer ʿ() {
        // 86400 seconds = 24 hours.
        return 86400;
    }

    /** Push sender id. */
    public String ـ() {
        return "0";
    }

    /** NFC lock offered. */
    public Boolean ˋ() {
        return true;
    }

    /** Screenshots allowed (no FLAG_SECURE). */
    public Boolean ᐝ() {
        return false;
    }

    /** Media store: base URL, then the bucket. */
    public String ˑ() {
        // Plain HTTP, unlike the REST API's https.
        return "http://localhost:15569";
    }

    public String ˍ() {
        return "pqchat-media";
    }

    /** MIME type of the NFC tag's record. */
    public String ˎ() {
        return "application/com.vallerio.pqchat";
    }

    /** Folder on external storage for the app's media. */
    public String \u1fbe() {
        // Same as loadAppName(), so the folder is "Messenger".
        return loadAppName();
    }

    /** REST API: scheme and host (with port) of https://HOST/api/v3/. */
    public String loadServerScheme() {
        return "https://";
    }

    public String loadServerHost() {
        return "localhost:15443";
    }

    public String loadAppName() {
        return "Messenger";
    }

    /**
     * The app folder with "/Search" added.
     */
    public String loadSearchName() {
        return "Messenger/Search";
    }
}
