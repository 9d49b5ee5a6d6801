/*
 * Records a short video, preferring a front-facing camera when the device has more than one, lets
 * the user replay it, then encrypts it into app storage and uploads it. onCreate sets up the views
 * and loads or derives an ID shown on screen. The surface callbacks open the camera, start the
 * preview and release the camera. onClick drives recording, playback and the done step. Done runs
 * EncryptTask in the background: it reads the take, encrypts it with a key from a reflectively
 * obtained store, writes it out, starts UploadTask and deletes the raw file. The recording flag,
 * camera, recorder and outputFile are shared by these paths.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as its own surface callback, so opening, previewing and releasing
 * the camera follow the preview surface's lifetime.
 */
public class VideoRecordActivity extends SecureActivity
implements SurfaceHolder.Callback{

	/**
	 * startRecording replaces this with a fresh instance for each take, and stopRecording releases
	 * it and sets it to null.
	 */
	private MediaRecorder recorder;
	/**
	 * Holds the latest take. It stays set after stopping so play and done can use it, and
	 * onDestroy deletes the file.
	 */
	private File outputFile;
	private SurfaceHolder surfaceHolder;
	Button controlButton;
	Button playButton;
	TextView timerText;
	VideoView videoView;
	SurfaceView surfaceView;
	private TextView authIdText;
	private SharedPreferences prefs;

	private String outputDirPath;
	private Camera camera;
	/**
	 * Recording limit in milliseconds. With 7000 the recorder stops at 7 seconds, and
	 * startRecording shows 7000 / 1000 = 7 on the timer text.
	 */
	private int maxDuration = 7000;
	private int cameraOrientation = 90;
	/**
	 * True only between a successful recorder start and stopRecording. Done, the record button and
	 * surfaceDestroyed all check it before stopping.
	 */
	private boolean recording = false;
	/**
	 * Field initialisers run in declaration order, so maxDuration is already 7000 when the timer
	 * is built. The timer starts only after a successful start and is cancelled on stop, done and
	 * destroy.
	 */
	private RecordTimer timer = new RecordTimer(this, maxDuration);
	private BuddyAlertDialog progressDialog;

	// Seconds part of a millisecond value, padded to two digits
	static String formatSeconds(long millis) {
		// Drops whole minutes, then milliseconds. For 125000 ms: 125000 % 60000 = 5000, then 5000
		// / 1000 = 5, returned as "05". For 59999 the result is "59".
		long seconds = millis % 60000L / 1000L;
		return seconds < 10L ? "0" + seconds : String.valueOf(seconds);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.verify_record);

		File mediaStorageDir = null;
		
		// The media directory goes under external storage when it is mounted and falls back to the
		// app cache directory otherwise. Either way it is created below if it does not exist.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File rootDir = Environment.getExternalStorageDirectory(); 
			Object storageUtils;
			try {
				// Calls a static no-argument method on a reflectively loaded class to get an
				// object. A method of that object then supplies the folder name as a String. On
				// failure, the cause is rethrown unchecked.
				storageUtils = Loader.loadClass("x.\uff2a").getMethod("\u02ca", null).invoke(null, null);
			}
			catch (Throwable e) {
				throw rethrow(e.getCause());
			}
			String mediaStoragePath;
			try {
				mediaStoragePath = (String) Loader.loadClass("x.\uff2a").getMethod("\u1fbe", null).invoke(storageUtils, null);
			}
			catch (Throwable e) {
				throw rethrow(e.getCause());
			}
			mediaStorageDir = new File(rootDir, mediaStoragePath);
		}
		else {
			mediaStorageDir = this.getCacheDir();
		}

		if (! mediaStorageDir.exists()){
			mediaStorageDir.mkdirs();
		}
		
    	// Private preferences file. EncryptTask later stores true under "c3" in this same file
    	// once encryption completes.
    	prefs = getSharedPreferences("a1",  Context.MODE_PRIVATE);
    	// Takes are written to the app cache directory, not to mediaStorageDir.
    	outputDirPath = this.getCacheDir().getAbsolutePath() + "/";
    	surfaceView = (SurfaceView) findViewById(R.id.record_surface);
    	timerText = (TextView) findViewById(R.id.timeElapsed);
    	authIdText = (TextView) findViewById(R.id.auth_id);
    	controlButton = (Button) findViewById (R.id.control);
    	playButton = (Button) findViewById(R.id.play_control);
    	playButton.setVisibility(View.INVISIBLE);
    	videoView = (VideoView) findViewById(R.id.video_surface);
    	videoView.setOnCompletionListener(new PlaybackCompletionListener (this));
    	surfaceHolder = surfaceView.getHolder();
    	surfaceHolder.addCallback(this);
    	recorder = new MediaRecorder();
    	String authID = "";

    	try {
    		// Any of the three read exceptions is logged and leaves authID as the empty string,
    		// which sends control into the derivation branch below.
    		authID = AppUtils.loadEncryptedPref("c2");
    	} catch (app.chat.CodecException e) {
    		e.printStackTrace();
    	} catch (app.chat.CryptoAuthException e) {
    		e.printStackTrace();
    	} catch (app.chat.ReadException e) {
    		e.printStackTrace();
    	}

    	authIdText.setText(authID);
    	
    	// With no stored ID, one is derived from the upper-cased instance name and the loaded key
    	// bytes. It is saved encrypted under the same "c2" key, so later starts read it back
    	// instead of deriving it again.
    	if (authID == null || authID.length() == 0){
    		
    		String instanceName = PQChat.getInstanceName().toUpperCase();
    		byte[] nonce = PQChat.loadKeyBytes();
    		
    		// If the instance name is "00000" or no key bytes are loaded, no ID is derived, and
    		// the record button is disabled so no take can be made.
    		if (!instanceName.equals("00000")  && nonce.length != 0) {
    			authID = PQChatCrypto.PQChatBiometricID(instanceName, nonce);
                
    			try {
    				AppUtils.saveEncryptedPref("c2", authID);
    			} catch (app.chat.CodecException e) {
    				e.printStackTrace();
    			} catch (app.chat.CryptoDataException e) {
    				e.printStackTrace();
    			}
    			
    			authIdText.setText(authID);
    		}
    		else {
    			authIdText.setText(R.string.auth_id_not_available);
    			controlButton.setEnabled(false);
    		}
    	}
      }

	public void onClick(View v){
		
		switch(v.getId()){
		
		case R.id.done:
			
			// Done with a take on disk stops any running recording first so the file is closed. It
			// then shows a progress dialog and encrypts on the thread pool, and EncryptTask's
			// completion finishes the activity. With no take, the activity finishes at once.
			if (outputFile != null){
				
				File file = new File(outputFile.getPath());
				
				if (file.exists()){
					
					if (recording == true){
						stopRecording();
						timer.cancel();
					}
					
					progressDialog = new BuddyAlertDialog(this);
					progressDialog.show();
					new EncryptTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, outputFile.getPath());
					break;
				}
			}
			finish();
			break;
			
		case R.id.control:
			
			// Toggles between stopping and starting. After a stop, the button offers to record
			// again.
			if (recording == true){
				stopRecording();
				timer.cancel();
				controlButton.setText(this.getResources().getString(R.string.r_again));
			}
			else {
				
				surfaceView.setVisibility(View.VISIBLE);
				controlButton.setText(this.getResources().getString(R.string.r_stop));
				// startRecording returns false when preparing the recorder throws IOException, and
				// in that case the timer is not started.
				boolean started = startRecording();
				if (started == true) {
					timer.start();
				}
			}

			break;
			
		case R.id.play_control:
			
			// Playing hides the camera surface and disables the record button, so recording cannot
			// start during playback. Stopping playback reverses both.
			if (! videoView.isPlaying()){
				surfaceView.setVisibility(View.INVISIBLE);
				videoView.setVideoURI(Uri.parse(outputFile.getPath()));
				videoView.setVisibility(View.VISIBLE);
				videoView.start();
				playButton.setText(getString(R.string.stop));
				controlButton.setEnabled(false);
			}
			else {
				surfaceView.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.INVISIBLE);
				videoView.stopPlayback();
				playButton.setText(getString(R.string.play));
				controlButton.setEnabled(true);
			}
			break;
	
		}
	
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height){
        // Runs after surfaceCreated and on each size change. It rotates the preview, binds it to
        // the holder and starts it only when a camera is open. An IOException from binding is
        // ignored, leaving no preview.
        try {
            if (camera != null){
            	camera.setDisplayOrientation(cameraOrientation);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } 
        catch (IOException e) {
        	
        }
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder){
		
	    Camera.CameraInfo info = new Camera.CameraInfo();
		
		// With several cameras, each front-facing one is tried, and a failed open is swallowed,
		// leaving camera unchanged. Camera.open() with no argument returns the first back-facing
		// camera, or null if there is none, which the check below handles.
		if (Camera.getNumberOfCameras() > 1){
			
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			     Camera.getCameraInfo(i, info);
			     if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			         try {
			        	 camera = Camera.open(i);
			         }
			         catch (RuntimeException e){
			         }
			     }
			}
		}
		else {
			camera = Camera.open();
		}
        
        // With no camera there is nothing to record with, so the user is told and the activity
        // closes.
        if (camera == null){
        	
        	Toast.makeText(this, getString(R.string.camera_not_available), 
        			Toast.LENGTH_SHORT).show();
        	finish();
        		
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
		
		// The recording is stopped before the camera is released, so the recorder is no longer
		// using the camera when it goes.
		if (recording == true){
			stopRecording();
		}
		// The camera is given back; surfaceCreated opens it again when the surface returns.
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
	
	private boolean startRecording(){
		
		timerText.setText(Integer.toString(maxDuration/1000));
		videoView.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		// MediaRecorder can use the camera only after the preview stops and the camera is unlocked
		// from the app. The setters then follow the order MediaRecorder requires: sources, output
		// format, encoders and size, output file, prepare, start.
		camera.stopPreview();
		
		try {
			
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoSize(640, 480);
			// Tags the output so players rotate it 270 degrees.
			recorder.setOrientationHint(270);
			recorder.setMaxDuration(maxDuration);
			// Named by the current clock in milliseconds, so a clock value of 12345 gives
			// 12345.mp4 in the cache directory, and each take gets a new file.
			outputFile = new File(outputDirPath + String.valueOf(System
					.currentTimeMillis()) + ".mp4");
			recorder.setOutputFile(outputFile.getPath());
			recorder.prepare();
			recorder.start();
			
			recording = true;
			
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	final void stopRecording(){
		
		try {
			recorder.stop();
		}
		catch (RuntimeException e) {
			// Stopped before any frame came: the file is no video, so it goes.
			outputFile.delete();
		}
		// After reset and release, the recorder is set to null and the camera is locked back to
		// the app, so it can be used again, for example by the next startRecording.
		recorder.reset();
		recorder.release();
		recorder = null;
		timerText.setText("--:--");
		recording = false;
		camera.lock();
		camera.stopPreview();
		playButton.setVisibility(View.VISIBLE);
	}

	final boolean isRecording() {
		return recording;
	}

	  @Override
	  public void onDestroy() {
	
		  // The unencrypted take is deleted so it does not outlive the screen. The camera and
		  // timer are released here too in case the surface callbacks and stop paths did not run.
		  if (outputFile != null){
			  File file = new File(outputFile.getPath());
			  if (file.exists()) {
				  file.delete();
			  }
		  }

		  if (camera != null) {
			  camera.unlock();
			  camera.release();
			  camera = null;
		  }
		  
		  if (timer != null) {
			  timer.cancel();
		  }
		  
		  super.onDestroy();
	  }

	// Throws the given throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any throwable, checked or not, leaves here as it
		// is. Callers write throw rethrow(...) only so the compiler sees control end.
		throw (T) thrown;
	}

	/**
	 * Keeps the outer activity so onPostExecute, which runs on the main thread, can close the
	 * dialog, set the flag and finish.
	 */
	public final class EncryptTask extends AsyncTask<String, Void, Void> {
	
		private VideoRecordActivity activity;
		
		public EncryptTask() {
			super();
			activity = VideoRecordActivity.this;
		}
		
		@Override
		protected final Void doInBackground(String... paths){
			return encryptVideo(paths);
		}
		
		@Override
		protected final void onPostExecute(Void result) {
	    	progressDialog.cancel();
	    	SharedPreferences.Editor editor = activity.prefs.edit();
	    	editor.putBoolean("c3", true);
	    	editor.commit();
	    	activity.finish();
		}
		
		private Void encryptVideo(String... paths){
			
		      File file = new File(paths[0]);

		      if (file.exists()){
		    	  
		    	  // The encrypted copy is named after the lower-cased instance name, so each new
		    	  // take overwrites the previous copy at the same path.
		    	  String prefix = PQChat.getInstanceName().toLowerCase();
		    	  String filepath = prefix + ".mp4";
		    	  String fullPath = AppUtils.getStorageFile(AppUtils.authVideoType, filepath).getAbsolutePath();

		          // The buffer is sized from the file length cast to int. A read failure is logged
		          // and leaves the buffer zero-filled.
		          int size = (int) file.length();
		          byte[] bytes = new byte[size];
		          byte[] encData = null;

		          try {
		        	  BufferedInputStream buf = null;
		        	  buf = new BufferedInputStream(new FileInputStream(file.getPath()));
		        	  buf.read(bytes, 0, bytes.length);
		        	  buf.close();
		    
		          } 
		          catch (FileNotFoundException e) {
		        	  e.printStackTrace();
		          } 
		          catch (IOException e) {
		        	  e.printStackTrace();
		          }

		    	  byte[] key = null;

		    	  Object keyStore;
		    	  try {
		    		  // Gets the store object from a static method, then calls the Context
		    		  // overload on it with the activity before asking it for the key bytes.
		    		  keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
		    	  }
		    	  catch (Throwable e) {
		    		  throw rethrow(e.getCause());
		    	  }
		    	  try {
		    		  Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyStore, new Object[]{activity});
		    	  }
		    	  catch (Throwable e) {
		    		  throw rethrow(e.getCause());
		    	  }
		          
		          try {
		        	  try {
		        		  key = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u141d", null).invoke(keyStore, null);
		        	  }
		        	  catch (Throwable e) {
		        		  throw rethrow(e.getCause());
		        	  }
		        	  // If either crypto exception is thrown, encData stays null. Then no
		        	  // encrypted file is written below, but the upload still starts.
		        	  encData = PQChatCrypto.Encrypt(key, bytes);
		          }
		          catch (app.chat.CodecException e) {
		        	  e.printStackTrace();
		          }
		          catch (app.chat.CryptoDataException e) {
		        	  e.printStackTrace();
		          }

		          try {
		        	  if (encData != null) {
		        		  FileOutputStream out = new FileOutputStream(fullPath);
		        		  BufferedOutputStream buf = new BufferedOutputStream(out);
		        		  buf.write(encData);
		        		  buf.flush();
		        		  buf.close();
		        	  }
		        	  
		        	  // The upload gets the plain bytes read from the take. UploadTask encrypts
		        	  // them again with its own loaded nonce.
		        	  new UploadTask(bytes).executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
		        	  		        	  
		          } 
		          catch (Exception e) {
		        	  e.printStackTrace();
		          }

		          // The raw take is deleted whether or not encryption or writing succeeded.
		          file.delete();
		      }
			return null;
		}

	    /**
	     * Asynchronously uploads a user video
	     */
		final class UploadTask extends AsyncTask<Void, Void, Void> {

			/**
			 * Read only by decodeString, which walks it entry by entry.
			 */
			private static final byte[] STRING_TABLE = {15, -63, 21, -46, 25, -24, 25, -25};
			/**
			 * upload masks this with 3. 157 & 3 is 1, which gives a table offset of 1 and a length
			 * and value offset of 0.
			 */
			private static int stringSeed = 157;
			private EncryptTask encryptTask;
			private byte[] videoBytes;

			public UploadTask(byte[] videoData){
		    	
				super();
				videoBytes = videoData;
				encryptTask = EncryptTask.this;
			}
		    
			@Override
			protected final Void doInBackground(Void... args) {
				return upload();
			}
			
			@Override
			protected final void onPostExecute(Void result) {
			}
		    
			/**
			 * Builds the query from stored values and a digest, then sends the encrypted bytes in
			 * a PUT request and parses the reply. Each step logs its failure and leaves its result
			 * null, and later steps check for that null before using it.
			 */
			private Void upload() {
		        
				String query = " ";
	    	  	Object keyStore;
	    	  	try {
	    	  		keyStore = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
	    	  	}
	    	  	catch (Throwable e) {
	    	  		throw rethrow(e.getCause());
	    	  	}

	    	  	Context ctx = PQChat.getContext();
	    	  	try {
	    	  		// The store is initialised with the application context, because this task is
	    	  		// not tied to the activity.
	    	  		Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(keyStore, new Object[]{ctx});
	    	  	}
	    	  	catch (Throwable e) {
	    	  		throw rethrow(e.getCause());
	    	  	}

	    	  	String salt = AppUtils.loadSaltedString();
	    	  	String host = null;
	    	  	String key = null;
			  
	    	  	try {
	    	  		// The host is read from encrypted preferences under a decoded key name. Any
	    	  		// failure leaves it null.
	    	  		host = AppUtils.loadEncryptedPref(decodeString(0, 0, 0).intern());
	    	  	} 
	    	  	catch (app.chat.CodecException e) {
	    	  		e.printStackTrace();
	    	  	} 
	    	  	catch (app.chat.CryptoAuthException e) {
	    	  		e.printStackTrace();
	    	  	} 
	    	  	catch (app.chat.ReadException e) {
	    	  		e.printStackTrace();
	    	  	}

	    	  	byte[] nonce = null;
	    	  	byte[] encData = null;

	    	  	try {
	    	  		try {
	    	  			int tableOffset = stringSeed & 3;
	    	  			int offset = tableOffset - 1;
	    	  			key = decodeString(tableOffset, offset, offset).intern(); 
	    	  			nonce = AppUtils.loadEncryptedBytes(key);
	    	  		} 
	    	  		catch (app.chat.CryptoAuthException e) {
	    	  			e.printStackTrace();
	    	  		} 
	    	  		catch (app.chat.ReadException e) {
	    	  			e.printStackTrace();
	    	  		}

	    	  		// Without a nonce, encData stays null.
	    	  		if (nonce != null) {
	    	  			encData = PQChatCrypto.SaltedEncrypt (nonce, videoBytes);
	    	  		}

	    	  		// The digest is taken over the plain video bytes, not the encrypted body. It
	    	  		// is Base64-encoded without line breaks so it fits on one query line.
	    	  		MessageDigest inst = MessageDigest.getInstance("SHA-256");
	    	  		byte[] digest = inst.digest(videoBytes);
	    	  		String callHash = Base64.encodeToString(digest, Base64.NO_WRAP);
	    	  		byte[] srlNonce;
	    	  		try {
	    	  			srlNonce = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02ce", null).invoke(keyStore, null);
	    	  		}
	    	  		catch (Throwable e) {
	    	  			throw rethrow(e.getCause());
	    	  		}
	    	  		
	    	  		// The query combines the store's nonce, the salt, the digest and the host.
	    	  		query = PQChatCrypto.buildBiometricPutQuery(srlNonce, salt, callHash, host);

	    	  	} 
	    	  	catch (app.chat.CodecException e) {
	    	  		e.printStackTrace();
	    	  	} 
	    	  	catch (app.chat.CryptoDataException e) {
	    	  		e.printStackTrace();
	    	  	} 
	    	  	catch (NoSuchAlgorithmException e) {
	    	  		e.printStackTrace();
	    	  	}
	    	  			    		  
			    // query starts as a single space, so this always holds even when building the query
			    // failed.
			    if (query != null) {
			    	
			    	String resp = null;
			    	JSONObject json = null;
	
			    	try {
	
			    		DefaultHttpClient client = new DefaultHttpClient();
		
			    		// The query is appended after a question mark, and the request body is the
			    		// encrypted bytes wrapped as a byte array entity.
			    		HttpPut req = new HttpPut(AppUtils.authVideoUrl + "?" + query);

			    		req.addHeader ("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			    		req.addHeader ("Accept-Charset", "UTF-8");

			    		MultipartBody mpb =  new MultipartBody();
			    		mpb.index = 2;
			    		
			    		ByteArrayEntity byteArrayEntity = new ByteArrayEntity(encData);
			    		req.setEntity(byteArrayEntity);
		
			    		HttpResponse httpResponse = client.execute(req);
			    		HttpEntity entity = httpResponse.getEntity();
		 
			    		if (entity != null) {
			    			// EntityUtils reads the whole response body into a String. Any failure
			    			// in the request is logged, leaving resp null.
			    			resp = EntityUtils.toString(entity);
			    		}
			    			
			    	} 
			    	catch (Exception e) {
			    		e.printStackTrace();
			    	}
	
			    	if (resp != null) {
			    			
			    		try {
			    				
			    			json = new JSONObject(resp);
			    		}
			    		catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    		catch (Error e){
			    			
			    		}
			    	}
			    	
			    	// The reply is expected to be a JSON object with an integer httpStatus field.
			    	// A missing field is logged.
			    	if (json != null) {
			    		try {
			    			json.getInt("httpStatus");
			    		} 
			    		catch (JSONException e) {
			    			e.printStackTrace();
			    		}
			    	}
			    }
	    	  return null;
			}

			// Builds a string from the encoded byte table
			private static String decodeString(int tableOffset, int lengthOffset, int valueOffset) {
				// The output has 3 - 2 * lengthOffset bytes. The first byte is 98 - 3 *
				// valueOffset, and each later byte is the previous one minus the next table entry
				// minus 24. Table reading starts at 6 - 2 * tableOffset.
				int index = 0;
				int pos = 6 - tableOffset * 2;
				int length = 3 - lengthOffset * 2;
				byte[] table = STRING_TABLE;
				int value = 98 - valueOffset * 3;
				byte[] out = new byte[length];
				while (true) {
					out[index++] = (byte) value;
					if (index == length) {
						// This String constructor sets each char's high byte to 0 and its low byte
						// to the output byte.
						return new String(out, 0);
					}
					byte b = table[pos];
					pos++;
					value = value - b - 24;
				}
			}
	    }
	 }
	}
