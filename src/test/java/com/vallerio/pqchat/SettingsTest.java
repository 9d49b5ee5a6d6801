package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.authenticated;
import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.launch;
import static com.vallerio.pqchat.SignUpTest.next;
import static com.vallerio.pqchat.SignUpTest.text;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.chat.AppUtils;
import app.chat.LoginActivity;
import app.chat.NotificationSettingsActivity;
import app.chat.WebViewActivity;
import app.chat.XmppManager;
import x.ᑊ;

/** J11-J15 from the settings tab of an unlocked Main; J35 the update check on the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own preferences file; its keys are read here under the names the app gives them.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("a1", 0);
    /**
     * Present only while a test has called serverVersions; nothingNewer deletes it after every
     * test.
     */
    private final File versions = new File(Servers.RUN, "rest/version.properties");

    @Before
    public void setUp() throws Exception {
        // Only the first call in the JVM launches the servers; later calls see the pqchat.servers
        // property and return early.
        Servers.start();
        SignUpTest.newProcess();
        // nanoTime differs from one call to the next, so no two tests register under the same
        // device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
    }

    @After
    public void nothingNewer() {
        Install.settle(); // the app's start-up work (its device registration) ends in this test, not in the next one's start
        // Deleting a file that was never written just returns false, so tests without
        // serverVersions pass through here too.
        versions.delete();
    }

    @Test
    public void notificationChoicesAreKeptAndUsedForNewMessages() throws Exception {
        Main main = settingsTab();
        click(main, R.id.notification);
        NotificationSettingsActivity screen = next(main, NotificationSettingsActivity.class);
        Switch sound = screen.findViewById(R.id.message_sound_notification_switch);
        assertTrue(sound.isChecked());
        sound.performClick();
        // Only the presence of the key is checked, not the value the switch stored.
        assertTrue(prefs.contains("e12"));
        // the new-message notification (XmppManager's, with no screen shown) then comes without sound
        Method show = Class.forName("app.chat.MessageNotifier").getDeclaredMethod("show", Context.class);
        show.setAccessible(true);
        // A null receiver works because show is static; it is private, hence setAccessible above.
        show.invoke(null, app);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1609);
        // With sound switched off, the defaults hold vibrate and lights but not DEFAULT_SOUND.
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, shown.defaults);
    }

    @Test
    public void fontSizeIsKeptAndUsedInTheChatLists() throws Exception {
        Main main = settingsTab();
        pick(main, R.id.font_size, 3);
        // The getInt default of 1 differs from 3, so this fails unless the pick was actually
        // stored.
        assertEquals(3, prefs.getInt("d2", 1));
        assertEquals(app.getResources().getStringArray(R.array.font_sizes)[3], text(main, R.id.font_size_value));
        // Position 3 of the font list maps to a size of 21.
        assertEquals(21f, AppUtils.getFontSize(main), 0f);
    }

    @Test
    public void defaultTimerIsKeptForNewMessages() throws Exception {
        Main main = settingsTab();
        pick(main, R.id.timer, 4);
        assertEquals(4, prefs.getInt("d3", 1));
        // Position 4 of the timer list shows as 30 minutes.
        assertEquals("30 " + app.getString(R.string.minutes), text(main, R.id.timer_value));
    }

    @Test
    public void aboutPagesMailAndStoreOpenFromTheTab() throws Exception {
        Main main = settingsTab();
        int[] pages = {R.id.about, R.id.privacy, R.id.terms};
        String[] urls = {"https://messenger.example/about", "https://messenger.example/privacy-policy", "https://messenger.example/terms-and-conditions"};
        // pages and urls are parallel arrays: index i pairs each row with the address its page
        // must load.
        for (int i = 0; i < pages.length; i++) {
            click(main, pages[i]);
            WebViewActivity page = next(main, WebViewActivity.class);
            assertEquals(urls[i], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
        click(main, R.id.tellafriend);
        Intent send = chosen(main);
        assertEquals(app.getString(R.string.tell_a_friend_copy), send.getStringExtra(Intent.EXTRA_TEXT));
        click(main, R.id.support);
        send = chosen(main);
        assertEquals(app.getString(R.string.support_email), send.getStringExtra(Intent.EXTRA_EMAIL));
        click(main, R.id.review);
        // Review starts the store view directly, with no chooser in between.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store", store.getDataString());
    }

    @Test
    public void removeAccountKeepsAllOnCancelAndErasesAllOnYes() throws Exception {
        Main main = settingsTab();
        String pqid = AppUtils.loadSaltedString();
        click(main, R.id.remove);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.cancel).performClick();
        assertFalse(ask.isShowing());
        // After Cancel all three still hold: the b1 flag, the file at that path, and the server's
        // acceptance of the account.
        assertTrue(prefs.getBoolean("b1", false) && new File(ᑊ.ˎ(app)).exists() && authenticated(pqid));

        click(main, R.id.remove);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // prefs, keys, the database (in the storage folder) and the app's files are gone
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(new File(ᑊ.ˋ(app)).exists() || new File(ᑊ.ˎ(app)).exists());
        assertFalse(new File(AppUtils.getStoragePath()).exists());
        assertEquals(0, app.getFilesDir().list().length);
        // next asserts that Main's following started screen is the login screen.
        next(main, LoginActivity.class);
        waitFor(() -> !XmppManager.getInstance().connection.isConnected());
    }

    @Test
    public void deviceUpdateAndTheServersUpgradeAnswers() throws Exception {
        Main main = loggedIn();
        // The id from before is kept so the poll below can require a changed push id.
        String pqid = AppUtils.loadSaltedString(), before = AppUtils.getRegistrationId();
        // The token the server holds for this account; the new device record must carry the same
        // one.
        String token = load(new File(Servers.RUN, "rest/users/" + pqid + ".properties")).getProperty("token");
        // 4101, forced: the app shows only the upgrade notice, and again at the next start
        serverVersions("2", "2");
        // Leaving Main means each launch below starts the app anew and runs the version check
        // again.
        main.onBackPressed();
        // Two passes show the forced notice comes back on the following start, not just once.
        for (int i = 0; i < 2; i++) {
            Main blocked = launch();
            waitFor(() -> blocked.findViewById(R.id.upgrade_layout).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, blocked.findViewById(R.id.pin).getVisibility());
            assertEquals("Please upgrade.", text(blocked, R.id.upgrade_message));
        }
        // 4100, offered: a dialog whose Upgrade opens the store
        serverVersions("0", "2");
        // Without the reset, an older alert dialog could satisfy the wait below before the offer
        // appears.
        ShadowAlertDialog.reset();
        app.getSharedPreferences("push_registrar", 0).edit().clear().commit(); // see below
        Main locked = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_available), shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.vallerio.pqchat", shadowOf(locked).getNextStartedActivity().getDataString());

        // the push service gave this install a new id meanwhile (as it does now and then): at the
        // unlock RegistrationIdLoader gets it and DeviceRegistrar sends it by device/update; the server
        // keeps it with the account's token
        SignUpTest.typePin(locked.findViewById(R.id.pin), SignUpTest.PIN);
        // Polls until some device file holds both the new push id and the account's token; a
        // missing devices folder lists as null and is treated as empty.
        waitFor(() -> {
            String pushId = AppUtils.getRegistrationId();
            boolean kept = false;
            File[] devices = new File(Servers.RUN, "rest/devices").listFiles();
            for (File device : devices == null ? new File[0] : devices)
                kept |= !pushId.equals(before) && pushId.equals(load(device).getProperty("pqchat_id")) && token.equals(load(device).getProperty("token"));
            return kept;
        });
    }

    /** Signed up, activated and logged in, on Main's first tab. */
    private Main loggedIn() throws Exception {
        // A fresh phone number per test, so sign-up never meets an existing account.
        Main main = SignUpTest.activate(SignUpTest.signUp(SignUpTest.newPhone(), "Erin"));
        String pqid = AppUtils.loadSaltedString();
        // Waits for both the server's acceptance and the c1 flag, so callers start with login
        // finished.
        waitFor(() -> authenticated(pqid) && prefs.getBoolean("c1", false));
        return main;
    }

    /** Main's settings tab, logged in. */
    private Main settingsTab() throws Exception {
        Main main = loggedIn();
        click(main, R.id.menu_settings);
        // Idling the main looper for a second lets the tab's posted work finish before its views
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** Opens the row's list dialog and picks the item at position. */
    private static void pick(Main main, int row, int position) {
        click(main, row);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.items);
        // getChildAt returns only laid-out rows, so position must fall within the visible items.
        items.performItemClick(items.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The send intent offered in the chooser that main started. */
    private static Intent chosen(Main main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static Properties load(File file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // Unchecked so that lambdas passed to waitFor can call load without declaring
            // IOException.
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /** What the REST stand-in's device/validate answers against (version codes; the app is 1). */
    private void serverVersions(String minimum, String latest) throws Exception {
        // Both values are compared with the app's version 1: ("2","2") puts the minimum above it,
        // a forced upgrade; ("0","2") leaves the minimum below but latest above, an offered one.
        Properties p = new Properties();
        p.setProperty("minimum", minimum);
        p.setProperty("latest", latest);
        p.setProperty("message", "Please upgrade.");
        try (FileOutputStream out = new FileOutputStream(versions)) {
            p.store(out, null);
        }
    }
}
