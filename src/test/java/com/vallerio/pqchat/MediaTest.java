package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.chat.AppUtils;
import app.chat.CacheEntry;
import app.chat.ChatActivity;
import app.chat.ConversationActivity;
import app.chat.FolderNameActivity;
import app.chat.MediaActivity;
import app.chat.MediaCapture;
import x.ᵩ;

/** J24: photo, camera photo, video, voice note and file sent in a one-to-one chat and shown to the buddy (two phones). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Media types not listed here are not used in these tests.
     */
    private static final int AUDIO = 1, IMAGE = 2, VIDEO = 3, FILE = 5; // the app's media types
    /**
     * Filled by the create listener, newest last.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Starts from ChatTest's setup.
        new ChatTest().setUp();
        // Registered for every test; each test instance has its own list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void aPhotoAndAVoiceNoteArriveDecryptedAndShow() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(alice, bob);
        ConversationActivity toBob = ChatTest.compose(alice.open(), bob);
        // a photo from the gallery, then a voice note: the microphone held for a second and let go
        click(toBob, R.id.conv_image);
        // Taken (not peeked) and handed back to receiveResult as the request it answers.
        Intent gallery = shadowOf(toBob).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        ProfileTest.redPicture(picked);
        shadowOf(toBob).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        CacheEntry photo = sent(toBob, bob, IMAGE);
        // Held 75200 ms, so 752 ticks of 100 ms, and the clock must read "01:15" (75200/60000 = 1
        // minute, 75200/1000 % 60 = 15 seconds).
        byte[] voice = record(toBob, 75200); // its time shown as it runs
        CacheEntry note = sent(toBob, bob, AUDIO);
        // a photo saved from a web page ("http" in its name) goes as any other, as does one that the
        // gallery gives as its address on a plain http server
        File saved = new File(Environment.getExternalStorageDirectory(), "https_example.com_red.png");
        ProfileTest.redPicture(saved);
        pick(toBob, Uri.fromFile(saved));
        CacheEntry webPhoto = sent(toBob, bob, IMAGE);
        // Each send gets its own server object, even for the same picture.
        assertNotEquals(photo.serverId, webPhoto.serverId);
        HttpServer web = ProfileTest.webAlbum();
        String address = "http://127.0.0.1:" + web.getAddress().getPort() + "/web.png";
        try {
            pick(toBob, ProfileTest.album(toBob, address));
            assertNotEquals(webPhoto.serverId, sent(toBob, bob, IMAGE).serverId);
        } finally {
            // The web server is stopped even on failure, which also leaves the address dead for
            // the next pick.
            web.stop(0);
        }
        // one whose album is gone is not sent: its row goes, and the list is told
        ListView rows = toBob.findViewById(R.id.messages);
        // Counted before picking an address whose server is now stopped.
        int listed = rows.getCount();
        pick(toBob, ProfileTest.album(toBob, address));
        Install.settle();
        // Both the view and its adapter are back to the count from before the pick, so the row was
        // removed and the list told.
        assertEquals(listed, rows.getCount());
        assertEquals(listed, rows.getAdapter().getCount());
        // a video the phone cannot decode goes without a thumbnail
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        click(toBob, R.id.conv_video);
        // Random bytes no decoder can read; this test has no Decoder shadow.
        Files.write(camera(toBob, MediaStore.ACTION_VIDEO_CAPTURE).toPath(), random(20000));
        // No data in the result: the camera's output is the EXTRA_OUTPUT file.
        shadowOf(toBob).receiveResult(shadowOf(toBob).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        sent(toBob, bob, VIDEO);

        // Bob's chat fetches both from the media store and keeps them encrypted with his own key
        ConversationActivity toAlice = ChatTest.compose(bob.open(), alice);
        received(toAlice, photo);
        received(toAlice, note);
        waitFor(() -> AppUtils.getStorageFile(AUDIO, note.serverId).exists() && received(toAlice, photo).image != null);
        Install.settle(); // a row built again while its download runs fetches and writes it again
        assertArrayEquals(voice, ᵩ.ˋ(Files.readAllBytes(AppUtils.getStorageFile(AUDIO, note.serverId).toPath())));
        Bitmap full = decrypted(AppUtils.getStorageFile(IMAGE, photo.serverId));
        assertEquals(2048, full.getWidth()); // as Alice's app scaled it
        ProfileTest.assertRed(full);
        waitFor(() -> !stored(photo) && !stored(note)); // taken off the store once received
        // a tap shows the photo full screen; another plays the voice note
        tap(toAlice, received(toAlice, photo));
        ChatActivity view = SignUpTest.next(toAlice, ChatActivity.class);
        ImageView zoom = (ImageView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        ProfileTest.assertRed(((BitmapDrawable) zoom.getDrawable()).getBitmap());
        // The file the player is given for the voice note.
        File playing = AppUtils.getStorageFile(AUDIO, "tempVoice");
        // Registered before the tap, since ShadowMediaPlayer needs media info for a data source
        // before it prepares it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playing.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(toAlice, received(toAlice, note));
        // Earlier players may exist, so only the newest one is checked.
        waitFor(() -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertArrayEquals(voice, Files.readAllBytes(playing.toPath()));
    }

    /**
     * Decoder makes every video readable, so the camera video gets a thumbnail.
     */
    @Test
    @Config(shadows = Decoder.class)
    public void cameraPhotoVideoAndFileArriveAndAFileTheStoreRefusesDoesNot() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(alice, bob);
        ConversationActivity toBob = ChatTest.compose(alice.open(), bob);
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        // a photo taken with the camera: the app keeps it and drops the camera's file
        click(toBob, R.id.conv_photo);
        File shot = camera(toBob, MediaStore.ACTION_IMAGE_CAPTURE);
        ProfileTest.redPicture(shot);
        shadowOf(toBob).receiveResult(shadowOf(toBob).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        CacheEntry photo = sent(toBob, bob, IMAGE);
        // The camera's own file is removed once the app has kept the photo.
        assertFalse(shot.exists());
        // a video from the camera, its thumbnail made from its frame
        click(toBob, R.id.conv_video);
        File clip = camera(toBob, MediaStore.ACTION_VIDEO_CAPTURE);
        byte[] video = random(40000);
        Files.write(clip.toPath(), video);
        shadowOf(toBob).receiveResult(shadowOf(toBob).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        CacheEntry movie = sent(toBob, bob, VIDEO);
        // The thumbnail is stored beside the video as serverId + ".thumb".
        assertTrue(AppUtils.getStorageFile(VIDEO, movie.serverId + ".thumb").exists());
        // a PDF file (the config turns files on), its upload's progress shown to the end
        assertEquals(View.VISIBLE, toBob.findViewById(R.id.conv_file).getVisibility());
        byte[] pdf = random(30000);
        CacheEntry report = sendFile(toBob, bob, "report.pdf", pdf);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The maximum is the encrypted size, which is larger than the 30000 plain bytes.
        assertTrue(progress.getMax() > pdf.length); // the encrypted size
        assertEquals(progress.getMax(), progress.getProgress()); // when it closed
        // another, which the media store refuses (its bucket is gone): nothing is left behind
        File bucket = new File(Servers.RUN, "s3/pqchat-media"), aside = new File(Servers.RUN, "s3/aside");
        // With the bucket renamed, the store refuses uploads. It is renamed back in finally, so
        // later steps and tests find it.
        assertTrue(bucket.renameTo(aside));
        CacheEntry refused;
        try {
            refused = sendFile(toBob, bob, "refused.pdf", random(1000));
        } finally {
            assertTrue(aside.renameTo(bucket));
        }
        // A refused send leaves nothing in the store and nothing in the cache directory.
        assertFalse(stored(refused));
        assertEquals(0, toBob.getCacheDir().list().length);

        // Bob's chat: the photo, the video's thumbnail (the video plays decrypted), the file kept encrypted
        ConversationActivity toAlice = ChatTest.compose(bob.open(), alice);
        // The refused one still arrives as a row; only its file is never written.
        for (CacheEntry sent : new CacheEntry[] {photo, movie, report, refused})
            received(toAlice, sent);
        waitFor(() -> AppUtils.getStorageFile(FILE, report.serverId).exists() && received(toAlice, photo).image != null
                && received(toAlice, movie).image != null);
        Install.settle();
        ProfileTest.assertRed(decrypted(AppUtils.getStorageFile(IMAGE, photo.serverId)));
        ProfileTest.assertRed(received(toAlice, movie).image);
        assertArrayEquals(pdf, ᵩ.ˋ(Files.readAllBytes(AppUtils.getStorageFile(FILE, report.serverId).toPath())));
        assertFalse(AppUtils.getStorageFile(FILE, refused.serverId).exists());
        tap(toAlice, received(toAlice, movie));
        VideoView player = SignUpTest.next(toAlice, MediaActivity.class).findViewById(R.id.video_surface);
        waitFor(() -> shadowOf(player).getVideoURIString() != null);
        // The player's Uri points at a file holding the plain video bytes.
        assertArrayEquals(video, Files.readAllBytes(new File(Uri.parse(shadowOf(player).getVideoURIString()).getPath()).toPath()));
    }

    // --- sending and receiving, as the users do it ---

    /** The camera app the chat started, and the file it is to write. */
    static File camera(Activity chat, String action) {
        // Peeked, not taken, so the caller can still take the request and answer it with
        // receiveResult.
        Intent capture = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(action, capture.getAction());
        // The test writes here as the camera app would.
        return new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    /** A PDF picked in the app's file picker; its entry once sent. */
    private static CacheEntry sendFile(ConversationActivity chat, Install to, String name, byte[] content) throws Exception {
        // The PDF the picker should list.
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), content);
        // Same content but not a PDF; the "pdf" filter must hide it.
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), content);
        click(chat, R.id.conv_file);
        Intent request = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {"pdf"}, request.getStringArrayExtra("FORMAT_FILTER"));
        FolderNameActivity picker = Robolectric.buildActivity(FolderNameActivity.class, request).setup().get();
        ListView files = picker.findViewById(R.id.items);
        for (int i = 0; i < files.getCount(); i++)
            assertFalse(files.getItemAtPosition(i).equals("notes.txt"));
        // Clicks each item with that name; the files written here give one match.
        for (int i = 0; i < files.getCount(); i++)
            if (files.getItemAtPosition(i).equals(name))
                files.performItemClick(null, i, 0);
        BuddiesTest.result(chat, picker);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog is the upload's, taken right after the pick; the send is done once it closes.
        waitFor(() -> !progress.isShowing());
        return sent(chat, to, FILE);
    }

    /** The microphone held for a second and let go; what the phone's recorder wrote. */
    static byte[] record(ConversationActivity chat) throws Exception {
        // 1200 ms gives 12 ticks, and the clock reads "00:01".
        return record(chat, 1200);
    }

    /** The microphone held that long (ms) and let go, the time held shown as it runs; what the phone's recorder wrote. */
    static byte[] record(ConversationActivity chat, long held) throws Exception {
        View bar = chat.findViewById(R.id.attaches), mic = chat.findViewById(R.id.conv_mic);
        // Touches go to the attach bar, at the mic's horizontal centre and the bar's vertical
        // middle.
        float x = (mic.getLeft() + mic.getRight()) / 2f, y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The helper's outputPath is private to the chat, so it is read by reflection. The fake
        // recording is written there after the press and before the release.
        Field capture = ConversationActivity.class.getDeclaredField("attachHelper");
        capture.setAccessible(true);
        byte[] voice = random(6000);
        Files.write(new File(((MediaCapture) capture.get(chat)).outputPath).toPath(), voice);
        // held/100 ticks. A remainder under 100 ms is not idled, so 1250 gives 12 ticks.
        for (long step = 100; step <= held; step += 100) // a tenth of a second at a time, as the recorder's clock ticks
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // mm:ss of the time held; only the first five characters are compared.
        assertEquals(String.format("%02d:%02d", held / 60000, held / 1000 % 60), SignUpTest.text(chat, R.id.record_time).substring(0, 5));
        // The release is stamped held ms after the press.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + held, MotionEvent.ACTION_UP, x, y, 0));
        return voice;
    }

    /** A red photo picked from the gallery and sent; its entry once sent. */
    static CacheEntry sendPhoto(ConversationActivity chat, Install to) throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        ProfileTest.redPicture(picked);
        pick(chat, Uri.fromFile(picked));
        return sent(chat, to, IMAGE);
    }

    /** The picture at that Uri picked in the gallery. */
    private static void pick(ConversationActivity chat, Uri picture) {
        click(chat, R.id.conv_image);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
        // Only the main looper is run; callers wait for the upload.
        shadowOf(Looper.getMainLooper()).idle(); // its row listed
    }

    /** The chat's last entry of that media type, once stored and its message on the server for to's phone. */
    static CacheEntry sent(ConversationActivity chat, Install to, int type) {
        // rowId stays -1 until the entry is stored.
        waitFor(() -> last(chat, type) != null && last(chat, type).rowId != -1);
        CacheEntry entry = last(chat, type);
        // The receiver's offline list, named by the lowercased PQID; its message is queued once
        // the server id appears there.
        File kept = new File(Servers.RUN, "data/localhost/offline/" + to.pqid.toLowerCase() + ".list");
        waitFor(() -> kept.exists() && read(kept).contains(entry.serverId));
        return entry;
    }

    /** The received entry of the message that sent was, once there; the chat scrolled to its row, which shows it (and fetches what it holds). */
    static CacheEntry received(Activity chat, CacheEntry sent) {
        waitFor(() -> find(chat, sent.serverId) != null);
        CacheEntry entry = find(chat, sent.serverId);
        // Rows are matched by identity, and each match is scrolled to so the row is built and
        // starts its fetch.
        ListView rows = chat.findViewById(R.id.messages);
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) == entry)
                rows.setSelection(i);
        // 100 ms lets the selected row be built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return entry;
    }

    private static CacheEntry last(ConversationActivity chat, int type) {
        ListView rows = chat.findViewById(R.id.messages);
        // Searched from the end, so the newest entry of that type is found.
        for (int i = rows.getCount() - 1; i >= 0; i--)
            if (((CacheEntry) rows.getItemAtPosition(i)).mediaType == type)
                return (CacheEntry) rows.getItemAtPosition(i);
        return null;
    }

    private static CacheEntry find(Activity chat, String url) {
        ListView rows = chat.findViewById(R.id.messages);
        // Called on url, so rows with no serverId cannot throw.
        for (int i = 0; i < rows.getCount(); i++)
            if (url.equals(((CacheEntry) rows.getItemAtPosition(i)).serverId))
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
            // The whole s3 tree is walked, and any path containing the server id counts.
            return files.anyMatch(path -> path.toString().contains(entry.serverId));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static Bitmap decrypted(File file) throws Exception {
        byte[] image = ᵩ.ˋ(Files.readAllBytes(file.toPath()));
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        return bytes;
    }

    /** The phone's video decoder: every video it opens is a second of one red 320x240 frame. */
    @Implements(MediaMetadataRetriever.class)
    public static final class Decoder extends ShadowMediaMetadataRetriever {
        /**
         * Every video is answered from this one registered source.
         */
        private static final DataSource RED = DataSource.toDataSource("red video");

        static {
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            addMetadata(RED, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            addMetadata(RED, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            addMetadata(RED, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
            // Times are in microseconds: the 1000 ms duration is 1,000,000 µs, so its middle is
            // 500,000.
            addFrame(RED, 500000, frame); // the middle, where a thumbnail is taken
        }

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Any path maps to RED, so every video the app opens decodes the same way.
            setDataSource(RED);
        }
    }

    /** The phone's media provider, as the camera's intents use it: a file it scans keeps its own Uri (the rest as BuddiesTest's provider). */
    public static final class PhoneMedia extends BuddiesTest.PhoneContacts {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            // Hands back the scanned path itself as a file Uri under EXTRA_STREAM.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
