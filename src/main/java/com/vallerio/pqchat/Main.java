/*
 * Runs the main screen of the chat client. On start it sends the user to login or PIN setup, or it
 * builds the side menu and the tab fragments. It locks and unlocks the screen with a PIN pad and a
 * paired NFC tag, and it keeps the push registration id and the app's version status in step with
 * a server. RegistrationIdLoader fetches the push id on a worker thread and, when the id has
 * changed, hands it to DeviceRegistrar, which posts it. UpdateChecker queries a validation
 * endpoint and may offer or force an upgrade. These tasks share the registrationId field, the
 * lazily created keyManager and the "a1" preferences, so prefs must be assigned in onCreate before
 * any of them can finish.
 */
package com.vallerio.pqchat;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.crypto.PQChatCrypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppUtils;
import app.chat.BaseActivity;
import app.chat.BuddiesFragment;
import app.chat.ByteUtil;
import app.chat.ChatEventListener;
import app.chat.LockerFragment;
import app.chat.MainUnlockListener;
import app.chat.Loader;
import app.chat.ConnectivityHelper;
import app.chat.ContactLookup;
import app.chat.DatabaseHelper;
import app.chat.FlaggedFragment;
import app.chat.FontSizeDialog;
import app.chat.FragmentSwitch;
import app.chat.GroupListFragment;
import app.chat.LoginActivity;
import app.chat.MainPhotoLoadedListener;
import app.chat.MessagesFragment;
import app.chat.Navigator;
import app.chat.NfcAuthActivity;
import app.chat.ActivityCloseListener;
import app.chat.NoOpDialogClickListener;
import app.chat.NotificationSettingsActivity;
import app.chat.PasscodeSettingsActivity;
import app.chat.PauseTimerTask;
import app.chat.PinActivity;
import app.chat.PinPadView;
import app.chat.ProfileActivity;
import app.chat.ProfilePhotoLoader;
import app.chat.PushRegistrar;
import app.chat.RemoveAccountDialog;
import app.chat.ScaleInListener;
import app.chat.ScaleOutListener;
import app.chat.SettingsAutoLockActivity;
import app.chat.SettingsFragment;
import app.chat.TimerDialog;
import app.chat.ToastRunnable;
import app.chat.UiRefreshRunnable;
import app.chat.UpgradeListener;
import app.chat.WebViewActivity;
import app.chat.XmppManager;

/**
 * Acts as the ChatEventListener that onResume registers with XmppManager. The message, timestamp
 * and error callbacks only schedule a UI refresh.
 */
public class Main extends BaseActivity implements ChatEventListener {
    // Encoded string table read by decodeConstant
    private static final byte[] keyBytes = {44, -122, 59, 105, 0};
    /**
     * RegistrationIdLoader clears this before it hands a changed push id to DeviceRegistrar. It
     * sets it back to true only on the locked path, where no registration is started.
     */
    private boolean loaded = false;
    public Animation scaleIn;
    private Animation scaleOut;
    /**
     * Set before the open or close animation starts, not when it ends, so a tap or back press
     * during the animation already sees the new state.
     */
    public boolean menuOpen = false;
    /**
     * onClick and showTab ignore taps while this is true. Within this class only the static
     * setTransitioning writes it.
     */
    private boolean transitioning = false;
    /**
     * The "a1" preferences file. onCreate assigns it before it starts any RegistrationIdLoader,
     * whose onPostExecute reads it, as does UpdateChecker.
     */
    private SharedPreferences prefs;

    /**
     * The PIN pad overlay. onResume and handleNfcTag show it and bring it to the front, and its
     * visibility decides in onResume and onBackPressed which path runs.
     */
    private PinPadView pinView;
    private ImageView profilePhoto;
    private TextView nameView;
    public View fragmentContainer;
    public View sideMenu;
    private View profileLoading;
    public Animation menuScaleIn;
    private Animation menuScaleOut;
    /**
     * The navigator and the six fragments below are created only in the signed-in branch of
     * onCreate. In the login and PIN-setup branches they stay null, which is why refreshCurrentTab
     * and onSettingsClick test for null.
     */
    private Navigator navigator;
    private MessagesFragment messagesFragment;
    private BuddiesFragment buddiesFragment;
    private GroupListFragment groupsFragment;
    private FlaggedFragment flaggedFragment;
    private LockerFragment lockerFragment;
    private SettingsFragment settingsFragment;
    /**
     * Tab index as used by showTab: 0 messages, 1 buddies, 2 groups, 3 flagged, 4 locker, 5
     * settings. It starts at 0 because onCreate attaches the messages fragment first.
     */
    private int currentTab = 0;
    /**
     * Request code for ProfileActivity, matched in onActivityResult. NfcAuthActivity uses 106
     * instead.
     */
    private int profileRequestCode = 1000;
    /**
     * Obtained through PushRegistrar.getInstance the first time a background task needs it, then
     * reused by later tasks.
     */
    private PushRegistrar keyManager;
    public PQChat app;
    /** The pause task PQChat started last; XmppManager makes no connection while it is paused. */
    public PauseTimerTask pauseTask = new PauseTimerTask((PQChat) PQChat.getContext());
    /**
     * The latest push registration id. It is empty when Play services are missing, when
     * registration threw an IOException, or after the server rejected a report.
     */
    private String registrationId = "";

    /**
     * Fetches the push registration id off the main thread. If the id differs from the one
     * AppUtils held when the loader was built, it starts DeviceRegistrar to report it.
     */
    public final class RegistrationIdLoader extends AsyncTask<Void, Void, Void> {
        private String storedRegistrationId = "";
        private Main activity;

        public RegistrationIdLoader(Main activity) {
            this.activity = activity;
            // The snapshot is taken at construction, on the caller's thread, because
            // loadRegistrationId overwrites the stored id before onPostExecute compares the two.
            storedRegistrationId = AppUtils.getRegistrationId();
        }

        /** After unlocking: goes on with the push id got while the app was locked. */
        public RegistrationIdLoader(Main activity, String registrationId) {
            this(activity);
            // This writes the enclosing Main's field, not the field of the passed activity.
            // doInBackground later overwrites it with the freshly registered id, or with "" on
            // failure.
            Main.this.registrationId = registrationId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadRegistrationId();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Acts only on a non-empty id that differs from the snapshot. An unchanged id, or the
            // "" left by a failed load, leaves everything untouched.
            if (getRegistrationId(Main.this) != null && getRegistrationId(Main.this).length() > 0
                    && !getRegistrationId(Main.this).equals(storedRegistrationId)) {
                prefs.getBoolean("b1", false);
                prefs.getBoolean("b2", false);
                // Reporting needs both b1 and b2, the same flags onCreate uses to tell a
                // registered and signed-in user from one still in login or PIN setup.
                if (prefs.getBoolean("b1", false) && prefs.getBoolean("b2", false)) {
                    // loaded stays false while DeviceRegistrar runs. When the app is locked, no
                    // request is sent and loaded is set back to true at once.
                    setLoaded(Main.this, false);
                    if (!getApp(Main.this).locked) {
                        new DeviceRegistrar(Main.this, getRegistrationId(Main.this))
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return;
                    }
                    setLoaded(Main.this, true);
                }
            }
        }

