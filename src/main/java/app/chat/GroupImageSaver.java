/*
 * Photo callback that builds a group avatar from member bitmaps and writes it as a PNG to the
 * given file. A delivered photo is added to the list the caller passed in before composing, so
 * that shared list grows with every non-null photo.
 */
package app.chat;

import android.graphics.Bitmap;

import com.vallerio.pqchat.PQChat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.chat.ProfilePhotoLoader.OnPhotoLoadedListener;

final class GroupImageSaver implements OnPhotoLoadedListener
{
    private File outputFile;
    private GroupInviteListener invite;
    private ArrayList bitmaps;

    GroupImageSaver(GroupInviteListener invite, ArrayList bitmaps, File outputFile)
    {
        this.invite = invite;
        this.bitmaps = bitmaps;
        this.outputFile = outputFile;
    }

    @Override
    public final void onPhotoLoaded(Bitmap photo)
    {
        // A null photo still composes an avatar from the bitmaps already gathered.
        if (photo != null)
        {
            bitmaps.add(photo);
        }

        Bitmap bitmap = GroupAvatarBuilder.composeAvatar(PQChat.getContext(), bitmaps);

        FileOutputStream out;

        // With no photo at all there is no picture to write.
        if (bitmap != null) try
        {
            out = new FileOutputStream(outputFile);

            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
    }
}
