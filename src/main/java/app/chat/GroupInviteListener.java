/*
 * Packet listener that turns an incoming group invitation message into a stored group. It cuts the
 * JSON object out of the message body, reads subject, owner and members, decrypts the subject when
 * a secure key exists, and takes the group id from the sender address. It then gathers member
 * avatars, creating contacts for unknown members, and starts a group image build. It inserts or
 * updates the group row keyed by that id, then sends a group presence and asks the manager to
 * refresh its UI.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.groups.manage.GroupPresence;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupInviteListener implements PacketListener
{
    private XmppManager manager;

    GroupInviteListener(XmppManager mgr)
    {
        manager = mgr;
    }

    @Override
    public final void processPacket(Packet packet)
    {
        Message message = (Message) packet;
        String body = message.getBody();

        if (body != null)
        {
            JSONObject invitation = null;
            // Quotes may arrive escaped as &quot;, which JSONObject cannot parse, so they are
            // restored first.
            String jsonText = body.replace("&quot;", "\"");
            int openBrace = jsonText.indexOf("{");
            int closeBrace = jsonText.lastIndexOf("}");

            // Keeps the text from the first { to the last }, dropping anything around the object,
            // e.g. 'invite {"a":1} end' becomes '{"a":1}'.
            jsonText = jsonText.substring(openBrace, closeBrace + 1);

            if (jsonText != null)
            {
                try
                {
                    // A parse failure is logged and leaves invitation null, which skips all later
                    // steps.
                    invitation = new JSONObject(jsonText);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (invitation != null)
                {
                    String groupSubject = "";
                    String groupOwner = "";
                    JSONArray groupMembers = null;

                    try
                    {
                        groupSubject = invitation.getString("subject");
                        groupOwner = invitation.getString("owner");
                        groupMembers = invitation.getJSONArray("members");
                    }
                    catch (JSONException e)
                    {
                        // An invitation without its subject, owner or members makes no group, as
                        // one that does not parse.
                        e.printStackTrace();
                        return;
                    }

                    // The subject travels Base64 encoded and salted-encrypted; with no key it is
                    // stored as received.
                    byte[] key = PQChatCrypto.SecureKey();

                    if (key != null)
                    {
                        groupSubject = new String(PQChatCrypto.SaltedDecrypt(key, Base64.decode(groupSubject, Base64.NO_WRAP)));
                    }

                    final String from = message.getFrom();
                    // The group id is the text before the first @ in the sender address.
                    final String groupId = from.substring(0, from.indexOf("@"));

                    // The id becomes a file name below, so '.', '..' and ids that contain a path
                    // are refused.
                    if (!isPlainFileName(groupId))
                    {
                        return;
                    }

                    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

                    // The owner is appended to the members unless the owner is the current user,
                    // ignoring case, so the owner's avatar is included.
                    if (groupMembers != null && groupOwner.compareToIgnoreCase(XmppManager.getCurrentUser()) != 0)
                    {
                        groupMembers.put(groupOwner);
                    }

                    for (int i = 0; i < groupMembers.length(); i++)
                    {
                        try
                        {
                            // A known contact gives its avatar if it has one; an unknown member
                            // other than the current user is first created through the manager.
                            Contact contact = ContactLookup.find(groupMembers.getString(i));

                            if (contact != null)
                            {
                                if (contact.avatar != null)
                                {
                                    bitmaps.add(contact.avatar);
                                }
                            }
                            else
                            {
                                if (groupMembers.getString(i).compareToIgnoreCase(XmppManager.getCurrentUser()) != 0)
                                {
                                    Contact created = manager.createContact(groupMembers.getString(i));

                                    if (created.avatar != null)
                                    {
                                        bitmaps.add(created.avatar);
                                    }
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            // A bad entry is logged and skipped, and the remaining members are
                            // still processed.
                            e.printStackTrace();
                        }
                    }

                    final File filePath = AppUtils.getPrivateFile(PQChat.getContext(), groupId);

                    /* create the group image from participant bitmaps */
                    new ProfilePhotoLoader(PQChat.getContext(), new GroupImageSaver(this, bitmaps, filePath));

                    final String[] projection = { "_id" };
                    final String where = "(_pqid = ?)";
                    int rowId = -1;

                    // Looks up an existing row for this group id; rowId stays -1 when there is
                    // none, which selects the insert below.
                    Cursor cursor = PQChat.getContext().getContentResolver().query(GroupContract.CONTENT_URI, projection, where, new String[] { groupId }, null);

                    if (cursor.getCount() > 0)
                    {
                        cursor.moveToFirst();
                        rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    }

                    cursor.close();

                    ContentValues values = null;

                    if (rowId == -1)
                    {
                        values = new ContentValues();
                        values.put("_pqid", groupId);
                        values.put("_owner", groupOwner);
                        values.put("_members", groupMembers.toString());
                        values.put("_subject", groupSubject);
                        // The image path is stored whether or not the image file has been written
                        // yet.
                        values.put("_image", filePath.getAbsolutePath());
                        // Both branches set _is_active to 1, so an invitation for a known group
                        // marks its row active again.
                        values.put("_is_active", 1);

                        PQChat.getContext().getContentResolver().insert(GroupContract.CONTENT_URI, values);
                    }
                    else
                    {
                        values = new ContentValues();
                        values.put("_owner", groupOwner);
                        values.put("_members", groupMembers.toString());
                        values.put("_subject", groupSubject);
                        values.put("_image", filePath.getAbsolutePath());
                        values.put("_is_active", 1);

                        // The update targets the single row by appending its _id to the content
                        // URI.
                        Uri uri = Uri.parse(GroupContract.CONTENT_URI + "/" + rowId);
                        PQChat.getContext().getContentResolver().update(uri, values, null, null);
                    }

                    XmppManager.sendPacket(new GroupPresence(groupId, -1));
                    manager.refreshUi();
                }
            }
        }
    }

    /**
     * True only when File keeps the name whole as its last component and it is neither '.' nor
     * '..'; 'a/b' fails because getName gives 'b'.
     */
    private static boolean isPlainFileName(String name)
    {
        return !name.equals(".") && !name.equals("..") && name.equals(new File(name).getName());
    }
}
