/*
 * Tests logging in on what looks like a second device. An account is first made through
 * SignUpTest. newInstall then wipes local prefs, files and databases and sets a new ANDROID_ID,
 * while the account stays on the local servers. logIn fills LoginActivity's form. The success path
 * goes on through PinActivity into Main and checks that name, photo, PQID and key pair come back
 * from the servers. The failure path checks the error text and which layouts show after Back.
 */
package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.PASSWORD;
import static com.vallerio.pqchat.SignUpTest.PIN;
import static com.vallerio.pqchat.SignUpTest.authenticated;
import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.next;
import static com.vallerio.pqchat.SignUpTest.text;
import static com.vallerio.pqchat.SignUpTest.type;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;

import com.vallerio.crypto.PQChatCrypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.chat.AppUtils;
import app.chat.LoginActivity;
import app.chat.PinActivity;
import app.chat.XmppManager;
import x.ᑊ;

/** J05: log in with phone and password on a new install of an account made by sign-up. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("a1", 0);

    @Before
    public void setUp() throws Exception {
        Servers.start();
        SignUpTest.newProcess();
        // A unique ANDROID_ID per test, taken from System.nanoTime, so each run looks like a
        // distinct device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
    }

    @Test
    public void logInOnANewInstallRestoresTheAccount() throws Exception {
        String phone = SignUpTest.newPhone();
        // The running Main is kept so that newInstall can lock it and end its session.
        Main old = SignUpTest.activate(SignUpTest.signUp(phone, "Carol"));
        String pqid = AppUtils.loadSaltedString();
        // Waits for the server to authenticate the PQID and for "c1" to be set, so the name is
        // there to restore after the wipe.
        waitFor(() -> authenticated(pqid) && prefs.getBoolean("c1", false)); // the name is on the vCard
        // The photo must be on the server before the wipe for the restored profile to show it.
        putPhoto(pqid);
        newInstall(old);

        LoginActivity login = logIn(phone, PASSWORD);
        // profileLayout becomes visible once login has fetched the account.
        waitFor(() -> login.findViewById(R.id.profileLayout).getVisibility() == View.VISIBLE);
        assertEquals("Carol", text(login, R.id.name));
        assertEquals(pqid, AppUtils.loadSaltedString());
        // The photo file can only exist here because login wrote it: newInstall emptied the files
        // directory.
        assertTrue(new File(app.getFilesDir(), "profile_photo.png").exists());
        click(login, R.id.conti);
        PinActivity pin = next(login, PinActivity.class);
        // The new PIN is typed twice, as the pad takes it twice.
        SignUpTest.typePin(pin.getWindow().getDecorView(), PIN + PIN);
        next(pin, Main.class);
        waitFor(() -> authenticated(pqid));
        // the account key pair is the one the server keeps, which buddies encrypt to
        assertArrayEquals(PQChatCrypto.CreateKeyPair(PASSWORD).get("public_key"), ᑊ.ˊ().ᐝ());
        // the store opens with the PIN chosen now, as Main's PIN pad opens it
        ᑊ.ˊ().ˊ(AppUtils.getDeviceIdentifier().getBytes(), pqid.getBytes(), PIN.getBytes());
        // dbActivated must be true after the call above.
        assertTrue(ᑊ.ˊ().dbActivated());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String phone = SignUpTest.newPhone();
        SignUpTest.signUp(phone, "Dave");
        // A null argument skips the locking step, since no Main is running in this test.
        newInstall(null);
        // Keeps the current dialog so the wait below notices a new one rather than an old one.
        Dialog before = ShadowDialog.getLatestDialog();
        LoginActivity login = logIn(phone, PASSWORD + "x");
        // Back while it signs in: the form again, the progress gone
        click(login, R.id.back);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_progress_layout).getVisibility());
        // The refusal arrives after Back, as a new dialog whose message text is then checked.
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertEquals("The phone number or the password is wrong.", SignUpTest.dialogText(R.id.message));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.profileLayout).getVisibility());
    }

    /**
     * Launches the app, follows it to LoginActivity, switches to the login form and submits. It
     * returns without waiting for the outcome, so callers wait for it themselves.
     */
    static LoginActivity logIn(String phone, String password) {
        LoginActivity login = next(SignUpTest.launch(), LoginActivity.class);
        click(login, R.id.login_button);
        type(login, R.id.login, phone);
        type(login, R.id.login_password, password);
        click(login, R.id.conti);
        return login;
    }

    /** A photo on the account, as the profile screen puts it on the server. */
    private static void putPhoto(String pqid) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64 by 64 PNG; PNG ignores the quality value of 100.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PUT is authorised by a query string that PQChatCrypto builds from ᑊ.ˊ().ˎ() and the
        // PQID.
        String query = PQChatCrypto.CreatePQChatPutProfilePhotoQueryString(ᑊ.ˊ().ˎ(), pqid, "");
        HttpURLConnection put = (HttpURLConnection) new URL(AppUtils.profilePhotoUrl + "?" + query).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // The body is the PNG passed through SaltedEncrypt with PQChatCrypto.SecureKey(), and the
        // server must answer 200.
        put.getOutputStream().write(PQChatCrypto.SaltedEncrypt(PQChatCrypto.SecureKey(), png.toByteArray()));
        assertEquals(200, put.getResponseCode());
    }

    /** Another device with the app just installed; the account stays on the servers. */
    static void newInstall(Main running) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (running != null) { // Back locks the app and ends the XMPP session
            running.onBackPressed();
            // Waits for the XMPP connection to close so the old session is over before the new
            // login.
            waitFor(() -> !XmppManager.getInstance().connection.isConnected());
        }
        ᑊ.ˊ().ˈ();
        shadowOf(app).clearRegisteredReceivers(); // the old process's screens go with it
        // commit writes synchronously, so the cleared prefs are on disk before the next process
        // reads them.
        app.getSharedPreferences("a1", 0).edit().clear().commit();
        delete(app.getFilesDir());
        // The parent of a database path is the databases directory, so every database goes, not
        // only "x".
        delete(app.getDatabasePath("x").getParentFile());
        SignUpTest.newProcess();
        // A fresh ANDROID_ID makes the device identifier differ from the old install's.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing directory, so the loop gets an
        // empty array and only the delete below runs. Children go first because File.delete fails
        // on a non-empty directory.
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children)
            delete(child);
        file.delete();
    }
}
