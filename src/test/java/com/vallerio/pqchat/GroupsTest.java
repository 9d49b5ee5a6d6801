package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.chat.AppUtils;
import app.chat.CacheEntry;
import app.chat.Contact;
import app.chat.GroupActivity;
import app.chat.GroupConversationActivity;
import app.chat.GroupProfileActivity;
import app.chat.XmppManager;

/** J27-J31: groups between three phones: create and invite, join, group chat, manage, the Groups tab. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private static final int IMAGE = 2; // the app's media type of a photo
    private Install alice, bob, carol;

    /** Three phones: Alice's, with Bob and Carol as her buddies (they are not each other's). */
    @Before
    public void setUp() throws Exception {
        // Starts the servers and the test's app, before any signUp; each signUp leaves its own
        // phone in use, so Carol's is in use when the test begins.
        new ChatTest().setUp();
        alice = Install.signUp("Alice");
        bob = Install.signUp("Bob");
        carol = Install.signUp("Carol");
        BuddiesTest.befriend(alice, bob);
        BuddiesTest.befriend(alice, carol);
    }

    @Test
    public void aGroupIsCreatedTheInviteesJoinAndAllThreeExchangeTextsAndAPhoto() throws Exception {
        Main main = alice.open();
        // Done wants a name, then a member besides Alice
        GroupActivity refused = newGroup(main);
        click(refused, R.id.done);
        assertEquals(main.getString(R.string.group_no_name), SignUpTest.dialogText(R.id.message));
        ((TextView) refused.findViewById(R.id.group_name)).setText("Friends");
        click(refused, R.id.done);
        assertEquals(main.getString(R.string.group_not_enough_copy), SignUpTest.dialogText(R.id.message));
        click(refused, R.id.cancel);
        // The refused screen's result is handed back to Main before the next new-group screen
        // opens.
        BuddiesTest.result(main, refused);
        create(main, "Friends", bob, carol);
        assertEquals("Friends", ChatTest.text(groups(main).getChildAt(0), R.id.subject));

        // Bob's app, then Carol's, gets the invitation kept while the phone was off: the group is
        // listed with its members and joined; each writes to it
        for (Install invitee : new Install[] {bob, carol}) {
            Main theirs = invitee.open();
            // The invitation waits in the server's offline storage until this phone logs in, so it
            // shows up a while after open() returns.
            waitFor(() -> groups(theirs).getCount() == 1);
            ListView list = groups(theirs);
            assertEquals("Friends", ChatTest.text(list.getChildAt(0), R.id.subject));
            // Each lookahead needs its name anywhere in the list, in any order: Bob's "You, Alice,
            // Carol" matches, and so does Carol's "You, Alice, Bob".
            waitFor(() -> ChatTest.text(groups(theirs).getChildAt(0), R.id.members).matches("(?=.*You)(?=.*Alice)(?=.*(Bob|Carol)).*"));
            say(open(theirs, groups(theirs), 0), "Hi from " + invitee.name);
        }
        // Alice opens the group: what the room kept since, from both; she answers
        GroupConversationActivity chat = open(main = alice.open(), groups(main), 0);
        waitFor(() -> ChatTest.texts(chat.findViewById(R.id.messages)).contains("Hi from Carol"));
        assertTrue(ChatTest.texts(chat.findViewById(R.id.messages)).contains("Hi from Bob"));
        say(chat, "Hello both");
        click(chat, R.id.clock); // a timed text: the clock, one day
        ((ListView) chat.findViewById(R.id.timer_list)).performItemClick(null, 7, 0);
        say(chat, "For a day");
        CacheEntry photo = sendPhoto(chat);
        for (Install member : new Install[] {bob, carol}) {
            Main theirs = member.open();
            GroupConversationActivity theirChat = open(theirs, groups(theirs), 0);
            waitFor(() -> ChatTest.texts(theirChat.findViewById(R.id.messages)).contains("Hello both"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // read
            // the photo, fetched from the media store and opened with the member's own key
            File kept = AppUtils.getStorageFile(IMAGE, MediaTest.received(theirChat, photo).serverId);
            // The file can exist before its image is decoded, so both are waited for.
            waitFor(() -> kept.exists() && MediaTest.received(theirChat, photo).image != null);
            ProfileTest.assertRed(MediaTest.decrypted(kept));
        }
        // their apps told hers, member by member: of its three recipients (Alice, Bob, Carol), received
        // by all (hers from the room's echo), read by the two others
        GroupConversationActivity again = open(main = alice.open(), groups(main), 0);
        // delivery gives "" until the row is listed, so the wait goes on until both counts reach
        // these values.
        waitFor(() -> delivery(again, "Hello both").equals("3/3 2/3") && delivery(again, "For a day").equals("3/3 2/3"));
        // the timed text's day runs from the first read: the second leaves it
        long left = ChatTest.entry(again, "For a day").expiry - System.currentTimeMillis();
        // The expiry is in epoch milliseconds and a day is 86,400,000 ms; time has passed since
        // the first read, so under a day is left, and the test's few seconds keep it over 23
        // hours.
        assertTrue(left > 23 * 3600 * 1000L && left < 24 * 3600 * 1000L);

        // on a new phone, Bob's group and its members come from the server
        Main newPhone = bob.newPhone().open();
        waitFor(() -> groups(newPhone).getCount() == 1 && ChatTest.text(groups(newPhone).getChildAt(0), R.id.subject).equals("Friends")
                && ChatTest.text(groups(newPhone).getChildAt(0), R.id.members).matches("(?=.*You)(?=.*Alice)(?=.*Carol).*")); // two answers of the server
    }

    @Test
    public void theOwnerRenamesAddsRemovesAndDeletesAMemberLeavesTheirAppsFollow() throws Exception {
        create(alice.open(), "Friends", bob);
        // Bob, a member, may only leave: his group screen has no name field, add, remove, save or delete
        Main main = bob.open();
        waitFor(() -> groups(main).getCount() == 1);
        GroupConversationActivity chat = open(main, groups(main), 0);
        GroupProfileActivity profile = profile(chat);
        // A member gets the name as plain text, not as a field to edit.
        assertFalse(profile.findViewById(R.id.group_name) instanceof EditText);
        for (int id : new int[] {R.id.add_member, R.id.done, R.id.delete})
            assertNull(profile.findViewById(id));
        // Ticks are hidden for a member, so Bob cannot take anyone out.
        assertEquals(View.GONE, member(profile, "Alice").findViewById(R.id.tick).getVisibility());
        click(profile, R.id.cancel);

        // Alice renames the group "Team" and adds Carol: Carol is invited, Bob's app follows
        profile = profile(chat = open(alice.open(), groups(PQChat.instance), 0));
        ((EditText) profile.findViewById(R.id.group_name)).setText("Team");
        pick(profile, carol);
        save(chat, profile);
        say(chat, "Hi Carol");
        Main carols = carol.open();
        waitFor(() -> groups(carols).getCount() == 1);
        assertEquals("Team", ChatTest.text(groups(carols).getChildAt(0), R.id.subject));
        assertTrue(ChatTest.text(groups(carols).getChildAt(0), R.id.members).contains("Alice"));
        GroupConversationActivity carolsChat = open(carols, groups(carols), 0);
        waitFor(() -> ChatTest.texts(carolsChat.findViewById(R.id.messages)).contains("Hi Carol"));
        Main bobs = bob.open();
        waitFor(() -> ChatTest.text(groups(bobs).getChildAt(0), R.id.members).contains("Carol"));
        open(bobs, groups(bobs), 0);
        // Bob's subject is checked only after the group is opened; groups() reloads the tab on
        // each check.
        waitFor(() -> "Team".equals(ChatTest.text(groups(bobs).getChildAt(0), R.id.subject)));

        // Alice takes Carol out, then writes: Carol's app drops the group, Bob's drops her and gets the text
        profile = profile(chat = open(alice.open(), groups(PQChat.instance), 0));
        member(profile, "Carol").findViewById(R.id.tick).performClick();
        save(chat, profile);
        say(chat, "Without Carol");
        Main carolsAgain = carol.open();
        // groups() reloads the tab each time, so the count follows the removal once it has
        // arrived.
        waitFor(() -> groups(carolsAgain).getCount() == 0);
        // her chat, from the Messages tab, keeps what came before and nothing since, and takes no text
        BuddiesTest.tap(ChatTest.messages(carolsAgain).getChildAt(0).findViewById(R.id.message_layout));
        GroupConversationActivity removed = SignUpTest.next(carolsAgain, GroupConversationActivity.class);
        Install.settle();
        String texts = ChatTest.texts(removed.findViewById(R.id.messages));
        assertTrue(texts.contains("Hi Carol") && !texts.contains("Without Carol"));
        // With no footer, there is nowhere to write.
        assertEquals(View.INVISIBLE, removed.findViewById(R.id.footer).getVisibility());
        Main bobsAgain = bob.open();
        waitFor(() -> ChatTest.text(groups(bobsAgain).getChildAt(0), R.id.members).equals("You, Alice"));
        GroupConversationActivity theirs = open(bobsAgain, groups(bobsAgain), 0);
        waitFor(() -> ChatTest.texts(theirs.findViewById(R.id.messages)).contains("Without Carol"));
        // his chat, back from the group's screen and later from Home, still follows his texts (one
        // sent without a network leaves "sending" once the server has it) and the connection
        // (dropped as the server restarts: nothing is taken until it is back)
        profile = profile(theirs);
        // The chat pauses while the group screen is over it and gets its result before it resumes,
        // as Android orders it.
        SignUpTest.pause(theirs);
        click(profile, R.id.cancel);
        BuddiesTest.result(theirs, profile);
        SignUpTest.resume(theirs);
        // A second pause and resume, as when the app goes Home and comes back.
        SignUpTest.pause(theirs);
        SignUpTest.resume(theirs);
        ChatTest.network(false);
        say(theirs, "Back");
        ChatTest.network(true);
        // The text counts as sent once its status is above 0, after the network is back.
        waitFor(() -> ChatTest.entry(theirs, "Back").status > 0);
        Servers.restart();
        // The disabled state is awaited first, so the second wait cannot pass before the drop is
        // seen.
        waitFor(() -> !theirs.findViewById(R.id.send).isEnabled());
        waitFor(() -> theirs.findViewById(R.id.send).isEnabled());

        // Bob leaves from the group screen: the group leaves his list, and Alice's app drops him
        profile = profile(theirs);
        click(profile, R.id.exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.del_local).performClick();
        waitFor(profile::isFinishing);
        BuddiesTest.result(theirs, profile);
        assertEquals(0, groups(bobsAgain).getCount());
        Main alices = alice.open();
        waitFor(() -> ChatTest.text(groups(alices).getChildAt(0), R.id.members).equals("You"));
        // alone, she writes: with no member's key to encrypt it to, the text does not go out in clear
        chat = open(alices, groups(alices), 0);
        // The listener runs on the connection's thread while the test reads the list.
        List<String> sent = new CopyOnWriteArrayList<>();
        XmppManager.getInstance().connection.addPacketSendingListener(packet -> sent.add(packet.toXML().toString()), null);
        say(chat, "Anyone here?");
        assertFalse(sent.toString().contains("Anyone here?"));
        // Alice deletes the group from its screen, and its chat: the group leaves her list
        profile = profile(chat);
        click(profile, R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.del_all).performClick();
        waitFor(profile::isFinishing);
        BuddiesTest.result(chat, profile);
        // The chat closes too, since del_all deletes it with the group.
        assertTrue(chat.isFinishing());
        assertEquals(0, groups(alices).getCount());
    }

    @Test
    public void fromTheGroupsTabAMemberLeavesAndTheOwnerDeletesTheGroupForAll() throws Exception {
        create(alice.open(), "Friends", bob, carol);
        Main bobs = bob.open();
        waitFor(() -> groups(bobs).getCount() == 1);
        // Carol, a member, swipes her row: its button is Exit; she leaves and deletes the chat
        Main carols = carol.open();
        waitFor(() -> groups(carols).getCount() == 1);
        swipeAway(groups(carols), "Exit");
        // Alice's app drops Carol; the owner's button is Delete, and she deletes the group for all
        Main alices = alice.open();
        waitFor(() -> ChatTest.text(groups(alices).getChildAt(0), R.id.members).equals("You, Bob"));
        swipeAway(groups(alices), "Delete");
        // and it leaves Bob's list
        Main bobsAgain = bob.open();
        waitFor(() -> groups(bobsAgain).getCount() == 0);
    }

    // --- the Groups tab and the group screens, as the user drives them ---

    /** The Groups tab of main, its list loaded anew (from the Messages tab), and the list. */
    static ListView groups(Main main) {
        // Going through the Messages tab first makes the Groups tap a change of tab, so every call
        // reads the current list; the waits above rely on that.
        ChatTest.messages(main);
        main.onClick(main.findViewById(R.id.menu_groups));
        Install.settle();
        return main.getFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.list);
    }

    /** The new-group screen, from the Groups tab's add button. */
    static GroupActivity newGroup(Main main) {
        groups(main).getRootView().findViewById(R.id.add).performClick();
        // Robolectric starts no activity itself: the intent is read here and the screen built from
        // it, and BuddiesTest.result later hands its result back.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(GroupActivity.class, started).setup().get();
    }

    /** A new group from the Groups tab: its add button, the name, the buddies picked, Done; back on the tab. */
    static void create(Main main, String name, Install... members) {
        GroupActivity screen = newGroup(main);
        ((TextView) screen.findViewById(R.id.group_name)).setText(name);
        pick(screen, members);
        click(screen, R.id.done);
        waitFor(screen::isFinishing);
        BuddiesTest.result(main, screen);
    }

    /** The buddies' rows ticked in the member picker that the add button opens, then OK. */
    static void pick(Activity screen, Install... members) {
        click(screen, R.id.add_member);
        ListView buddies = ShadowDialog.getLatestDialog().findViewById(R.id.items);
        // Runs the main looper so the dialog's list holds the buddies before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        for (Install member : members)
            for (int i = 0; i < buddies.getCount(); i++)
                if (((Contact) buddies.getItemAtPosition(i)).username.equalsIgnoreCase(member.pqid))
                    buddies.performItemClick(buddies.getChildAt(i), i, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
    }

    /** The group screen, from the photo of the group's chat. */
    static GroupProfileActivity profile(GroupConversationActivity chat) {
        click(chat, R.id.photo);
        Intent started = shadowOf(chat).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(GroupProfileActivity.class, started).setup().get();
    }

    /** The owner's Save on the group screen, back in the chat. */
    static void save(GroupConversationActivity chat, GroupProfileActivity profile) {
        click(profile, R.id.done);
        waitFor(profile::isFinishing);
        BuddiesTest.result(chat, profile);
    }

    /** The row of the member with that name on the group screen. */
    static View member(GroupProfileActivity profile, String name) {
        ListView rows = profile.findViewById(R.id.members_list);
        // The rows are laid out only once the main looper has run, and getChildCount counts
        // laid-out rows alone.
        Install.settle();
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.equals(ChatTest.text(rows.getChildAt(i), R.id.name)))
                return rows.getChildAt(i);
        throw new AssertionError(name + " is not listed");
    }

    /**
     * The only row of the Groups tab swiped to the left: its button shows, with that label; a tap,
     * and the dialog's second choice (also the chat); the row goes.
     */
    static void swipeAway(ListView list, String label) {
        // A drag of 200 px to the left shows the row's hidden button.
        ChatTest.swipe(list.getChildAt(0).findViewById(R.id.group), -200);
        Button button = list.getChildAt(0).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(label, button.getText().toString());
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.del_all).performClick();
        waitFor(() -> list.getCount() == 0);
    }

    /** A text written and sent in the group's chat, shown there. */
    static void say(GroupConversationActivity chat, String text) {
        ChatTest.write(chat, text);
        click(chat, R.id.send);
        waitFor(() -> ChatTest.texts(chat.findViewById(R.id.messages)).contains(text));
    }

    /** A red photo picked from the gallery and sent in the group's chat; its entry once stored and sent. */
    static CacheEntry sendPhoto(GroupConversationActivity chat) throws Exception {
        click(chat, R.id.conv_image);
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        ProfileTest.redPicture(picked);
        // getNext takes the gallery intent off the queue, so later peeks see only what comes after
        // it.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return sent(chat);
    }

    /** The chat's last entry, once stored and sent. */
    static CacheEntry sent(GroupConversationActivity chat) {
        ListView rows = chat.findViewById(R.id.messages);
        // rowId stays -1 until the entry is stored; idle() then says the sending is done.
        waitFor(() -> ((CacheEntry) rows.getItemAtPosition(rows.getCount() - 1)).rowId != -1 && Install.idle());
        return (CacheEntry) rows.getItemAtPosition(rows.getCount() - 1);
    }

    /**
     * The delivery panel of the chat's message with that text, as a swipe to the left on it opens
     * it: "received read", each a count of the message's rows out of all of them.
     */
    static String delivery(GroupConversationActivity chat, String text) {
        ListView rows = chat.findViewById(R.id.messages);
        for (int i = 0; i < rows.getCount(); i++)
            if (text.equals(((CacheEntry) rows.getItemAtPosition(i)).text)) {
                long now = SystemClock.uptimeMillis();
                // A 100 px drag to the left, from x 300 to 200, opens the panel for the row then
                // clicked.
                rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
                rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 10, 0));
                rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, 200, 10, 0)); // no long press of the list's own where it began
                rows.performItemClick(null, i, 0);
                return ChatTest.text(chat.findViewById(R.id.timing_view), R.id.delivered) + " " + ChatTest.text(chat.findViewById(R.id.timing_view), R.id.displayed);
            }
        // No row has the text yet; callers wait and ask again.
        return "";
    }

    /** The group on row i of the Groups tab, opened with a tap. */
    static GroupConversationActivity open(Main main, ListView list, int i) {
        BuddiesTest.tap(list.getChildAt(i).findViewById(R.id.group));
        return SignUpTest.next(main, GroupConversationActivity.class);
    }
}