        /**
         * Always returns null; the result is the side effect on registrationId. The new id is
         * written to the field first and then copied into AppUtils, so onPostExecute reads the
         * same value that was stored.
         */
        private Void loadRegistrationId() {
            try {
                try {
                    // Without Play services no registration is tried, and the id becomes "", which
                    // onPostExecute ignores.
                    if (checkPlayServices(Main.this)) {
                        if (keyManager == null) {
                            keyManager = PushRegistrar.getInstance(activity);
                        }
                        Main main = Main.this;
                        PushRegistrar registrar = keyManager;
                        String[] senderIds = new String[1];
                        Object config;
                        // Each reflective call here catches the wrapping exception and rethrows
                        // its cause, so the caller sees the underlying exception. The same pattern
                        // recurs throughout this class.
                        try {
                            config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        Object senderId;
                        try {
                            senderId = Loader.loadClass("x.\uff2a").getMethod("\u0640", null).invoke(config, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        ((Object[]) senderIds)[0] = senderId;
                        // register takes an array of sender ids; this one holds exactly one entry,
                        // the value read through the reflected object.
                        main.registrationId = registrar.register(senderIds);
                        getRegistrationId(Main.this);
                        AppUtils.setRegistrationId(getRegistrationId(Main.this));
                    } else {
                        registrationId = "";
                    }
                } catch (IOException e) {
                    registrationId = "";
                }
                return null;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        /**
         * The cast to the erased type T lets a checked throwable be thrown without a throws
         * clause. The RuntimeException return type only lets callers write throw in front of the
         * call; nothing is ever returned.
         */
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Posts the current push id with device details to the device-update endpoint. On a JSON reply
     * whose httpStatus is 200, it commits the id as registered together with the app's version
     * code.
     */
    public final class DeviceRegistrar extends AsyncTask<Void, Void, Boolean> {
        // Encoded string table for the token preference key
        private static final byte[] keyBytes = {52, 102, -84, 102, -25, 25};
        /**
         * The httpStatus read from the last parsed reply; it is 0 until a reply is parsed.
         */
        private int httpStatus = 0;
        private Main activity;
        /**
         * The id to report. RegistrationIdLoader passes the newly loaded push registration id
         * here.
         */
        private String pqChatId;

        public DeviceRegistrar(Main activity, String pqChatId) {
            this.activity = activity;
            this.pqChatId = pqChatId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return register();
        }

        @Override
        protected void onPostExecute(Boolean validated) {
            // register only returns true or false or throws, so unboxing the result never meets
            // null.
            if (validated) {
                AppUtils.setRegistrationId(pqChatId);
                int versionCode = Main.getVersionCode(activity);
                // Stores the version code under h1 in the same "a1" file that prefs uses. commit
                // makes the write finish before the task completes.
                SharedPreferences prefs = activity.getSharedPreferences("a1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("h1", versionCode);
                editor.commit();
                return;
            }
            // A failed or rejected report clears the id in AppUtils and in memory, so both show
            // that no id is registered.
            AppUtils.clearRegistrationId();
            registrationId = "";
        }

        /**
         * Builds a form-encoded body with PQChatCrypto from a reflected byte array, the country
         * ISO, the credential, the device model, the id and a token read from encrypted
         * preferences, then posts it. It succeeds only on a JSON reply whose httpStatus is 200.
         */
        private Boolean register() {
            try {
                String jSONString = "";
                Object keyStore;
                try {
                    // An object is fetched from the one-letter class and given the activity as a
                    // Context before its byte array is read. Every method here that reads from
                    // that object keeps this order.
                    keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                Main main = activity;
                try {
                    Object[] args = {main};
                    Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyStore, args);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                byte[] md5sum;
                // If reading the byte array fails with an Exception, the report is abandoned with
                // false. A cause that is not an Exception propagates to the outer catch instead.
                try {
                    md5sum = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02ce", null).invoke(keyStore, null);
                } catch (Throwable e) {
                    try {
                        throw e.getCause();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return false;
                    }
                }
                try {
                    // The loop writes three bytes. The first comes from n; each later one is a
                    // table byte plus the previous value minus 24. The finished bytes name the
                    // encrypted preference read below, and the whole request runs inside the third
                    // pass, which ends with break.
                    int n = 0 + 98;
                    byte[] table = keyBytes;
                    int i = 4;
                    int b = 0;
                    byte[] bytes = new byte[3];
                    while (true) {
                        int index = b;
                        b++;
                        bytes[index] = (byte) n;
                        if (b == 3) {
                            // new String(bytes, 0) turns each byte into the char with that low
                            // byte and a zero high byte.
                            String apiKycToken = AppUtils.loadEncryptedPref(new String(bytes, 0).intern());
                            String postData = PQChatCrypto.CreatePQChatUpdateDevicePOSTData(md5sum,
                                    AppUtils.getCountryIso(), AppUtils.getCredential(), Build.MODEL, pqChatId,
                                    apiKycToken);
                            // A null body from PQChatCrypto ends the attempt before any network
                            // call is made.
                            if (postData == null) {
                                return false;
                            }
                            // Allows 30 seconds to connect and 60 seconds between reads. A timeout
                            // throws into the catch below, and the result is false.
                            int timeoutConnection = 30000;
                            int timeoutSocket = 60000;
                            HttpParams httpParameters = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                            HttpClient client = new DefaultHttpClient(httpParameters);
                            HttpPost task = new HttpPost(AppUtils.deviceUpdateUrl);
                            task.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            task.addHeader("Accept-Charset", "UTF-8");
                            task.setEntity(new StringEntity(postData));
                            HttpResponse response = client.execute(task);
                            HttpEntity responseEntity = response.getEntity();
                            InputStream stream = responseEntity.getContent();
                            // Newlines are dropped as the lines are joined. JSON uses them only as
                            // whitespace between tokens, so parsing is unaffected.
                            if (stream != null) {
                                InputStreamReader reader = new InputStreamReader(stream);
                                BufferedReader bufferedReader = new BufferedReader(reader);
                                while (true) {
                                    String sLine = bufferedReader.readLine();
                                    if (sLine == null) {
                                        break;
                                    }
                                    jSONString += sLine;
                                }
                                stream.close();
                            }
                            break;
                        }
                        n = table[i] + n - 24;
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // An empty reply, a reply without an integer httpStatus, or any status other than
                // 200 counts as failure. For example, {"httpStatus":403} returns false and
                // {"httpStatus":200} returns true.
                if (jSONString != null && jSONString.length() > 0) {
                    try {
                        JSONObject jSONObject = new JSONObject(jSONString);
                        httpStatus = jSONObject.getInt("httpStatus");
                        if (httpStatus == 200) {
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return false;
                }
                return false;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Asks the device-validate endpoint whether this version may still be used. It asks at most
     * once per reflected interval unless a forced upgrade is pending, then offers an upgrade
     * dialog or replaces the UI with a blocking upgrade screen.
     */
    public final class UpdateChecker extends AsyncTask<Void, Void, Boolean> {
        /**
         * The reply's data value. It stays 0 when data is absent, which leads to neither upgrade
         * path.
         */
        private int alertCode = 0;
        /**
         * The reply's detail text. The blocking screen shows it only when it is present.
         */
        private String upgradeMessage = null;
        private Context context;
        /** The activity that shows the upgrade dialog (UpgradeListener starts the store from it). */
        public final Main main = Main.this;

        public UpdateChecker(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return checkForUpdate();
        }

        @Override
        protected void onPostExecute(Boolean t) {
            // Only a successful check is stamped in e9, in seconds. A failed check is therefore
            // retried on the next locked resume, which starts this task again.
            if (t) {
                prefs.edit().putLong("e9", System.currentTimeMillis() / 1000L).commit();
                // Code 4100 offers an optional upgrade. The dialog can be cancelled, and its Later
                // button uses NoOpDialogClickListener, so the app stays usable.
                if (alertCode == 4100) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.new_version_is_available)).setCancelable(true).setTitle(R.string.update_available).setPositiveButton(context.getString(R.string.upgrade), new UpgradeListener(this)).setNegativeButton(context.getString(R.string.later), new NoOpDialogClickListener(this));
                    builder.create().show();
                } else if (alertCode == 4101) {
                    prefs.edit().putBoolean("e10", true).commit();
                    View menuView = findViewById(R.id.side_menu);
                    View pinLayout = findViewById(R.id.pin);
                    View upgradeLayout = findViewById(R.id.upgrade_layout);
                    View containerView = findViewById(R.id.fragment_container);
                    menuView.setVisibility(View.GONE);
                    pinLayout.setVisibility(View.GONE);
                    containerView.setVisibility(View.GONE);
                    upgradeLayout.setVisibility(View.VISIBLE);
                    if (upgradeMessage != null) {
                        TextView messageText = (TextView) findViewById(R.id.upgrade_message);
                        messageText.setText(upgradeMessage);
                    }
                } else if (prefs.contains("e10")) {
                    prefs.edit().remove("e10").commit();
                }
            }
        }

        /**
         * Returns true only for a JSON reply whose httpStatus is 200, after keeping its data and
         * detail fields. Returning false skips all of onPostExecute, including the e9 stamp.
         */
        private Boolean checkForUpdate() {
            try {
                boolean result = false;
                boolean shouldCheck = true;
                // e9 defaults to 0, so the first check always passes the interval test.
                long lastCheck = prefs.getLong("e9", 0L);
                long epoch = System.currentTimeMillis() / 1000L;
                // If the clock reads at or before the last check, shouldCheck stays true and a
                // request is made.
                if (epoch > lastCheck) {
                    long timeSinceLastUpdate = epoch - lastCheck;
                    Object config;
                    try {
                        config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    int checkInterval;
                    try {
                        checkInterval = (Integer) Loader.loadClass("x.\uff2a").getMethod("\u02bf", null).invoke(config, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    // Example: with lastCheck 1000, now 1500 and an interval of 3600, the gap of
                    // 500 is under the interval, so the request goes out only if e10 is set.
                    if (timeSinceLastUpdate < checkInterval) {
                        // A pending forced upgrade is rechecked regardless of the interval
                        shouldCheck = prefs.getBoolean("e10", false);
                    }
                }
                // Without a country ISO no request is made at all, whatever the interval says.
                if (AppUtils.getCountryIso() == null || AppUtils.getCountryIso().length() == 0 || !shouldCheck) {
                    return false;
                }
                String jSONString = "";
                Object keyStore;
                try {
                    keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                Context keyContext = context;
                try {
                    Object[] args = {keyContext};
                    Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyStore, args);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                byte[] key;
                int versionNumber;
                // versionNumber starts at 0 and stays 0 if the package lookup below fails; that
                // lookup failure is only logged.
                try {
                    key = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02ce", null).invoke(keyStore, null);
                    versionNumber = 0;
                } catch (Throwable e) {
                    try {
                        throw e.getCause();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return false;
                    }
                }
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    versionNumber = packageInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String apiKycToken = "";
                // A push registration is made here too, and its result is sent as the token
                // argument. Without Play services, or after an IOException, the token stays "" and
                // the request still goes out.
                if (checkPlayServices(Main.this)) {
                    if (keyManager == null) {
                        keyManager = PushRegistrar.getInstance(context);
                    }
                    try {
                        PushRegistrar registrar = keyManager;
                        Object[] senderIds = new String[1];
                        Object config;
                        try {
                            config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        Object senderId;
                        try {
                            senderId = Loader.loadClass("x.\uff2a").getMethod("\u0640", null).invoke(config, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        senderIds[0] = senderId;
                        apiKycToken = registrar.register((String[]) senderIds);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The query string from PQChatCrypto follows a question mark after
                // deviceValidateUrl. A GET with the same timeouts as DeviceRegistrar is then sent.
                String url = PQChatCrypto.CreatePQChatValidateDeviceQueryString(key, AppUtils.getCountryIso(), AppUtils.getCredential(), Integer.toString(versionNumber), apiKycToken);
                try {
                    int timeoutConnection = 30000;
                    int timeoutSocket = 60000;
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                    HttpClient client = new DefaultHttpClient(httpParameters);
                    String webServiceHttpsUrl = AppUtils.deviceValidateUrl + "?" + url;
                    HttpGet task = new HttpGet(webServiceHttpsUrl);
                    task.addHeader("Accept-Charset", "UTF-8");
                    HttpResponse response = client.execute(task);
                    HttpEntity responseEntity = response.getEntity();
                    InputStream stream = responseEntity.getContent();
                    if (stream != null) {
                        InputStreamReader reader = new InputStreamReader(stream);
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        while (true) {
                            String sLine = bufferedReader.readLine();
                            if (sLine == null) {
                                break;
                            }
                            jSONString += sLine;
                        }
                        stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // A 200 reply without data leaves alertCode at 0, so onPostExecute only stamps e9
                // and clears e10.
                if (jSONString != null && jSONString.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(jSONString);
                        int httpStatus = jsonObject.getInt("httpStatus");
                        if (httpStatus == 200) {
                            result = true;
                            if (jsonObject.has("data")) {
                                alertCode = jsonObject.getInt("data");
                            }
                            if (jsonObject.has("detail")) {
                                upgradeMessage = jsonObject.getString("detail");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return result;
                }
                return false;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Treats result code 0 as available. For a recoverable code it shows the helper's error
     * dialog, and every non-zero code returns false so callers skip push registration.
     */
    static boolean checkPlayServices(Main main) {
        int resultCode = ConnectivityHelper.checkAvailability(main);
        if (resultCode == 0) {
            return true;
        } else {
            if (ConnectivityHelper.isUserRecoverable(resultCode)) {
                ConnectivityHelper.getErrorDialog(resultCode, main).show();
            }
            return false;
        }
    }

    /**
     * The static accessors below take the activity as a parameter and read or change its private
     * state. The two setters return the value they store.
     */
    public static View getProfileLoading(Main main) {
        return main.profileLoading;
    }

    public static void refreshTabFor(Main main) {
        main.refreshCurrentTab();
    }

    public static boolean isLoaded(Main main) {
        return main.loaded;
    }

    public static String getRegistrationId(Main main) {
        return main.registrationId;
    }

    public static MessagesFragment getMessagesFragment(Main main) {
        return main.messagesFragment;
    }

    public static ImageView getProfilePhoto(Main main) {
        return main.profilePhoto;
    }

    public static void runMigration(Main main) {
        main.migrateDatabase();
    }

    public static GroupListFragment getGroupsFragment(Main main) {
        return main.groupsFragment;
    }

    public static BuddiesFragment getBuddiesFragment(Main main) {
        return main.buddiesFragment;
    }

    public static int getCurrentTab(Main main) {
        return main.currentTab;
    }

    public static boolean setTransitioning(Main main, boolean value) {
        main.transitioning = value;
        return value;
    }

    public static boolean setLoaded(Main main, boolean value) {
        main.loaded = value;
        return value;
    }

    public static View getSideMenu(Main main) {
        return main.sideMenu;
    }

    public static PQChat getApp(Main main) {
        return main.app;
    }

    /**
     * Creates a ProfilePhotoLoader with a MainPhotoLoadedListener without keeping a reference to
     * it, then fills in the name and id views.
     */
    public static void initPqChatId(Main main) {
        new ProfilePhotoLoader(main, new MainPhotoLoadedListener(main));
        main.showPqChatId();
    }

    public static void refreshRegistrationId(Main main) {
        // executeOnExecutor with the thread pool lets this task run beside other AsyncTasks
        // instead of waiting in the default serial queue.
        main.new RegistrationIdLoader(main).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads SQLCipher's libraries and applies a window setting from a reflected flag. It then
     * routes by the b1 and b2 preferences: login when b1 is unset, PIN setup when only b1 is set,
     * otherwise it builds the menu, animations and fragments. Last, it handles a tag that launched
     * the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.main);
            // SQLCipher needs loadLibs before any encrypted database is opened, as migrateDatabase
            // and onBackPressed later do.
            SQLiteDatabase.loadLibs(this);
            Object config;
            try {
                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            boolean allowScreenCapture;
            try {
                allowScreenCapture = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u141d", null).invoke(config, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // When the reflected Boolean is false, FLAG_SECURE keeps the window's content out of
            // screenshots and off non-secure displays.
            if (!allowScreenCapture) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
            Object startupTask;
            try {
                // ˋ is an inner class, so its constructor's first argument is the enclosing Main
                // and the second is the listener, passed as null.
                Object[] args = new Object[2];
                args[1] = null;
                args[0] = this;
                startupTask = Loader.loadClass("com.vallerio.pqchat.Main$\u02cb")
                        .getDeclaredConstructor(Main.class, MainUnlockListener.class).newInstance(args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                Object[] args = {this};
                Loader.loadClass("com.vallerio.pqchat.Main$\u02cb").getMethod("\u02ca", Context.class)
                        .invoke(startupTask, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            prefs = getSharedPreferences("a1", Context.MODE_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears notification 1609, the same id that onResume cancels on the unlocked path.
            notificationManager.cancel(1609);
            pinView = (PinPadView) findViewById(R.id.pin);
            AppUtils.createStorageDirs();
            // When b1 is unset the user goes to LoginActivity. The loader started just before
            // still fetches and stores a push id.
            boolean hasRegisteredPhone = prefs.getBoolean("b1", false);
            if (!hasRegisteredPhone) {
                new RegistrationIdLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                // finish does not end this method. The NFC check after the branches still runs,
                // while app and the views stay null; onResume allows for that by testing app
                // first.
                finish();
            } else {
                boolean signedIn = prefs.getBoolean("b2", false);
                if (signedIn) {
                    // With b2 set the full UI is built here. PQChat.instance points at this
                    // activity, and the application caches the country that getPrefix and the
                    // buddies list use.
                    app = (PQChat) getApplication();
                    app.userCountry = AppUtils.getCountryIso();
                    PQChat.instance = this;
                    pinView.setOnUnlockListener(new MainUnlockListener(this));
                    profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
                    nameView = (TextView) findViewById(R.id.name);
                    fragmentContainer = findViewById(R.id.fragment_container);
                    fragmentContainer.setDrawingCacheEnabled(true);
                    sideMenu = findViewById(R.id.side_menu);
                    profileLoading = findViewById(R.id.profile_loading);
                    scaleIn = AnimationUtils.loadAnimation(this, R.anim.scale_in);
                    // setFillAfter keeps each animation's end state, so the container stays scaled
                    // while the menu is open and returns to normal after it closes.
                    scaleIn.setFillAfter(true);
                    scaleIn.setAnimationListener(new ScaleInListener(this));
                    scaleOut = AnimationUtils.loadAnimation(this, R.anim.scale_out);
                    scaleOut.setFillAfter(true);
                    scaleOut.setAnimationListener(new ScaleOutListener(this));
                    menuScaleIn = AnimationUtils.loadAnimation(this, R.anim.menu_scale_in);
                    menuScaleOut = AnimationUtils.loadAnimation(this, R.anim.menu_scale_out);
                    navigator = fragmentNavigator;
                    messagesFragment = new MessagesFragment();
                    buddiesFragment = new BuddiesFragment();
                    buddiesFragment.userCountry = app.userCountry;
                    groupsFragment = new GroupListFragment();
                    flaggedFragment = new FlaggedFragment();
                    lockerFragment = new LockerFragment();
                    settingsFragment = new SettingsFragment();
                    // Only the messages fragment is attached at start, which matches currentTab 0.
                    FragmentSwitch fragmentSwitch = navigator.getFragmentSwitch();
                    fragmentSwitch.attach(messagesFragment);
                    fragmentSwitch.commit();
                } else {
                    // b1 set but b2 unset sends the user to PinActivity and closes this screen.
                    new RegistrationIdLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Intent pinActivityIntent = new Intent(this, PinActivity.class);
                    startActivity(pinActivityIntent);
                    finish();
                }
            }
            Object nfcConfig;
            try {
                nfcConfig = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            boolean deviceHasNfc;
            try {
                deviceHasNfc = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02cb", null).invoke(nfcConfig, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            Intent intent;
            // A tag is handled at launch only when the reflected flag is true, AppUtils reports
            // saved bytes for handleNfcTag to compare with, and the intent is a fresh
            // NDEF_DISCOVERED. An intent replayed from recents carries
            // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and is skipped.
            if (deviceHasNfc && AppUtils.hasSavedBytes() && (intent = getIntent()) != null
                    && "android.nfc.action.NDEF_DISCOVERED".equals(intent.getAction())
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                handleNfcTag(intent);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Derives the database password by Base64-encoding a reflected byte array with no line
     * wrapping. If only the old copy exists, it copies database a2 from the default folder into
     * AppUtils' storage path, then opens and closes it with that password.
     */
    private void migrateDatabase() {
        try {
            Object keyStore;
            try {
                keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            String password;
            try {
                Object[] args = {this};
                Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyStore, args);
                password = null;
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                byte[] bytesKey;
                try {
                    bytesKey = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02bf", null).invoke(keyStore, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                password = Base64.encodeToString(bytesKey, Base64.NO_WRAP);
            } catch (app.chat.ReadException | app.chat.WriteException ex) {
                ex.printStackTrace();
            } catch (app.chat.CodecException ex) {
                ex.printStackTrace();
            }
            // The target is a2 under AppUtils.getStoragePath(). The old a2 in the default database
            // folder is copied but never deleted here.
            File dbFile = getDatabasePath(AppUtils.getStoragePath() + File.separator + "a2");
            if (!dbFile.exists()) {
                File oldDB = getDatabasePath("a2");
                if (oldDB.exists()) {
                    try {
                        dbFile = getDatabasePath(AppUtils.getStoragePath() + File.separator + "a2");
                        if (!dbFile.exists()) {
                            oldDB = getDatabasePath("a2");
                            dbFile.createNewFile();
                            // Copies the whole file with a single transferFrom starting at
                            // position 0, and only when the new file is writable and the old one
                            // still exists.
                            if (dbFile.canWrite() && oldDB.exists()) {
                                FileInputStream fileInputStream = new FileInputStream(oldDB);
                                FileChannel src = fileInputStream.getChannel();
                                FileOutputStream fileOutputStream = new FileOutputStream(dbFile);
                                FileChannel dst = fileOutputStream.getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The database is opened and closed at once with the derived password. Without a
            // password nothing is opened.
            if (password != null) {
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, password);
                db.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Handles taps from the layout. The menu button toggles the side menu, the back arrow closes
     * it, each tab icon and its title open the same tab, and the photo opens ProfileActivity.
     */
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.menu: {
                // Ignored during a transition, so a second tap cannot start another animation
                // partway through.
                if (transitioning) {
                    return;
                }
                if (menuOpen) {
                    closeMenu();
                    return;
                }
                // menuOpen is set before the animations run, so a tap during them already treats
                // the menu as open.
                menuOpen = true;
                fragmentContainer.startAnimation(scaleIn);
                sideMenu.startAnimation(menuScaleIn);
                break;
            }
            case R.id.menu_back: {
                if (transitioning) {
                    return;
                }
                closeMenu();
                return;
            }
            case R.id.menu_messages: {
                showTab(0);
                return;
            }
            case R.id.menu_messages_title: {
                showTab(0);
                return;
            }
            case R.id.menu_buddies: {
                showTab(1);
                return;
            }
            case R.id.menu_buddies_title: {
                showTab(1);
                return;
            }
            case R.id.menu_groups: {
                showTab(2);
                return;
            }
            case R.id.menu_groups_title: {
                showTab(2);
                return;
            }
            case R.id.menu_flagged: {
                showTab(3);
                return;
            }
            case R.id.menu_flagged_title: {
                showTab(3);
                return;
            }
            case R.id.menu_locker: {
                showTab(4);
                return;
            }
            case R.id.menu_locker_title: {
                showTab(4);
                return;
            }
            case R.id.menu_settings: {
                showTab(5);
                return;
            }
            case R.id.menu_settings_title: {
                showTab(5);
                return;
            }
            // startActivityForResult lets onActivityResult reload the photo and name when
            // ProfileActivity returns 1.
            case R.id.profilePhoto: {
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivityForResult(intent, profileRequestCode);
                break;
            }
        }
    }

    /**
     * Routes taps in the flagged list's message menu to FlaggedFragment. Each icon and its text
     * label lead to the same action.
     */
    public void onFlaggedClick(View v) {
        FlaggedFragment fragment = flaggedFragment;
        int id = v.getId();
        switch (id) {
            case R.id.mess_menu_cover: {
                // The cover hides the menu only when its content is on screen and also marked
                // visible. The cover itself then becomes INVISIBLE.
                if (fragment.menuContent.getVisibility() == View.VISIBLE && fragment.menuVisible) {
                    fragment.menuVisible = false;
                    fragment.menuAnimator.hide(fragment.menuContent);
                    fragment.menuCover.setVisibility(View.INVISIBLE);
                }
                return;
            }
            case R.id.mess_flag_text: {
                fragment.toggleFlag();
                return;
            }
            case R.id.mess_flag: {
                fragment.toggleFlag();
                return;
            }
            case R.id.mess_forward_text: {
                fragment.forwardSelected();
                return;
            }
            case R.id.mess_forward: {
                fragment.forwardSelected();
                return;
            }
            case R.id.mess_del_text: {
                fragment.deleteSelected();
                return;
            }
            case R.id.mess_del: {
                fragment.deleteSelected();
                return;
            }
        }
    }

    /**
     * Routes taps in the settings list. Most open another activity or dialog through the
     * fragment's activity, and each web page receives its address in the e8 extra.
     */
    public void onSettingsClick(View v) {
        // settingsFragment exists only after the signed-in setup in onCreate.
        if (settingsFragment == null) {
            return;
        }
        SettingsFragment fragment = settingsFragment;
        int id = v.getId();
        switch (id) {
            case R.id.passcode: {
                Intent intent = new Intent(fragment.activity, PasscodeSettingsActivity.class);
                fragment.activity.startActivity(intent);
                break;
            }
            case R.id.auto_lock: {
                Intent intent = new Intent(fragment.activity, SettingsAutoLockActivity.class);
                fragment.activity.startActivity(intent);
                break;
            }
            case R.id.font_size: {
                FontSizeDialog dialog = new FontSizeDialog(fragment.activity, new FontSizeDialog.FontSizeListener(fragment));
                dialog.show();
                break;
            }
            case R.id.notification: {
                Intent intent = new Intent(fragment.activity, NotificationSettingsActivity.class);
                fragment.activity.startActivity(intent);
                break;
            }
            case R.id.timer: {
                TimerDialog dialog = new TimerDialog(fragment.activity);
                dialog.show();
                break;
            }
            case R.id.about: {
                Intent intent = new Intent(fragment.activity, WebViewActivity.class);
                intent.putExtra("e8", "https://messenger.example/about");
                fragment.openIntent(intent);
                break;
            }
            case R.id.tellafriend: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, fragment.getContext().getString(R.string.tell_a_friend_subject));
                intent.putExtra(Intent.EXTRA_TEXT, fragment.getContext().getString(R.string.tell_a_friend_copy));
                Intent choose = Intent.createChooser(intent, fragment.getContext().getString(R.string.send_email));
                fragment.openIntent(choose);
                break;
            }
            case R.id.support: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, fragment.getContext().getString(R.string.support_email));
                intent.putExtra(Intent.EXTRA_SUBJECT, fragment.getContext().getString(R.string.support_subject));
                // The support mail's text ends with the device model and Android release, under a
                // separator line.
                intent.putExtra(Intent.EXTRA_TEXT, fragment.getContext().getString(R.string.support_copy) + "\n================\nDevice: " + Build.MODEL + "\nAndroid version: " + Build.VERSION.RELEASE);
                Intent choose = Intent.createChooser(intent, fragment.getContext().getString(R.string.send_email));
                fragment.openIntent(choose);
                break;
            }
            case R.id.review: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
                fragment.openIntent(intent);
                break;
            }
            case R.id.privacy: {
                Intent intent = new Intent(fragment.activity, WebViewActivity.class);
                intent.putExtra("e8", "https://messenger.example/privacy-policy");
                fragment.openIntent(intent);
                break;
            }
            case R.id.terms: {
                Intent intent = new Intent(fragment.activity, WebViewActivity.class);
                intent.putExtra("e8", "https://messenger.example/terms-and-conditions");
                fragment.openIntent(intent);
                break;
            }
            case R.id.remove: {
                RemoveAccountDialog dialog = new RemoveAccountDialog(fragment.activity);
                // The dialog receives a DialogHolder for the fragment before show is called.
                dialog.state = new RemoveAccountDialog.DialogHolder(fragment);
                dialog.show();
                break;
            }
        }
    }

    /**
     * Reads this package's versionCode. A lookup of the app's own package is not expected to fail,
     * so NameNotFoundException is rethrown as an unchecked exception.
     */
    private static int getVersionCode(Main main) {
        int versionNumber = 0;
        try {
            String packageName = main.getPackageName();
            PackageInfo packageInfo = main.getPackageManager().getPackageInfo(packageName, 0);
            versionNumber = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return versionNumber;
    }

    /**
     * Handles results from ProfileActivity and from NfcAuthActivity (request code 106). Any other
     * request code goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == profileRequestCode) {
                // Only result 1 from ProfileActivity reloads the photo, name and id; other results
                // change nothing.
                if (resultCode == 1) {
                    new ProfilePhotoLoader(this, new MainPhotoLoadedListener(this));
                    showPqChatId();
                }
            } else if (requestCode == 106) {
                // On RESULT_OK, both the TagID and AuthenticationData extras must be present.
                // Otherwise nothing happens and the PIN pad is not shown.
                if (resultCode == RESULT_OK) {
                    byte[] tagId = data.getByteArrayExtra("TagID");
                    byte[] bytes = data.getByteArrayExtra("AuthenticationData");
                    if (tagId != null && bytes != null) {
                        Object keyStore;
                        try {
                            keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        try {
                            Object[] args = {this};
                            Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyStore, args);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        // Unmask the authentication data with a stream derived from the tag id
                        byte[] mask = ByteUtil.deriveKeyStream(tagId, bytes.length);
                        // XOR undoes itself: byte 0x5A with mask 0x0F gives 0x55, and 0x55 with
                        // the same mask gives 0x5A again. The extra's array is changed in place,
                        // and the mask has exactly its length.
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] ^= mask[i];
                        }
                        try {
                            Object[] args = {bytes};
                            // The unmasked bytes go to the reflected object, after it was given
                            // the context just above.
                            Loader.loadClass("x.\u144a").getMethod("\u02ca", byte[].class).invoke(keyStore, args);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        pinView.show();
                        pinView.bringToFront();
                        // PQChat.active marks the NFC step as done, so onResume shows the PIN pad
                        // instead of starting NfcAuthActivity again.
                        PQChat.active = true;
                    }
                } else if (resultCode == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.failed_to_read_nfc_tag)).setCancelable(false).setTitle(R.string.read_failed).setNegativeButton(getString(R.string.ok), new ActivityCloseListener(null, this));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Switches the content to the given tab and closes the menu. Choosing the tab already shown
     * only closes the menu.
     */
    private void showTab(int tabIndex) {
        if (transitioning) {
            return;
        }
        FragmentSwitch fragmentSwitch = navigator.getFragmentSwitch();
        if (currentTab != tabIndex) {
            currentTab = tabIndex;
            // ContactLookup is reset on every real tab change, before the new tab loads.
            ContactLookup.reset();
            // Messages and buddies refresh before being attached. The locker is attached first and
            // then initialised with the application context.
            if (tabIndex == 0) {
                messagesFragment.refresh(PQChat.getContext());
                fragmentSwitch.attach(messagesFragment);
                fragmentSwitch.commit();
            } else if (tabIndex == 1) {
                buddiesFragment.refresh();
                fragmentSwitch.attach(buddiesFragment);
                fragmentSwitch.commit();
            } else if (tabIndex == 2) {
                GroupListFragment groups = groupsFragment;
                if (this != null) {
                    groups.new LoadGroupsTask(this).execute(new Void[0]);
                }
                fragmentSwitch.attach(groupsFragment);
                fragmentSwitch.commit();
            } else if (tabIndex == 3) {
                // Mode 2 is set before load each time the flagged tab opens.
                flaggedFragment.mode = 2;
                flaggedFragment.load(this);
                fragmentSwitch.attach(flaggedFragment);
                fragmentSwitch.commit();
            } else if (tabIndex == 4) {
                fragmentSwitch.attach(lockerFragment);
                fragmentSwitch.commit();
                lockerFragment.initialize(getApplicationContext());
            } else if (tabIndex == 5) {
                fragmentSwitch.attach(settingsFragment);
                fragmentSwitch.commit();
            }
        }
        // Runs even when the tab did not change, so choosing the open tab just hides the menu.
        closeMenu();
    }

    /**
     * Reads the name and id from encrypted preferences into the header views. A crypto, codec or
     * read failure is logged and ends the method before the id is shown.
     */
    private void showPqChatId() {
        String name = null;
        String pqChatId;
        try {
            byte b = keyBytes[4];
            // The preference key comes from decodeConstant, with the same table byte used for all
            // three arguments.
            name = AppUtils.loadEncryptedPref(decodeConstant(b, b, b).intern());
            pqChatId = AppUtils.loadEncryptedPref("b8");
        } catch (app.chat.CryptoAuthException e) {
            e.printStackTrace();
            return;
        } catch (app.chat.CodecException e) {
            e.printStackTrace();
            return;
        } catch (app.chat.ReadException e) {
            e.printStackTrace();
            return;
        } finally {
            // Because name is read first, this finally block still shows it when reading the id
            // throws.
            if (name != null) {
                nameView.setText(name);
            }
        }
        // A null or empty id leaves the id view as it was.
        if (pqChatId != null && pqChatId.length() > 0) {
            ((TextView) findViewById(R.id.pqchatid)).setText(pqChatId);
        }
    }

    /**
     * Clears menuOpen at once and brings the container to the front before both scale-out
     * animations start, so the container draws over the menu while they run.
     */
    private void closeMenu() {
        menuOpen = false;
        fragmentContainer.bringToFront();
        fragmentContainer.startAnimation(scaleOut);
        sideMenu.startAnimation(menuScaleOut);
    }

    /**
     * Posts the toast to the main looper, so callers on any thread can use this.
     */
    public final void showMessage(int stringId) {
        String errorMessage = getResources().getString(stringId);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ToastRunnable(this, errorMessage));
    }

    /**
     * When app is set, a locked app checks for updates and asks for the NFC tag or the PIN. An
     * unlocked app refreshes the push id, presence, profile and tab, and reconnects. Every call
     * then runs the reflected resume hook and registers this activity as XmppManager's listener.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            // app is null when onCreate took the login or PIN-setup branch, so the lock logic is
            // skipped.
            if (app != null) {
                if (app.locked) {
                    new UpdateChecker(PQChat.getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Object config;
                    try {
                        config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    boolean deviceHasNfc;
                    try {
                        deviceHasNfc = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02cb", null).invoke(config, null);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                    // Uses the NFC path only when the reflected flag is true, PQChat.active is
                    // false and saved bytes exist. Otherwise the PIN pad appears directly.
                    if (deviceHasNfc && !PQChat.active && AppUtils.hasSavedBytes()) {
                        Object keyStore;
                        try {
                            keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        Object keyPayload;
                        try {
                            keyPayload = Loader.loadClass("x.\u144a").getMethod("\u02bd", null).invoke(keyStore, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        // A null result from the reflected object starts NfcAuthActivity for
                        // request code 106. CLEAR_TOP with SINGLE_TOP reuses an existing instance
                        // instead of stacking a new one.
                        if (keyPayload == null) {
                            Intent nfcIntent = new Intent("sign_in", null, this, NfcAuthActivity.class);
                            nfcIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(nfcIntent, 106);
                        } else {
                            pinView.show();
                            pinView.bringToFront();
                        }
                    } else {
                        pinView.show();
                        pinView.bringToFront();
                    }
                } else {
                    new RegistrationIdLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // When the application's needsReconnect flag is true and the connection is up,
                    // an available presence is sent.
                    boolean isNetworkConnected = ((PQChat) getApplication()).needsReconnect;
                    if (isNetworkConnected && XmppManager.getInstance() != null && XmppManager.getInstance().connection != null && XmppManager.getInstance().connection.isConnected()) {
                        XmppManager.sendPacket(new Presence(Presence.Type.available));
                    }
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(1609);
                    new ProfilePhotoLoader(this, new MainPhotoLoadedListener(this));
                    showPqChatId();
                    // With the PIN pad hidden, the content is already in use: the app reconnects
                    // if the connection dropped and refreshes the current tab.
                    if (pinView.getVisibility() != View.VISIBLE) {
                        if (XmppManager.getInstance() != null && XmppManager.getInstance().connection != null && !XmppManager.getInstance().connection.isConnected()) {
                            XmppManager.getInstance().connect();
                        }
                        refreshCurrentTab();
                    } else if (!app.locked) {
                        migrateDatabase();
                        XmppManager.getInstance().reconnectRequested = true;
                        XmppManager.getInstance().connect();
                        refreshCurrentTab();
                        pinView.setVisibility(View.GONE);
                        menuOpen = true;
                        fragmentContainer.startAnimation(scaleIn);
                        sideMenu.startAnimation(menuScaleIn);
                    }
                }
                // Timers are cancelled on every resume where app is set, locked or not.
                app.cancelTimers();
            }
            Object resumeTask;
            try {
                // ˊ is a static nested class, so its constructor takes only the listener, passed
                // as null, and no enclosing instance.
                Object[] args = {null};
                resumeTask = Loader.loadClass("com.vallerio.pqchat.Main$\u02ca")
                        .getDeclaredConstructor(MainUnlockListener.class).newInstance(args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                Object[] args = {this};
                Loader.loadClass("com.vallerio.pqchat.Main$\u02ca").getMethod("\u02ca", BaseActivity.class)
                        .invoke(resumeTask, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            XmppManager xmppManager = XmppManager.getInstance();
            // Makes this activity receive the chat callbacks below and clears
            // XmppManager.activeChatJid.
            xmppManager.statusListener = this;
            xmppManager.activeChatJid = null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Tags read while the activity is already running arrive here. Both NDEF and plain tag actions
     * go to handleNfcTag, under the same flag and saved-bytes test as at launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            Object config;
            try {
                config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            boolean deviceHasNfc;
            try {
                deviceHasNfc = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02cb", null).invoke(config, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            if (deviceHasNfc && AppUtils.hasSavedBytes()) {
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                        || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
                    handleNfcTag(intent);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reloads the visible tab's data. Flagged and locker have no refresh here, and null fragments
     * from the unfinished setup branches are skipped.
     */
    private void refreshCurrentTab() {
        if (currentTab == 0 && messagesFragment != null) {
            messagesFragment.refresh(this);
        } else if (currentTab == 1 && buddiesFragment != null) {
            buddiesFragment.refresh();
        } else if (currentTab == 2 && groupsFragment != null) {
            groupsFragment.new LoadGroupsTask(this).execute(new Void[0]);
        } else if (currentTab == 5 && settingsFragment != null) {
            settingsFragment.refresh();
        }
    }

    /**
     * Back first closes the flagged menu if it is open. Else, with the side menu open or the PIN
     * pad not GONE, it locks the app and leaves. Otherwise it opens the side menu, so from the
     * content two presses lock and exit.
     */
    @Override
    public void onBackPressed() {
        try {
            if (flaggedFragment.menuVisible) {
                FlaggedFragment fragment = flaggedFragment;
                if (fragment.menuVisible) {
                    fragment.menuVisible = false;
                    fragment.menuAnimator.hide(fragment.menuContent);
                    fragment.menuCover.setVisibility(View.INVISIBLE);
                }
            } else if (menuOpen || pinView.getVisibility() != View.GONE) {
                // When the app is unlocked, a DatabaseHelper database obtained with an empty
                // password is closed before locking.
                if (!app.locked) {
                    DatabaseHelper databaseHelper = new DatabaseHelper(this);
                    SQLiteDatabase db = databaseHelper.getWritableDatabase("");
                    if (db != null) {
                        db.close();
                    }
                }
                XmppManager xmppManager = XmppManager.getInstance();
                // The disconnect runs on the thread pool, so back handling does not wait for the
                // network.
                xmppManager.new DisconnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                PQChat chat = app;
                // Marks the NFC step undone and the app locked, so the next onResume asks for the
                // tag or the PIN again.
                PQChat.active = false;
                chat.locked = true;
                PQChat.cancelAlarm();
                // The application's pause task, if any, is cancelled together with the alarm.
                if (chat.pauseTask != null) {
                    chat.pauseTask.cancel();
                }
                DatabaseHelper databaseHelper = new DatabaseHelper(chat.getApplicationContext());
                SQLiteDatabase db = databaseHelper.getWritableDatabase("");
                if (db != null) {
                    db.close();
                }
                Object keyStore;
                try {
                    keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                try {
                    // The reflected object gets this call after the database is closed; the
                    // default back handling then runs.
                    Loader.loadClass("x.\u144a").getMethod("\u02c8", null).invoke(keyStore, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                super.onBackPressed();
            } else {
                menuOpen = true;
                fragmentContainer.startAnimation(scaleIn);
                sideMenu.startAnimation(menuScaleIn);
            }
            if (getIntent() != null) {
                getIntent();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Prefers the country cached on the application, then the one from AppUtils, and falls back to
     * "00000" when neither is known.
     */
    public final String getPrefix() {
        if (app != null && app.userCountry != null) {
            return app.userCountry;
        }
        String country = AppUtils.getCountryIso();
        return (country != null) ? country : "00000";
    }

    /**
     * runOnUiThread lets these callbacks arrive from any thread. Each one only schedules a
     * UiRefreshRunnable and ignores the message details.
     */
    @Override
    public final void onMessageReceived(int messageId, int chatType, String from, String to, int nickHash, String body, long timestamp) {
        runOnUiThread(new UiRefreshRunnable(this));
    }

    @Override
    public final void onTimestampUpdated(String jabberId, int nickHash, long timestamp) {
        runOnUiThread(new UiRefreshRunnable(this));
    }

    /**
     * Chat state changes and a closed connection cause no UI change here.
     */
    @Override
    public final void onChatStateChanged(String jabberId, ChatState state) {
    }

    @Override
    public final void onErrorOccurred(String error) {
        runOnUiThread(new UiRefreshRunnable(this));
    }

    @Override
    public final void onConnectionClosed() {
    }

    /**
     * Compares the scanned tag's id with the saved bytes. On a match it unmasks the first record's
     * payload, passes it to the reflected object, shows the PIN pad and returns true. A mismatch
     * shows a toast, makes a different reflected call, clears PQChat.active and returns false.
     */
    private boolean handleNfcTag(Intent intent) throws Throwable {
        Object config;
        try {
            config = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
        } catch (Throwable e) {
            throw e.getCause();
        }
        boolean deviceHasNfc;
        try {
            deviceHasNfc = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u02cb", null).invoke(config, null);
        } catch (Throwable e) {
            throw e.getCause();
        }
        if (deviceHasNfc && intent != null) {
            byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            // A tag that reports no id is ignored, and false is returned.
            if (tagId == null) {
                return false;
            }
            new StringBuilder("Tag ID          : ").append(tagId);
            Object keyStore;
            try {
                keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            try {
                Object[] args = {this};
                Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyStore, args);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // Arrays.equals compares contents, so equal id bytes match even in different arrays. A
            // null saved value never matches a non-null id.
            if (Arrays.equals(tagId, AppUtils.loadSavedBytes())) {
                // Callers pass only NDEF_DISCOVERED or TAG_DISCOVERED intents, so getNdefMessages
                // returns at least one message. A tag without NDEF data yields an empty payload
                // and a zero-length mask.
                NdefMessage[] messages = getNdefMessages(intent);
                NdefMessage message = messages[0];
                NdefRecord[] records = message.getRecords();
                NdefRecord record = records[0];
                byte[] payload = record.getPayload();
                // Unmask the payload with a stream derived from the tag id
                byte[] mask = ByteUtil.deriveKeyStream(tagId, payload.length);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i];
                }
                try {
                    Object[] args = {payload};
                    Loader.loadClass("x.\u144a").getMethod("\u02ca", byte[].class).invoke(keyStore, args);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                pinView.show();
                pinView.bringToFront();
                return true;
            }
            // A tag that does not match shows a short toast before the other reflected call.
            Toast.makeText(this, getString(R.string.unpaired_nfc_tag), Toast.LENGTH_SHORT).show();
            try {
                Loader.loadClass("x.\u144a").getMethod("\u02c9", null).invoke(keyStore, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            PQChat.active = false;
            return false;
        }
        return false;
    }

    /**
     * Copies the parcelled NDEF messages into a typed array. When the intent carries none, it
     * returns one message with a single TNF_UNKNOWN record whose type, id and payload are empty.
     * Any other action gives null.
     */
    private static NdefMessage[] getNdefMessages(Intent intent) {
        NdefMessage[] msgs = null;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                byte[] empty = new byte[0];
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                NdefRecord[] records = new NdefRecord[]{record};
                NdefMessage message = new NdefMessage(records);
                msgs = new NdefMessage[]{message};
            }
        }
        return msgs;
    }

    /**
     * Builds a string of indexX*2+2 chars. The first char is 98 - indexB*4. Each later char adds
     * the keyBytes entry at a running index, starting at 4 - indexA*4, to the current char and
     * subtracts 47. For example, indexX 1 gives 4 chars and reads 3 table entries.
     */
    private static String decodeConstant(int indexX, int indexA, int indexB) {
        int currentChar = 98 - indexB * 4;
        int length = indexX * 2 + 2;
        int tableIndex = 4 - indexA * 4;
        byte[] table = keyBytes;
        int outIndex = -1;
        byte[] outBytes = new byte[length];
        int target = length - 1;
        while (true) {
            outIndex++;
            outBytes[outIndex] = (byte) currentChar;
            // target is the last index, so the loop stops after writing exactly length chars; the
            // table read after that write is never reached.
            if (outIndex == target) {
                return new String(outBytes, 0);
            }
            int next = table[tableIndex] + currentChar;
            tableIndex++;
            currentChar = next - 47;
        }
    }

    /**
     * The same unchecked rethrow the inner tasks use. The lifecycle methods pass every throwable
     * from the reflective calls through it unchanged.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** The user's PQChat id, which names the user's files and requests. */
    public final String getName() {
        // Reads the value from AppUtils on each call; nothing is cached in the activity.
        return AppUtils.loadSaltedString();
    }

    /**
     * Start-up hook reached by name from onCreate; the code gives it no work to do. The listener
     * argument is always null.
     */
    final class ˋ {
        /**
         * The constructor ignores its argument and keeps no state. Because ˋ is an inner class, it
         * still receives the enclosing Main, which onCreate passes first.
         */
        ˋ(MainUnlockListener unused) {
        }

        public void ˊ(Context context) {
        }
    }

    /** Resume hook reached by name from onResume; likewise without work. */
    static final class ˊ {
        /**
         * Unlike ˋ, this class is static nested, so its constructor receives no enclosing Main,
         * only the listener.
         */
        ˊ(MainUnlockListener unused) {
        }

        public void ˊ(BaseActivity activity) {
        }
    }
}
