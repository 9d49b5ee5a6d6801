/*
 * Drives the Locker tab end to end under Robolectric. Each test signs up a fresh user through
 * SignUpTest's helpers and opens the tab from the side menu. It then adds a note or a picked photo
 * through the real views and the activity's result path. Assertions read LockerProvider rows and
 * files in app storage directly, so they check what reached disk and not only what the list shows.
 * The first test also rebuilds the process and unlocks with the PIN. The main looper is idled or
 * waited on after UI steps so that posted work runs before the next assertion.
 */
package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.next;
import static com.vallerio.pqchat.SignUpTest.type;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallerio.crypto.PQChatCrypto;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.AppUtils;
import app.chat.CacheEntry;
import app.chat.ChatActivity;
import app.chat.LockerProvider;
import x.ᑊ;
import x.ᵩ;

/** J33: the Locker tab, notes and media kept encrypted on this device only (local servers up). */
@RunWith(RobolectricTestRunner.class)
public class LockerTest {
    /**
     * Plain text of the note, compared against the stored column, the list row and the decrypted
     * clipboard text.
     */
    private static final String NOTE = "door code 4711";
    /**
     * The picked picture is a PNG, yet the stored bytes are checked for this marker, so the tab
     * stores the photo as JPEG.
     */
    private static final byte JPEG = (byte) 0xff; // a JPEG file's first byte
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs SignUpTest's own set-up, so the preconditions its helpers rely on hold here too.
        new SignUpTest().setUp();
    }

    @Test
    public void noteAndPhotoAreKeptEncryptedSurviveARestartAndTheCopyIsCleared() throws Exception {
        // The note is saved before the photo, so after the day header the note sits at position 1
        // and the photo at position 2.
        Main main = SignUpTest.signedUp("Hana");
        ListView list = openLocker(main);
        type(main, R.id.message, NOTE);
        click(main, R.id.save);
        CacheEntry photo = pickPhoto(main, list);

        // stored encrypted with the device's data key: the row's text and the image file are not the plain ones
        String stored = column(LockerProvider.CONTENT_URI, "_message");
        assertFalse(stored.contains(NOTE));
        // Base64 flag 0 is DEFAULT; the decoded bytes, once passed through ᵩ.ˋ, must give back the
        // exact note text.
        assertEquals(NOTE, new String(ᵩ.ˋ(Base64.decode(stored, 0))));
        // Type 2 selects the storage area the locker photo lands in, and the file is named by the
        // entry's serverId.
        byte[] image = Files.readAllBytes(AppUtils.getStorageFile(2, photo.serverId).toPath());
        assertNotEquals(JPEG, image[0]);
        assertEquals(JPEG, ᵩ.ˋ(image)[0]);
        // Files.walk holds directory handles, so the stream is closed by try-with-resources; no
        // path under the local servers' s3 directory may carry the photo's id.
        try (Stream<Path> media = Files.walk(new File(Servers.RUN, "s3").toPath())) { // nothing went to the media store
            assertFalse(media.anyMatch(path -> path.toString().contains(photo.serverId)));
        }

        // a new process: unlocked with the PIN, the locker shows both, and the photo opens
        main.onBackPressed(); // the side menu
        main.onBackPressed(); // locks the app
        // pause followed by newProcess drops in-memory state, so launch below behaves as a cold
        // start and shows the PIN pad.
        SignUpTest.pause(main);
        SignUpTest.newProcess();
        main = SignUpTest.launch();
        SignUpTest.typePin(main.findViewById(R.id.pin), SignUpTest.PIN);
        // A final copy for the lambda, because main is reassigned.
        Main unlocked = main;
        // The pad is hidden only once the PIN has been accepted.
        waitFor(() -> unlocked.findViewById(R.id.pin).getVisibility() == View.GONE);
        ListView again = openLocker(main);
        assertEquals(3, again.getAdapter().getCount()); // the day's header, the note, the photo
        assertEquals(NOTE, entry(again, 1).text);
        assertEquals(photo.serverId, entry(again, 2).serverId);
        // The thumbnail loads asynchronously, so the click waits until the row holds its image.
        waitFor(() -> entry(again, 2).image != null); // its row shows the thumbnail
        again.performItemClick(null, 2, 0);
        ChatActivity view = next(main, ChatActivity.class);
        // The viewer's first content child is the ImageView; assertRed checks it shows the red
        // picture picked earlier, so the stored photo opened back into the same image.
        ImageView photoView = (ImageView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        ProfileTest.assertRed(((BitmapDrawable) photoView.getDrawable()).getBitmap());

        // copied, the note goes to the clipboard encrypted, and is cleared a minute later
        longPress(again, 1);
        click(main, R.id.mess_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The clip is Base64 text that PQChatCrypto.Decrypt, given the key from ᑊ.ˊ().ʼ(), turns
        // back into the note.
        assertEquals(NOTE, new String(PQChatCrypto.Decrypt(ᑊ.ˊ().ʼ(), Base64.decode(copied, 0))));
        assertEquals(app.getString(R.string.clipboard_content_is_encrypted), ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm clear = alarms.peekNextScheduledAlarm();
        // The clearing alarm is due 60000 ms after now, with 1000 ms of slack for the time spent
        // since it was set.
        assertEquals(System.currentTimeMillis() + 60000, clear.triggerAtTime, 1000);
        alarms.fireAlarm(clear);
        // Firing the alarm only queues its work on the main looper, so idling runs it before the
        // clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared means the clip's item holds empty text, not that the clip is gone.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anEmptyNoteIsNotKeptAndADeletedPhotoGoesWithItsFiles() throws Exception {
        Main main = SignUpTest.signedUp("Ivan");
        ListView list = openLocker(main);
        // Saving with the field untouched must add neither a list row nor a provider row.
        click(main, R.id.save);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, count(LockerProvider.CONTENT_URI));

        CacheEntry photo = pickPhoto(main, list);
        File image = AppUtils.getStorageFile(2, photo.serverId);
        assertTrue(image.exists());
        // The photo is the last row, so the long-press targets count minus one.
        longPress(list, list.getAdapter().getCount() - 1);
        click(main, R.id.mess_del);
        // Clicking del_local in the delete dialog and then idling must remove the row, the
        // provider entry, the image and its thumbnail.
        ShadowDialog.getLatestDialog().findViewById(R.id.del_local).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, count(LockerProvider.CONTENT_URI));
        assertFalse(image.exists());
        // The thumbnail is a sibling of the image with a .thumb suffix, and it must go with it.
        assertFalse(new File(image.getPath() + ".thumb").exists());
    }

    /**
     * Opens the tab from the side menu and gives the fragment a second of looper time to load. It
     * then returns the messages list view that the Locker tab fills.
     */
    private static ListView openLocker(Main main) {
        click(main, R.id.menu_locker);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.findViewById(R.id.messages);
    }

    /** A red photo picked from the gallery, through the tab's own result path; its row once stored. */
    private static CacheEntry pickPhoto(Main main, ListView list) throws Exception {
        // The row count before the pick lets the wait below tell when the new row has arrived.
        int before = list.getAdapter().getCount();
        click(main, R.id.conv_image);
        // Tapping conv_image must start a GET_CONTENT request, and the result is delivered against
        // that same intent.
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The picture is written to external storage and handed back as a file Uri, the way a
        // gallery answer would be.
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        ProfileTest.redPicture(picked);
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Waits for a new row whose rowId is no longer -1, which means the entry has been stored.
        waitFor(() -> list.getAdapter().getCount() > before && entry(list, list.getAdapter().getCount() - 1).rowId != -1);
        return entry(list, list.getAdapter().getCount() - 1);
    }

    private static CacheEntry entry(ListView list, int position) {
        // Casts the adapter item; callers pass only positions that hold note or photo rows.
        return (CacheEntry) list.getAdapter().getItem(position);
    }

    static void longPress(ListView list, int position) {
        // Calls the listener directly with a null view and id 0, then idles so the menu it posts
        // is showing.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The column of the first row, as stored. */
    private String column(Uri uri, String name) {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {name}, null, null, null)) {
            // Fails the test if there is no row; index 0 is the only projected column.
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    private int count(Uri uri) {
        // Counts every row under the Uri, with no projection or filter.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
