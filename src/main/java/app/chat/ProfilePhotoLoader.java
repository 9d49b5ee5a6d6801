/*
 * Loads the encrypted profile photo in the background and hands the result to a listener. Creating
 * the loader starts a PhotoLoadTask at once; its background step reads profile_photo.png from the
 * app files directory, decrypts it with a key from the ᑊ object, decodes it and makes it circular.
 * onPostExecute then passes the photo to the listener on the UI thread, or null if the file is
 * absent or decryption fails.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.vallerio.crypto.PQChatCrypto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ProfilePhotoLoader {
	OnPhotoLoadedListener listener;
	Context context;
	Bitmap photo;
	
	public interface OnPhotoLoadedListener {
		abstract void onPhotoLoaded(Bitmap bitmap);
	}
	
	public ProfilePhotoLoader(Context appContext,
			OnPhotoLoadedListener loadedListener) {
		this.context = appContext;
		this.listener = loadedListener;
		new PhotoLoadTask().execute();
	}
	
	final class PhotoLoadTask extends AsyncTask<Void, Void, Void> {
		private ProfilePhotoLoader owner = ProfilePhotoLoader.this;

		protected final Void doInBackground(Void... params) {
			// Load profile photo.
			File photo_file = new File(owner.context.getFilesDir() + "/profile_photo.png");
			if(photo_file.exists()) {
				byte[] encrypted = new byte[(int)photo_file.length()];
				try {
					BufferedInputStream buf = new BufferedInputStream(new FileInputStream(
							photo_file));
					buf.read(encrypted, 0, encrypted.length);
					buf.close();
			    } catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		   
				byte[] photo_bytes = null;
				x.ᑊ crypto = x.ᑊ.ˊ();
				crypto.ˊ(owner.context);
				try {
					byte[] key = crypto.ʾ();
					photo_bytes = PQChatCrypto.Decrypt(key, encrypted);
				} catch (CodecException e) {
					e.printStackTrace();
				} catch (CryptoAuthException e) {
					e.printStackTrace();
				} catch (ReadException e) {
					e.printStackTrace();
				}
	
				// Without decrypted bytes the photo stays null, and onPostExecute still passes it
				// on.
				if(photo_bytes != null) {
					owner.photo = BitmapFactory.decodeByteArray(photo_bytes, 0,
							photo_bytes.length);
					owner.photo = AppUtils.makeCircleBitmap(owner.photo, owner.context);
				}
		    }
			
			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			// With a null listener the photo is kept in the photo field, but nobody is notified.
			if(owner.listener != null) {
				owner.listener.onPhotoLoaded(owner.photo);
			}
		}
	}
}
