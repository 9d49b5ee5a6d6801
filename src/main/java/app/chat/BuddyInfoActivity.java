/*
 * Screen for one contact whose login arrives as an intent extra: onResume looks the contact up,
 * fills in the editable name, status text, round photo and badge, and queues background fetches
 * when the video file or status is missing. The activity observes the contact, and update hides
 * the progress area and enables verify once notified. Clicks open a conversation or the media
 * screen, save an edited name on back, or ask before removal.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Displays buddy name, status and media.
 * 
 */
public class BuddyInfoActivity extends SecureActivity implements Observer {

    @SuppressWarnings("unused")
    private String tag = "BuddyInfo";
    
    private String displayName;
    
    private String login;
    
    private EditText nameField;
    
    Contact buddy;
    
    private View progressLayout = null;
    
    private TextView authIdView = null;
    
    private Button verifyButton = null;
    
    private ImageView badge;
    
    /**
     * Never assigned in this class, so the conversation screen always receives -1 as status.
     */
    private int status = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buddy_info);

        // grab buddy login from calling activity
        Bundle extras;
        if ((extras = this.getIntent().getExtras()) != null) {
            // A missing extra leaves login null, which makes onResume close the screen.
            this.login = extras.getString("login", null);
        }
    }

    /**
     * Loads the buddy and fills in its name, status, photo and badge.
     */
    @Override
    public void onResume() {
        super.onResume();

        // populate buddy object via login; without a login or a contact of that name (the buddy
        // was removed), the screen closes
        Contact found = this.login == null ? null : ContactLookup.findContact(this.login);
        if (found == null) {
            finish();
            return;
        }
        this.buddy = found;

        // setup name edit text control
        if (this.buddy.pendingText == null) {
            // Reached only when pendingText is null; the shown name prefers pendingText, then
            // nickname, then the unknown placeholder string.
            if (this.buddy.nickname == null) {
                this.displayName = this.getString(R.string.unknown);
            } else {
                this.displayName = this.buddy.nickname;
            }
        } else {
            this.displayName = this.buddy.pendingText;
        }
        if (this.buddy.username != null) {
            this.nameField = (EditText) findViewById(R.id.user_name);
            this.nameField.setText(this.displayName);
        }

        // set status message
        this.authIdView = (TextView) findViewById(R.id.auth_id);
        if (this.buddy.statusMessage != null) {
            if (this.buddy.statusMessage.length() > 0) {
                this.authIdView.setText(this.buddy.statusMessage);
            }
        }
        this.verifyButton = (Button) findViewById(R.id.verify);

        // show buddy photo
        File photoFile = new File(PQChat.getContext().getFilesDir() + "/" + this.buddy.username);
        // The photo is a file named after the username in the app files directory; if it decodes,
        // it is shown cropped round, otherwise the layout image stays.
        if (photoFile.exists()) {
            ImageView photo = (ImageView) findViewById(R.id.photo);
            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                if ((bitmap = BitmapFactory.decodeFile(photoFile.getPath(), options)) != null) {
                    photo.setImageBitmap(AppUtils.makeCircleBitmap(bitmap, this));
                }
            } catch (NullPointerException e) {
            }
        }

        // setup streaming buttons
        this.badge = (ImageView) findViewById(R.id.badge);
        // sequence 1 gives a green badge and a play label, 2 a red badge and a verify label; any
        // other value keeps the layout defaults.
        if (this.buddy.sequence == 1) {
            this.badge.setImageResource(R.drawable.badge_green);
            this.verifyButton.setText(this.getResources().getString(R.string.play));
        } else if (this.buddy.sequence == 2) {
            this.badge.setImageResource(R.drawable.badge_red);
            this.verifyButton.setText(this.getResources().getString(R.string.verify));
        }

        // observe the buddy for updates
        this.buddy.addObserver(this);

        // check for existence of incoming media
        this.progressLayout = findViewById(R.id.buddy_info_progress_layout);
        // Progress starts hidden and is shown, with verify disabled, when the video file is
        // missing or the status message is null or empty; update hides it again.
        this.progressLayout.setVisibility(View.INVISIBLE);
        if ((this.buddy.getVideoFile().exists() == false)
                || (this.buddy.statusMessage == null)
                || (this.buddy.statusMessage.length() == 0)) {
            this.progressLayout.setVisibility(View.VISIBLE);
            this.verifyButton.setEnabled(false);

            // get public key if it hasn't been set yet
            if ((this.buddy.publicKey == null) || (this.buddy.publicKey.length == 0)) {
                this.buddy.new PublicKeyFetchTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                        XmppManager.getCurrentUser());
            }

            // All these tasks go to the shared serial executor, so a queued key fetch finishes
            // before the sync starts, and the sync before the media download.
            new ContactSyncTask(this.buddy.username).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            this.buddy.new MediaDownloadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop observing the buddy
        if (this.buddy != null) {
            // Drops the registration made in onResume; buddy stays null when onResume finished
            // early.
            this.buddy.deleteObserver(this);
        }
    }

    /**
     * Handle on click events defined in buddy_info layout.
     * 
     * @param source
     *            The emitter of the on click event.
     */
    public void onClick(View source) {
        switch (source.getId()) {

            case (R.id.send):
                // launch conversation activity
                Intent intent = new Intent(PQChat.getContext(), ConversationActivity.class);
                intent.putExtra("login", this.buddy.username);
                intent.putExtra("name", this.buddy.nickname);
                intent.putExtra("status", this.status);
                this.startActivity(intent);
                break;

            case (R.id.verify):

                // launch media activity
                Intent mediaIntent = new Intent(PQChat.getContext(), MediaActivity.class);
                // d1 carries the username plus an .mp4 suffix, e.g. bob.mp4 for username bob.
                mediaIntent.putExtra("d1", this.buddy.username + ".mp4");

                // put the description for the MediaActivity
                mediaIntent.putExtra("c2", this.buddy.statusMessage);

                // put the login for the MediaActivity
                mediaIntent.putExtra("buddyLogin", this.buddy.username);

                this.startActivity(mediaIntent);
                break;

            case (R.id.back):
                // The name is saved when pendingText was null (which also sets it) or when it
                // differs from pendingText ignoring case; pendingText is set only in the first
                // case, so changing Ann to Bea later saves Bea but leaves pendingText as Ann.
                this.displayName = nameField.getText().toString();
                if (this.buddy.pendingText == null) {
                    this.buddy.pendingText = this.displayName;
                    saveDisplayName();
                }
                if (this.displayName.compareToIgnoreCase(this.buddy.pendingText) != 0) {
                    saveDisplayName();
                }
                finish();
                break;

            case (R.id.remove):
                // The question names the current displayName, and DeleteConfirmListener receives
                // this activity as the dialog callback.
                QuestionDialog dialog = new QuestionDialog(this, getResources().getString(
                        R.string.remove_buddy),
                        getResources().getString(R.string.remove_buddy_copy) + " " + this.displayName + "?");
                dialog.callback = new DeleteConfirmListener(this);
                dialog.show();
                break;

            default:
                break;
        }
    }

    private void saveDisplayName() {
        // Updates the single provider row addressed by rowId; the name is stored through
        // AppUtils.encryptToBase64, and any exception is dropped, so the user is never told a save
        // failed.
        Uri rowUri = Uri.parse(BuddyProvider.contentUri + "/" + this.buddy.rowId);
        ContentValues values = new ContentValues();
        values.put("displayed_name", AppUtils.encryptToBase64(this.displayName));
        try {
            PQChat.getContext().getContentResolver().update(rowUri, values, null, null);
        } catch (Exception ex) {
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only notifications for the shown contact's username, ignoring case, change the view: the
        // status text is replaced, progress hidden, and verify enabled once the video file exists.
        Contact buddy = (Contact) observable;
        if (buddy.username.equalsIgnoreCase(this.buddy.username)) {
            authIdView.setText(buddy.statusMessage);
            progressLayout.setVisibility(View.INVISIBLE);
            if (buddy.getVideoFile().exists()) {
                verifyButton.setEnabled(true);
            }
        }
    }
}
