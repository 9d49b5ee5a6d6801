/*
 * Runs one scenario of the Flagged tab between two signed-up phones: Alice flags two texts and a
 * photo sent to Bob and one text in a group, then the tab is checked for its listing, its chats
 * and groups filters, opening, forwarding, copying to the locker, deleting and unflagging. The
 * flagged helper opens the tab and idles the main looper, and shown renders its list as one line
 * per entry. Later steps pick rows by position, so each deletion or unflag shifts the rows checked
 * after it.
 */
package com.vallerio.pqchat;

import static com.vallerio.pqchat.ChatTest.compose;
import static com.vallerio.pqchat.ChatTest.entry;
import static com.vallerio.pqchat.MessageActionsTest.longPress;
import static com.vallerio.pqchat.MessageActionsTest.send;
import static com.vallerio.pqchat.MessageActionsTest.stored;
import static com.vallerio.pqchat.SignUpTest.click;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.chat.AppUtils;
import app.chat.CacheEntry;
import app.chat.ChatActivity;
import app.chat.ConversationActivity;
import app.chat.GroupConversationActivity;
import app.chat.LockerProvider;

/** J32: the Flagged tab, the messages flagged in the chats. */
@RunWith(RobolectricTestRunner.class)
public class FlaggedTest {
    @Before
    public void setUp() throws Exception {
        // Reuses the chat tests' setup for each run, before any install signs up.
        new ChatTest().setUp();
    }

    @Test
    public void flaggedMessagesAreListedUnderTheirFilterOpenedForwardedAndDeleted() throws Exception {
        Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob");
        BuddiesTest.befriend(bob, alice);
        Main main = alice.open();
        ConversationActivity toBob = compose(main, bob);
        for (String text : new String[] {"Keep this", "Drop this", "Not flagged"})
            send(toBob, text);
        CacheEntry photo = MediaTest.sendPhoto(toBob, bob);
        // Only these three are flagged, each by a long press and the flag action, so "Not flagged"
        // must stay off the tab.
        for (CacheEntry entry : new CacheEntry[] {entry(toBob, "Keep this"), entry(toBob, "Drop this"), photo}) {
            longPress(toBob, entry);
            click(toBob, R.id.mess_flag);
        }
        // Server ids are read while the chat is open, so that after the deletion and the unflag
        // the store can be checked by id.
        String kept = entry(toBob, "Keep this").serverId, dropped = entry(toBob, "Drop this").serverId;
        ChatTest.back(toBob, main);
        GroupsTest.create(main, "Friends", bob);
        GroupConversationActivity group = GroupsTest.open(main, GroupsTest.groups(main), 0);
        GroupsTest.say(group, "Group news");
        ListView rows = group.findViewById(R.id.messages);
        // The last row is the group text just sent, "Group news".
        LockerTest.longPress(rows, rows.getCount() - 1);
        click(group, R.id.mess_flag);
        SignUpTest.leave(group, main);

        // the tab: what was flagged, each under its filter (the chats' or the groups') and not the other's
        ListView list = flagged(main);
        // Chat entries come first in the order they were flagged, then the group's; the photo
        // shows as its server id, not as text.
        assertEquals("Keep this\nDrop this\n" + photo.serverId + "\nGroup news\n", shown(list));
        click(main, R.id.flag_groups);
        assertEquals("Group news\n", shown(list));
        // With the groups filter on, row 0 is the only entry, "Group news".
        list.performItemClick(null, 0, 0);
        GroupConversationActivity again = SignUpTest.next(main, GroupConversationActivity.class);
        waitFor(() -> ChatTest.texts(again.findViewById(R.id.messages)).contains("Group news"));
        SignUpTest.leave(again, main);
        click(main, R.id.flag_chats);
        assertEquals("Keep this\nDrop this\n" + photo.serverId + "\n", shown(list));

        // a tap opens the chat with that message; the photo full screen
        list.performItemClick(null, 0, 0);
        ConversationActivity chat = SignUpTest.next(main, ConversationActivity.class);
        assertNotNull(entry(chat, "Keep this"));
        ChatTest.back(chat, main);
        // Row 2 under the chats filter is the photo (Keep, Drop, photo), which opens full screen,
        // not in a chat.
        list.performItemClick(null, 2, 0);
        ChatActivity view = SignUpTest.next(main, ChatActivity.class);
        // The full-screen view's first content child holds the image; its bitmap must be the red
        // picture that was sent.
        ProfileTest.assertRed(((BitmapDrawable) ((ImageView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0)).getDrawable()).getBitmap());
        view.finish();

        // forwarded to a buddy: his chat opens and sends it
        LockerTest.longPress(list, 0);
        click(main, R.id.mess_forward);
        ListView buddies = ShadowDialog.getLatestDialog().findViewById(R.id.items);
        buddies.performItemClick(null, 0, 0);
        CacheEntry forwarded = MediaTest.sent(SignUpTest.next(main, ConversationActivity.class), bob, 0);
        assertEquals("Keep this", forwarded.text);

        // the photo copied to the locker (the picker's other action)
        LockerTest.longPress(list, 2);
        click(main, R.id.mess_forward);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The copy is looked up by media type 2, the same type used to find the photo's stored
        // file, and its bytes must match the original's.
        try (Cursor locker = main.getContentResolver().query(LockerProvider.CONTENT_URI, new String[] {"_file_id"}, "_media = 2", null, null)) {
            assertTrue(locker.moveToFirst());
            assertArrayEquals(BuddiesTest.bytes(AppUtils.getStorageFile(2, photo.serverId)), BuddiesTest.bytes(AppUtils.getStorageFile(2, locker.getString(0))));
        }

        // deleted from the tab: gone from the list and the chat's store; unflagged: only off the tab
        LockerTest.longPress(list, 1);
        click(main, R.id.mess_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.del_local).performClick();
        assertEquals("Keep this\n" + photo.serverId + "\n", shown(list));
        // The test expects -1 for the deleted message's _id, meaning its row is gone from the
        // store.
        assertEquals(-1, stored(dropped, "_id"));
        // After the deletion the rows are Keep, photo, so row 0 is "Keep this"; flagging it again
        // turns the flag off.
        LockerTest.longPress(list, 0);
        click(main, R.id.mess_flag);
        assertEquals(photo.serverId + "\n", shown(list));
        // The message stays stored with _flag 0; only the tab loses it.
        assertEquals(0, stored(kept, "_flag"));
    }

    /** The Flagged tab of main, and its list. */
    private static ListView flagged(Main main) {
        click(main, R.id.menu_flagged);
        // One second of main-looper time lets the tab load its list before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.findViewById(R.id.list);
    }

    /** The texts of the list's entries, a photo's id. */
    private static String shown(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            CacheEntry entry = (CacheEntry) list.getItemAtPosition(i);
            // A text entry (mediaType 0) shows its text and any other entry its server id, e.g.
            // "Keep this\n" then "<photo id>\n".
            texts.append(entry.mediaType == 0 ? entry.text : entry.serverId).append('\n');
        }
        return texts.toString();
    }
}
