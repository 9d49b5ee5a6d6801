package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;

import x.ᑊ;

/**
 * Lets the user edit their profile: display name, a circular profile photo and a recorded
 * verification video, with an auth ID shown on screen. onCreate fills the screen from preferences
 * and encrypted storage, onResume checks for the video file, and onClick routes the buttons. A
 * chosen photo passes through onActivityResult and cropImage, sometimes via PhotoDownloadTask, and
 * ends in PhotoLoadTask, which sets photoBitmap. Done saves the name and photo, uploads the
 * encrypted photo with PhotoUploadTask, then publishes a vCard over XMPP.
 */
public class ProfileActivity extends SecureActivity {
	private View recordLayout;
	private View playLayout;
	/**
	 * Cached in encrypted preference "c2"; when absent, onCreate derives it. It is passed to both
	 * the recording and the playback activity.
	 */
	private String authId = null;
	private Button verifyButton;

	/**
	 * Reset on every onResume, so the verify case of onClick always opens the file for the current
	 * instance name.
	 */
	private File videoFile;
	/**
	 * Done compares the name field with this and saves only when they differ; while it is null
	 * (nothing stored or a read failure), any entered name counts as changed.
	 */
	private String savedName = null;

	/**
	 * Starts from preference "b14" (default true), is cleared once a photo is shown, and Done
	 * stores false there whenever it saves a photo.
	 */
	boolean showPhotoPrompt = false;

	Uri imageUri;
	/**
	 * Set by PhotoLoadTask to the square crop result; Done saves and uploads this image, not the
	 * circular copy shown on screen.
	 */
	public Bitmap photoBitmap;
	EditText userNameField;
	ImageView photoView;
	View loadingView;
	/**
	 * Saved locally on Done only when no new photo was chosen, and that save alone does not mark
	 * the profile as updated, so no vCard is sent for it.
	 */
	Bitmap pendingBitmap;

	/**
	 * doInBackground finishes before onPostExecute runs on the UI thread, so photoBitmap is
	 * already set when the circular copy appears.
	 */
	final class PhotoLoadTask extends AsyncTask<Void, Void, Void> {
		private Bitmap bitmap;

		public PhotoLoadTask(Bitmap bm) {
			bitmap = bm;
		}
		
