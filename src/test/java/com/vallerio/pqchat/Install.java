package com.vallerio.pqchat;

import static com.vallerio.pqchat.SignUpTest.authenticated;
import static com.vallerio.pqchat.SignUpTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import app.chat.AppUtils;
import app.chat.ContactLookup;
import app.chat.LoginActivity;
import app.chat.PinActivity;
import app.chat.XmppManager;
import x.ᑊ;

/**
 * The app installed on several phones, one account each, for the jobs between accounts (buddies,
 * chat, media, timers, groups). The test's one Robolectric app stands for every phone and is
 * switched between them; only the install in use is connected to the local servers, and what is
 * sent to another waits in Prosody's offline storage until that install logs in again.
 * <p>
 * Switching to an install is that phone's app started again from the launcher. The phone in use goes
 * to the background (its resumed screens pause), its background tasks finish, its XMPP session
 * ends and its screens go with its process; its private state (files and databases, its folder on
 * the external storage, shared preferences, the device id) is put aside and the other's put back;
 * what the app keeps in memory (the XMPP manager, the buddy list, the key store x.ᑊ, PQChat's fields) is as in a new process;
 * then Main is launched and unlocked with the PIN, and the install logs in (a switch takes about a
 * second). The app's other static fields hold nothing of an install.
 * <pre>
 *   Install alice = Install.signUp("Alice"), bob = Install.signUp("Bob"); // Bob's phone in use
 *   BuddiesTest.befriend(alice, bob); // Alice adds Bob by his number, Bob accepts: buddies, keys shared
 *   Main main = alice.open();          // Alice's phone in use: Main unlocked, logged in
 * </pre>
 * A third account is one more signUp and befriend. Each test starts with no install (its app is
 * new); call signUp after Servers.start().
 * <p>
 * As the phones are never online together: Prosody keeps messages (chat, the backend's srd notices)
 * and buddy requests for a phone that is off, and delivers them at its next login, past its privacy
 * list; it keeps no other presence (a request accepted or a buddy removed reaches the other phone
 * only through its roster at its next login), and no buddy is ever seen online.
 */
final class Install {
    /**
     * The current test's app; a different one means a new test has begun.
     */
    private static Application host;
    private static Install inUse;
    /**
     * Insertion order is kept, so screens pause in the order they resumed.
     */
    private static final Set<Activity> resumed = new LinkedHashSet<>(), created = new LinkedHashSet<>();
    private static List<ShadowApplication.Wrapper> manifestReceivers;

