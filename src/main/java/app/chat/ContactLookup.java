package app.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.vallerio.pqchat.PQChat;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The buddy list: the contacts of the buddy table (BuddyProvider), kept in memory, written back row
 * by row, and shown by one registered BuddyAdapter, which is told of changes on the main thread.
 * Names are PQIDs; a "name@domain/resource" form is cut to the name and compared without case.
 */
public final class ContactLookup {
    /**
     * The columns are read by name through getColumnIndex, so their order here does not matter.
     */
    private static final String[] COLUMNS = {"_id", "_login", "_name", "displayed_name", "_approved",
            "_bio_approved", "_biodigest", "_biodid"};
    /**
     * Guarded by the class lock. getContacts hands out this live list, so flush copies it under
     * the lock before looping.
     */
    private static final ArrayList<Contact> contacts = new ArrayList<Contact>();
    private static boolean loaded = false;
    /**
     * Only one adapter is kept; registering another replaces it.
     */
    private static BuddyAdapter listener;
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    // Redraws the list when a contact reports a change (e.g. its video was downloaded).
    private static final Observer observer = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            notifyChanged();
        }
    };

    private static final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            // The adapter is read when the runnable runs, so a redraw posted earlier reaches the
            // adapter registered since.
            BuddyAdapter adapter = listener;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private ContactLookup() {
    }

    /** The contacts, read from the buddy table when first needed or after reset(). */
    public static synchronized ArrayList<Contact> getContacts() {
        if (!loaded) {
            load();
        }
        return contacts;
    }

    /** The contact of that name, or null. */
    public static synchronized Contact findContact(String name) {
        if (name == null) {
            return null;
        }
        // Both the stored names and the argument are reduced first: "ann@host/res" and "ann/res"
        // both become "ann".
        String user = bareName(name);
        for (Contact contact : getContacts()) {
            if (contact.username != null && contact.username.equalsIgnoreCase(user)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * find, getContact and lookup are other names for findContact.
     */
    public static Contact find(String name) {
        return findContact(name);
    }

    public static Contact getContact(String name) {
        return findContact(name);
    }

    public static Contact lookup(String name) {
        return findContact(name);
    }

    /** Puts contact in the list in place of one of the same name (whose row and rename it takes); nothing is written. */
    public static synchronized void putContact(Contact contact) {
        // findContact is synchronized too; Java locks are reentrant, so calling it under this lock
        // is allowed.
        Contact old = findContact(contact.username);
        // An empty text counts as none, so the old contact's text is kept below.
        if ("".equals(contact.pendingText)) {
            contact.pendingText = null;
        }
        if (contact.requestState == null) {
            contact.requestState = Contact.RequestState.ADDED;
        }
        // The same object already listed: its observer is not added twice.
        if (old == contact) {
            return;
        }
        if (old != null) {
            // Taking the old row id makes write update that row instead of inserting a second one.
            contact.rowId = old.rowId;
            if (contact.pendingText == null) {
                contact.pendingText = old.pendingText;
            }
            // The replaced object is unobserved, so its later changes no longer redraw the list.
            old.deleteObserver(observer);
            contacts.remove(old);
        }
        contact.addObserver(observer);
        contacts.add(contact);
    }

    /** A new buddy: listed and stored. */
    public static void addContact(Contact contact) {
        saveContact(contact);
    }

    /** Lists contact if needed and writes its row (inserted the first time), then redraws the list. */
    public static void saveContact(Contact contact) {
        // put and write happen under one lock; notifyChanged only posts, so it runs outside the
        // lock.
        synchronized (ContactLookup.class) {
            putContact(contact);
            write(contact);
        }
        notifyChanged();
    }

    public static void save(Contact contact) {
        saveContact(contact);
    }

    public static void saveContacts() {
        synchronized (ContactLookup.class) {
            for (Contact contact : getContacts()) {
                write(contact);
            }
        }
        notifyChanged();
    }

    /** Drops contact from the list and deletes its row. */
    public static void remove(Contact contact) {
        synchronized (ContactLookup.class) {
            // The match is by name, so a different object with the same name is the one removed.
            Contact listed = findContact(contact.username);
            if (listed != null) {
                listed.deleteObserver(observer);
                contacts.remove(listed);
            }
            // Without a known row (id 0 or less), every row with that login is deleted.
            int rowId = listed != null ? listed.rowId : contact.rowId;
            ContentResolver resolver = PQChat.getContext().getContentResolver();
            if (rowId > 0) {
                resolver.delete(Uri.parse(BuddyProvider.contentUri + "/" + rowId), null, null);
            } else {
                resolver.delete(BuddyProvider.contentUri, "_login = ?", new String[] {contact.username});
            }
        }
        notifyChanged();
    }

    /** removed: the buddy is gone (unfriended or unsubscribed) and leaves the list; else its row is saved. */
    public static void updateContact(Contact contact, boolean removed) {
        if (removed) {
            remove(contact);
        } else {
            saveContact(contact);
        }
    }

    public static void markRegistered(Contact contact, boolean removed) {
        updateContact(contact, removed);
    }

    /**
     * Called by Contact.updateFromVCard: stores the new nickname, also when the list was read again
     * while the vCard loaded (its contact then takes the name and photo).
     */
    public static void onContactUpdated(Contact contact) {
        // After a reload the listed object may differ from contact; copying onto it keeps the
        // list's own instance.
        Contact listed = findContact(contact.username);
        if (listed == null) {
            notifyChanged();
            return;
        }
        listed.nickname = contact.nickname;
        listed.avatar = contact.avatar;
        saveContact(listed);
    }

    /** The end of a roster batch: redraws the list and fetches the vCards of contacts without a photo. */
    public static void flush() {
        ArrayList<Contact> all;
        synchronized (ContactLookup.class) {
            // Copied under the lock so the loop below is not disturbed by changes to the list.
            all = new ArrayList<Contact>(getContacts());
        }
        for (Contact contact : all) {
            // A contact whose photo file never appears gets its vCard requested again at every
            // flush.
            if (!new File(PQChat.getContext().getFilesDir(), contact.username).exists()) {
                loadVCard(contact.username);
            }
        }
        notifyChanged();
    }

    /** The list is read again from the buddy table at its next use. */
    public static synchronized void reset() {
        // The list itself is kept until getContacts reads it again.
        loaded = false;
    }

    /** Reads the list again now and redraws it. */
    public static void reload() {
        synchronized (ContactLookup.class) {
            load();
        }
        notifyChanged();
    }

    public static void refresh() {
        reload();
    }

    public static void reloadContacts() {
        reload();
    }

    /** The adapter that shows the list (the latest one made for the buddies tab). */
    public static synchronized void registerListener(BuddyAdapter adapter) {
        listener = adapter;
    }

    /** Stops following the contacts now listed, before a reload replaces them. */
    public static synchronized void unregisterListener() {
        // The contacts stay listed; load() clears them when it reloads.
        for (Contact contact : contacts) {
            contact.deleteObserver(observer);
        }
    }

    /** Redraws the registered list on the main thread. */
    public static void notifyChanged() {
        // Posting lets callers on any thread redraw; the adapter is touched only on the main
        // thread.
        mainThread.post(redraw);
    }

    /** Loads the vCard (nickname, photo) of name off the calling thread; onContactUpdated stores it. */
    static void loadVCard(final String name) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    XmppManager.getInstance().loadContact(name);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static String bareName(String name) {
        // '@' is searched first; the name is cut at '/' only when it has no '@'.
        int at = name.indexOf('@');
        if (at < 0) {
            at = name.indexOf('/');
        }
        return at < 0 ? name : name.substring(0, at);
    }

    private static void load() {
        // Observers of the old list are dropped first, so discarded contacts no longer trigger
        // redraws.
        for (Contact contact : contacts) {
            contact.deleteObserver(observer);
        }
        contacts.clear();
        Cursor cursor = PQChat.getContext().getContentResolver().query(BuddyProvider.contentUri, COLUMNS, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String login = cursor.getString(cursor.getColumnIndex("_login"));
                // Rows without a login are skipped and never listed.
                if (login == null || login.length() == 0) {
                    continue;
                }
                Contact contact = new Contact(login, stateOf(cursor.getInt(cursor.getColumnIndex("_approved"))),
                        decrypt(cursor.getString(cursor.getColumnIndex("_name"))));
                contact.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                contact.pendingText = decrypt(cursor.getString(cursor.getColumnIndex("displayed_name")));
                contact.sequence = cursor.getInt(cursor.getColumnIndex("_bio_approved"));
                contact.avatarHash = cursor.getString(cursor.getColumnIndex("_biodigest"));
                contact.statusMessage = cursor.getString(cursor.getColumnIndex("_biodid"));
                contact.addObserver(observer);
                contacts.add(contact);
            }
            cursor.close();
        }
        // While the key store is shut the names cannot be decrypted: a list that has any is read
        // again at its next use, so that no name is kept, and saved back, in its stored form.
        loaded = contacts.isEmpty() || x.ᑊ.ˊ().dbActivated();
    }

    // The row of one contact; displayed_name (the user's own name for the buddy) and _avatar are
    // written by BuddyInfoActivity and Contact themselves.
    private static void write(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("_login", contact.username);
        // As insertMessage does, the name is kept plain when the key store cannot encrypt it.
        String name = AppUtils.encryptToBase64(contact.nickname);
        values.put("_name", name == null || name.length() == 0 ? contact.nickname : name);
        values.put("_approved", contact.requestState.code);
        values.put("_bio_approved", contact.sequence);
        values.put("_biodigest", contact.avatarHash);
        values.put("_biodid", contact.statusMessage);
        ContentResolver resolver = PQChat.getContext().getContentResolver();
        // A missing or stale row id (update count 0) falls through to an insert.
        if (contact.rowId > 0
                && resolver.update(Uri.parse(BuddyProvider.contentUri + "/" + contact.rowId), values, null, null) > 0) {
            return;
        }
        Uri row = resolver.insert(BuddyProvider.contentUri, values);
        if (row != null) {
            // The new row id is the URI's last segment, for example ".../12" gives 12.
            contact.rowId = Integer.parseInt(row.getLastPathSegment());
        }
    }

    private static Contact.RequestState stateOf(int code) {
        // Unknown codes map to ADDED, the same default that putContact sets.
        for (Contact.RequestState state : Contact.RequestState.values()) {
            if (state.code == code) {
                return state;
            }
        }
        return Contact.RequestState.ADDED;
    }

    // Names are stored like displayed_name (AppUtils.encryptToBase64); an empty one counts as none.
    private static String decrypt(String stored) {
        // A null or empty stored name gives null, and so does an empty decrypted one.
        if (stored == null || stored.length() == 0) {
            return null;
        }
        try {
            String plain = AppUtils.decryptFromBase64(stored);
            return plain == null || plain.length() == 0 ? null : plain;
        } catch (RuntimeException e) {
            // If decryption throws, the stored text itself is returned.
            return stored;
        }
    }

    /**
     * Queued when a buddy request arrives (RECEIVED) or ours is accepted (ACCEPTED): stores the
     * contact, approves at once a request from someone already on the list (the other half of a
     * mutual subscription), and loads the vCard.
     */
    public static final class ContactTask implements XmppManager.Dispatchable {
        private final Contact contact;
        private XmppManager.Dispatchable approval;
        private Boolean running = false;
        private Boolean done = false;

        public ContactTask(Contact contact) {
            this.contact = contact;
        }

        @Override
        public Boolean isFinished() {
            return done;
        }

        @Override
        public Boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            running = true;
            // Once approval is made, later runs only retry it and skip the lookup.
            if (approval == null) {
                Contact listed = findContact(contact.username);
                // listed == contact means this very object is already listed.
                if (listed == null || listed == contact) {
                    saveContact(contact);
                    loadVCard(contact.username);
                } else if (contact.requestState == Contact.RequestState.RECEIVED
                        && listed.requestState != Contact.RequestState.RECEIVED) {
                    approval = new SubscriptionAcceptor(listed);
                } else {
                    // Otherwise the listed object takes the new state and keeps its row.
                    listed.requestState = contact.requestState;
                    saveContact(listed);
                    loadVCard(listed.username);
                }
            }
            if (approval != null) {
                approval.run();
                // The task stays unfinished until the approval reports it has finished.
                done = approval.isFinished();
            } else {
                done = true;
            }
            running = false;
        }
    }

    /** Queued when a buddy tells of a new vCard (srd notify): loads it again. */
    public static final class ContactEvent implements XmppManager.Dispatchable {
        private final Contact contact;
        private Boolean done = false;

        public ContactEvent(Contact contact) {
            this.contact = contact;
        }

        @Override
        public Boolean isFinished() {
            return done;
        }

        @Override
        public Boolean isRunning() {
            // Never reports running; run does all its work in a single call.
            return false;
        }

        @Override
        public void run() {
            if (contact != null) {
                loadVCard(contact.username);
            }
            // Counts as done even when there is no contact to load.
            done = true;
        }
    }
}
