package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.database.Cursor;
import android.content.ContentValues;
import android.content.ContentProvider;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.chat.AppUtils;
import app.chat.CacheEntry;
import app.chat.ChatActivity;
import app.chat.ConversationActivity;
import app.chat.MediaCapture;
import x.ᵩ;

/** J24: photo, camera photo, video, voice note and file sent in a one-to-one chat and shown to the buddy (two phones). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final int AUDIO = 1, IMAGE = 2, VIDEO = 3, FILE = 5; // the app's media types
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        new ChatTest().setUp();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void aPhotoAndAVoiceNoteArriveDecryptedAndShow() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(alice, bob);
        ConversationActivity toBob = ChatTest.compose(alice.open(), bob);
        // a photo from the gallery, then a voice note: the microphone held for a second and let go
        click(toBob, R.id.conv_image);
        Intent gallery = shadowOf(toBob).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        ProfileTest.redPicture(picked);
        shadowOf(toBob).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        CacheEntry photo = sent(toBob, bob, IMAGE);
        byte[] voice = record(toBob);
        CacheEntry note = sent(toBob, bob, AUDIO);

        // Bob's chat fetches both from the media store and keeps them encrypted with his own key
        ConversationActivity toAlice = ChatTest.compose(bob.open(), alice);
        waitFor(() -> received(toAlice, photo).image != null && AppUtils.getStorageFile(AUDIO, note.url).exists());
        assertArrayEquals(voice, ᵩ.ˋ(Files.readAllBytes(AppUtils.getStorageFile(AUDIO, note.url).toPath())));
        Bitmap full = decrypted(AppUtils.getStorageFile(IMAGE, photo.url));
        assertEquals(2048, full.getWidth()); // as Alice's app scaled it
        ProfileTest.assertRed(full);
        waitFor(() -> !stored(photo) && !stored(note)); // taken off the store once received
        // a tap shows the photo full screen; another plays the voice note
        tap(toAlice, received(toAlice, photo));
        ChatActivity view = SignUpTest.next(toAlice, ChatActivity.class);
        ImageView zoom = (ImageView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        ProfileTest.assertRed(((BitmapDrawable) zoom.getDrawable()).getBitmap());
        File playing = AppUtils.getStorageFile(AUDIO, "tempVoice");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playing.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(toAlice, received(toAlice, note));
        waitFor(() -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertArrayEquals(voice, Files.readAllBytes(playing.toPath()));
    }

    // --- sending and receiving, as the users do it ---

    /** The microphone held for a second and let go; what the phone's recorder wrote. */
    static byte[] record(ConversationActivity chat) throws Exception {
        View bar = chat.findViewById(R.id.attaches), mic = chat.findViewById(R.id.conv_mic);
        float x = (mic.getLeft() + mic.getRight()) / 2f, y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Field capture = ConversationActivity.class.getDeclaredField("attachHelper");
        capture.setAccessible(true);
        byte[] voice = new byte[6000];
        new Random().nextBytes(voice);
        Files.write(new File(((MediaCapture) capture.get(chat)).outputPath).toPath(), voice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, x, y, 0));
        return voice;
    }

    /** The chat's last entry of that media type, once stored and its message on the server for to's phone. */
    static CacheEntry sent(ConversationActivity chat, Install to, int type) {
        waitFor(() -> last(chat, type) != null && last(chat, type).index != -1);
        CacheEntry entry = last(chat, type);
        File kept = new File(Servers.RUN, "data/localhost/offline/" + to.pqid.toLowerCase() + ".list");
        waitFor(() -> kept.exists() && read(kept).contains(entry.url));
        return entry;
    }

    /** The received entry of the message that sent was, once shown. */
    static CacheEntry received(ConversationActivity chat, CacheEntry sent) {
        waitFor(() -> find(chat, sent.url) != null);
        return find(chat, sent.url);
    }

    private static CacheEntry last(ConversationActivity chat, int type) {
        ListView rows = chat.findViewById(R.id.messages);
        for (int i = rows.getCount() - 1; i >= 0; i--)
            if (((CacheEntry) rows.getItemAtPosition(i)).width == type)
                return (CacheEntry) rows.getItemAtPosition(i);
        return null;
    }

    private static CacheEntry find(ConversationActivity chat, String url) {
        ListView rows = chat.findViewById(R.id.messages);
        for (int i = 0; i < rows.getCount(); i++)
            if (url.equals(((CacheEntry) rows.getItemAtPosition(i)).url))
                return (CacheEntry) rows.getItemAtPosition(i);
        return null;
    }

    private static void tap(ConversationActivity chat, CacheEntry entry) {
        ListView rows = chat.findViewById(R.id.messages);
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) == entry)
                rows.performItemClick(null, i, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the media store still holds the object of that message. */
    private static boolean stored(CacheEntry entry) {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(Servers.RUN, "s3").toPath())) {
            return files.anyMatch(path -> path.toString().contains(entry.url));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Bitmap decrypted(File file) throws Exception {
        byte[] image = ᵩ.ˋ(Files.readAllBytes(file.toPath()));
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /** The phone's media provider, as the camera's intents use it: a file it scans keeps its own Uri. */
    public static final class PhoneMedia extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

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

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
