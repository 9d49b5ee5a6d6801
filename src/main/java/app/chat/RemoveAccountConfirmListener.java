/*
 * Works in a fixed order: stop the connection and timers and lock the app, empty the database
 * tables and the "a1" preferences, erase the key files and reset the key store, delete stored
 * files, then restart at LoginActivity in a fresh task.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.vallerio.pqchat.PQChat;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Yes of the remove-account dialog: signs out and erases everything the account left on this
 * device (messages, buddies, groups, locker, keys, settings and files), then starts over at the
 * login screen.
 */
final class RemoveAccountConfirmListener implements View.OnClickListener {
    private RemoveAccountDialog dialog;

    RemoveAccountConfirmListener(RemoveAccountDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The activity is taken before dismiss, because every later step uses it.
        BaseActivity activity = this.dialog.state.target.activity;
        this.dialog.dismiss();

        // The disconnect runs on the thread pool, so the wipe goes on without waiting for it.
        XmppManager.getInstance().new DisconnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        PQChat app = (PQChat) activity.getApplication();
        app.cancelTimers();
        app.locked = true;
        PQChat.active = false;

        // Rows are deleted but the tables are kept, so the schema stays in place for the next
        // account.
        SQLiteDatabase db = new DatabaseHelper(activity).getWritableDatabase("");
        db.execSQL("DELETE FROM message");
        db.execSQL("DELETE FROM buddy");
        db.execSQL("DELETE FROM locker");
        db.execSQL("DELETE FROM timestamps");
        db.execSQL("DELETE FROM pqgroup");
        db.close();

        // clear removes every key in "a1", including the auto-lock delay and the sign-in flags;
        // commit writes synchronously, so it finishes before the restart.
        SharedPreferences.Editor editor = activity.getSharedPreferences("a1", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();

        AppUtils.eraseFile(new File(x.ᑊ.ˋ(activity)));
        AppUtils.eraseFile(new File(x.ᑊ.ˎ(activity)));
        AppUtils.eraseFile(new File(x.ᑊ.ˏ(activity)));
        AppUtils.eraseFile(new File(x.ᑊ.ᐝ(activity)));
        x.ᑊ keyStore = x.ᑊ.ˊ();
        keyStore.ˊ(activity);
        keyStore.ˈ();

        AppUtils.deleteRecursively(new File(AppUtils.getStoragePath()));
        AppUtils.deleteRecursively(activity.getFilesDir());

        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK drops every activity in the task, so Back cannot return to a
        // wiped screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
