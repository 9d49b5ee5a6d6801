package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.text;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.crypto.PQChatCrypto;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.chat.AddBuddyActivity;
import app.chat.BuddyInfoActivity;
import app.chat.Contact;
import app.chat.ContactLookup;
import app.chat.ConversationActivity;
import app.chat.ProfileActivity;
import app.chat.SelectionActivity;

/** J18-J21: the buddy list, adding a buddy, accepting or declining a request, a buddy's details; two phones. */
@RunWith(RobolectricTestRunner.class)
public class BuddiesTest {
    @Before
    public void setUp() throws Exception {
        // Every test starts with the chat servers running, before any phone signs up.
        Servers.start();
    }

    @Test
    public void buddyListComesFromTheServersRosterWithPresence() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        // This leaves Bob's phone in use and Alice's off, which is why Bob shows as offline on her
        // new phone.
        befriend(alice, bob);
        // on a new phone, Alice's buddies come from prosody's roster; Bob's phone is off
        ListView list = buddies(alice.newPhone().open());
        // The roster and presence arrive after the tab opens, so this polls. rowText gives ""
        // until Bob's row exists.
        waitFor(() -> rowText(list, bob).equals("Bob / Offline"));
    }

    @Test
    public void addABuddyFromContactsByIdOrInviteANumberBySms() throws Exception {
        Install bob = Install.signUp("Bob"), alice = Install.signUp("Alice");
        Main main = alice.open();
        ListView list = buddies(main);
        // This is static and set before the provider is registered, because Robolectric makes the
        // provider instance itself.
        PhoneContacts.number = bob.phone;
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        add(main, R.id.b_import, null);
        // PhoneContacts answers any query with the same one row, so the contact id here only has
        // to be passed along.
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        // This takes the picker request that add left queued, and answers it with the picked
        // contact.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        waitFor(() -> rowText(list, bob).endsWith(" / Request sent"));

        // by the ID Bob's side menu shows: he is listed already
        SelectionActivity entry = add(main, R.id.pqchatid_input, SelectionActivity.class);
        ((TextView) entry.findViewById(R.id.pqchat_id)).setText(bob.pqchatId);
        entry.findViewById(R.id.done).performClick();
        result(main, entry);
        // An earlier dialog can still be the latest, so this waits for the one that has a message
        // view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals(main.getString(R.string.buddy_invite_exist), SignUpTest.dialogText(R.id.message));

        // a number that has no account is offered an invitation by SMS
        String stranger = SignUpTest.newPhone();
        addByNumber(main, stranger);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.description) != null);
        // The description is the number, a blank line, then the not-found text. A change in that
        // layout shifts offer[0] and offer[1].
        String[] offer = SignUpTest.dialogText(R.id.description).split("\n\n");
        assertEquals(main.getString(R.string.buddy_not_found), offer[1]);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(offer[0], sms.getStringExtra("address"));
        // Only the digits are compared, since the offered number may be formatted differently from
        // what was typed.
        assertEquals(stranger.replaceAll("\\D", ""), offer[0].replaceAll("\\D", ""));
        assertEquals(main.getString(R.string.invite_sms), sms.getStringExtra("sms_body"));
    }

    @Test
    public void invalidNumberGetsTheAppsMessage() throws Exception {
        Main main = Install.signUp("Alice").open();
        AddBuddyActivity entry = add(main, R.id.b_input, AddBuddyActivity.class);
        ((TextView) entry.findViewById(R.id.phone_number)).setText("12345");
        entry.findViewById(R.id.done).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.buddy_invalid_number_message), shadowOf(dialog).getMessage().toString());
        // An invalid number leaves the screen without a result, so Main gets nothing to act on.
        assertEquals(null, shadowOf(entry).getResultIntent());
    }

    @Test
    public void acceptingARequestMakesBuddiesThatShareKeys() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        befriend(alice, bob);
        // each has the other's account key, which the app encrypts to, and the verification ID
        // made from the auth key the other shared
        Contact onBob = ContactLookup.findContact(alice.pqid);
        assertArrayEquals(accountKey(alice), onBob.getPublicKey());
        assertNotNull(onBob.statusMessage);
        assertEquals("Alice / Offline", rowText(buddies(PQChat.instance), alice));
        // Opening Alice's phone switches ContactLookup to her store.
        alice.open();
        Contact onAlice = ContactLookup.findContact(bob.pqid);
        assertArrayEquals(accountKey(bob), onAlice.getPublicKey());
        assertNotNull(onAlice.statusMessage);
    }

    @Test
    public void aDeclinedRequestIsGone() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        addByNumber(alice.open(), bob.phone);
        ListView list = buddies(bob.open());
        waitFor(() -> rowText(list, alice).endsWith("Wants to be your buddy"));
        tap(row(list, alice));
        ShadowDialog.getLatestDialog().findViewById(R.id.decline).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // Bob's phone is off here, so the next open is a new login that gets the roster again.
        alice.open(); // and at Bob's next login, prosody does not ask again
        ListView again = buddies(bob.open());
        // Two seconds gives a late request time to show up before the empty list is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, again.getAdapter().getCount());
    }

    @Test
    public void buddyDetailsWithTheVCardNoticeRenameOpenTheChatAndRemove() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        newPhoto(bob.open(), Color.RED);
        befriend(bob, alice);
        // The buddy's photo is kept under his pqid in the app's files.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), bob.pqid);
        waitFor(photo::exists); // Bob's vCard, loaded with the roster
        // These are the red photo's bytes. Any change to them shows the vCard was loaded again.
        byte[] red = bytes(photo);
        // Bob's new photo: the server's notice, kept while Alice's phone was off, makes her app load his vCard again
        newPhoto(bob.open(), Color.BLUE);
        Main main = alice.open();
        waitFor(() -> !Arrays.equals(red, bytes(photo)));

        ListView list = buddies(main);
        row(list, bob).findViewById(R.id.photo).performClick();
        BuddyInfoActivity info = SignUpTest.next(main, BuddyInfoActivity.class);
        assertEquals("Bob", text(info, R.id.user_name));
        assertEquals(ContactLookup.findContact(bob.pqid).statusMessage, text(info, R.id.auth_id));
        info.findViewById(R.id.send).performClick();
        assertEquals(ConversationActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        SignUpTest.type(info, R.id.user_name, "Bobby");
        info.findViewById(R.id.back).performClick();
        // The new name is saved when the details screen closes, so the row only changes after
        // leaving it.
        SignUpTest.leave(info, main);
        waitFor(() -> rowText(list, bob).equals("Bobby / Offline"));

        // removed on the details that the chat (opened with Send) shows for his photo: back on the
        // first details screen, it closes
        row(list, bob).findViewById(R.id.photo).performClick();
        BuddyInfoActivity first = SignUpTest.next(main, BuddyInfoActivity.class);
        first.findViewById(R.id.send).performClick();
        ConversationActivity chat = SignUpTest.next(first, ConversationActivity.class);
        chat.findViewById(R.id.photo).performClick();
        info = SignUpTest.next(chat, BuddyInfoActivity.class);
        info.findViewById(R.id.remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        SignUpTest.leave(info, chat);
        SignUpTest.leave(chat, first);
        // Removing on the second details screen must also finish the first one under the chat.
        assertTrue(first.isFinishing());
        bob.open(); // and at Alice's next login, prosody's roster does not bring him back
        ListView again = buddies(alice.open());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, again.getAdapter().getCount());
    }

    // --- two phones become buddies, as their users do it ---

    /**
     * a adds b by his number and b accepts: buddies on both phones, each with the other's public key
     * and the verification ID made from the other's shared auth key (this takes each phone's app
     * twice). b's phone is in use at the end.
     */
    static void befriend(Install a, Install b) throws Exception {
        // a's phone sends the request, then is left when b's phone opens.
        addByNumber(a.open(), b.phone);
        ListView list = buddies(b.open());
        waitFor(() -> rowText(list, a).endsWith("Wants to be your buddy"));
        tap(row(list, a));
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        // b accepts on his phone, but a's phone is off, so it learns of this only at its next
        // open.
        waitFor(() -> ContactLookup.findContact(a.pqid).requestState == Contact.RequestState.ACCEPTED);
        // a's phone must be open for the approval to reach it.
        a.open(); // b's subscription is approved at once and a's key sent
        // statusMessage holds the verification ID, which comes after the acceptance. Both are
        // awaited so the next open does not race it.
        waitFor(() -> ContactLookup.findContact(b.pqid).requestState == Contact.RequestState.ACCEPTED && ContactLookup.findContact(b.pqid).statusMessage != null);
        // b's phone opens a second time to receive a's key and verification ID.
        b.open();
        waitFor(() -> ContactLookup.findContact(a.pqid).statusMessage != null);
    }

    /** A new photo of one colour on the user's profile: the side menu's photo, the profile screen, a cropped photo, Done. */
    static void newPhoto(Main main, int color) {
        ProfileActivity profile = ProfileTest.openProfile(main);
        Bitmap cropped = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(color);
        // The cropped bitmap comes back as the "data" extra, as a crop result would.
        shadowOf(profile).callOnActivityResult(102, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The profile screen sets the bitmap after the result, not during the call.
        waitFor(() -> profile.photoBitmap != null);
        profile.findViewById(R.id.done).performClick();
        SignUpTest.leave(profile, main);
    }

    /** The buddies tab of main, and its list. */
    static ListView buddies(Main main) {
        main.onClick(main.findViewById(R.id.menu_buddies));
        // One second lets the tab's fragment come in and its list load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list is read from the fragment now in the container, since a tab click replaces it.
        return main.getFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.buddies);
    }

    /** The buddies tab's add button, then a way to add, which opens screen for its result. */
    static <T extends Activity> T add(Main main, int way, Class<T> screen) {
        buddies(main);
        main.findViewById(R.id.add).performClick();
        // The latest dialog is the add menu just opened by the add button.
        ShadowDialog.getLatestDialog().findViewById(way).performClick();
        // This is a peek, not a take, so the request stays queued for result or the test to
        // answer.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Robolectric does not launch the screen, so it is built from the intent Main started.
        return screen == null ? null : Robolectric.buildActivity(screen, started).setup().get();
    }

    /** A number typed on the add-buddy screen. */
    static void addByNumber(Main main, String number) {
        AddBuddyActivity entry = add(main, R.id.b_input, AddBuddyActivity.class);
        ((TextView) entry.findViewById(R.id.phone_number)).setText(number);
        entry.findViewById(R.id.done).performClick();
        result(main, entry);
    }

    /** The finished screen's result, back to the activity that started it. */
    static void result(Activity from, Activity child) {
        // This takes the oldest queued request from this activity. It must be the one that started
        // child.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Main handles the result on the main looper, so it is run now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of who in the list, or null. */
    static View row(ListView list, Install who) {
        // Only laid-out children are searched, offset by the first visible position. A buddy
        // scrolled off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            Contact contact = (Contact) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            // The username is matched with case ignored.
            if (contact.username.equalsIgnoreCase(who.pqid))
                return list.getChildAt(i);
        }
        return null;
    }

    /** "name / status" as who's row shows them, or "". */
    static String rowText(ListView list, Install who) {
        View row = row(list, who);
        return row == null ? "" : ((TextView) row.findViewById(R.id.name)).getText() + " / " + ((TextView) row.findViewById(R.id.status)).getText();
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // This sends a down and an up at the same point 10 ms apart. Views that react to touch
        // events, not to performClick, see a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] accountKey(Install account) {
        // This builds the key pair again from the password. The assertions rely on the same
        // password giving the same public key.
        return PQChatCrypto.defaultPublicKeyFromKeyBag(PQChatCrypto.CreateKeyPair(account.password).get("public_key"));
    }

    /** The phone's contacts app, with one contact whose number is number. */
    public static class PhoneContacts extends ContentProvider {
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "data1"});
            // Each query gets one row, with contact_id set from the first selection argument and
            // data1 set to number. A query with no selection arguments throws.
            cursor.addRow(new Object[] {args[0], number});
            return cursor;
        }

        /**
         * Only query answers anything. The other methods return nothing and change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
