/*
 * Handles remote-delete commands: a message carrying a DeleteCommandExtension under "srd:cmd" is
 * decrypted with key bytes from a reflectively loaded holder and the current user's lowercased
 * name. If the decrypted JSON's "i" equals the carrying message's packet id, the local
 * conversation row whose _server_id equals "d" is deleted with its media file and thumbnail. The
 * holder is obtained, given the application context, then read for its key, in that order. Codec,
 * crypto-auth, read and JSON failures are printed and the command dropped; other throwables
 * propagate unchecked.
 */
package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

final class CommandPacketListener implements PacketListener {
    private XmppManager owner;

    CommandPacketListener(XmppManager xmppManager) {
        this.owner = xmppManager;
    }

    /**
     * Accepts only a bare file name: non-empty, not "." or "..", and equal to its own last path
     * segment. For example "a1b2" passes, while "../a1b2" and "x/y" fail. For a failing id the
     * files are left alone, but the row is still deleted.
     */
    private static boolean isPlainFileName(String name) {
        return name.length() > 0 && !name.equals(".") && !name.equals("..") && new File(name).getName().equals(name);
    }

    @Override
    public final void processPacket(Packet packet) {
        try {
            Message message = (Message) packet;
            // Messages without this extension, or whose extension is of another type, are ignored.
            PacketExtension packetExtension = message.getExtension("srd:cmd");
            if (packetExtension != null && packetExtension instanceof DeleteCommandExtension) {
                // The key holder is reached by reflection; reflective failures are unwrapped to their cause.
                Object keyHolder;
                try {
                    // A static no-argument call on the holder class returns the holder instance
                    // used by the calls below; getCause unwraps the reflective wrapper so the
                    // holder's own exception propagates.
                    keyHolder = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                Context context = PQChat.getContext();
                try {
                    Object[] args = {context};
                    // The holder receives the application context before its key is read.
                    Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyHolder, args);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                Object key;
                try {
                    // The first key read decides whether the command is handled at all; see the
                    // null check below.
                    key = Loader.loadClass("x.\u144a").getMethod("\u02bc", null).invoke(keyHolder, null);
                } catch (Throwable e) {
                    // Only codec, crypto-auth and read failures are caught here and end the
                    // command; any other cause propagates to the outer handler.
                    try {
                        throw e.getCause();
                    } catch (app.chat.CodecException e2) {
                        e2.printStackTrace();
                        return;
                    } catch (app.chat.CryptoAuthException e2) {
                        e2.printStackTrace();
                        return;
                    } catch (app.chat.ReadException e2) {
                        e2.printStackTrace();
                        return;
                    }
                }
                try {
                    // A null key ends the command without any action.
                    if (key != null) {
                        // The payload is one unbroken line.
                        byte[] decode = Base64.decode(((DeleteCommandExtension) packetExtension).payload, Base64.NO_WRAP);
                        byte[] keyBytes;
                        try {
                            // The key is read again, this time as the raw bytes passed to
                            // decryption.
                            keyBytes = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02bc", null).invoke(keyHolder, null);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                        // Sent encrypted to this account, as one-to-one texts are (MessageDeleteListener).
                        byte[] decrypted = PQChatCrypto.decryptForGroup(keyBytes, XmppManager.getCurrentUser().toLowerCase(), decode);
                        // A payload that does not decrypt, or decrypts to nothing, is skipped without error.
                        if (decrypted != null && decrypted.length > 0) {
                            try {
                                JSONObject json = new JSONObject(new String(decrypted));
                                String packetId = json.has("i") ? json.getString("i") : null;
                                // The inner "i" must match this stanza's packet id, so the
                                // encrypted command only applies to the message that carried it; a
                                // missing or different id drops it.
                                if (packetId != null && packetId.equals(message.getPacketID())) {
                                    String serverId = null;
                                    // Field "d" names the server id to delete; without it nothing
                                    // happens.
                                    if (json.has("d")) {
                                        serverId = json.getString("d");
                                    }
                                    if (serverId != null) {
                                        String[] projection = {"_id", "_server_id", "_media"};
                                        int rowId = -1;
                                        int mediaType = 0;
                                        String selection = "(_server_id = ?)";
                                        // Only the first matching row is used, and its media type
                                        // picks the storage location of the files to erase.
                                        Cursor cursor = PQChat.getContext().getContentResolver().query(ConversationProvider.CONTENT_URI, projection, selection, new String[]{serverId}, null);
                                        if (cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                                            mediaType = cursor.getInt(cursor.getColumnIndex("_media"));
                                        }
                                        cursor.close();
                                        // rowId stays -1 when no row matched, and then no files or
                                        // rows are touched.
                                        if (rowId != -1) {
                                            if (isPlainFileName(serverId)) {
                                                AppUtils.eraseFile(AppUtils.getStorageFile(mediaType, serverId));
                                                AppUtils.eraseFile(AppUtils.getStorageFile(mediaType, serverId + ".thumb"));
                                            }
                                            // The row is deleted by its id appended to the
                                            // provider URI, for example CONTENT_URI + "/5" for _id
                                            // 5.
                                            Uri uri = Uri.parse(ConversationProvider.CONTENT_URI + "/" + rowId);
                                            PQChat.getContext().getContentResolver().delete(uri, null, null);
                                        }
                                        // The status listener is told the server id whether or not
                                        // a row was actually deleted.
                                        if (this.owner.statusListener != null) {
                                            this.owner.statusListener.onErrorOccurred(serverId);
                                        }
                                        return;
                                    }
                                }
                                return;
                            } catch (JSONException e) {
                                // Malformed JSON is printed and the command dropped.
                                e.printStackTrace();
                            }
                        }
                    }
                    return;
                } catch (app.chat.CodecException e) {
                    e.printStackTrace();
                    return;
                } catch (app.chat.CryptoAuthException e) {
                    e.printStackTrace();
                    return;
                } catch (app.chat.ReadException e) {
                    e.printStackTrace();
                    return;
                }
            }
        } catch (Throwable thrown) {
            // The throwable is rethrown unchanged, without a wrapper, although processPacket
            // declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked generic cast lets a checked throwable pass as unchecked; the method always
     * throws and its return type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
