package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.PIN;
import static com.vallerio.pqchat.SignUpTest.activate;
import static com.vallerio.pqchat.SignUpTest.authenticated;
import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.dialogText;
import static com.vallerio.pqchat.SignUpTest.launch;
import static com.vallerio.pqchat.SignUpTest.leave;
import static com.vallerio.pqchat.SignUpTest.newPhone;
import static com.vallerio.pqchat.SignUpTest.next;
import static com.vallerio.pqchat.SignUpTest.pause;
import static com.vallerio.pqchat.SignUpTest.resume;
import static com.vallerio.pqchat.SignUpTest.signUp;
import static com.vallerio.pqchat.SignUpTest.text;
import static com.vallerio.pqchat.SignUpTest.typePin;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import app.chat.AppUtils;
import app.chat.CacheEntry;
import app.chat.LoginActivity;
import app.chat.MessagesFragment;
import app.chat.NfcAuthActivity;
import app.chat.NfcTagActivity;
import app.chat.PasscodeSettingsActivity;
import app.chat.SettingsAutoLockActivity;
import com.vallerio.pqchat.messages.UserMessage;
import x.ᑊ;

/** J06-J10: the PIN pad, the NFC tag lock and its pairing, changing the PIN, auto-lock (local servers up). */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * Five keys, as the pad takes them. J09 types it twice in one go to enter and confirm it, and
     * once with a sixth key to show that the extra key is dropped.
     */
    private static final String NEW_PIN = "7c3e9";
    private final PQChat app = (PQChat) RuntimeEnvironment.getApplication();
    /**
     * The app's own preferences file: J06 checks its "b1" entry is gone after the wipe, and
     * signedUp waits for its "c1" flag.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("a1", 0);
    private String pqid;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        SignUpTest.newProcess();
        // A new ANDROID_ID for each test, so no two tests run as the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
        // the phone has NFC, switched on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Declaring the feature is not enough; the adapter must also be on, and touch() reads this
        // same shadow adapter.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @After
    public void settle() {
        Install.settle(); // the app's start-up work (its device registration) ends in this test, not in the next one's start
    }

    /** J06's refusals (its right PIN is SignUpTest's): wrong PINs keep the app shut, warn, then erase it. */
    @Test
    public void wrongPinsAreRefusedWithAWarningAndTheLimitWipes() throws Exception {
        Main locked = lockAndLaunch(signedUp());
        View pad = locked.findViewById(R.id.pin);
        // Four wrong tries, each waited for until the counter reads its number. The warning after
        // the fourth says 1 is left, so the fifth is the limit.
        for (int tries = 1; tries <= 4; tries++)
            wrongPin(pad, tries);
        assertTrue(locked.app.locked);
        assertFalse(authenticated(pqid));
        assertEquals("You have 1 attempts left before all data on this device is erased.", dialogText(R.id.message));
        // The fifth wrong PIN sends the app to LoginActivity, and the file at ᑊ.ˎ(app) and the
        // "b1" entry must be gone.
        typePin(pad, "fffff");
        next(locked, LoginActivity.class);
        assertFalse(new File(ᑊ.ˎ(app)).exists() || prefs.contains("b1"));
        // a new account in the same process stores and shows its messages
        Main fresh = MainTest.openApp();
        AppUtils.insertMessage(fresh, "again", "buddy2", 0, "srv-2", 0, 1, -1, null);
        MessagesFragment tab = Main.getMessagesFragment(fresh);
        tab.refresh(fresh);
        ListView list = tab.getView().findViewById(R.id.list);
        assertEquals("again", ((UserMessage) list.getAdapter().getItem(0)).last);
    }

    /** J07: a tag touched while the app is closed opens Main; the paired one lets the PIN in, another does not. */
    @Test
    public void pairedTagOpensTheAppWithThePinAndAnotherTagIsRefused() throws Exception {
        Main main = signedUp();
        // Both tags are writable, but only `paired` goes through pairing, so only it is written by
        // the app.
        FakeTag paired = new FakeTag(true), other = new FakeTag(true);
        PasscodeSettingsActivity settings = openSetting(main, R.id.passcode, PasscodeSettingsActivity.class);
        pair(settings, paired);
        leave(settings, main);
        // The copy keeps its own random id, so this refusal shows the app tells tags apart by more
        // than the record's content.
        other.content = paired.content; // a copy of the paired tag's record on another tag
        // The app is closed, so both tags below arrive as launches rather than at a running
        // screen.
        lock(main);

        Main refused = touchedWhileClosed(other);
        assertEquals(app.getString(R.string.unpaired_nfc_tag), ShadowToast.getTextOfLatestToast());
        // Main asks for a tag again after refusing one.
        assertEquals(NfcAuthActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        // With the wrong tag, even the right PIN is counted as a wrong try, the first.
        wrongPin(refused.findViewById(R.id.pin), PIN, 1); // the PIN alone does not open the app
        refused.onBackPressed();
        // Back and pause, so the next touch starts a new Main, as in a closed app.
        pause(refused);

        Main opened = touchedWhileClosed(paired);
        // With the paired tag no tag screen is asked for, and the PIN alone finishes the unlock.
        assertNull(shadowOf(opened).getNextStartedActivity());
        typePin(opened.findViewById(R.id.pin), PIN);
        waitFor(() -> authenticated(pqid) && !opened.app.locked);
    }

    /** J08: a read-only tag is refused; a written one is asked for at the next unlock until the switch is off. */
    @Test
    public void pairingATagMakesTheAppAskForItAndSwitchingItOffDoesNot() throws Exception {
        Main main = signedUp();
        PasscodeSettingsActivity settings = openSetting(main, R.id.passcode, PasscodeSettingsActivity.class);
        Switch nfc = settings.findViewById(R.id.use_nfc_button);
        // A read-only tag: the switch must go back off and no bytes must be kept.
        pair(settings, new FakeTag(false));
        assertEquals(app.getString(R.string.read_only_tag), ShadowToast.getTextOfLatestToast());
        assertFalse(nfc.isChecked() || AppUtils.hasSavedBytes());

        FakeTag tag = new FakeTag(true);
        pair(settings, tag);
        // One record of type TAG_KEY, the type touchedWhileClosed dispatches on.
        assertEquals(NfcAuthActivity.TAG_KEY, tag.content.getRecords()[0].toMimeType());
        assertTrue(nfc.isChecked() && AppUtils.hasSavedBytes());
        leave(settings, main);
        Main locked = lockAndLaunch(main);
        // With a tag paired, a launch asks for it at once with the action "sign_in".
        Intent asked = shadowOf(locked).getNextStartedActivity();
        assertEquals("sign_in", asked.getAction());
        ActivityController<NfcAuthActivity> read = Robolectric.buildActivity(NfcAuthActivity.class, asked).setup();
        touch(read, tag);
        // NfcAuthActivity's result is handed to the locked Main, as Android would when it
        // finishes.
        shadowOf(locked).receiveResult(asked, shadowOf(read.get()).getResultCode(), shadowOf(read.get()).getResultIntent());
        typePin(locked.findViewById(R.id.pin), PIN);
        waitFor(() -> authenticated(pqid) && !locked.app.locked);

        settings = openSetting(locked, R.id.passcode, PasscodeSettingsActivity.class);
        ((Switch) settings.findViewById(R.id.use_nfc_button)).setChecked(false);
        leave(settings, locked);
        Main again = lockAndLaunch(locked);
        assertNull(shadowOf(again).getNextStartedActivity());
        typePin(again.findViewById(R.id.pin), PIN);
        waitFor(() -> authenticated(pqid) && !again.app.locked);
    }

    /** J09: a new PIN confirmed differently is refused; once confirmed, it opens the app and the old one does not. */
    @Test
    public void changedPinOpensTheAppAndAMismatchIsRefused() throws Exception {
        Main main = signedUp();
        PasscodeSettingsActivity settings = openSetting(main, R.id.passcode, PasscodeSettingsActivity.class);
        // The change starts on this same screen. Its keys are reached through the whole window, so
        // typePin finds them wherever they sit.
        click(settings, R.id.passcode);
        View keys = settings.getWindow().getDecorView();
        typePin(keys, NEW_PIN);
        // The step to re-entering runs on the main looper, and a second of idle time lets it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.reenter_pin), text(settings, R.id.title));
        // A mismatch goes back to the first entry and keeps nothing.
        typePin(keys, "9e3c7");
        assertEquals(app.getString(R.string.enter_pin), text(settings, R.id.title));
        // Ten keys: the first five enter the PIN and the last five confirm it.
        typePin(keys, NEW_PIN + NEW_PIN);
        waitFor(settings::isFinishing);
        leave(settings, main);

        Main locked = lockAndLaunch(main);
        // The old PIN now counts as a wrong try.
        wrongPin(locked.findViewById(R.id.pin), PIN, 1);
        typePin(locked.findViewById(R.id.pin), NEW_PIN + "0"); // a key more, while the PIN is checked, is dropped
        waitFor(() -> authenticated(pqid) && !locked.app.locked);
        // the store opens with the PIN, not with the six keys
        ᑊ.ˊ().ˊ(AppUtils.getDeviceIdentifier().getBytes(), pqid.getBytes(), NEW_PIN.getBytes());
        assertTrue(ᑊ.ˊ().dbActivated());
    }

    /** J10: "lock now" shows the pad at once; back from the background after the chosen delay, Main's pad shows. */
    @Test
    public void autoLockAfterTheChosenDelayInTheBackgroundAndLockNow() throws Exception {
        Main main = signedUp();
        SettingsAutoLockActivity autoLock = openSetting(main, R.id.auto_lock, SettingsAutoLockActivity.class);
        // The two-minute row's mark is tick_3.
        click(autoLock, R.id.minute_2);
        assertEquals(View.VISIBLE, autoLock.findViewById(R.id.tick_3).getVisibility());
        // "Lock now" shows this screen's own pad, not Main's.
        click(autoLock, R.id.lock_now);
        View lockPad = autoLock.findViewById(R.id.pin);
        assertTrue(app.locked && lockPad.getVisibility() == View.VISIBLE);
        typePin(lockPad, PIN);
        waitFor(() -> !app.locked && lockPad.getVisibility() == View.GONE);

        // in the background (Home) for less than the 2 minutes, then longer: only the second return locks
        // (the minutes pass by setting the pause time back, as after the device slept)
        for (int minutes = 1; minutes <= 2; minutes++) {
            pause(autoLock);
            // lastPauseTime is moved back only once main.pauseTask reports paused, so the shift
            // lands on the pause just taken.
            waitFor(() -> main.pauseTask.paused);
            app.lastPauseTime -= Duration.ofMinutes(minutes).toMillis();
            resume(autoLock);
            assertEquals(minutes == 2, app.locked);
        }
        // The auto-lock also ends the session on the servers.
        waitFor(() -> !authenticated(pqid));
        leave(autoLock, main);
        View pad = main.findViewById(R.id.pin);
        assertEquals(View.VISIBLE, pad.getVisibility());
        typePin(pad, PIN);
        waitFor(() -> authenticated(pqid) && !app.locked);
    }

    // --- the account, screens and tags ---

    /** A new account from the launcher: signed up, activated, unlocked and logged in. */
    private Main signedUp() throws Exception {
        Main main = activate(signUp(newPhone(), "Erin"));
        pqid = AppUtils.loadSaltedString();
        // Both the servers' session and the "c1" flag must be set before the account counts as
        // ready.
        waitFor(() -> authenticated(pqid) && prefs.getBoolean("c1", false));
        return main;
    }

    /** Back on Main locks the app, ends the session and closes it. */
    private void lock(Main main) {
        if (!main.menuOpen)
            main.onBackPressed(); // a tab is shown: Back opens the side menu first
        // The second Back, from the side menu, locks and closes the app.
        main.onBackPressed();
        pause(main);
        // The session ends on the servers before the caller goes on.
        waitFor(() -> !authenticated(pqid));
    }

    /** The app locked, then opened again from the launcher. */
    private Main lockAndLaunch(Main main) {
        lock(main);
        return launch();
    }

    /** A wrong PIN is refused and counted (the tries-th); the pad takes keys again a moment later. */
    private void wrongPin(View pad, String pin, int tries) {
        typePin(pad, pin);
        // The "e7" count reaching `tries` is what shows this try was counted.
        waitFor(() -> CacheEntry.getStoredInt(app, "e7") == tries);
        // A second of idle time covers the pause before the pad takes keys again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void wrongPin(View pad, int tries) {
        // Five keys that are never the PIN.
        wrongPin(pad, "fffff", tries);
    }

    /** A row of the settings tab, opened from the side menu. */
    private static <T extends Activity> T openSetting(Main main, int row, Class<T> screen) {
        main.onClick(main.findViewById(R.id.menu_settings));
        // Lets the side menu show the settings tab before its row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(row).performClick();
        return next(main, screen);
    }

    /** The NFC switch turned on; the tag is touched when NfcTagActivity asks for one to write. */
    private static void pair(PasscodeSettingsActivity settings, FakeTag tag) {
        ((Switch) settings.findViewById(R.id.use_nfc_button)).setChecked(true);
        // Turning the switch on starts NfcTagActivity. Its intent is replayed on a built activity,
        // and the result is handed back as Android would.
        Intent asked = shadowOf(settings).getNextStartedActivity();
        ActivityController<NfcTagActivity> write = Robolectric.buildActivity(NfcTagActivity.class, asked).setup();
        // The write screen must be waiting for a tag before one is touched.
        assertEquals(settings.getString(R.string.touch_tag_to_write), text(write.get(), R.id.nfc_tag_info));
        touch(write, tag);
        shadowOf(settings).receiveResult(asked, shadowOf(write.get()).getResultCode(), shadowOf(write.get()).getResultIntent());
    }

    /**
     * Android hands the touched tag to the activity in front that waits for tags, through its pending
     * intent, as its filter takes it (the test's tags fit it); with no filter, any tag as tag-discovered.
     */
    private static void touch(ActivityController<?> waiting, FakeTag tag) {
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(waiting.get()));
        // Only the activity that turned on foreground dispatch gets the tag; this catches a screen
        // that never asked for one.
        assertEquals(waiting.get(), adapter.getEnabledActivity());
        // The first action of the first filter, or tag-discovered when no filters were given.
        String action = adapter.getFilters() == null ? NfcAdapter.ACTION_TAG_DISCOVERED : adapter.getFilters()[0].getAction(0);
        Intent dispatched = new Intent(shadowOf(adapter.getIntent()).getSavedIntent()).setAction(action);
        // Pause, new intent, then resume: the order in which Android delivers a tag to the
        // activity in front.
        waiting.pause().newIntent(tag.intent(dispatched)).resume();
    }

    /** A tag touched while the app is closed: Android starts the activity whose filter takes its record. */
    private Main touchedWhileClosed(FakeTag tag) {
        // Resolving through the package manager checks that the manifest sends a TAG_KEY record to
        // Main.
        Intent touched = tag.intent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(NfcAuthActivity.TAG_KEY));
        ResolveInfo handler = app.getPackageManager().resolveActivity(touched, 0);
        assertEquals(Main.class.getName(), handler.activityInfo.name);
        // The resolved intent was implicit, so it is pointed at Main before the build.
        return Robolectric.buildActivity(Main.class, touched.setClassName(app, handler.activityInfo.name)).setup().get();
    }

    /** An NDEF tag as Android's NFC service hands it to apps, writable or read-only; it keeps what is written. */
    private static final class FakeTag extends INfcTag.Default {
        /**
         * Random for each tag, so two tags differ by id even with the same record.
         */
        final byte[] id = new byte[7];
        final boolean writable;
        NdefMessage content;

        FakeTag(boolean writable) {
            new Random().nextBytes(id);
            this.writable = writable;
        }

        Tag tag() {
            Bundle ndef = new Bundle();
            // Ndef builds itself from these extras, and the card state decides whether it reports
            // itself writable.
            ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 868);
            ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
            ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
            // Handle 1 and cookie 0; `this` is the service that the Ndef calls reach.
            Tag tag = new Tag(id, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0, this);
            tag.setConnectedTechnology(TagTechnology.NDEF); // as Ndef.connect() does; Robolectric's only flags it
            return tag;
        }

        /** The tag's extras, as Android's dispatch fills them in. */
        Intent intent(Intent dispatched) {
            dispatched.putExtra(NfcAdapter.EXTRA_TAG, tag()).putExtra(NfcAdapter.EXTRA_ID, id);
            // A tag that has never been written carries no NDEF messages extra.
            return content == null ? dispatched : dispatched.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {content});
        }

        @Override
        public boolean isTagUpToDate(long cookie) {
            // Any cookie is current, so the Tag never counts as stale.
            return true;
        }

        @Override
        public boolean isNdef(int handle) {
            return true;
        }

        @Override
        public int ndefWrite(int handle, NdefMessage message) {
            try {
                content = new NdefMessage(message.toByteArray()); // the bytes, as a tag keeps them
            } catch (FormatException e) {
                // A message that does not parse back fails the test.
                throw new AssertionError(e);
            }
            // 0 is the success status for the write.
            return 0;
        }
    }
}

