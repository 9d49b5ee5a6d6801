package app.chat;

/** The user's chat profile as the typing notices need it: the domain of every JID (x.Ｊ). */
final class Profile {
    private static final Profile instance = new Profile();

    private Profile() {
    }

    static Profile getInstance() {
        return instance;
    }

    String getDomain() {
        // Read from x.Ｊ on every call; nothing is cached here.
        return x.Ｊ.ˊ().ˈ();
    }
}
