/*
 * Listener that finishes a group avatar once a member photo arrives: it adds the photo to the
 * collected bitmaps, composes them into one image and writes that image as a PNG to the output
 * file. The constructor that takes the manager also refreshes the UI afterwards, while the one
 * that takes the group-create task leaves manager null and skips the refresh.
 */
package app.chat;

import android.graphics.Bitmap;

import com.vallerio.pqchat.PQChat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

final class BitmapFileWriter implements ProfilePhotoLoader.OnPhotoLoadedListener
{
	private XmppManager.GroupCreateTask task;
	private ArrayList bitmaps;
	private File outputFile;

	BitmapFileWriter(XmppManager.GroupCreateTask task, ArrayList bitmaps, File outputFile)
	{
		this.task = task;
		this.bitmaps = bitmaps;
		this.outputFile = outputFile;
	}

	/** After a member joined or left: the lists are redrawn once the avatar is written. */
	private XmppManager manager;

	BitmapFileWriter(XmppManager manager, ArrayList bitmaps, File outputFile)
	{
		this.manager = manager;
		this.bitmaps = bitmaps;
		this.outputFile = outputFile;
	}

	@Override public final void onPhotoLoaded(Bitmap photo)
	{
		// A null photo is skipped, so the avatar is composed from the bitmaps already collected.
		if(photo!=null)
			this.bitmaps.add(photo);
		
		Bitmap result = GroupAvatarBuilder.composeAvatar(PQChat.getContext(), this.bitmaps);
		
		if(result!=null)
		{
	        FileOutputStream out = null;
		    
	        // Write errors are swallowed, and the refresh below still runs.
	        try
	        {
	            out = new FileOutputStream(this.outputFile);
	            result.compress(Bitmap.CompressFormat.PNG, 100, out);
	            out.close();
	        }
	        catch (FileNotFoundException e)
	        {
	        	
	        }
	        catch (IOException e)
	        {

	        }
		}
		if(this.manager!=null)
			this.manager.refreshUi();
	}
}
