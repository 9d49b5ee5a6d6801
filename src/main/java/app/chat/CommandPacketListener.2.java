package app.chat;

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

/**
 * Handles "srd:cmd" delete commands: decrypts the payload, and if it names this packet, removes
 * the referenced message row and its stored files.
 */
final class CommandPacketListener implements PacketListener
{
	private XmppManager service;
	
	CommandPacketListener(XmppManager instance)
	{
		this.service = instance;
	}
	
	private static boolean isPlainFileName(String name)
	{
		// Accepts only a bare name with no directory part, so a received ID cannot point the erase
		// outside the storage folder.
		return name.length()>0 && !name.equals(".") && !name.equals("..") && new File(name).getName().equals(name);
	}
	
	@Override public final void processPacket(Packet packet)
	{
		Message message = (Message)packet;
		String fromJID = message.getFrom();
		DeleteCommandExtension dce = null;
		PacketExtension packetExtension = message.getExtension("srd:cmd");
		
		// Packets without the command extension are ignored entirely.
		if(packetExtension!=null)
		{
			if(packetExtension instanceof DeleteCommandExtension)
			{
				CryptoEngine crypto = CryptoEngine.newInstance();
		    	crypto.newEnvironment(PQChat.getContext());
		    	
		    	try
		    	{
			    	Object keyData = crypto.loadKeyData();
			    	
			    	// Without stored key data the payload cannot be decrypted, so the command is
			    	// dropped.
			    	if(keyData!=null)
			    	{
		                dce = (DeleteCommandExtension)packetExtension;
		                byte[] bundle = Base64.decode(dce.payload, Base64.NO_WRAP);
		                byte[] dbKey = crypto.getKey_dbPassword();
			            // The payload is decrypted with the database key under the lowercased
			            // current user name.
			            byte[] result = PQChatCrypto.decryptForGroup(dbKey, XmppManager.getCurrentUser().toLowerCase(), bundle);
			            if(result.length>0)
			            {
			            	try
			            	{
								JSONObject json = new JSONObject(new String(result));
								
								String packetID = null;
								
								if(json.has("i"))
									packetID = json.getString("i");

								// The decrypted "i" must match the outer packet ID, tying the
								// encrypted command to the packet that carried it.
								if(packetID.equals(message.getPacketID()))
								{
									String msgID = null;
									
									if(json.has("d"))
										msgID = json.getString("d");
									
									if(msgID!=null)
									{
										String[] columns =
										{ "_id", "_server_id", "_media" };
		
										int id=-1, media = 0;
										
										// double quotes inside the quoted value are escaped by doubling them
										String where = "(_server_id = \"" + msgID.replace("\"", "\"\"") + "\")";
										
										// The value is inlined into the selection with doubled
										// quotes rather than passed as a selection argument.
										Cursor cursor = PQChat.getContext().getContentResolver().query(ConversationProvider.CONTENT_URI, columns, where, null, null);
										
										if(cursor.getCount()>0)
										{
											cursor.moveToFirst();
											id = cursor.getInt(cursor.getColumnIndex("_id"));
											media = cursor.getInt(cursor.getColumnIndex("_media"));
										}
										
										cursor.close();
										
							            // An ID of -1 means no message row matched, so nothing is
							            // erased or deleted.
							            if(id!=-1)
							            {
							            	// The media file and its ".thumb" companion are erased
							            	// before the row is deleted.
							            	if(isPlainFileName(msgID))
							            	{
							            		AppUtils.eraseFile(AppUtils.getStorageFile(media, msgID));
							            		AppUtils.eraseFile(AppUtils.getStorageFile(media, msgID+".thumb"));
							            	}
							            	Uri uri = Uri.parse(ConversationProvider.CONTENT_URI + "/" + id);
							            	PQChat.getContext().getContentResolver().delete(uri, null, null);
							            }
							            
							            // The listener is notified with the message ID whether or
							            // not a row was found.
							            if(this.service.statusListener!=null)
											this.service.statusListener.onErrorOccurred(msgID);
									}
								}
							}
							catch (JSONException e)
				            {
								e.printStackTrace();
							}
			            }
			    	}
		    	}
		    	catch (CryptoEngine.CodecException e)
		    	{
		    		e.printStackTrace();
		    	}
		    	catch (CryptoEngine.CryptoAuthException e)
		    	{
		    		e.printStackTrace();
		    	}
		    	catch (CryptoEngine.ReadException e)
		    	{
		    		e.printStackTrace();
		    	}
			}
		}
	}
}
