/*
 * Captures chat media and sends it. Camera and video intents and audio recording write to files
 * named by the current time, and outputPath records where each file lands. Inner AsyncTasks turn a
 * source file into a stored copy, upload it with MediaStoreClient, then on the UI thread enqueue a
 * chat message through XmppManager and report to the Listener. The tasks share the outer context,
 * key, listener and tempPath. Each task only enqueues a message when key or the task's own paths
 * array is set. Recording state is shared by startAudioRecording, stopRecordingLater and
 * releaseMedia: recorder, handler, ticker and the recording flag.
 */
package app.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.TextView;

import com.vallerio.pqchat.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

/**
 * Helper class for media capture
 * 
 */
@SuppressLint("InlinedApi")
public final class MediaCapture
{
	/**
	 * Callback for capture media completed
	 * 
	 */
	public interface Listener
	{
		/**
		 * Called by SendTask after its message step, whether or not a message was enqueued.
		 */
		void onFileSent(CacheEntry media);

		/**
		 * Called by ImageTask on success, and also on failure with mediaType set to -1.
		 */
		void onImageDone(CacheEntry media);

		/**
		 * Called by VideoTask after its message step, even when the source file was missing.
		 */
		void onVideoReady(CacheEntry media);

		/**
		 * Called by UploadTask once the dialog is dismissed and any message is stored.
		 */
		void onUploadDone(CacheEntry media);

		void onError(int code, String error);

		/** Upload progress of the item with this id (bytes sent); optional. */
		default void showProgress(int progress, String id)
		{
		}
	}

	/**
	 * Carries the source path from UploadTask's background step to its onPostExecute.
	 */
	final class UploadResult
	{
		private String label = null;
		String localPath = null;
	}

	public final class VideoTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Reference to the enclosing instance, captured when the task is built.
		 */
		final MediaCapture mediaCapture = MediaCapture.this;
		CacheEntry media;
		/**
		 * Passed to the upload and, for one-to-one messages, to storeAndEnqueueMessage.
		 */
		private byte[] storageKey = null;
		/**
		 * Built in doInBackground around this task and handed to the upload for progress.
		 */
		private ProgressListener callback;
		/**
		 * Group path list set by the group constructor; distinct from the varargs passed to
		 * execute.
		 */
		private String[] paths = null;

		/**
		 * Forwards to the private constructor, which sets only the media entry.
		 */
		public VideoTask(CacheEntry media, byte marker)
		{
			this(media);
		}

		public VideoTask(CacheEntry media, byte[] storageKey, byte marker)
		{
			this(media, storageKey);
		}

		public VideoTask(CacheEntry media, String[] paths, byte marker)
		{
			this(media, paths);
		}

		private VideoTask(CacheEntry media)
		{
			this.media = media;
		}

		private VideoTask(CacheEntry media, byte[] storageKey)
		{
			this.media = media;
			this.storageKey = storageKey;
		}

		private VideoTask(CacheEntry media, String[] paths)
		{
			this.media = media;
			this.paths = paths;
		}

		/**
		 * paths[0] is the captured video. If that file does not exist, nothing is stored or
		 * uploaded, but onPostExecute still runs and notifies the listener.
		 */
		@Override
		protected Void doInBackground(String... paths)
		{
			callback = new VideoProgressListener(this);
			if (new File(paths[0]).exists())
			{
				// The thumbnail path is derived from serverId, so it pairs with the stored video
				// of the same id.
				String cachePath = AppUtils.getStorageFile(AppUtils.videoType, media.serverId + ".thumb")
						.getAbsolutePath();
				Bitmap prev = ThumbnailUtils.createVideoThumbnail(paths[0],
						MediaStore.Video.Thumbnails.MINI_KIND);
				Bitmap bmp = null;
				// The scale factor is the larger of the two ratios, so the shorter side becomes
				// 150 and the longer side exceeds it; a 320x240 frame gives r = 0.625 and a
				// 200x150 thumbnail. A video that gives no frame goes without one.
				if (prev != null)
				{
					float h = 150f / prev.getHeight();
					float w = 150f / prev.getWidth();
					float r = h < w ? w : h;
					bmp = Bitmap.createScaledBitmap(prev, (int) (prev.getWidth() * r),
							(int) (prev.getHeight() * r), false);
				}
				// The video is copied into storage under media.serverId before the upload and the
				// thumbnail is written, both keyed by the same serverId.
				AppUtils.moveEncryptedFile(media.serverId, paths[0], false);
				// The thumbnail is written only when a frame was decoded, so a missing frame
				// leaves no .thumb file.
				if (bmp != null)
					AppUtils.saveEncryptedJpeg(cachePath, bmp);
				// The upload reads from paths[0] after the move call, with the task's storageKey
				// and group paths.
				MediaStoreClient.getInstance().upload(media.user, media.serverId, paths[0],
						storageKey, this.paths, callback);
				// Recycled only after saveEncryptedJpeg has finished with the bitmap.
				if (bmp != null)
					bmp.recycle();
			}
			return null;
		}