    final String name, phone, password;
    /** The account's PQID (its XMPP user name) and PQChat ID (which the side menu shows), given at sign-up. */
    String pqid, pqchatId;
    /**
     * Unique per Install, so a new phone of the same account gets its own device id and aside
     * folder.
     */
    private final String device = "device-" + System.nanoTime();
    private final Map<String, Map<String, ?>> preferences = new HashMap<>();
    private final File aside = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("installs").toFile(), device);

    private Install(String name, String phone) {
        this.name = name;
        this.phone = phone;
        this.password = SignUpTest.PASSWORD + "-" + name; // each account its own key pair
    }

    /** A new phone in use: its app from the launcher through sign-up and activation; Main, logged in. */
    static Install signUp(String name) throws Exception {
        Install install = new Install(name, SignUpTest.newPhone());
        install.use();
        Main main = SignUpTest.activate(SignUpTest.signUp(install.phone, name, install.password));
        install.pqid = AppUtils.loadSaltedString();
        install.pqchatId = SignUpTest.text(main, R.id.pqchatid);
        // logged in, and the login's own work done (it ends with the vCard)
        waitFor(() -> authenticated(install.pqid) && host.getSharedPreferences("a1", 0).getBoolean("c1", false));
        return install;
    }

    /** This account on a new phone, now in use: its app from the launcher through log-in and the PIN, as open() leaves it. */
    Install newPhone() throws Exception {
        // Same account, but a new device and an empty aside folder: nothing of the old phone's
        // state.
        Install install = new Install(name, phone);
        install.pqid = pqid;
        install.pqchatId = pqchatId;
        install.use();
        LoginActivity login = LogInTest.logIn(phone, password);
        waitFor(() -> login.findViewById(R.id.profileLayout).getVisibility() == View.VISIBLE);
        SignUpTest.click(login, R.id.conti);
        PinActivity pin = SignUpTest.next(login, PinActivity.class);
        SignUpTest.typePin(pin.getWindow().getDecorView(), SignUpTest.PIN + SignUpTest.PIN);
        SignUpTest.next(pin, Main.class);
        waitFor(() -> authenticated(pqid));
        settle();
        return install;
    }

    /**
     * This phone in use: its app started from the launcher and unlocked with the PIN, logged in, and
     * the login's own work done (with what was kept for it while the phone was off).
     */
    Main open() throws Exception {
        // Already in use with Main shown: no switch. After newProcess the instance is null, so a
        // switch always launches again.
        if (inUse == this && PQChat.instance != null)
            return PQChat.instance;
        Main main = unlock();
        waitFor(() -> authenticated(pqid));
        settle();
        return main;
    }

    /** This phone in use: its app started from the launcher and unlocked with the PIN; its login may not be done (or begun, without a network). */
    Main unlock() throws Exception {
        use();
        Main main = SignUpTest.launch();
        View pad = main.findViewById(R.id.pin);
        SignUpTest.typePin(pad, SignUpTest.PIN);
        waitFor(() -> pad.getVisibility() == View.GONE);
        return main;
    }

    private void use() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (host != app) { // a new test: its app is new, the last test's phone is off, none is in use
            endProcess();
            host = app;
            inUse = null;
            resumed.clear();
            created.clear();
            app.registerActivityLifecycleCallbacks(new Tracker());
            // Copied before the app registers receivers at run time, so putAside can restore only
            // the manifest's.
            manifestReceivers = new ArrayList<>(shadowOf(app).getRegisteredReceivers());
        }
        // The phone in use is put aside before this one's state comes back, or the two would mix.
        if (inUse != null)
            inUse.putAside();
        inUse = this;
        for (Map.Entry<String, Map<String, ?>> file : preferences.entrySet()) {
            SharedPreferences.Editor editor = app.getSharedPreferences(file.getKey(), 0).edit();
            for (Map.Entry<String, ?> entry : file.getValue().entrySet())
                put(editor, entry.getKey(), entry.getValue());
            // commit writes at once, so the values are in place before the new process reads them.
            editor.commit();
        }
        // Emptied, so the next putAside fills it from this phone's current values only.
        preferences.clear();
        move(new File(aside, "data"), app.getDataDir());
        move(new File(aside, "external"), Environment.getExternalStorageDirectory());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        // Comes after the files, preferences and device id are back, so the fresh state is this
        // install's.
        newProcess(app);
    }

    /** The phone goes to the background and its app's process ends, its screens with it; its private state is kept aside. */
    private void putAside() throws Exception {
        // Copied, since each pause removes its screen from resumed while the loop runs.
        for (Activity activity : new ArrayList<>(resumed))
            SignUpTest.pause(activity);
        settle();
        // The session ends before the screens are destroyed, so nothing it receives reaches them.
        endProcess();
        for (Activity activity : new ArrayList<>(created)) { // as their controllers destroy them: nothing of them runs or is told of anything after
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
            if (activity.getWindow().getDecorView().isAttachedToWindow())
                activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        }
        shadowOf(host).clearNextStartedActivities(); // what its screens started, its receivers: its process's
        shadowOf(host).clearRegisteredReceivers();
        for (ShadowApplication.Wrapper receiver : manifestReceivers) // as Robolectric registers the manifest's
            host.registerReceiver(receiver.broadcastReceiver, receiver.intentFilter);
        // Preferences go through the editor rather than as files, which move skips, so the
        // in-memory copy is emptied too.
        File prefs = new File(host.getDataDir(), "shared_prefs");
        for (String file : list(prefs)) {
            SharedPreferences shared = host.getSharedPreferences(file.replaceAll("\\.xml$", ""), 0);
            preferences.put(file.replaceAll("\\.xml$", ""), new HashMap<>(shared.getAll()));
            shared.edit().clear().commit();
        }
        Method open = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        open.setAccessible(true);
        for (Object database : (List<?>) open.invoke(null))
            ((SQLiteDatabase) database).close(); // the providers' helpers open the file at the path again
        // Only after the databases are closed.
        move(host.getDataDir(), new File(aside, "data"));
        move(Environment.getExternalStorageDirectory(), new File(aside, "external"));
    }

    /**
     * The app's process ends: its XMPP session closes, and it opens no other; what the session
     * received and did not hand to the app yet is not handled, and what it handles is done.
     */
    private static void endProcess() throws Exception {
        XmppManager manager = XmppManager.getInstance();
        manager.reconnectRequested = false;
        Field connecting = XmppManager.class.getDeclaredField("connecting");
        connecting.setAccessible(true);
        connecting.set(manager, true);
        XMPPConnection connection = manager.connection;
        if (connection != null) {
            Field listeners = XMPPConnection.class.getDeclaredField("recvListeners"), handler = XMPPConnection.class.getDeclaredField("executorService");
            listeners.setAccessible(true);
            handler.setAccessible(true);
            ((Map<?, ?>) listeners.get(connection)).clear();
            SignUpTest.disconnect(connection);
            ThreadPoolExecutor handling = (ThreadPoolExecutor) handler.get(connection);
            // The session's handler threads finish what they had begun.
            waitFor(() -> handling.getActiveCount() == 0);
        }
        settle();
    }

    /** As a new process has it: the app's static and PQChat's state as the class and constructor set them. */
    private static void newProcess(Application app) throws Exception {
        PQChat pqChat = (PQChat) app;
        // Timers are cancelled while the fields still hold them; once replaced, they could not be
        // reached.
        pqChat.cancelTimers();
        PQChat fresh = new PQChat();
        for (Field field : PQChat.class.getDeclaredFields()) {
            // Static fields are set below; final ones cannot be set, and keep what they hold.
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(pqChat, field.get(fresh));
            }
        }
        PQChat.instance = null;
        PQChat.active = false;
        ᑊ.ˊ().ˈ();
        ContactLookup.reset();
        ContactLookup.registerListener(null);
        Field sync = XmppManager.class.getDeclaredField("syncInProgress");
        sync.setAccessible(true);
        sync.set(null, false);
        SignUpTest.newProcess();
    }

    /** No background task running or queued, and nothing due on the main thread. */
    static boolean idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A task just taken from the queue counts in neither, which is why settle checks twice.
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * Waits until it is idle at two checks a main-thread turn apart with no task done between them
     * (a task just taken from the queue is not yet counted as running).
     */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Starts at -1, below any count, so the first check never passes; counts of 5 then 5
        // settle, 5 then 6 check again.
        long[] done = {-1};
        waitFor(() -> {
            long before = done[0];
            done[0] = pool.getCompletedTaskCount();
            return before == done[0] && idle();
        });
    }

    /** Moves what the folders of from hold into the same folders of to; the folders themselves stay. */
    private static void move(File from, File to) throws Exception {
        for (String dir : list(from))
            if (!dir.equals("shared_prefs"))
                for (String file : list(new File(from, dir))) {
                    new File(to, dir).mkdirs();
                    // Files.move without options does not replace, so the target must hold no file
                    // of that name.
                    Files.move(new File(from, dir + "/" + file).toPath(), new File(to, dir + "/" + file).toPath());
                }
    }

    private static String[] list(File dir) {
        String[] names = dir.list();
        // A missing folder gives null; it counts as empty.
        return names == null ? new String[0] : names;
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putStringSet(key, (Set<String>) value);
    }

    /** The app's resumed screens, which pause when the phone goes to the background, and those not destroyed, which its process's end takes. */
    private static final class Tracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            resumed.add(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed.remove(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            created.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            created.remove(activity);
        }
    }
}
