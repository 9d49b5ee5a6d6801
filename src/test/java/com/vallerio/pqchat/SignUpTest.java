package com.vallerio.pqchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.vallerio.crypto.PQChatCrypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import app.chat.AppUtils;
import app.chat.LoginActivity;
import app.chat.PinActivity;
import app.chat.XmppManager;
import x.ᑊ;

/** J02-J04: sign up, choose the PIN, activate, then unlock on Main's PIN pad (local servers up). */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Each PIN character must have a pad button with id "pin_<char>"; the letters are included on
     * purpose.
     */
    static final String PASSWORD = "Correct-Horse-9", PIN = "2b7d9";

    @Before
    public void setUp() throws Exception {
        Servers.start();
        newProcess();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
    }

    @Test
    public void signUpActivateAndUnlockWithThePin() throws Exception {
        PinActivity pin = signUp(newPhone(), "Alice");
        // J03: the key store holds the account key pair made from the password; the server gave a PQID
        assertArrayEquals(PQChatCrypto.CreateKeyPair(PASSWORD).get("public_key"), ᑊ.ˊ().ᐝ());
        String pqid = AppUtils.loadSaltedString();
        assertNotNull(pqid);

        // J04: the stand-in's code arrives by SMS, is shown and submitted; Main opens, logged in
        Main main = activate(pin);
        // logged in, and the login's own work done (it ends with the vCard) before the app locks
        waitFor(() -> authenticated(pqid) && RuntimeEnvironment.getApplication().getSharedPreferences("a1", 0).getBoolean("c1", false));
        ServersTest.assertTlsAndScram(XmppManager.getInstance().connection);

        // locked (Back), the app opens again with the PIN chosen at sign-up
        main.onBackPressed();
        // The old session must be gone before the relaunch, otherwise the final check could pass
        // on it.
        waitFor(() -> !authenticated(pqid));
        main = launch();
        View pad = main.findViewById(R.id.pin);
        assertEquals(View.VISIBLE, pad.getVisibility());
        typePin(pad, PIN);
        waitFor(() -> authenticated(pqid) && pad.getVisibility() == View.GONE);
    }

    @Test
    public void wrongActivationCodeIsRefusedAndTheCallRouteCountsDown() throws Exception {
        PinActivity pin = signUp(newPhone(), "Bob");
        String code = Servers.lastSmsCode();
        // Sent from a number other than the one activate uses, this SMS must not fill in the code.
        receiveSms("+15555550199", "Your activation code is " + code); // not the service's number
        assertNotEquals(code, text(pin, R.id.title));
        // Any code other than the one sent will do; if the sent code happens to be 123456, the
        // other fixed value is used.
        submitCode(pin, code.equals("123456") ? "654321" : "123456");
        assertEquals("This is not the code that was sent.", dialogText(R.id.message));
        // A refused code starts no activity.
        assertNull(shadowOf(pin).peekNextStartedActivity());

        // the call can be asked for once the two minutes are over, then the wait starts again
        ShadowDialog.getLatestDialog().dismiss();
        Button call = pin.findViewById(R.id.request_call);
        assertFalse(call.isEnabled());
        // Advancing the looper clock two minutes runs the countdown to 00:00. Only the app's clock
        // moves this way; the server counts real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("00:00", call.getText().toString());
        assertTrue(call.isEnabled());
        // Without this, the server would still count less than two minutes and refuse the call.
        rewindStandInClock(AppUtils.loadSaltedString());
        call.performClick();
        waitFor(() -> call.getVisibility() == View.VISIBLE && !call.isEnabled());
        // Either value passes, since the countdown may already have ticked once when checked.
        assertTrue(call.getText().toString().matches("02:00|01:59"));
        // The call is made with the same code the SMS carried.
        assertTrue(lastSmsLine().contains("call to") && lastSmsLine().endsWith(code));
    }

    @Test
    public void invalidNumberIsRefused() {
        LoginActivity login = next(launch(), LoginActivity.class);
        click(login, R.id.loginSignUpPhone);
        type(login, R.id.email_phone_input, "12345");
        type(login, R.id.password_input, PASSWORD);
        type(login, R.id.password_confirm_input, PASSWORD);
        click(login, R.id.conti);
        String refused = login.getString(R.string.invalid_number_message);
        assertEquals(refused, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The profile step stays hidden after a refused number.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.profileLayout).getVisibility());

        ShadowAlertDialog.reset();
        click(login, R.id.back);
        // Lets the back transition finish before the login form is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(login, R.id.login_button);
        type(login, R.id.login, "12345");
        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.conti);
        assertEquals(refused, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_progress_layout).getVisibility());
    }

    /** J02's photo: one the gallery gives no file for is refused; one of a web album (an http address) is fetched, then cropped. */
    @Test
    public void photoOfAWebAlbumIsFetchedThenCropped() throws Exception {
        LoginActivity login = toProfile(newPhone(), PASSWORD);
        // album(login, null) is a gallery answer with no file behind it.
        ProfileTest.pick(login, ProfileTest.album(login, null));
        assertEquals(login.getString(R.string.profile_image_copy), dialogText(R.id.message));
        Intent crop = ProfileTest.pickFromTheWeb(login);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        ProfileTest.assertRed(BitmapFactory.decodeFile(crop.getData().getPath()));
    }

    /** J03's PIN typed twice in the keyboard's field, not on the pad: confirmed, and the sign-up goes on. */
    @Test
    public void pinTypedTwiceOnTheKeyboardIsConfirmed() {
        PinActivity pin = choosePin(newPhone(), "Dora", PASSWORD);
        TextView field = pin.findViewById(R.id.pin_input);
        // Entered twice: the first entry chooses the PIN, the second confirms it.
        for (int entry = 1; entry <= 2; entry++) {
            field.setText(PIN);
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
        }
        waitFor(() -> pin.findViewById(R.id.activation_code).getVisibility() == View.VISIBLE);
    }

    /** J04 in the app opened again from the launcher before the code came: the code typed in, Main asks for the PIN. */
    @Test
    public void codeTypedInTheAppOpenedAgainThenThePinOpensMain() throws Exception {
        PinActivity left = signUp(newPhone(), "Eve");
        String pqid = AppUtils.loadSaltedString();
        left.onBackPressed();
        // onBackPressed alone leaves the activity resumed here; pause takes it from the front as a
        // device would.
        pause(left);
        PinActivity pin = next(launch(), PinActivity.class);
        submitCode(pin, Servers.lastSmsCode());
        View pad = next(pin, Main.class).findViewById(R.id.pin);
        assertEquals(View.VISIBLE, pad.getVisibility());
        typePin(pad, PIN);
        waitFor(() -> authenticated(pqid) && pad.getVisibility() == View.GONE);
    }

    // --- driving the app as a user does ---

    /** Main on this install, as the launcher starts it. */
    static Main launch() {
        // setup runs create, start and resume, so Main is in front when returned.
        return Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The activity that from started, once it is started; from is paused under it, as Android does. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // The start may come from background work, so it is waited for rather than expected at
        // once.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails on the class name if some other activity was started.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        pause(from);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** From the launcher through sign-up and both PIN entries, to the activation step. */
    static PinActivity signUp(String phone, String name) {
        return signUp(phone, name, PASSWORD);
    }

    static PinActivity signUp(String phone, String name, String password) {
        PinActivity pin = choosePin(phone, name, password);
        // Both entries are typed in one run, on the whole window, so the pad keys are found
        // wherever they are laid out.
        typePin(pin.getWindow().getDecorView(), PIN + PIN);
        waitFor(() -> pin.findViewById(R.id.activation_code).getVisibility() == View.VISIBLE);
        return pin;
    }

    /** From the launcher through sign-up's number and password, to its profile step. */
    static LoginActivity toProfile(String phone, String password) {
        LoginActivity login = next(launch(), LoginActivity.class);
        click(login, R.id.loginSignUpPhone);
        type(login, R.id.email_phone_input, phone);
        type(login, R.id.password_input, password);
        type(login, R.id.password_confirm_input, password);
        click(login, R.id.conti);
        return login;
    }

    /** Through sign-up to the PIN's choice. */
    static PinActivity choosePin(String phone, String name, String password) {
        LoginActivity login = toProfile(phone, password);
        type(login, R.id.name, name);
        click(login, R.id.conti);
        return next(login, PinActivity.class);
    }

    /** Main of a new account, logged in, the login's own work (the vCard) done. */
    static Main signedUp(String name) throws Exception {
        Main main = activate(signUp(newPhone(), name));
        String pqid = AppUtils.loadSaltedString();
        waitFor(() -> authenticated(pqid) && RuntimeEnvironment.getApplication().getSharedPreferences("a1", 0).getBoolean("c1", false));
        return main;
    }

    /** The code the stand-in sent arrives by SMS and is shown; the user submits it. */
    static Main activate(PinActivity pin) throws Exception {
        String code = Servers.lastSmsCode();
        receiveSms("+15555550100", "Your activation code is " + code);
        // The received SMS fills the title with the code, and the code is submitted from what is
        // shown.
        assertEquals(code, text(pin, R.id.title));
        submitCode(pin, text(pin, R.id.title));
        return next(pin, Main.class);
    }

    /** The activity leaves the front (another covers it, it closes, or Home is pressed). */
    static void pause(Activity activity) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
    }

    static void resume(Activity activity) {
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
    }

    /** The screen closes and the one under it comes to the front again. */
    static void leave(Activity screen, Activity under) {
        screen.finish();
        pause(screen);
        resume(under);
    }

    static void submitCode(PinActivity pin, String code) {
        // The app has answered once the latest dialog differs from this one or an activity has
        // been started.
        Dialog before = ShadowDialog.getLatestDialog();
        type(pin, R.id.activation_code, code);
        ((TextView) pin.findViewById(R.id.activation_code)).onEditorAction(0);
        waitFor(() -> ShadowDialog.getLatestDialog() != before || shadowOf(pin).peekNextStartedActivity() != null);
    }

    static void typePin(View pad, String keys) {
        // A character with no pin_ button gets id 0, findViewById returns null and performClick
        // throws.
        for (char key : keys.toCharArray())
            pad.findViewById(id("pin_" + key)).performClick();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static int id(String name) {
        // getIdentifier returns 0 when no id of that name exists.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.vallerio.pqchat");
    }

    /** Runs the main looper (its clock 100 ms a turn) while background work goes on, up to 60 s. */
    static void waitFor(BooleanSupplier condition) {
        // The 60 s limit is real time. Each turn advances the looper 100 ms and sleeps 20 ms so
        // background threads progress, so at most about 3000 turns, about 300 s of looper time,
        // run before the timeout.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The session ends; one already down (its writer stopped on an error) closes on its own. */
    static void disconnect(XMPPConnection connection) {
        try {
            connection.disconnect();
        } catch (SmackException.NotConnectedException e) {
            // already down
        }
    }

    /** As in a new process: the XMPP manager (and session) an earlier test left in this JVM goes. */
    static void newProcess() throws Exception {
        Field instance = XmppManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        XmppManager old = (XmppManager) instance.get(null);
        old.reconnectRequested = false; // the old session's watcher must not reconnect into this one
        XMPPTCPConnection connection = old.connection;
        if (connection != null)
            disconnect(connection);
        Constructor<XmppManager> create = XmppManager.class.getDeclaredConstructor();
        create.setAccessible(true);
        // The private constructor gives a fresh instance, which replaces the singleton so
        // getInstance returns new state.
        instance.set(null, create.newInstance());
    }

    static boolean authenticated(String pqid) {
        XMPPTCPConnection connection = XmppManager.getInstance().connection;
        // The PQID is lowercased to match the user part of the JID. The trailing "@" stops a PQID
        // from matching a longer one that starts with it.
        return connection != null && connection.isAuthenticated() && connection.getUser().startsWith(pqid.toLowerCase() + "@");
    }

    // --- the SMS and the stand-in's clock ---

    static String newPhone() {
        Random random = new Random();
        // Gives "+1 212 " plus 200-999, a space and a four-digit line, e.g. "+1 212 457 0083".
        return "+1 212 " + (200 + random.nextInt(800)) + " " + String.format("%04d", random.nextInt(10000));
    }

    /** An SMS as the phone delivers it: an ordered SMS_RECEIVED broadcast of a GSM SMS-DELIVER PDU. */
    static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Drops the "+" and pads an odd digit count with F. "+15555550100" has 11 digits, giving
        // "15555550100F", which is written as the pairs 51 55 55 05 10 F0.
        String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        pdu.write(0); // no service centre
        pdu.write(4); // SMS-DELIVER
        // The address length counts digits, not bytes: 11 for the numbers used here.
        pdu.write(from.length() - 1);
        pdu.write(0x91); // international number, BCD with swapped nibbles
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        pdu.write(0); // protocol
        pdu.write(0); // GSM 7-bit alphabet
        pdu.write(new byte[] {0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7); // sent 2024-01-01 00:00:00
        // The length is in septets, one per character. This holds only for characters whose GSM
        // 7-bit code equals their ASCII code, such as letters, digits and space.
        pdu.write(text.length());
        // Each character's 7 bits go above the leftover bits, and a byte is written whenever 8
        // bits are filled. For "Yo", 0x59|(0x6F<<7)=0x37D9 writes 0xD9 and keeps 0x37 in 6 bits.
        int bits = 0, septets = 0;
        for (char c : text.toCharArray()) {
            septets |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, septets >>>= 8)
                pdu.write(septets & 0xff);
        }
        if (bits > 0)
            pdu.write(septets);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()});
        // Ordered, as the platform delivers SMS_RECEIVED; idle then runs the app's receivers.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastSmsLine() throws Exception {
        List<String> lines = Files.readAllLines(new File(Servers.RUN, "rest/sms.log").toPath());
        return lines.get(lines.size() - 1);
    }

    /** The stand-in counts its 2-minute wait in real time: this user's code is made 2 minutes older. */
    static void rewindStandInClock(String pqid) throws Exception {
        File user = new File(Servers.RUN, "rest/users/" + pqid + ".properties");
        String state = new String(Files.readAllBytes(user.toPath()));
        // (?s) lets .* cross the file's line ends. If code_sent is missing, replaceAll returns the
        // whole text and parseLong throws.
        long sent = Long.parseLong(state.replaceAll("(?s).*code_sent=(\\d+).*", "$1"));
        // 120000 ms is two minutes; only the exact "code_sent=<value>" text is replaced.
        Files.write(user.toPath(), state.replace("code_sent=" + sent, "code_sent=" + (sent - 120000)).getBytes());
    }
}