		/**
		 * Runs on the UI thread, so the message store, the entry update and the listener call
		 * happen there.
		 */
		@Override
		protected void onPostExecute(Void none)
		{
			if (key != null || paths != null)
			{
				// status is 1 when connected at send time, else 0, and is stored on the entry
				// only when ids come back.
				int status = XmppManager.isNetworkAvailable() ? 1 : 0;
				String label = "";
				// media.mediaType selects the label: 1 audio, 2 image, 3 video, 5 file; any other
				// value leaves it empty.
				switch (media.mediaType)
				{
					case 1:
						label = context.getString(R.string.audio);
						break;
					case 2:
						label = context.getString(R.string.image);
						break;
					case 3:
						label = context.getString(R.string.video);
						break;
					case 5:
						label = context.getString(R.string.file);
						break;
				}

				ByteUtil ids = null;
				// With no groupId, the user and storage key go out; with a groupId, the groupId and path
				// list do.
				if (media.groupId == null)
					ids = XmppManager.getInstance().storeAndEnqueueMessage(context,
							media.user, label, media.serverId, media.mediaType, storageKey, status,
							media.expiry);
				else
					ids = XmppManager.getInstance().storeAndEnqueueGroupMessage(context,
							media.groupId, label, media.serverId, media.mediaType, paths, status,
							media.expiry);
				// With null ids, the entry keeps its old rowId, timeId and status, but the
				// listener is still called.
				if (ids != null)
				{
					media.rowId = ids.id;
					media.timeId = ids.timeId;
					media.status = status;
				}
			}
			// listener is read from the outer instance when the task finishes, not when it
			// started.
			if (listener != null)
				listener.onVideoReady(media);
		}
	}

	public final class ImageTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * When true, the source file is deleted after a successful encode, upload and save.
		 */
		private boolean deleteSource = false;
		private ImageProgressListener callback;
		final MediaCapture mediaCapture = MediaCapture.this;
		CacheEntry media;
		private String[] paths = null;
		private byte[] storageKey;

		public ImageTask(boolean deleteSource, CacheEntry media, byte marker)
		{
			this(deleteSource, media);
		}

		public ImageTask(boolean deleteSource, CacheEntry media, byte[] storageKey, byte marker)
		{
			this(deleteSource, media, storageKey);
		}

		public ImageTask(boolean deleteSource, CacheEntry media, String[] paths, byte marker)
		{
			this(deleteSource, media, paths);
		}

		private ImageTask(boolean deleteSource, CacheEntry media)
		{
			this.deleteSource = deleteSource;
			this.media = media;
		}

		private ImageTask(boolean deleteSource, CacheEntry media, byte[] storageKey)
		{
			this.deleteSource = deleteSource;
			this.media = media;
			this.storageKey = storageKey;
		}

		/**
		 * Both paths are set in doInBackground from serverId; the thumbnail is the cache path plus
		 * ".thumb".
		 */
		private String cachePath;
		private String thumbPath;

		private ImageTask(boolean deleteSource, CacheEntry media, String[] paths)
		{
			this.deleteSource = deleteSource;
			this.media = media;
			this.paths = paths;
		}

		/**
		 * Gets a bitmap from a link or a local file and rotates a local file upright from EXIF. It
		 * then uploads a 2048-bounded JPEG, saves it and a 150-bounded thumbnail, and returns
		 * whether any bitmap was decoded.
		 */
		@Override
		protected Boolean doInBackground(String... paths)
		{
			String path = paths[0];
			Bitmap buffer = null;
			// Any path containing "http" is cut to start at that text and, when that is a link,
			// fetched; the decoded bitmap then skips the local file and EXIF branch below. A path
			// that is no link stays a local file.
			if (path.contains("http"))
			{
				URL url = null;
				try
				{
					url = new URL(path.substring(path.indexOf("http"), path.length()));
				}
				catch (MalformedURLException e1)
				{
					e1.printStackTrace();
				}
				HttpURLConnection con = null;
				try
				{
					if (url != null)
						con = (HttpURLConnection) url.openConnection();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				if (con != null)
				{
					con.setDoInput(true);
					try
					{
						con.connect();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
					InputStream in = null;
					try
					{
						in = con.getInputStream();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
					buffer = BitmapFactory.decodeStream(in);
				}
			}

			// Built here on the worker thread, but it is not passed to the upload below.
			callback = new ImageProgressListener(this);
			String localName = String.valueOf(media.serverId);
			cachePath = AppUtils.getStorageFile(AppUtils.imageType, localName).getAbsolutePath();
			thumbPath = cachePath + ".thumb";

			// Default options decode the whole image at full size; no sampling is applied.
			BitmapFactory.Options options = new BitmapFactory.Options();

			// Starts at "1" so a bitmap fetched from a link is never rotated.
			String orientation = "1";
			File actual = new File(path);
			if (buffer == null && actual.exists())
			{
				try
				{
					orientation = new ExifInterface(actual.getAbsolutePath())
							.getAttribute(ExifInterface.TAG_ORIENTATION);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// images without an orientation tag are treated as upright
				if (orientation == null)
					orientation = "1";
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(actual);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (fis != null)
				{
					buffer = BitmapFactory.decodeStream(fis, null, options);
					// Checks use contains on the tag text: 3 turns 180, 8 turns 270 and 6 turns
					// 90. Any other value without a "1" keeps an identity matrix, which still
					// yields a copied bitmap.
					if (!orientation.contains("1"))
					{
						Matrix matrix = new Matrix();
						if (orientation.contains("3"))
							matrix.postRotate(180);
						else if (orientation.contains("8"))
							matrix.postRotate(270);
						else if (orientation.contains("6"))
							matrix.postRotate(90);

						buffer = Bitmap.createBitmap(buffer, 0, 0, buffer.getWidth(),
								buffer.getHeight(), matrix, true); // rotating bitmap
					}
				}
			}

			if (buffer != null)
			{
				// r is the smaller ratio, so the longer side becomes 2048. For 4000x3000, w=0.512
				// and h=0.683, so r=0.512 and the result is 2048x1536. A 1024x768 image gives r=2
				// and is scaled up to the same size.
				float h = 2048f / buffer.getHeight();
				float w = 2048f / buffer.getWidth();
				float r = h > w ? w : h;
				Bitmap bmp2 = Bitmap.createScaledBitmap(buffer, (int) (buffer.getWidth() * r),
						(int) (buffer.getHeight() * r), false);

				// The temp file sits directly in the storage root under serverId, so two tasks
				// with one serverId share it.
				File temp = new File(AppUtils.getStoragePath() + File.separator + media.serverId + "_temp");

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// JPEG quality 50 is what gets uploaded; the cached copy below is written by
				// saveEncryptedJpeg.
				bmp2.compress(Bitmap.CompressFormat.JPEG, 50, stream);
				byte[] imageInByte = stream.toByteArray();

				BufferedOutputStream bos = null;
				try
				{
					bos = new BufferedOutputStream(new FileOutputStream(temp));
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}

				if (bos != null)
				{
					try
					{
						bos.write(imageInByte);
						bos.flush();
						bos.close();
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}

				// The upload uses the outer key rather than this task's storageKey, with no
				// progress callback. The temp file is erased right after the upload returns.
				MediaStoreClient.getInstance().upload(media.user, media.serverId, temp.getAbsolutePath(),
						key, this.paths, callback);
				AppUtils.eraseFile(temp);

				AppUtils.saveEncryptedJpeg(cachePath, bmp2);

				// Same min-ratio rule bounded at 150: a 4000x3000 source gives r3=0.0375 and a
				// 150x112 thumbnail.
				float h3 = 150f / buffer.getHeight();
				float w3 = 150f / buffer.getWidth();
				float r3 = h3 > w3 ? w3 : h3;
				Bitmap bmp = Bitmap.createScaledBitmap(buffer, (int) (buffer.getWidth() * r3),
						(int) (buffer.getHeight() * r3), false);

				AppUtils.saveEncryptedJpeg(thumbPath, bmp);

				// Each of the three bitmaps is recycled only after every save and upload that
				// reads it.
				buffer.recycle();
				bmp.recycle();
				bmp2.recycle();
				if (deleteSource && actual.exists())
					actual.delete();
				// true means a bitmap was decoded; it does not depend on the temp write or the
				// upload succeeding.
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// Only a decoded bitmap leads to a message.
			if (success)
			{
				// Same gate as the other tasks: the outer key or this task's group paths.
				if (key != null || paths != null)
				{
					int status = XmppManager.isNetworkAvailable() ? 1 : 0;
					String label = "";
					switch (media.mediaType)
					{
						case 1:
							label = context.getString(R.string.audio);
							break;
						case 2:
							label = context.getString(R.string.image);
							break;
						case 3:
							label = context.getString(R.string.video);
							break;
						case 5:
							label = context.getString(R.string.file);
							break;
					}

					ByteUtil ids = null;
					if (media.groupId == null)
						ids = XmppManager.getInstance().storeAndEnqueueMessage(context,
								media.user, label, media.serverId, media.mediaType, storageKey, status,
								media.expiry);
					else
						ids = XmppManager.getInstance().storeAndEnqueueGroupMessage(context,
								media.groupId, label, media.serverId, media.mediaType, paths, status,
								media.expiry);
					if (ids != null)
					{
						media.rowId = ids.id;
						media.timeId = ids.timeId;
						media.status = status;
					}
				}
				if (listener != null)
					listener.onImageDone(media);
			}
			else if (listener != null)
			{
				// A mediaType of -1 tells the listener that no bitmap could be decoded.
				media.mediaType = -1;
				listener.onImageDone(media);
			}
		}
	}

	/**
	 * Reads an audio file on a worker thread, writes the bytes produced from it to tempPath, then
	 * plays tempPath on the UI thread.
	 */
	public final class AudioPlayTask extends AsyncTask<String, Void, Void>
	{
		private AudioPlayTask()
		{
		}

		public AudioPlayTask(byte marker)
		{
			this();
		}

		@Override
		protected Void doInBackground(String... paths)
		{
			// The buffer is sized from the file length and filled by one read call. If the file
			// cannot be opened, the buffer stays all zeros.
			File src = new File(paths[0]);
			byte[] bytes = new byte[(int) src.length()];
			BufferedInputStream bis = null;
			try
			{
				bis = new BufferedInputStream(new FileInputStream(src));
				bis.read(bytes, 0, bytes.length);
				bis.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			byte[] decryptData;
			// The file bytes go to a static method loaded by reflection, and its result is what is
			// written below. Any failure is rethrown unchecked as its cause.
			try
			{decryptData = (byte[])Loader.loadClass("x.\u1d69").getMethod("\u02cb",new Class[]{bytes.getClass()}).invoke(null,new Object[]{bytes});
			}catch(Throwable e){throw rethrow(e.getCause());}
			BufferedOutputStream bos = null;
			try
			{
				// tempPath is the one shared temp voice file, so a newer play overwrites it;
				// deleteTempVoice removes it.
				bos = new BufferedOutputStream(new FileOutputStream(tempPath));
			}
			catch (FileNotFoundException e2)
			{
				e2.printStackTrace();
			}
			if (bos != null)
			{
				try
				{
					bos.write(decryptData);
					bos.flush();
					bos.close();
				}
				catch (IOException | NullPointerException ex)
				{
				}
			}
			return null;
		}

		/**
		 * Any earlier player is reset and released first, so only one clip plays at a time.
		 * prepare() is synchronous here on the UI thread. An IOException leaves the new player set
		 * but not started.
		 */
		@Override
		protected void onPostExecute(Void none)
		{
			if (player != null)
			{
				player.reset();
				player.release();
				player = null;
			}
			player = new MediaPlayer();
			try
			{
				player.setDataSource(tempPath);
				player.prepare();
				player.start();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Uploads an audio file with the outer key and this task's paths, then moves it into storage
	 * and sends the message.
	 */
	public final class SendTask extends AsyncTask<String, Void, Void>
	{
		private CacheEntry media;
		private String[] paths;

		public SendTask(CacheEntry media, String[] paths)
		{
			this.media = media;
			this.paths = paths;
		}

		@Override
		protected Void doInBackground(String... paths)
		{
			// Upload comes first because the move that follows takes the file away from paths[0].
			// No progress callback is given.
			MediaStoreClient.getInstance().upload(media.user, media.serverId, paths[0], key,
					this.paths, null);
			AppUtils.moveAudioToStorage(media.serverId, paths[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void none)
		{
			// The one-to-one branch sends the outer key; the group branch sends this task's paths.
			if (key != null || paths != null)
			{
				int status = XmppManager.isNetworkAvailable() ? 1 : 0;
				String label = "";
				switch (media.mediaType)
				{
					case 1:
						label = context.getString(R.string.audio);
						break;
					case 2:
						label = context.getString(R.string.image);
						break;
					case 3:
						label = context.getString(R.string.video);
						break;
					case 5:
						label = context.getString(R.string.file);
						break;
				}
				ByteUtil ids = null;
				if (media.groupId == null)
					ids = XmppManager.getInstance().storeAndEnqueueMessage(context,
							media.user, label, media.serverId, media.mediaType, key, status, media.expiry);
				else
					ids = XmppManager.getInstance().storeAndEnqueueGroupMessage(context,
							media.groupId, label, media.serverId, media.mediaType, paths, status, media.expiry);
				if (ids != null)
				{
					media.rowId = ids.id;
					media.timeId = ids.timeId;
					media.status = status;
				}
			}
			if (listener != null)
				listener.onFileSent(media);
		}
	}

	/**
	 * Uploads a general file with a progress dialog, copies it into storage, and sends a
	 * one-to-one message. The dialog, upload and message all depend on the outer key being set.
	 */
	public final class UploadTask extends AsyncTask<String, Integer, UploadResult>
	{
		private CacheEntry media;
		private byte[] storageKey = null;
		ProgressDialog progressDialog = null;
		/**
		 * Only the storageKey constructor creates it, so tasks built any other way upload without
		 * progress.
		 */
		private ProgressForwarder progressListener = null;
		private String[] paths = null;

		public UploadTask(CacheEntry media, byte marker)
		{
			this(media);
		}

		public UploadTask(CacheEntry media, String[] paths, byte marker)
		{
			this(media, paths);
		}

		private UploadTask(CacheEntry media)
		{
			this.media = media;
		}

		/**
		 * Public, unlike the other two-argument constructors, and the one that wires the
		 * ProgressForwarder to this task and serverId.
		 */
		public UploadTask(CacheEntry media, byte[] storageKey)
		{
			this.media = media;
			this.storageKey = storageKey;
			progressListener = new ProgressForwarder(this, MediaCapture.this, media.serverId);
		}

		private UploadTask(CacheEntry media, String[] paths)
		{
			this.media = media;
			this.paths = paths;
		}

		/**
		 * The non-cancelable dialog blocks the screen until onPostExecute dismisses it. Its bar
		 * uses ProgressDialog's default maximum of 100.
		 */
		@Override
		protected void onPreExecute()
		{
			if (key != null)
			{
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getString(R.string.uploading_in_progress));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		/** For ProgressForwarder, which runs outside the task. */
		final void publishProgress(int progress)
		{
			// Boxes the value into AsyncTask's varargs, so it reaches onProgressUpdate on the UI
			// thread.
			super.publishProgress(progress);
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Guarded by key like onPreExecute, because the dialog only exists when key was set
			// then.
			if (key != null)
				progressDialog.setProgress(progress[0]);
		}

		@Override
		protected UploadResult doInBackground(String... paths)
		{
			UploadResult result = new UploadResult();
			result.localPath = paths[0];
			// The upload happens only with a key, but the copy into storage under serverId happens
			// in every case.
			if (key != null)
			{
				MediaStoreClient.getInstance().upload(media.user, media.serverId, paths[0],
						storageKey, this.paths, progressListener);
			}
			AppUtils.copyOtherToStorage(media.serverId, paths[0]);
			return result;
		}

		@Override
		protected void onPostExecute(UploadResult result)
		{
			// Unlike the other tasks, this always uses storeAndEnqueueMessage with the outer key;
			// groupId and paths are not consulted.
			if (key != null)
			{
				progressDialog.dismiss();
				int status = XmppManager.isNetworkAvailable() ? 1 : 0;
				String label = "";
				switch (media.mediaType)
				{
					case 1:
						label = context.getString(R.string.audio);
						break;
					case 2:
						label = context.getString(R.string.image);
						break;
					case 3:
						label = context.getString(R.string.video);
						break;
					case 5:
						label = context.getString(R.string.file);
						break;
				}

				ByteUtil ids = XmppManager.getInstance().storeAndEnqueueMessage(context,
						media.user, label, media.serverId, media.mediaType, key, status, media.expiry);
				media.rowId = ids.id;
				media.timeId = ids.timeId;
				media.status = status;
			}
			if (listener != null)
				listener.onUploadDone(media);
		}
	}

	public Context context;
	/**
	 * Fixed temp voice file shared by AudioPlayTask and deleteTempVoice.
	 */
	String tempPath;
	/**
	 * Created by the constructor on its thread, and used to schedule the recording ticker.
	 */
	Handler handler;
	MediaRecorder recorder = null;
	MediaPlayer player = null;
	/**
	 * Set by startAudioRecording; stopRecordingLater acts only while it is true.
	 */
	boolean recording = false;
	/**
	 * Last file chosen by createPhotoIntent, createVideoIntent or startAudioRecording. Each call
	 * replaces it.
	 */
	public String outputPath;
	public Listener listener;
	/**
	 * Outer key shared by the tasks, both as the message gate and as the key passed to uploads and
	 * sends.
	 */
	public byte[] key = null;
	RecordingTicker ticker = new RecordingTicker(this);
	public TextView statusView;
	/**
	 * Both counters are reset to zero at each recording start.
	 */
	int elapsedSeconds = 0;
	int ticks = 0;

	/**
	 * Must run on a thread with a Looper, since new Handler() binds to the calling thread.
	 */
	public MediaCapture(Context context)
	{
		this.context = context;
		tempPath = AppUtils.getStorageFile(AppUtils.audioType, "tempVoice").getAbsolutePath();
		handler = new Handler();
	}

	/**
	 * Create an intent for take photo using camera
	 * 
	 * @return The intent
	 */
	public Intent createPhotoIntent()
	{
		// The output file is named by the current time in milliseconds.
		Calendar cal = Calendar.getInstance();
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory()).append(File.separator);
		// Appends a directory name returned by a reflectively loaded class; failures are rethrown
		// unchecked as their cause.
		try
		{sb.append((String)Loader.loadClass("x.\uff2a").getMethod("\u1fbe").invoke(Loader.loadClass("x.\uff2a").getMethod("\u02ca").invoke(null)));
		}catch(Throwable e){throw rethrow(e.getCause());}
		String path = sb.toString();

		File directory = new File(path);
		if (!directory.exists())
			directory.mkdirs();
		File output = new File(path, String.valueOf(cal.getTimeInMillis()));
		// Recorded so the caller can find the photo after the camera returns, since the intent
		// only carries a file Uri.
		outputPath = output.getAbsolutePath();
		Uri outputFileUri = Uri.fromFile(output);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		return intent;
	}

	/**
	 * Create an intent for take video using camera
	 * 
	 * @return The intent
	 */
	public Intent createVideoIntent()
	{
		Calendar cal = Calendar.getInstance();

		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory()).append(File.separator);
		try
		{sb.append((String)Loader.loadClass("x.\uff2a").getMethod("\u1fbe").invoke(Loader.loadClass("x.\uff2a").getMethod("\u02ca").invoke(null)));
		}catch(Throwable e){throw rethrow(e.getCause());}
		String path = sb.toString();

		File directory = new File(path);
		if (!directory.exists())
			directory.mkdirs();
		File output = new File(path, String.valueOf(cal.getTimeInMillis()));
		outputPath = output.getAbsolutePath();
		Uri outputFileUri = Uri.fromFile(output);
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// EXTRA_DURATION_LIMIT is in seconds, so capture stops after 10 seconds.
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		return intent;
	}

	/**
	 * Returns the DATA column of the first row the resolver gives for the Uri.
	 */
	public static String getDataPath(ProfileActivity context, Uri uri)
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(colIndex);
	}

	/**
	 * Tries the DATA column first and falls back to the Uri's own path when there is no cursor or
	 * the column is null. A null Uri returns null.
	 */
	public static String getPathOrUri(Uri uri, Activity activity)
	{
		if (uri == null)
			return null;
		String[] projection = { MediaStore.Images.Media.DATA };

		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
		String path = null;
		if (cursor != null)
		{
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}

		if (path != null)
		{
			return path;
		}
		else
		{
			return uri.getPath();
		}
	}

	/**
	 * Start audio recording
	 */
	public void startAudioRecording()
	{
		if (!recording)
		{
			recording = true;
			Calendar cal = Calendar.getInstance();
			StringBuilder sb = new StringBuilder();
			sb.append(Environment.getExternalStorageDirectory()).append(File.separator);
			try
			{sb.append((String)Loader.loadClass("x.\uff2a").getMethod("\u1fbe").invoke(Loader.loadClass("x.\uff2a").getMethod("\u02ca").invoke(null)));
			}catch(Throwable e){throw rethrow(e.getCause());}
			String path = sb.toString();
			File directory = new File(path);
			// mkdirs is called unconditionally; it leaves an existing directory as it is.
			directory.mkdirs();
			File output = new File(path, String.valueOf(cal.getTimeInMillis()));
			outputPath = output.getAbsolutePath();
			elapsedSeconds = 0;
			ticks = 0;

			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Mono AAC at 8 kHz and 16 kbit/s, in an MPEG-4 container.
			recorder.setAudioSamplingRate(8000);
			recorder.setAudioEncodingBitRate(16000);
			recorder.setAudioChannels(1);
			recorder.setOutputFile(outputPath);
			try
			{
				recorder.prepare();
				try
				{
					recorder.start();
				}
				catch (IllegalStateException e)
				{
				}
				// ticker is scheduled 100 ms after start; releaseMedia removes it before
				// stopping the recorder.
				handler.postDelayed(ticker, 100);
			}
			catch (IOException e)
			{
				// On prepare failure the recorder is cleared, so releaseMedia skips stopping it
				// and the ticker is never scheduled.
				recorder = null;
			}
		}
	}

	/**
	 * Stops the current recording after a short delay
	 */
	public void stopRecordingLater(boolean cancel, CacheEntry user, String[] paths)
	{
		// Stops 500 ms later through a Handler on the calling thread; nothing happens when not
		// recording.
		if (recording)
		{
			new Handler().postDelayed(new StopRecordingTask(this, cancel, user, paths), 500);
		}
	}

	/**
	 * Releasing media resources for the current instance
	 */
	public void releaseMedia()
	{
		// The ticker is removed before the recorder is stopped, so it cannot fire against a
		// released recorder.
		handler.removeCallbacks(ticker);
		if (recorder != null)
		{
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		if (player != null)
		{
			player.reset();
			player.release();
			player = null;
		}
	}

	/**
	 * The player is released before its source file is deleted.
	 */
	public void deleteTempVoice()
	{
		if (player != null)
		{
			player.reset();
			player.release();
			player = null;
		}
		File file = new File(tempPath);
		if (file.exists())
			file.delete();
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
