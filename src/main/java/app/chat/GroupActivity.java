/*
 * Lets the user build a new group chat and stores it once it has been sent out. The member list
 * starts with the user's own row, members are added through a picker dialog, and Done checks the
 * input before GroupIdGenerator makes a random id and queries it. The later AsyncTasks read the
 * state the earlier ones leave on the activity: groupId, groupName, groupImage and members.
 * GroupMessageSender sends the encrypted subject and then starts saving. GroupImageSaver sends
 * each invitation, writes a collage image and inserts the group through a content provider. Last,
 * it finishes the activity with an "is new group" result.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.R;
import com.vallerio.pqchat.conversation.PQMessage;
import com.vallerio.pqchat.groups.manage.GroupInvitation;
import com.vallerio.pqchat.groups.manage.GroupPresence;
import com.vallerio.pqchat.groups.manage.GroupQuery;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;

public class GroupActivity extends SecureActivity {

    ListView membersList;
    GroupMemberAdapter membersAdapter;
    /**
     * Row 0 is the user's own row added in onCreate with a null jid; every loop that sends
     * invitations or stores JIDs starts at index 1 to leave it out.
     */
    ArrayList<GroupMember> members;

    /**
     * Null until GroupIdGenerator fills it in the background; isGroupJid and all later tasks read
     * it, so they depend on that task having run first.
     */
    String groupId = null;
    private String groupName = null;
    /**
     * The user's decrypted profile photo, or null when there is no file or decrypting failed; it
     * becomes the own row's avatar and the first collage part.
     */
    private Bitmap groupImage = null;

    private View progressView;

    public interface MemberChangeListener {
        public abstract void onMemberAdded(String jid);
        public abstract void onMemberRemoved(String jid);
    }

    private TextView groupNameView;

    /**
     * Held here so the same object that was set as XmppManager's message handler lives as long as
     * the activity.
     */
    private SdkInfo callback;

    /** True when the given JID is the JID of the group being created. */
    boolean isGroupJid(String jid) {
        if (groupId != null) {
            // The group JID is the id, "@", and the value from the storage singleton, built the
            // same way as in GroupMessageSender.
            String groupJid = groupId + "@" + PQChatStorage.Singleton().ᐨ();
            // Case is ignored, so a JID that differs from the stored id only in letter case still
            // counts as the group's.
            if (groupJid.compareToIgnoreCase(jid) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Sizes the member list to show one, two or at most three 66dp rows. */
    void resizeMembersList() {
        // Any count other than one or two, including zero or more than three, gets 198dp, so at
        // most three rows show at once.
        int height = members.size() == 1
                ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66.0F, getResources().getDisplayMetrics())
                : members.size() == 2
                ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 132.0F, getResources().getDisplayMetrics())
                : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 198.0F, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) membersList.getLayoutParams();
        layoutParams.height = height;
        membersList.setLayoutParams(layoutParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_create);

        callback = new SdkInfo(this);
        // Registered for the activity's lifetime and cleared in onDestroy, so the manager does not
        // keep handing messages to a destroyed activity.
        XmppManager.getInstance().messageHandler = callback;

        membersList = (ListView) findViewById(R.id.members_list);
        progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.INVISIBLE);

        groupNameView = (TextView) findViewById(R.id.group_name);

        members = new ArrayList<GroupMember>();
        membersAdapter = new GroupMemberAdapter(members, new GroupMemberRemoveListener(this));
        membersList.setAdapter(membersAdapter);

        /** Place yourself at the top of the list */
        GroupMember self = new GroupMember(null);
        self.displayName = getResources().getString(R.string.you);
        members.add(self);
        membersAdapter.members = members;
        membersAdapter.notifyDataSetChanged();

        // The photo is read and decrypted off the UI thread; the own row gets its avatar only when
        // onPostExecute runs.
        ProfilePhotoLoader photoLoader = new ProfilePhotoLoader();
        photoLoader.execute(new Void[0]);
    }

    @Override
    public void onDestroy() {
        XmppManager.getInstance().messageHandler = null;
        super.onDestroy();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                // Cancel still reports RESULT_OK, so the caller tells the outcomes apart by the
                // "is new group" extra being false.
                Intent intent = new Intent();
                intent.putExtra("is new group", false);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.add_member:
                GroupSelectDialog picker = new GroupSelectDialog(this);
                // The picked contacts are handled by MemberPickListener rather than by this
                // method.
                picker.callback = new MemberPickListener(this);
                picker.show();
                break;
            case R.id.done:
                // Done needs a non-empty name and more than one row, that is the user plus at
                // least one other member. The progress view shown here stays visible until
                // GroupImageSaver hides it.
                if (groupNameView.getText().toString().length() > 0) {
                    if (members.size() > 1) {
                        groupName = groupNameView.getText().toString();
                        progressView.setVisibility(View.VISIBLE);
                        GroupIdGenerator generator = new GroupIdGenerator();
                        generator.execute(new Void[0]);
                    } else {
                        BuddyAlertDialog alert = new BuddyAlertDialog(this,
                                getResources().getString(R.string.group_not_enough_title),
                                getResources().getString(R.string.group_not_enough_copy));
                        alert.show();
                    }
                } else {
                    BuddyAlertDialog alert = new BuddyAlertDialog(this,
                            getResources().getString(R.string.warning),
                            getResources().getString(R.string.group_no_name));
                    alert.show();
                }

                break;
        }
    }

    /** Generates a random group id and sends a query for it. */
    final class GroupIdGenerator extends AsyncTask {

        private GroupActivity activity;

        private GroupIdGenerator() {
            super();
            activity = GroupActivity.this;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            SecureRandom secGen = new SecureRandom();
            // The id is "g" plus one character for each j from 1 to 11, so 12 characters in all.
            // Each of the 11 is drawn from the 36 symbols, giving 36^11 possible ids.
            activity.groupId = "g";
            for (int j = 1; j < 12; j++) {
                activity.groupId += "0123456789abcdefghijklmnopqrstuvwxyz"
                        .charAt(secGen.nextInt("0123456789abcdefghijklmnopqrstuvwxyz".length()));
            }

            // The query is sent from the background thread; this task defines no onPostExecute, so
            // nothing else follows from it directly.
            XmppManager.sendPacket(new GroupQuery(activity.groupId));

            return false;
        }
    }

    final class ProfilePhotoLoader extends AsyncTask {

        private GroupActivity activity;

        private ProfilePhotoLoader() {
            super();
            activity = GroupActivity.this;
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // The stored photo is encrypted; its whole content is read into a buffer sized from
            // the file length and then decrypted with the key from the keystore object.
            File imageFile = new File(activity.getFilesDir() + "/profile_photo.png");

            if (imageFile.exists()) {
                byte[] bitmapBytes = new byte[(int) imageFile.length()];
                FileInputStream fis;
                try {
                    //convert file into array of bytes
                    fis = new FileInputStream(imageFile);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    bis.read(bitmapBytes, 0, bitmapBytes.length);
                    bis.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A failure in the reading or decrypting steps is only printed, photo stays null,
                // and the own row keeps its default avatar.
                byte[] photo = null;
                x.ᑊ keyStore = x.ᑊ.ˊ();
                keyStore.ˊ(activity);

                try {
                    byte[] key = keyStore.ʾ();
                    photo = PQChatCrypto.Decrypt(key, bitmapBytes);
                } catch (CodecException codecExc) {
                    codecExc.printStackTrace();
                } catch (CryptoAuthException cryptoExc) {
                    cryptoExc.printStackTrace();
                } catch (ReadException readExc) {
                    readExc.printStackTrace();
                }

                if (photo != null) {
                    activity.groupImage = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                }
            }


            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            // Runs on the UI thread; this is the only place the photo is put into row 0 and the
            // list refreshed.
            if (activity.groupImage != null) {
                activity.members.get(0).avatar = activity.groupImage;
                activity.membersAdapter.members = activity.members;
                activity.membersAdapter.notifyDataSetChanged();
            }
        }

    }

    final class PresenceSender extends AsyncTask {

        private GroupActivity activity;

        PresenceSender() {
            super();
            activity = GroupActivity.this;
        }

        /** Sends the owner's presence for the new group. */
        @Override
        protected final Object doInBackground(Object[] presenceParams) {
            // The owner JID is lowercased, the same form GroupImageSaver stores as _owner.
            GroupPresence presence = new GroupPresence(activity.groupId, XmppManager.getCurrentUser().toLowerCase());
            XmppManager.sendPacket(presence);
            return true;
        }

    }

    final class GroupMessageSender extends AsyncTask {

        GroupMessageSender() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {

            org.jivesoftware.smack.packet.Message.Type msgType;

            String subject = null;

            msgType = org.jivesoftware.smack.packet.Message.Type.groupchat;
            String groupJid = groupId + "@" + PQChatStorage.Singleton().ᐨ();
            PQMessage serverMessage = new PQMessage(groupJid, msgType);

            subject = groupName;
            // The name is turned into bytes with the platform default charset, encrypted with
            // SaltedEncrypt under SecureKey, then Base64 encoded with NO_WRAP so the subject has
            // no line breaks.
            byte[] encryptedName = PQChatCrypto.SaltedEncrypt(PQChatCrypto.SecureKey(),
                    subject.getBytes());

            /** A Base64-encoded String */
            subject = Base64.encodeToString(encryptedName, Base64.NO_WRAP);

            serverMessage.setSubject(subject);

            XmppManager.sendPacket(serverMessage);

            XmppManager.sendPacket(new GroupQuery(groupId, 1));

            // The encoded subject returned here reaches onPostExecute.
            return subject;
        }

        /** Stores the group and sends the invitations, which carry the encoded subject. */
        final void saveGroup(String subject) {
            // The subject is the only parameter, so buildCollage receives it as userData[0] and
            // puts it in every invitation.
            new GroupImageSaver().execute((Object[]) new String[]{subject});
        }

        @Override
        protected final void onPostExecute(Object result) {

            final String subject = (String) result;

            // The Handler is made in onPostExecute on the UI thread, so GroupSubjectTask runs
            // there about one second later with this sender and the encoded subject.
            new Handler().postDelayed(new GroupSubjectTask(this, subject), 1000L);

        }

    }

    final class GroupImageSaver extends AsyncTask {

        private GroupActivity activity;

        private Bitmap collage;

        private GroupImageSaver() {
            super();
            activity = GroupActivity.this;
        }

        @Override
        protected final Object doInBackground(Object[] imageParams) {
            // The invitations and the image file are sent and written here, off the UI thread.
            return buildCollage((String[]) imageParams);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String imageUri = (String) result;
            // The JSON list holds every member's JID except the user's own row at index 0.
            JSONArray memberJIDs = new JSONArray();
            for (int i=1; i<activity.members.size(); i++) {
                /** ignore self at 0 */
                memberJIDs.put(activity.members.get(i).jid);
            }
            ContentValues groupProfile = new ContentValues();
            groupProfile.put("_pqid", activity.groupId);
            groupProfile.put("_owner",
                    XmppManager.getCurrentUser().toLowerCase());
            groupProfile.put("_members", memberJIDs.toString());
            groupProfile.put("_subject", activity.groupName);
            groupProfile.put("_image", imageUri);
            // The row is stored as active, with the plain group name as the subject, not the
            // encrypted one.
            groupProfile.put("_is_active", 1);

            activity.getContentResolver().insert(
                    GroupContract.CONTENT_URI,
                    groupProfile
            );

            // Hides the progress view shown in onClick, reports true for "is new group", and
            // closes the activity.
            progressView.setVisibility(View.INVISIBLE);

            Intent intent = new Intent();
            intent.putExtra("is new group", true);
            setResult(RESULT_OK, intent);
            activity.finish();
        }

        private String buildCollage(String... userData) {

            ArrayList<Bitmap> collageParts = new ArrayList<Bitmap>();
            // The collage order is the user's own photo first, when loaded, then each member's
            // contact avatar that exists; members without one add nothing.
            if (activity.groupImage != null) {
                collageParts.add(activity.groupImage);
            }

            /** Index 0 is intentionally skipped, as it describes yourself */
            for (int i = 1; i < activity.members.size(); i++) {
                /** Send a group invitation to each member individually */
                XmppManager.sendPacket(new GroupInvitation(
                        activity.groupId,
                        activity.members,
                        userData[0],
                        activity.members.get(i).jid));

                // Looking up the avatar follows sending the invitation, so each invitation is
                // already out before any image work.
                Contact contact = ContactLookup.lookup(activity.members.get(i).jid);
                Bitmap avatar = contact.avatar;
                if (avatar != null) {
                    collageParts.add(avatar);
                }
            }


            collage = GroupAvatarBuilder.composeAvatar(activity, collageParts);
            // The file is named by the group id in the app's private storage; its path is what
            // goes into the stored row as _image.
            File imageFile = AppUtils.getPrivateFile(
                    activity,
                    activity.groupId);

            // With no photo at all there is no picture to write.
            if (collage != null) try {
                FileOutputStream fos = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality value 100 has no effect. A picture not written
                // whole goes, and the group is then stored as one without a photo.
                if (!collage.compress(Bitmap.CompressFormat.PNG, 100, fos))
                    imageFile.delete();
                fos.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                imageFile.delete();
            }

            // The path is returned even when writing the file failed; no file is then at it.
            return imageFile.getAbsolutePath();
        }

    }

}
