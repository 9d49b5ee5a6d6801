package com.vallerio.pqchat;

import static com.vallerio.pqchat.ChatTest.compose;
import static com.vallerio.pqchat.ChatTest.entry;
import static com.vallerio.pqchat.ChatTest.texts;
import static com.vallerio.pqchat.ChatTest.write;
import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.crypto.PQChatCrypto;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.chat.AppUtils;
import app.chat.CacheEntry;
import app.chat.ConversationActivity;
import app.chat.ConversationProvider;
import app.chat.GroupConversationActivity;
import app.chat.LockerProvider;
import app.chat.MediaActivity;
import x.ᑊ;
import x.ᵩ;

/** J25 and J26: timed messages and the actions of a long press on a message, between two phones. */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    @Before
    public void setUp() throws Exception {
        // These tests start from the same state as the chat tests.
        new ChatTest().setUp();
    }

    @Test
    public void aTimedTextIsWipedOnBothSidesOnceItsTimeIsUp() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(bob, alice);
        // Alice's clock, its first time (15 seconds), then her text; again, and a voice note
        ConversationActivity toBob = compose(alice.open(), bob);
        ListView timers = toBob.findViewById(R.id.timer_list);
        click(toBob, R.id.clock);
        timers.performItemClick(null, 0, 0);
        send(toBob, "Gone soon");
        String id = entry(toBob, "Gone soon").serverId;
        waitFor(() -> timers.getVisibility() != View.VISIBLE); // put away once sent
        click(toBob, R.id.clock);
        MediaTest.record(toBob);
        CacheEntry note = MediaTest.sent(toBob, bob, 1);

        // Bob's chat shows the text, and counts down from then; the note from when he plays it. When
        // their time is up the text is gone from the row, the list and the database, the note's
        // file from the phone, and the rows say so
        ConversationActivity toAlice = arrived(bob, alice, note.serverId);
        ListView bobs = toAlice.findViewById(R.id.messages);
        waitFor(() -> texts(bobs).contains(toAlice.getString(R.string.expiry_in)));
        File voice = AppUtils.getStorageFile(1, note.serverId);
        CacheEntry heard = MediaTest.received(toAlice, note);
        waitFor(voice::exists);
        // Robolectric's media player only plays a source it has media info for. The note is played
        // from the tempVoice file, given here as one second long with no preparation delay, so
        // playback ends and the note's count down starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppUtils.getStorageFile(1, "tempVoice").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // This must come after addMediaInfo above. Playing the note is what starts its count down.
        bobs.performItemClick(null, position(bobs, heard), 0);
        waitFor(() -> !voice.exists() && entry(toAlice, "Gone soon") == null);
        assertEquals(0, MediaTest.received(toAlice, note).expiry);
        assertFalse(texts(bobs).contains("Gone soon"));
        assertTrue(texts(bobs).contains(toAlice.getString(R.string.expired)));
        assertEquals(0, stored(id, "_expiry"));
        // The stored body is read back through CacheEntry as the chat reads it, and must no longer
        // give the text.
        assertNotEquals("Gone soon", new CacheEntry(storedText(id), 0).text);

        // Alice hears that Bob saw it, with its time: her copy counts down and expires too
        ConversationActivity again = compose(alice.open(), bob);
        ListView alices = again.findViewById(R.id.messages);
        // Status 3 is set once Bob has seen the text. Only then does Alice's copy start counting
        // down.
        waitFor(() -> entry(again, "Gone soon").status == 3 && texts(alices).contains(again.getString(R.string.expiry_in)));
        waitFor(() -> texts(alices).contains(again.getString(R.string.expired)));
        assertEquals(0, stored(id, "_expiry"));
    }

    @Test
    public void aReceivedTextIsCopiedFlaggedAcknowledgedAndItsDeliveryTimesShown() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(bob, alice);
        ConversationActivity toBob = compose(alice.open(), bob);
        send(toBob, "Please confirm");

        ConversationActivity toAlice = arrived(bob, alice, entry(toBob, "Please confirm").serverId);
        // copied: the clipboard holds it encrypted to Bob's account, and a minute later nothing
        longPress(toAlice, "Please confirm");
        click(toAlice, R.id.mess_copy);
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The clip is Base64 of the encrypted bytes. It must decrypt back to the text.
        assertEquals("Please confirm", new String(PQChatCrypto.Decrypt(ᑊ.ˊ().ʼ(), Base64.decode(copied, 0))));
        assertEquals(toAlice.getString(R.string.clipboard_content_is_encrypted), ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm clear = alarms.peekNextScheduledAlarm();
        // The clearing alarm is due a minute after the copy. The 1000 ms margin covers time spent
        // since the copy was made.
        assertEquals(System.currentTimeMillis() + 60000, clear.triggerAtTime, 1000);
        alarms.fireAlarm(clear);
        // Firing the alarm only posts its work. Idling the main looper runs it, so the clip is
        // emptied before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Once cleared, the clip holds an empty text and is not removed.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // flagged: the row shows the flag, kept for the Flagged tab
        longPress(toAlice, "Please confirm");
        click(toAlice, R.id.mess_flag);
        assertEquals(View.VISIBLE, row(toAlice, "Please confirm").findViewById(R.id.flag).getVisibility());
        String id = entry(toAlice, "Please confirm").serverId;
        assertEquals(1, stored(id, "_flag"));
        // acknowledged: Alice's app is told
        longPress(toAlice, "Please confirm");
        click(toAlice, R.id.mess_acknow);
        assertEquals(4, stored(id, "_status"));

        // on Alice's phone: acknowledged, and a swipe to the left with a long press shows when it
        // was sent, reached the server, Bob's phone, was displayed and acknowledged
        ConversationActivity again = compose(alice.open(), bob);
        waitFor(() -> entry(again, "Please confirm").status == 4);
        // The swipe must come before the long press. Together they open the timing view instead of
        // the actions.
        swipeLeft(again);
        longPress(again, "Please confirm");
        assertEquals(View.VISIBLE, again.findViewById(R.id.timing_view).getVisibility());
        for (int time : new int[] {R.id.sent, R.id.transit, R.id.delivered, R.id.displayed, R.id.ack})
            assertNotEquals("", SignUpTest.text(again, time));
        // Back closes the timing view and leaves the chat, whose header still names Bob.
        again.onBackPressed();
        assertEquals("Bob", SignUpTest.text(again, R.id.receiver_name));
    }

    @Test
    public void forwardToAnotherBuddyAndDeleteForMeOrForAll() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob"), carol = Install.signUp("Carol");
        BuddiesTest.befriend(bob, alice);
        BuddiesTest.befriend(carol, alice);
        ConversationActivity toBob = compose(alice.open(), bob);
        for (String text : new String[] {"Hello Bob", "Erase this", "Already gone"})
            send(toBob, text);
        // the forward picker's other action keeps a copy in Alice's locker
        longPress(toBob, "Hello Bob");
        click(toBob, R.id.mess_forward);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        try (Cursor locker = RuntimeEnvironment.getApplication().getContentResolver().query(LockerProvider.CONTENT_URI, new String[] {"_message"}, null, null, null)) {
            assertTrue(locker.moveToFirst());
            // The locker column is Base64. Passing the decoded bytes through ᵩ.ˋ must give the
            // text back.
            assertEquals("Hello Bob", new String(ᵩ.ˋ(Base64.decode(locker.getString(0), 0))));
        }
        // forwarded: a chat with Carol opens and sends her the text
        longPress(toBob, "Hello Bob");
        click(toBob, R.id.mess_forward);
        ListView buddies = ShadowDialog.getLatestDialog().findViewById(R.id.items);
        buddies.performItemClick(null, position(buddies, carol), 0);
        ConversationActivity toCarol = SignUpTest.next(toBob, ConversationActivity.class);
        // Forwarding opens the chat with Carol and finishes the chat with Bob.
        assertTrue(toBob.isFinishing());
        CacheEntry forwarded = MediaTest.sent(toCarol, carol, 0);
        assertEquals("Hello Bob", forwarded.text);

        // Bob has them, and deletes one for himself
        ConversationActivity toAlice = arrived(bob, alice, entry(toBob, "Already gone").serverId);
        String gone = entry(toAlice, "Already gone").serverId;
        longPress(toAlice, "Already gone");
        click(toAlice, R.id.mess_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.del_local).performClick();
        assertNull(entry(toAlice, "Already gone"));
        // No row means deleting for himself removes the message from his database, not only from
        // the list.
        assertEquals(-1, stored(gone, "_id"));

        // Alice deletes one for herself, and two for all: one Bob still has, one he no longer has
        ConversationActivity chat = compose(alice.open(), bob);
        String erased = entry(chat, "Erase this").serverId;
        longPress(chat, "Hello Bob");
        click(chat, R.id.mess_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.del_local).performClick();
        // "Already gone" was already deleted on Bob's phone. Deleting it for all must still go
        // through.
        for (String text : new String[] {"Erase this", "Already gone"}) {
            longPress(chat, text);
            click(chat, R.id.mess_del);
            ShadowDialog.getLatestDialog().findViewById(R.id.del_all).performClick();
        }
        for (String text : new String[] {"Hello Bob", "Erase this", "Already gone"})
            assertNull(entry(chat, text));

        // on Bob's phone the one he had goes from the open chat and the database; the rest stays
        Main main = bob.open();
        // The deletion reaches Bob's database after his app starts. The wait is on the database
        // before the chat is opened.
        waitFor(() -> stored(erased, "_id") == -1);
        ConversationActivity bobs = compose(main, alice);
        assertNull(entry(bobs, "Erase this"));
        // Alice deleted "Hello Bob" only for herself, so Bob keeps it.
        assertNotNull(entry(bobs, "Hello Bob"));

        // and Carol has the forwarded text from Alice
        assertNotNull(entry(arrived(carol, alice, forwarded.serverId), "Hello Bob"));
    }

    @Test
    public void aReceivedPhotoIsSavedToTheAlbumAndGoesFromTheBuddysPhoneWhenDeletedForAll() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(bob, alice);
        ConversationActivity toBob = compose(alice.open(), bob);
        CacheEntry photo = MediaTest.sendPhoto(toBob, bob);

        // Bob saves it: decrypted into the app's folder on the phone's storage, named by its date and time
        // (not the day alone, which another photo of that day would take over), and the gallery told
        ConversationActivity toAlice = arrived(bob, alice, photo.serverId);
        CacheEntry shown = MediaTest.received(toAlice, photo);
        waitFor(() -> shown.image != null);
        Robolectric.setupContentProvider(MediaTest.PhoneMedia.class, MediaStore.AUTHORITY);
        longPress(toAlice, shown);
        assertEquals(View.VISIBLE, toAlice.findViewById(R.id.mess_album).getVisibility());
        click(toAlice, R.id.mess_album);
        // The name is built from the message's timestamp, as the app builds it, so the test can
        // find the file.
        File saved = new File(AppUtils.getStorageRoot(), AppUtils.formatFileStamp(shown.timestamp, toAlice) + ".jpg");
        waitFor(() -> saved.exists() && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toAlice.getString(R.string.export_title), SignUpTest.dialogText(R.id.title));
        ProfileTest.assertRed(BitmapFactory.decodeFile(saved.getPath()));
        // The scanner is private to the activity, so it is read by reflection to learn when the
        // gallery scan has ended.
        Field scanner = ConversationActivity.class.getDeclaredField("mediaScanner");
        scanner.setAccessible(true);
        MediaScannerConnection gallery = (MediaScannerConnection) scanner.get(toAlice);
        waitFor(() -> !gallery.isConnected()); // the scan done, the connection closed

        // Alice deletes it for all: on Bob's phone its row and files go; the saved copy is his
        ConversationActivity chat = compose(alice.open(), bob);
        longPress(chat, MediaTest.received(chat, photo));
        click(chat, R.id.mess_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.del_all).performClick();
        bob.open();
        File image = AppUtils.getStorageFile(2, photo.serverId), thumb = AppUtils.getStorageFile(2, photo.serverId + ".thumb");
        waitFor(() -> stored(photo.serverId, "_id") == -1);
        assertFalse(image.exists() || thumb.exists());
        // Deleting for all removes the app's files, but not the copy saved to the album.
        assertTrue(saved.exists());
    }

    @Test
    public void inAGroupATextIsCopiedAndDeletedForAllAPhotoExportedAndForwardedAndWhoReceivedListed() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(alice, bob);
        GroupsTest.create(alice.open(), "Friends", bob);
        Main bobs = bob.open();
        waitFor(() -> GroupsTest.groups(bobs).getCount() == 1);
        GroupConversationActivity his = GroupsTest.open(bobs, GroupsTest.groups(bobs), 0);
        GroupsTest.say(his, "Hi group");
        CacheEntry photo = GroupsTest.sendPhoto(his);
        // and a video that lasts 15 seconds once seen
        Robolectric.setupContentProvider(MediaTest.PhoneMedia.class, MediaStore.AUTHORITY);
        click(his, R.id.clock);
        ((ListView) his.findViewById(R.id.timer_list)).performItemClick(null, 0, 0);
        click(his, R.id.conv_video);
        // 20000 zero bytes stand for the recording, written to the file the camera was handed.
        Files.write(MediaTest.camera(his, MediaStore.ACTION_VIDEO_CAPTURE).toPath(), new byte[20000]);
        // The camera's result is delivered by hand to the chat that asked for it.
        shadowOf(his).receiveResult(shadowOf(his).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        CacheEntry video = GroupsTest.sent(his);

        // Alice looks at his video twice: it lasts 15 seconds from the first look
        Main main = alice.open();
        GroupConversationActivity chat = GroupsTest.open(main, GroupsTest.groups(main), 0);
        ListView rows = chat.findViewById(R.id.messages);
        // The second look must not restart the count down.
        for (int look = 0; look < 2; look++) {
            rows.performItemClick(null, position(rows, MediaTest.received(chat, video)), 0);
            assertEquals(MediaActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        }
        // The time is 15 seconds from the first look, so it stays well under a minute from now.
        assertTrue(stored(video.serverId, "_expiry") < System.currentTimeMillis() + 60000);
        // she copies Bob's text (cleared by the alarm a minute on)
        CacheEntry shown = MediaTest.received(chat, photo);
        GroupsTest.say(chat, "Oops");
        longPress(chat, "Hi group");
        click(chat, R.id.mess_copy);
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // In a group the clip holds the plain text, unlike the one-to-one chat, where it is
        // encrypted.
        assertEquals("Hi group", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // she exports his photo: decrypted onto the phone's storage, and the gallery told
        waitFor(() -> shown.image != null); // its row shows the photo, once downloaded and stored
        Robolectric.setupContentProvider(MediaTest.PhoneMedia.class, MediaStore.AUTHORITY);
        longPress(chat, shown);
        // In a group, the copy action of a photo becomes the export. Its label reads mess_album,
        // and mess_copy is still the button pressed.
        assertEquals(chat.getString(R.string.mess_album), SignUpTest.text(chat, R.id.mess_copy_text));
        click(chat, R.id.mess_copy);
        File saved = new File(AppUtils.getStorageRoot(), AppUtils.formatFileStamp(shown.timestamp, chat) + ".jpg");
        waitFor(() -> saved.exists() && ShadowDialog.getLatestDialog().isShowing());
        ProfileTest.assertRed(BitmapFactory.decodeFile(saved.getPath()));
        // and forwards it to him: his chat opens and sends it anew, encrypted to him
        longPress(chat, shown);
        click(chat, R.id.mess_forward);
        ListView buddies = ShadowDialog.getLatestDialog().findViewById(R.id.items);
        buddies.performItemClick(null, position(buddies, bob), 0);
        ConversationActivity toBob = SignUpTest.next(chat, ConversationActivity.class);
        // A forward is a new message with its own server id, not a reuse of the group photo.
        assertNotEquals(photo.serverId, MediaTest.sent(toBob, bob, 2).serverId);

        // Bob has "Oops"; Alice's swipe on it lists who received it, and she deletes it for all
        String oops = entry(chat, "Oops").serverId;
        GroupConversationActivity seen = GroupsTest.open(main = bob.open(), GroupsTest.groups(main), 0);
        waitFor(() -> entry(seen, "Oops") != null);
        GroupConversationActivity again = GroupsTest.open(main = alice.open(), GroupsTest.groups(main), 0);
        // "2/2" means both members have received it.
        waitFor(() -> GroupsTest.delivery(again, "Oops").startsWith("2/2"));
        click(again, R.id.delivered_click);
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items)).getCount());
        // This touch does not move. Per swipeLeft, a swipe lasts until the next touch, so this
        // ends it before the long press.
        again.findViewById(R.id.messages).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        again.findViewById(R.id.messages).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 300, 10, 0));
        longPress(again, "Oops");
        click(again, R.id.mess_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.del_all).performClick();
        assertNull(entry(again, "Oops"));
        bob.open();
        waitFor(() -> stored(oops, "_id") == -1);
    }

    // --- a text sent, a long press, a swipe, and what the chat keeps ---

    /**
     * The chat with who, opened on that phone once the message with that id has arrived there, and
     * what was sent before it.
     */
    static ConversationActivity arrived(Install phone, Install who, String id) throws Exception {
        // The app is opened first so it can fetch the message. The chat is composed only once the
        // row exists, so it lists the message.
        Main main = phone.open();
        waitFor(() -> stored(id, "_id") != -1);
        return compose(main, who);
    }

    /** The text typed and sent; the server has it. */
    static void send(ConversationActivity chat, String text) {
        write(chat, text);
        click(chat, R.id.send);
        waitFor(() -> entry(chat, text) != null && entry(chat, text).status == 1);
    }

    /** A long press on the row of that text. */
    static void longPress(Activity chat, String text) {
        longPress(chat, entry(chat, text));
    }

    static void longPress(Activity chat, CacheEntry entry) {
        ListView rows = chat.findViewById(R.id.messages);
        // The listener is called directly with no view. Idling lets the action menu appear before
        // any click.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position(rows, entry), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger moving from right to left over the chat's list: the chat takes it as a swipe until the next touch. */
    private static void swipeLeft(ConversationActivity chat) {
        ListView rows = chat.findViewById(R.id.messages);
        long now = SystemClock.uptimeMillis();
        // The finger moves from x 300 to 100 at y 10, a 200-pixel move to the left, with all three
        // events sharing the same down time.
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 10, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, 100, 10, 0)); // no long press of the list's own where it began
    }

    private static View row(ConversationActivity chat, String text) {
        ListView rows = chat.findViewById(R.id.messages);
        // getChildAt counts from the first visible row, so the row must be on screen, or this
        // gives null.
        return rows.getChildAt(position(rows, entry(chat, text)) - rows.getFirstVisiblePosition());
    }

    private static int position(ListView list, Object item) {
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == item || item instanceof Install && ((app.chat.Contact) list.getItemAtPosition(i)).username.equalsIgnoreCase(((Install) item).pqid))
                return i;
        // This throws rather than returning -1, so a missing row fails at the lookup itself.
        throw new AssertionError("not listed: " + item);
    }

    /** A column of the stored message with that server id, or -1 if there is none. */
    static long stored(String id, String column) {
        try (Cursor cursor = query(id, column)) {
            // Only the first row is read. A stored value of -1 cannot be told from a missing row.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    private static String storedText(String id) {
        try (Cursor cursor = query(id, "_body")) {
            // A missing row fails here instead of giving null.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private static Cursor query(String id, String column) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(ConversationProvider.CONTENT_URI, new String[] {column}, "_server_id = ?", new String[] {id}, null);
    }
}
