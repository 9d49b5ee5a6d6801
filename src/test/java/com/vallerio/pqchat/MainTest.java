/*
 * Exercises Main after a simulated log-in. openApp saves a PQID and sets "b2", then types the PIN
 * on PinActivity's pad to reach Main, and every test starts from there. The tests walk the side
 * menu's tabs and check that preferences, message bodies and images are stored unreadable yet read
 * back through the app's helpers. They also check that the locked pad refuses a wrong PIN and
 * opens with the right one. The last test checks that a launch with the files directory emptied of
 * non-keystore files erases keys and prefs and leads to the login screen.
 */
package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.launch;
import static com.vallerio.pqchat.SignUpTest.next;
import static com.vallerio.pqchat.SignUpTest.text;
import static com.vallerio.pqchat.SignUpTest.typePin;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.chat.AppUtils;
import app.chat.BuddiesFragment;
import app.chat.ByteUtil;
import app.chat.CacheEntry;
import app.chat.ChatActivity;
import app.chat.LockerFragment;
import app.chat.Contact;
import app.chat.ContactLookup;
import app.chat.ConversationProvider;
import app.chat.CryptoAuthException;
import app.chat.DeliveryContract;
import app.chat.FlaggedFragment;
import app.chat.GroupContract;
import app.chat.GroupListFragment;
import app.chat.LoginActivity;
import app.chat.MessagesFragment;
import app.chat.PinActivity;
import app.chat.SettingsFragment;
import app.chat.XmppManager;
import com.vallerio.pqchat.messages.UserMessage;
import x.ᑊ;

