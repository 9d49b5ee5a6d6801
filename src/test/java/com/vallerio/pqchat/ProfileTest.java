package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.authenticated;
import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.next;
import static com.vallerio.pqchat.SignUpTest.text;
import static com.vallerio.pqchat.SignUpTest.type;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.vallerio.crypto.PQChatCrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.chat.AppUtils;
import app.chat.Contact;
import app.chat.XmppManager;
import app.chat.ProfileActivity;

/** J16, J17: the own profile from Main's side menu: name, photo, ID; the verification video. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        new SignUpTest().setUp();
    }

    @Test
    public void changeNameAndPhotoThenAnotherAccountReadsThemFromTheVCard() throws Exception {
        Main main = SignUpTest.activate(SignUpTest.signUp(SignUpTest.newPhone(), "Erin"));
        String pqid = AppUtils.loadSaltedString();
        waitFor(() -> authenticated(pqid) && app.getSharedPreferences("a1", 0).getBoolean("c1", false));

        // a blank name is refused, and the screen closes with nothing saved
        ProfileActivity profile = openProfile(main);
        type(profile, R.id.user_name, " ");
        click(profile, R.id.done);
        assertEquals(profile.getString(R.string.profile_name_cannot_be_blank), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.isFinishing());

        profile = openProfile(main);
        assertEquals("Erin", text(profile, R.id.user_name));
        assertEquals(PQChatCrypto.PQChatBiometricID(pqid.toUpperCase(), PQChat.loadKeyBytes()), text(profile, R.id.auth_id));
        type(profile, R.id.user_name, "Erin Stone");
        // the photo: picked from the gallery, then cropped to a square
        click(profile, R.id.photo);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose from gallery");
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        Bitmap photo = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ProfileActivity shown = profile;
        waitFor(() -> shown.photoBitmap != null);
        click(profile, R.id.done);
        shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), null);
        assertEquals("Erin Stone", text(main, R.id.name));

        // another account reads the name and photo from the vCard on prosody, as the app reads a buddy's
        LogInTest.newInstall(main);
        SignUpTest.activate(SignUpTest.signUp(SignUpTest.newPhone(), "Frank"));
        waitFor(() -> authenticated(AppUtils.loadSaltedString()));
        Contact erin = XmppManager.getInstance().createContact(pqid);
        assertEquals("Erin Stone", erin.nickname);
        assertRed(decode(Files.readAllBytes(new File(app.getFilesDir(), erin.username).toPath())));
        // the REST stand-in has the photo as uploaded
        assertRed(decode(PQChatCrypto.SaltedDecrypt(PQChatCrypto.SecureKey(), Files.readAllBytes(new File(Servers.RUN, "rest/photos/" + pqid).toPath()))));
    }

    private static ProfileActivity openProfile(Main main) {
        click(main, R.id.profilePhoto);
        return next(main, ProfileActivity.class);
    }

    private static Bitmap decode(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    private static void assertRed(Bitmap image) {
        int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
    }

    static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
