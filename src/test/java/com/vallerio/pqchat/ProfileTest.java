package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.next;
import static com.vallerio.pqchat.SignUpTest.signedUp;
import static com.vallerio.pqchat.SignUpTest.text;
import static com.vallerio.pqchat.SignUpTest.type;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.vallerio.crypto.PQChatCrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.chat.AppUtils;
import app.chat.BuddyInfoActivity;
import app.chat.Contact;
import app.chat.MediaActivity;
import app.chat.ProfileActivity;
import app.chat.VideoRecordActivity;
import app.chat.XmppManager;

/** J16, J17: the own profile from Main's side menu: name, photo, ID; the verification video. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // These tests start from the same state as the sign-up tests.
        new SignUpTest().setUp();
    }

    @Test
    public void changeNameAndPhotoThenAnotherAccountReadsThemFromTheVCard() throws Exception {
        Main main = signedUp("Erin");
        String pqid = AppUtils.loadSaltedString();

        // a blank name is refused, and the screen closes with nothing saved
        ProfileActivity profile = openProfile(main);
        // A single space counts as a blank name.
        type(profile, R.id.user_name, " ");
        click(profile, R.id.done);
        assertEquals(profile.getString(R.string.profile_name_cannot_be_blank), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirming the alert closes the profile, and nothing is saved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.isFinishing());

        profile = openProfile(main);
        assertEquals("Erin", text(profile, R.id.user_name));
        // The shown ID is derived from the upper-cased pqid and the stored key bytes.
        assertEquals(PQChatCrypto.PQChatBiometricID(pqid.toUpperCase(), PQChat.loadKeyBytes()), text(profile, R.id.auth_id));
        type(profile, R.id.user_name, "Erin Stone");
        // a picture of a web album: the gallery gives its http address; it is fetched, then cropped
        Intent fetched = pickFromTheWeb(profile);
        assertEquals("com.android.camera.action.CROP", fetched.getAction());
        assertRed(BitmapFactory.decodeFile(fetched.getData().getPath()));
        // the photo: picked from the gallery, then cropped to a square
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        Bitmap photo = redPicture(picked);
        pick(profile, Uri.fromFile(picked));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop returns its picture as a Bitmap in the "data" extra.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ProfileActivity shown = profile;
        waitFor(() -> shown.photoBitmap != null);
        click(profile, R.id.done);
        // Robolectric does not hand a result back to the caller, so Main is given the profile's
        // result by hand.
        shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
        assertEquals("Erin Stone", text(main, R.id.name));

        // another account reads the name and photo from the vCard on prosody, as the app reads a buddy's
        LogInTest.newInstall(main);
        signedUp("Frank");
        Contact erin = XmppManager.getInstance().createContact(pqid);
        assertEquals("Erin Stone", erin.nickname);
        // The buddy's photo is stored under the app's files directory, named by the contact's
        // username.
        assertRed(decode(Files.readAllBytes(new File(app.getFilesDir(), erin.username).toPath())));
        // the REST stand-in has the photo as uploaded
        assertRed(decode(PQChatCrypto.SaltedDecrypt(PQChatCrypto.SecureKey(), Files.readAllBytes(new File(Servers.RUN, "rest/photos/" + pqid).toPath()))));
    }

    @Test
    public void recordTheVerificationVideoUploadItAndPlayItBack() throws Exception {
        Main main = signedUp("Gina");
        String pqid = AppUtils.loadSaltedString();
        byte[] video = recordVideo(main);

        // the stand-in has it with its hash; the profile now plays it
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(video));
        // Properties files write '=' as "\=". A SHA-256 digest is 32 bytes, which gives 44 Base64
        // characters ending in one '=', so the escaped form is searched for.
        waitFor(() -> read(new File(Servers.RUN, "rest/users/" + pqid + ".properties")).contains(hash.replace("=", "\\=")));
        assertTrue(new File(Servers.RUN, "rest/videos/" + pqid).exists());
        ProfileActivity profile = openProfile(main);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.auth_layout_play).getVisibility());
        click(profile, R.id.verify);
        assertArrayEquals(video, played(next(profile, MediaActivity.class)));
    }

    @Test
    public void aBuddyPlaysTheVerificationVideoAndApprovesIt() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        byte[] video = recordVideo(bob.open());
        BuddiesTest.befriend(alice, bob);
        Main main = alice.open();
        BuddiesTest.row(BuddiesTest.buddies(main), bob).findViewById(R.id.photo).performClick();
        BuddyInfoActivity info = next(main, BuddyInfoActivity.class);
        waitFor(() -> info.findViewById(R.id.verify).isEnabled()); // Bob's video, downloaded
        click(info, R.id.verify);
        MediaActivity media = next(info, MediaActivity.class);
        assertArrayEquals(video, played(media));
        click(media, R.id.approve);
        waitFor(media::isFinishing);
        bob.open(); // the badge, kept: on Alice's buddy screen after her app starts again
        main = alice.open();
        BuddiesTest.row(BuddiesTest.buddies(main), bob).findViewById(R.id.photo).performClick();
        ImageView badge = next(main, BuddyInfoActivity.class).findViewById(R.id.badge);
        assertEquals(R.drawable.badge_green, shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    /** The own verification video recorded from the profile until the timer ends it, reviewed and sent; what the camera recorded. */
    static byte[] recordVideo(Main main) throws Exception {
        ProfileActivity profile = openProfile(main);
        click(profile, R.id.create);
        VideoRecordActivity record = next(profile, VideoRecordActivity.class);
        assertEquals(text(profile, R.id.auth_id), text(record, R.id.auth_id));

        // the preview surface comes up and the camera opens; recording runs until the timer ends it
        SurfaceView surface = record.findViewById(R.id.record_surface);
        // No real surface exists, so the holder's callbacks are called by hand, as the system
        // would call them.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        // the app goes to the background and comes back: the camera is given back, then opened again
        Field camera = VideoRecordActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        Camera first = (Camera) camera.get(record);
        // Destroying and recreating the surface stands for leaving and returning. The first camera
        // must be released before a new one opens.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(shadowOf(first).isReleased());
        click(record, R.id.control);
        // Random bytes make the upload and the playback comparison meaningful.
        byte[] video = new byte[30000];
        new Random().nextBytes(video);
        Field output = VideoRecordActivity.class.getDeclaredField("outputFile");
        output.setAccessible(true);
        // The test writes the file the activity records to, so the upload can be compared byte for
        // byte.
        Files.write(((File) output.get(record)).toPath(), video); // what the camera recorded
        // Eight seconds on the main looper lets the recording timer run out. The button then
        // offers to record again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(record.getString(R.string.r_again), text(record, R.id.control));
        // played back for review; at its end recording may start again
        click(record, R.id.play_control);
        assertFalse(record.findViewById(R.id.control).isEnabled());
        // The player never ends on its own here, so its completion is called by hand.
        shadowOf((VideoView) record.findViewById(R.id.video_surface)).getOnCompletionListener().onCompletion(null);
        assertTrue(record.findViewById(R.id.control).isEnabled());
        click(record, R.id.done);
        waitFor(record::isFinishing);
        return video;
    }

    /** What the media screen plays, once decrypted. */
    static byte[] played(MediaActivity media) throws IOException {
        VideoView player = media.findViewById(R.id.video_surface);
        waitFor(() -> shadowOf(player).getVideoURIString() != null);
        return Files.readAllBytes(new File(Uri.parse(shadowOf(player).getVideoURIString()).getPath()).toPath());
    }

    static ProfileActivity openProfile(Main main) {
        click(main, R.id.profilePhoto);
        return next(main, ProfileActivity.class);
    }

    private static Bitmap decode(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A red square picture, written to file as the gallery hands it over. */
    static Bitmap redPicture(File file) throws IOException {
        // The picture is 256 by 256, so any square crop of it stays red.
        Bitmap photo = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    static void assertRed(Bitmap image) {
        // Only the centre pixel is checked, with margins, so compression and cropping still pass.
        int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
    }

    /** The gallery's choice of a picture in a web album, which it gives as its address on a plain http server; the screen's next request. */
    static Intent pickFromTheWeb(Activity screen) throws IOException {
        HttpServer web = webAlbum();
        try {
            pick(screen, album(screen, "http://127.0.0.1:" + web.getAddress().getPort() + "/web.png"));
            // The picture is fetched off the main thread, so the test waits for the next request
            // instead of reading it at once.
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            return shadowOf(screen).getNextStartedActivity();
        } finally {
            // The server is stopped even when a check fails, with no delay.
            web.stop(0);
        }
    }

    /** A web album: a plain http server on this machine, started, that gives a red picture. */
    static HttpServer webAlbum() throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "web.png");
        redPicture(file);
        byte[] png = Files.readAllBytes(file.toPath());
        // Only the bytes are kept, so the picture reaches the app through the server alone.
        file.delete();
        // Port 0 lets the system pick a free port. A backlog of 0 takes the default.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        web.start();
        return web;
    }

    /** A picture of an album that the gallery hands over through the album's provider, which gives data as its file (or none). */
    static Uri album(Activity screen, String data) {
        // nanoTime keeps each picked uri distinct, so cursors set for earlier picks do not answer.
        Uri picked = Uri.parse("content://app.album/photo/" + System.nanoTime());
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][] {{data}});
        // The shadow resolver returns this row for this uri alone.
        shadowOf(screen.getContentResolver()).setCursor(picked, row);
        return picked;
    }

    /** The photo chosen from the gallery, which hands it over as the uri picked. */
    static void pick(Activity screen, Uri picked) {
        click(screen, R.id.photo);
        // This matches the first view whose text contains the label, ignoring case.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose from gallery");
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }

    static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws when no view has the text.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