/**
 * J01 tabs, J37 storage and crypto through their callers, the PIN pad's rules and the tamper wipe.
 * The servers are up only so that the JVM trusts them before the app's first HTTPS request.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Five characters mixing digits and letters, typed twice to set the PIN and once to unlock.
     */
    static final String PIN = "1a2b3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("a1", 0);

    @Before
    public void setUp() throws Exception {
        Servers.start();
        // A fixed ANDROID_ID, so the device identifier is the same in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-1");
    }

    /** As a log-in ends (the PQID kept, "b2"), PinActivity's pad takes the new PIN twice; its tasks make the key store and open Main. */
    static Main openApp() {
        // The PQID is saved salted and set as XMPP's current user before the pad runs, since the
        // key store is salted with it.
        AppUtils.saveSaltedString("100000001");
        XmppManager.setCurrentUser("100000001");
        RuntimeEnvironment.getApplication().getSharedPreferences("a1", 0).edit().putBoolean("b2", true).commit();
        // setup() takes the activity through to resumed, so the pad's views exist before typing.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, new Intent().putExtra("b4", "pass-1").putExtra("b5", 4)).setup().get();
        typePin(pin.getWindow().getDecorView(), PIN + PIN);
        return next(pin, Main.class);
    }

    @Test
    public void sideMenuSwitchesTabs() {
        Main main = openApp();
        assertSame(main, PQChat.instance);
        assertFalse(main.app.locked);
        assertEquals(View.GONE, main.findViewById(R.id.pin).getVisibility());
        assertTrue(shown(main) instanceof MessagesFragment);
        // The two arrays pair by index; menu_groups_title and menu_groups both lead to
        // GroupListFragment, so each is checked.
        int[] menu = {R.id.menu_buddies, R.id.menu_groups_title, R.id.menu_flagged, R.id.menu_locker, R.id.menu_settings, R.id.menu_messages_title, R.id.menu_groups};
        Class<?>[] tabs = {BuddiesFragment.class, GroupListFragment.class, FlaggedFragment.class, LockerFragment.class, SettingsFragment.class, MessagesFragment.class, GroupListFragment.class};
        for (int i = 0; i < menu.length; i++) {
            main.onClick(main.findViewById(menu[i]));
            // Fragment switches are posted to the main looper, so a second of idling lets each one
            // finish before the shown fragment is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(tabs[i], shown(main).getClass());
        }
        // a group stored while the groups tab is open shows at the next refresh (XmppManager's "something arrived")
        ContentValues group = new ContentValues();
        group.put("_pqid", "room1");
        group.put("_owner", "buddy1");
        group.put("_members", "[]");
        group.put("_subject", "Team");
        group.put("_is_active", 1);
        app.getContentResolver().insert(GroupContract.CONTENT_URI, group);
        // The -1 and null arguments carry no message; only the refresh it triggers is tested.
        main.onMessageReceived(-1, -1, null, null, -1, null, -1L);
        ListView list = shown(main).getView().findViewById(R.id.list);
        // The groups tab was opened last, and the inserted group must be its only row.
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void storageAndCryptoThroughTheirCallers() throws Exception {
        Main main = openApp();
        // salted preference: the PQID (the key store's salt), which names the user
        assertEquals("100000001", main.getName());
        // getName gives the PQID, while no stored preference value equals it in plain form.
        assertFalse(prefs.getAll().containsValue("100000001"));
        // encrypted preference: the PQChat id the side menu shows
        AppUtils.saveEncryptedPref("b8", "PQ-77");
        assertNotEquals("PQ-77", prefs.getString("b8", null));
        // initPqChatId reads the encrypted pref back into the side menu's pqchatid view.
        Main.initPqChatId(main);
        assertEquals("PQ-77", text(main, R.id.pqchatid));

        // a buddy row, its name encrypted; a message to it, sent then displayed
        ContactLookup.saveContact(new Contact("buddy1", Contact.RequestState.ACCEPTED, "Bob"));
        // reset clears the lookup's cache, so findContact has to read the stored row again.
        ContactLookup.reset();
        assertEquals("Bob", ContactLookup.findContact("buddy1").nickname);
        ByteUtil sent = AppUtils.insertMessage(main, "hello", "buddy1", 0, "srv-1", 0, 1, -1, null);
        // Sets status 3 and displayed time 1234 on the delivery row addressed by timeId.
        AppUtils.updateMessageStatus(main, sent.id, sent.timeId, 3, 1234L);
        // The raw body column must differ from the plain text.
        assertNotEquals("hello", column(ConversationProvider.CONTENT_URI + "/" + sent.id, "_body"));
        assertEquals("1234", column(DeliveryContract.CONTENT_URI + "/" + sent.timeId, "_displayed"));
        MessagesFragment tab = Main.getMessagesFragment(main);
        tab.refresh(main);
        UserMessage row = (UserMessage) ((ListView) tab.getView().findViewById(R.id.list)).getAdapter().getItem(0);
        // The list row combines the contact's nickname, the last body and the status set above.
        assertEquals("Bob: hello (3)", row.name + ": " + row.last + " (" + row.status + ")");

        // a photo kept encrypted in storage, shown by the image viewer
        File photo = AppUtils.getStorageFile(AppUtils.imageType, "p1.jpg");
        assertTrue(AppUtils.saveEncryptedJpeg(photo.getPath(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // The file's first byte on disk is not the 0xFF JPEG marker.
        assertNotEquals((byte) 0xFF, Files.readAllBytes(photo.toPath())[0]);
        // The viewer is opened with extra d1 naming the file, and its first content child must
        // hold a drawable.
        ChatActivity viewer = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("d1", "p1.jpg")).setup().get();
        assertNotNull(((ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());
    }

    @Test
    public void pinPadOpensOnlyWithThePin() throws Exception {
        Main main = openApp();
        AppUtils.saveEncryptedPref("b8", "PQ-77");
        AppUtils.insertMessage(main, "hello", "buddy1", 0, "srv-1", 0, 1, -1, null);
        // Back locks the app, and the next launch shows the PIN pad.
        main.onBackPressed();
        Main locked = launch();
        View pad = locked.findViewById(R.id.pin);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // While the app is locked, reading the encrypted pref throws CryptoAuthException.
        assertThrows(CryptoAuthException.class, () -> AppUtils.loadEncryptedPref("b8"));
        typePin(pad, "fffff");
        // A wrong five-character PIN, after which the value stored as "e7" must become 1.
        waitFor(() -> CacheEntry.getStoredInt(app, "e7") == 1);
        // A second of looper time lets the handling of the wrong PIN run before the lock is
        // checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(locked.app.locked);
        assertThrows(CryptoAuthException.class, () -> AppUtils.loadEncryptedPref("b8"));
        typePin(pad, PIN);
        waitFor(() -> !locked.app.locked);
        // Only after the right PIN does the pref read back in plain form.
        assertEquals("PQ-77", AppUtils.loadEncryptedPref("b8"));
    }

    @Test
    public void settingsBlobMissingWipes() {
        Main main = openApp();
        main.onBackPressed();
        // Baseline before the wipe: the relaunch shows the pad, "b1" is set and no alert has shown
        // yet.
        assertEquals(View.VISIBLE, launch().findViewById(R.id.pin).getVisibility());
        assertTrue(prefs.getBoolean("b1", false));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // the blob the PIN setup wrote is gone: prefs and key files are erased, "not authorised" shows
        for (File file : app.getFilesDir().listFiles())
            if (!file.getName().startsWith("keystore"))
                file.delete();
        Main wiped = launch();
        // After that launch the flags and the salted PQID are all gone.
        assertFalse(prefs.contains("b1") || prefs.contains("b2") || AppUtils.loadSaltedString() != null);
        // The files named by ᑊ.ˋ(app) and ᑊ.ˎ(app) must be gone as well.
        assertFalse(new File(ᑊ.ˋ(app)).exists() || new File(ᑊ.ˎ(app)).exists());
        assertEquals(app.getString(R.string.not_authorised), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // its OK starts over at the login screen (after the one Main opened, with "b1" gone)
        shadowOf(wiped).getNextStartedActivity();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(wiped).getNextStartedActivity().getComponent().getClassName());
    }

    private static Fragment shown(Main main) {
        // The fragment in fragment_container, which the side menu replaces.
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String column(String uri, String name) {
        // Parses a string Uri so that callers can append a row id to the content Uri.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(uri), new String[] {name}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }
}
