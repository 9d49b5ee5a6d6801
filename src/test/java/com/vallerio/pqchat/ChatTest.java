package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.authenticated;
import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.chat.AppUtils;
import app.chat.CacheEntry;
import app.chat.ConversationActivity;
import app.chat.XmppManager;

/** J22, J23, J34: the Messages tab, one-to-one chat between two phones, the connection staying up. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * This holds the network the phone had at setUp, so network(true) can put it back.
     */
    private static NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        // the phone plays the app's sent sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.vallerio.pqchat/" + R.raw.message_sent), new ShadowMediaPlayer.MediaInfo(500, 0));
        // This is captured before any test turns the network off.
        network = connectivity().getActiveNetworkInfo();
    }

    @Test
    public void textsGoBothWaysEncryptedWithTypingAndDeliveryStatuses() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(alice, bob);
        // Alice writes from the Messages tab (typing sends "composing"); her phone reports no network as
        // she sends: the row shows "sending" until the server's ack moves it to "sent"
        ConversationActivity toBob = compose(alice.open(), bob);
        write(toBob, "Hello Bob");
        // With no network as she sends, the row must wait in "sending" until the server's ack.
        network(false);
        click(toBob, R.id.send);
        // Status 1 is "sent".
        waitFor(() -> entry(toBob, "Hello Bob").status == 1);
        network(true);
        // a timed text: the clock, one day
        click(toBob, R.id.clock);
        ListView timers = toBob.findViewById(R.id.timer_list);
        timers.performItemClick(null, 7, 0);
        write(toBob, "For a day");
        click(toBob, R.id.send);
        waitFor(() -> entry(toBob, "For a day").status == 1);
        // what the server keeps for Bob's phone, which is off, is encrypted
        String kept = new String(Files.readAllBytes(new File(Servers.RUN, "data/localhost/offline/" + bob.pqid.toLowerCase() + ".list").toPath()));
        assertTrue(kept.contains("expiry"));
        // Neither plain text may appear in what the server kept.
        assertFalse(kept.contains("Hello Bob") || kept.contains("For a day"));

        // Bob's phone starts without a network; he opens the chat with Alice; when the network is back and
        // the chat logs in, what she sent while his phone was off arrives there: her typing, her texts
        // decrypted (the timed one with its expiry); his app tells hers they were received and displayed
        network(false);
        ConversationActivity toAlice = compose(bob.unlock(), alice);
        List<String> statuses = new ArrayList<>();
        ((TextView) toAlice.findViewById(R.id.receiver_status)).addTextChangedListener(recorder(statuses));
        // The network comes back while the chat is open. The pause and resume make it connect and
        // log in.
        network(true);
        new Instrumentation().callActivityOnPause(toAlice);
        new Instrumentation().callActivityOnResume(toAlice);
        waitFor(() -> entry(toAlice, "For a day") != null);
        // This gives Bob's app time to report the texts as displayed, which shows up as status 3
        // on Alice's side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Bob reads
        assertTrue(statuses.contains(toAlice.getString(R.string.typing)));
        assertTrue(texts(toAlice.findViewById(R.id.messages)).contains("Hello Bob\n"));
        // An untimed text has expiry -1.
        assertEquals(-1, entry(toAlice, "Hello Bob").expiry);
        // A timed text must still have over 23 of its 24 hours left, which leaves room for the
        // time the test took.
        assertTrue(entry(toAlice, "For a day").expiry > System.currentTimeMillis() + 23 * 3600 * 1000L);
        // Bob answers
        write(toAlice, "Hi Alice");
        click(toAlice, R.id.send);
        waitFor(() -> entry(toAlice, "Hi Alice").status == 1);
        // the server restarts: the chat (paused and resumed above) cannot send while the connection
        // is down, and can again once it is back
        Servers.restart();
        // The send button must first go disabled and then come back. Waiting only for enabled
        // could pass before the drop.
        waitFor(() -> !toAlice.findViewById(R.id.send).isEnabled());
        waitFor(() -> toAlice.findViewById(R.id.send).isEnabled());

        // at Alice's next login her texts are received and displayed (3), and Bob's answer is hers, on
        // the Messages tab (the last text and its time) and in the chat
        Main main = alice.open();
        ListView list = messages(main);
        waitFor(() -> texts(list).contains("Hi Alice"));
        ConversationActivity again = open(main, list, 0);
        assertEquals(3, entry(again, "Hello Bob").status);
        assertTrue(texts(again.findViewById(R.id.messages)).contains("Hi Alice\n"));
        // a message stored as the chat opened, which its first load lists, is listed once when the
        // connection then tells the chat of it
        ListView rows = again.findViewById(R.id.messages);
        int listed = rows.getCount();
        CacheEntry answer = entry(again, "Hi Alice");
        // This delivers the stored message a second time. The row count must not grow, so it is
        // not listed twice.
        again.onMessageReceived(answer.rowId, answer.timeId, answer.text, bob.pqid, 0, answer.serverId, -1L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listed, rows.getCount());
    }

    @Test
    public void messagesTabListsOpensAndDeletesConversations() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(alice, bob);
        Main main = bob.open();
        ConversationActivity chat = compose(main, alice);
        // an empty text is not sent
        click(chat, R.id.send);
        assertEquals(0, ((ListView) chat.findViewById(R.id.messages)).getCount());
        write(chat, "See you");
        click(chat, R.id.send);
        back(chat, main);
        // the tab: one row for Alice, her name, the last text and its time; a tap opens the chat
        ListView list = messages(main);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Alice", text(row, R.id.name));
        assertEquals("See you", text(row, R.id.message));
        assertEquals(AppUtils.formatTime(entry(chat, "See you").timestamp), text(row, R.id.time));
        back(open(main, list, 0), main);
        // a swipe to the left shows the row's delete button; the conversation goes
        swipe(list.getChildAt(0).findViewById(R.id.message_layout), -200);
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        waitFor(() -> list.getCount() == 0);
        // The chat opened again is empty, so deleting the conversation removed its messages too.
        assertEquals(0, ((ListView) compose(main, alice).findViewById(R.id.messages)).getCount());
    }

    @Test
    public void aDroppedConnectionComesBackEvenWhenTheAppLocksMeanwhile() throws Exception {
        Install alice = Install.signUp("Alice");
        Main main = alice.open();
        // the server dies, and the connection just ends (no stream error): the app makes a new one a few
        // seconds later and logs in
        XMPPTCPConnection dropped = XmppManager.getInstance().connection;
        Servers.crash();
        waitFor(() -> authenticated(alice.pqid) && XmppManager.getInstance().connection != dropped && Install.idle());
        // the server restarts (with a stream error), and the app is locked (Back) before it connects
        // again: that attempt cannot log in (the keys are locked with the app); the next PIN unlock does
        XMPPTCPConnection again = XmppManager.getInstance().connection;
        Servers.restart();
        waitFor(() -> !again.isConnected());
        // Back locks the app before the restarted server can be reached again.
        main.onBackPressed();
        // Toasts from before the lock are cleared, so the check below only sees later ones.
        ShadowToast.reset();
        waitFor(() -> XmppManager.getInstance().connection != again && Install.idle());
        // While locked, the new connection must not log in or announce itself.
        assertFalse(authenticated(alice.pqid));
        assertFalse(ShadowToast.showedToast(main.getString(R.string.connection_logger_connected)));
        main = SignUpTest.launch();
        View pad = main.findViewById(R.id.pin);
        SignUpTest.typePin(pad, SignUpTest.PIN);
        waitFor(() -> authenticated(alice.pqid) && pad.getVisibility() == View.GONE);
    }

    // --- the Messages tab and the chat, as the user drives them ---

    /** The Messages tab of main, and its list. */
    static ListView messages(Main main) {
        main.onClick(main.findViewById(R.id.menu_messages));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list is read from the fragment now in the container.
        return main.getFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.list);
    }

    /** A new message from the Messages tab: the compose button, then the buddy; the chat opens. */
    static ConversationActivity compose(Main main, Install to) {
        messages(main).getRootView().findViewById(R.id.edit).performClick();
        ListView buddies = ShadowDialog.getLatestDialog().findViewById(R.id.items);
        // The buddy list fills after the dialog shows, so the looper runs before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Every row whose username matches, with case ignored, is clicked. A buddy not listed
        // opens no chat.
        for (int i = 0; i < buddies.getCount(); i++)
            if (((app.chat.Contact) buddies.getItemAtPosition(i)).username.equalsIgnoreCase(to.pqid))
                buddies.performItemClick(buddies.getChildAt(i), i, 0);
        return SignUpTest.next(main, ConversationActivity.class);
    }

    /** The conversation on row i of the Messages tab, opened with a tap. */
    static ConversationActivity open(Main main, ListView list, int i) {
        BuddiesTest.tap(list.getChildAt(i).findViewById(R.id.message_layout));
        return SignUpTest.next(main, ConversationActivity.class);
    }

    /** Text typed in the chat's input. */
    static void write(Activity chat, String text) {
        ((TextView) chat.findViewById(R.id.footer).findViewById(R.id.message)).setText(text);
    }

    /** Back from the chat to main. */
    static void back(ConversationActivity chat, Main main) {
        click(chat, R.id.back);
        new Instrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of view's child id, or "" while view is not laid out (a list's row between two layouts). */
    static String text(View view, int id) {
        return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The chat's entry of that text, or null. */
    static CacheEntry entry(Activity chat, String text) {
        ListView rows = chat.findViewById(R.id.messages);
        for (int i = 0; i < rows.getCount(); i++)
            if (text.equals(((CacheEntry) rows.getItemAtPosition(i)).text))
                return (CacheEntry) rows.getItemAtPosition(i);
        return null;
    }

    /** The texts a view shows, its children's included. */
    static String texts(View view) {
        // Each TextView's text ends with a newline, so a test can match a whole text such as
        // "Hello Bob\n".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    private static TextWatcher recorder(List<String> texts) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change is recorded, so a passing status such as typing is still seen after
                // it is replaced.
                texts.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        };
    }

    /** A finger moved dx pixels across view. */
    static void swipe(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        // The finger goes down at x 300 and comes up at 300 plus dx at the same height.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 300 + dx, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's network, as the app sees it. */
    static void network(boolean on) {
        // A null active network is how the app sees no network.
        shadowOf(connectivity()).setActiveNetworkInfo(on ? network : null);
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }
}