		@Override
		protected final Void doInBackground(Void... params) {
			if (bitmap != null) {
				photoBitmap = bitmap;
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			if (bitmap != null) {
				bitmap = AppUtils.makeCircleBitmap(bitmap, ProfileActivity.this);
				photoView.setImageBitmap(bitmap);
				showPhotoPrompt = false;
			}
			// Hidden even when the bitmap is null, undoing the VISIBLE set just before the task
			// was started.
			loadingView.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Read only by decodeKey; onCreate and Done both pass its last element as every argument, so
	 * they read and write the same preference.
	 */
	private static final byte[] lookupBytes = new byte[] { 100, -38, -127, 8, 0 };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		recordLayout = findViewById(R.id.auth_layout_rec);
		playLayout = findViewById(R.id.auth_layout_play);

		verifyButton = (Button) findViewById(R.id.verify);
		loadingView = findViewById(R.id.profile_loading);

		photoView = (ImageView) findViewById(R.id.photo);

		SharedPreferences settings = this.getSharedPreferences("a1", Activity.MODE_PRIVATE);
		showPhotoPrompt = settings.getBoolean("b14", true);

		userNameField = (EditText) findViewById(R.id.user_name);
		userNameField.addTextChangedListener(new AvatarNameWatcher(this));
		try {
			authId = AppUtils.loadEncryptedPref("c2");
		} catch (CodecException e) {
			e.printStackTrace();
		} catch (CryptoAuthException e) {
			e.printStackTrace();
		} catch (ReadException e) {
			e.printStackTrace();
		}
		// Reached when nothing was cached or the read failed. Example: instance name "abc12" gives
		// password "ABC12". The name "00000" or an empty key instead gives placeholder text and a
		// disabled verify button. The placeholder is never saved, so derivation is tried again on
		// the next create.
		if (authId == null) {
			String password = PQChat.getInstanceName().toUpperCase();
			byte[] seed = PQChat.loadKeyBytes();
			if (password.equals("00000") || seed.length == 0) {
				authId = getString(R.string.auth_id_not_available);
				verifyButton.setEnabled(false);
			} else {
				authId = PQChatCrypto.PQChatBiometricID(password, seed);
				try {
					AppUtils.saveEncryptedPref("c2", authId);
				} catch (CodecException e) {
					e.printStackTrace();
				} catch (CryptoDataException e) {
					e.printStackTrace();
				}
			}
		}
		TextView authIdTv = (TextView) findViewById(R.id.auth_id);
		authIdTv.setText(authId);
		// The loader object is not kept; its result reaches this activity only through the
		// listener.
		new ProfilePhotoLoader(this, new ProfilePhotoLoadedListener(this));

		String userName = null;
		try {
			// A read failure leaves userName null, so the field stays empty and savedName stays
			// null.
			byte b = lookupBytes[4];
			userName = AppUtils.loadEncryptedPref(decodeKey(b, b, b).intern());
		} catch (CodecException e) {
			e.printStackTrace();
		} catch (CryptoAuthException e) {
			e.printStackTrace();
		} catch (ReadException e) {
			e.printStackTrace();
		}
		if (userName != null) {
			userNameField.setText(userName);
			savedName = userName;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Recomputed on each resume so a video made in VideoRecordActivity (request 103, which has
		// no case in onActivityResult) shows up when the user returns. Example: instance "Abc12"
		// gives "abc12.mp4".
		String recFileName = PQChat.getInstanceName().toLowerCase() + ".mp4";

		// store the file name
		String filePath = AppUtils.getStorageFile(AppUtils.authVideoType, recFileName).getAbsolutePath();
		videoFile = new File(filePath);
		if (videoFile.exists()){
			// The label switches to play only here; nothing switches it back when the file is
			// missing.
			verifyButton.setText(getResources().getString(R.string.play));
			playLayout.setVisibility(View.VISIBLE);
			recordLayout.setVisibility(View.INVISIBLE);
		}else{
			playLayout.setVisibility(View.INVISIBLE);
			recordLayout.setVisibility(View.VISIBLE);
		}

	}

	public void onClick(View v) throws Throwable {
		Intent intent;
		switch (v.getId()){
		case R.id.photo:
			PhotoChooserDialog dlg = new PhotoChooserDialog(this);
			dlg.listener = new ProfilePhotoChoiceListener(this);
			dlg.show();
			break;
		case R.id.record_again:
		case R.id.create:
			// Both record buttons start the same recorder with the auth ID.
			intent = new Intent(this, VideoRecordActivity.class);
			intent.putExtra("c2", authId);
			startActivityForResult(intent, 103);
			break;
		case R.id.verify:
			intent = new Intent(this, MediaActivity.class);		// play video
			intent.putExtra("d1", videoFile.getName());
			intent.putExtra("c2", authId);
			intent.putExtra("buddyLogin", PQChat.getInstanceName().toLowerCase());
			startActivity(intent);
			break;
		case R.id.done:
			// A blank or whitespace-only name shows a non-cancelable dialog and returns without
			// finishing, so the user stays on this screen.
			if (userNameField.getText().toString().trim().length() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.profile_name_cannot_be_blank))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.ok), new BlankNameOkListener(this));
				AlertDialog alert = builder.create();
				alert.show();
				return;
			}
			XmppManager.getInstance();
			// Without a network nothing is saved and the activity simply finishes, dropping the
			// edits.
			if (XmppManager.isNetworkAvailable()) {
				boolean updated = false;
				if (!userNameField.getText().toString().equals(savedName)) {
					try {
						byte b = lookupBytes[4];
						AppUtils.saveEncryptedPref(decodeKey(b, b, b).intern(), userNameField.getText().toString());
					} catch (CodecException e) {
						e.printStackTrace();
					} catch (CryptoDataException e) {
						e.printStackTrace();
					}
					updated  = true;
				}
				if (photoBitmap != null) {
					SharedPreferences settings = this.getSharedPreferences("a1", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Clearing "b14" stops the photo prompt on later visits; commit writes before
					// the code continues.
					editor.putBoolean("b14", false);
					editor.commit();

					AppUtils.saveProfilePhoto(photoBitmap, this);

					// Deletes profile.png on external storage, the capture file that case 101
					// reads, once the photo has been stored.
					File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/profile.png");
					if (f.exists()) {
						f.delete();
					}
					if (photoBitmap != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Quality 100 has no effect for PNG, which is lossless.
						photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] byteArray = stream.toByteArray();
						// Encrypted with the key every install shares, with which sign-in on a new
						// install reads the photo back; the bytes are sent in the background.
						byte[] keyBytes = PQChatCrypto.SecureKey();
						try {
							byte[] cipherText = PQChatCrypto.SaltedEncrypt(keyBytes, byteArray);
							// Runs on the thread pool so the HTTP PUT does not block the UI; an
							// encryption failure is only logged and Done carries on.
							new PhotoUploadTask(cipherText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} catch (Exception e) {
							e.printStackTrace();
						}					
					}
					updated = true;
				} else if (pendingBitmap != null) {
					AppUtils.saveProfilePhoto(pendingBitmap, this);
				}
				// Only a changed name or a new photo publishes a vCard, filled by applyAvatar and
				// applyDefaultNickname and sent over the current connection. XMPP failures are
				// only logged; the contact refresh and result code 1 still follow.
				if (updated == true) {
					XmppManager manager = XmppManager.getInstance();
					try {
						VCard vCard = new VCard();
						XmppManager.applyAvatar(vCard);
						XmppManager.applyDefaultNickname(vCard);						
						vCard.save(manager.connection);
					} catch (SmackException.NoResponseException e) {
						e.printStackTrace();
					} catch (XMPPException.XMPPErrorException e) {
						e.printStackTrace();
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
					ContactLookup.refresh();
					setResult(1);
				}
			}
			// Reached whether or not anything was saved; only the blank-name case returns early.
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		default:
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 100 brings a picked image, 101 means the capture in profile.png is ready, and 102 is the
		// crop result asked for by cropImage.
		switch(requestCode) { 
		case 100:
			if(resultCode == RESULT_OK){  
				Uri selectedImage = data.getData();
				String path = MediaCapture.getPathOrUri(selectedImage, this);
				// On KitKat and later, the path from getPathFromUri replaces the first one, even
				// if it is null.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					path = AppUtils.getPathFromUri(this,selectedImage);
				}
				if(path != null){
					if(!path.contains("http")) {
						Uri selected = Uri.fromFile(new File(path));
						cropImage(selected);
					}else { 
						path =path.substring(path.indexOf("http"), path.length()); 
						new PhotoDownloadTask().execute(new String[]{ path });
					}
				}else{
					String strMsg = getResources().getString(R.string.profile_image_copy);
					BuddyAlertDialog bad = new BuddyAlertDialog(this, this.getResources().getString(R.string.profile_image_title), strMsg);
					bad.show();
				}
			}
			break;
		case 101:  
			if(resultCode == RESULT_OK){  
				// The media scanner broadcast lets the gallery index the capture before it goes to
				// the crop activity.
				File photo = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/profile.png");
				Intent scanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo));
				sendBroadcast(scanner);
				cropImage(Uri.fromFile(photo));
			}
			break;
		case 102:
			if(resultCode == RESULT_OK){  
				// The cropped bitmap arrives in the "data" extra because cropImage asks for
				// return-data. The capture file is deleted here because the bitmap now lives in
				// memory.
				if(data.getExtras() != null) {
					Bundle extras = data.getExtras();
					File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/profile.png");
					if (f.exists()) {
						f.delete();
					}
					if (extras != null) {
						Bitmap cropped = extras.getParcelable("data");
						if (cropped != null) {
							// The spinner stays up until PhotoLoadTask's onPostExecute hides it.
							loadingView.setVisibility(View.VISIBLE);
							new PhotoLoadTask(cropped).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}

		default:
		}
	}

	private void cropImage(Uri resultUri) {
		Uri uri = null;
		// Media-store paths (containing "images/media") are resolved to a real file path first;
		// any other path is used as a file directly. The request asks for a square 256 by 256 crop
		// returned inline, which onActivityResult handles as request 102.
		String fpath = resultUri.getPath();
		if (fpath.contains("images/media")){
			String selectedImage = MediaCapture.getDataPath(this, resultUri);
			uri = Uri.fromFile(new File(selectedImage));
		}else{
			uri = Uri.fromFile(new File(fpath));
		}
		try {
			int size = 256;
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", size);
			intent.putExtra("outputY", size);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 102);
		}catch (ActivityNotFoundException anfe) {
			// no crop activity available; the photo is left unchanged
		}
	}

	/**
	 * Fetches a remote image and re-encodes it as JPEG at quality 100 into "image_temp" under app
	 * storage, replacing any earlier one. It then hands that file to cropImage on the UI thread.
	 */
	private class PhotoDownloadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected final Void doInBackground(String... urls) {

			URL url = null;
			try {
				url = new URL(urls[0]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}  
			connection.setDoInput(true);
			try {
				// Failures here and in getInputStream are only logged, leaving the null-bitmap
				// check below to end the task.
				connection.connect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			InputStream input = null;
			try {
				input = connection.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}  
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			// A download that gives no picture (no network, a server error) is not written.
			if (myBitmap == null) {
				return null;
			}

			File image = new File(AppUtils.getStoragePath(), "image_temp");

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(image.getAbsolutePath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			try {
				fos.write(byteArray); 
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  

			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			File image = new File(AppUtils.getStoragePath(), "image_temp");
			if(image.exists()) {
				cropImage(Uri.fromFile(image)); 
			}
		}

	}

	/**
	 * Static, so it holds no reference to the activity and gets its context from PQChat. It sends
	 * the encrypted photo bytes as the body of an HTTP PUT whose query string is built from the
	 * instance name and a token read from encrypted preferences.
	 */
	static final class PhotoUploadTask extends AsyncTask<Void, Void, Void> {
		private static final byte[] tokenBytes = new byte[] { 56, 79, -105, -80, 25, -25 };
		private byte[] payload;
		public PhotoUploadTask(byte[] data) {
			payload = data;
		}
		@Override
		protected final Void doInBackground(Void... nothing) {
			String qstr = " ";
			ᑊ keyStore = ᑊ.ˊ();
			keyStore.ˊ(PQChat.getContext());
			String instanceName = PQChat.getInstanceName();
			try {
				// rebuilds the preference key of the stored token from tokenBytes
				int c = 0x62;
				int pos = 4;
				int count = 0;
				byte[] b = tokenBytes;
				byte[] keyChars = new byte[3];
				// Each pass stores one character and derives the next by subtracting
				// tokenBytes[pos] and 0x18. After the third character it reads the token and
				// builds the query string, so only tokenBytes[4] and tokenBytes[5] are used.
				while (true) {
					keyChars[count++] = (byte) c;
					if (count == 3) {
						String token = AppUtils.loadEncryptedPref(new String(keyChars, 0).intern());
						byte[] keyBytes = keyStore.ˎ();
						qstr = PQChatCrypto.CreatePQChatPutProfilePhotoQueryString(keyBytes, instanceName, token);
						break;
					}
					byte b2 = b[pos];
					pos++;
					c = c - b2 - 0x18;
				}
			} catch (CodecException e) {
				e.printStackTrace();
			} catch (CryptoAuthException e) {
				e.printStackTrace();
			} catch (ReadException e) {
				e.printStackTrace();
			} catch (CryptoDataException e) {
				e.printStackTrace();
			}
			if (qstr != null) {
				String reason = null;
				JSONObject json = null;
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpPut httpPut = new HttpPut(AppUtils.profilePhotoUrl + "?" + qstr);
					httpPut.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					httpPut.addHeader("Accept-Charset", "UTF-8");
					new UploadOptions().mode = 2;
					// The ciphertext goes out unchanged as the whole request body.
					HttpEntity encodedFileNameEntity = new ByteArrayEntity(payload);
					httpPut.setEntity(encodedFileNameEntity);
			        HttpResponse r = client.execute(httpPut);
					HttpEntity entity = r.getEntity();
					if (entity != null) {
						reason = EntityUtils.toString(entity);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The reply is parsed as JSON only when a body came back; network, parse and
				// missing-field errors are each only logged.
				if (reason != null) {
					try {
						json = new JSONObject(reason);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Error e) {
						
					}
				}
				if (json != null) {
					try {
						json.getInt("httpStatus");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			return null;
		}
	
	@Override
	protected final void onPostExecute(Void result) {
		// Runs on the UI thread after the request ends and clears flag "c4" whatever the server
		// answered.
		SharedPreferences settings = PQChat.getContext().getSharedPreferences("a1", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("c4", false);
		editor.commit();
	}

	}

	// rebuilds a preference key from lookupBytes
	private static String decodeKey(int index, int start, int size) {
		// Emits size * 2 + 2 characters: the first is start * 4 + 0x62, and each next adds
		// lookupBytes[pos] minus 0x2f, with pos starting at 4 - index * 3 and rising by one. The
		// String(byte[], int) constructor makes each char the unsigned byte with a zero high byte.
		// Changing the table or the arguments changes the preference name, and values stored under
		// the old name are no longer read.
		int i = 0;
		int b = start * 4 + 0x62;
		int pos = 4 - index * 3;
		byte[] dkey = new byte[size * 2 + 2];
		int last = dkey.length - 1;
		while (true) {
			dkey[i] = (byte) b;
			if (i == last) {
				return new String(dkey, 0);
			}
			i += 1;
			b += (int) lookupBytes[pos]; b -= 0x2f;
			pos += 1;
		}
	}
}
