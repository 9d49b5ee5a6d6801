/*
 * onCreate reads the extras, rejects a file name that is not a bare name, and starts DecryptTask
 * on the thread pool. The task reads the stored file, decrypts it by one of two routes, and writes
 * the plain video to the cache directory. onPostExecute then either plays that file or shows a
 * failure toast. plainFile links the task to onDestroy, which erases the plain copy. The approve
 * and reject buttons finish the activity after updating the buddy.
 */
package app.chat;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays a video kept encrypted on the device: file "d1" of the chat videos, or, when "buddyLogin"
 * is given, that user's verification video ("c2" is its authentication ID). A buddy's video can
 * then be accepted or declined, which sets the buddy's verification badge.
 */
public class MediaActivity extends SecureActivity {
    private VideoView videoView;
    private View playButton;
    private View loadingView;
    private String buddyLogin;
    /**
     * Set only in onPostExecute; null means the activity holds no plain copy to erase.
     */
    private File plainFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media);
        String name = getIntent().getStringExtra("d1");
        String description = getIntent().getStringExtra("c2");
        // Any non-null login selects the verification-video route in DecryptTask, even the user's
        // own.
        buddyLogin = getIntent().getStringExtra("buddyLogin");
        if (description != null) {
            ((TextView) findViewById(R.id.auth_id)).setText(description);
        }
        videoView = (VideoView) findViewById(R.id.video_surface);
        playButton = findViewById(R.id.play_control);
        loadingView = findViewById(R.id.loading);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playButton.setVisibility(View.VISIBLE);
            }
        });
        // Accept and decline are offered only for someone else's video; the comparison with the
        // app's instance name ignores case.
        if (buddyLogin != null && !buddyLogin.equalsIgnoreCase(PQChat.getInstanceName())) {
            findViewById(R.id.approve_layout).setVisibility(View.VISIBLE);
        }
        // The name must be a bare file name: null, empty, or "../a.mp4" (whose getName is "a.mp4")
        // closes the activity before any file is read.
        if (name == null || new File(name).getName().length() == 0 || !new File(name).getName().equals(name)) {
            finish();
            return;
        }
        new DecryptTask(buddyLogin != null, name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onClick(View v) {
        // Ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.play_control:
                playButton.setVisibility(View.GONE);
                videoView.start();
                break;
            case R.id.approve:
                approve(1);
                break;
            case R.id.reject:
                approve(2);
                break;
        }
    }

    /** 1 marks the buddy's video as matching the buddy (green badge), 2 as not (red badge). */
    private void approve(int value) {
        Contact buddy = ContactLookup.findContact(buddyLogin);
        // The badge in memory changes only when the stored value was written; the activity
        // finishes either way.
        if (buddy != null && AppUtils.markBioApproved(this, buddy.rowId, value)) {
            buddy.sequence = value;
            ContactLookup.notifyChanged();
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Playback stops before the file it reads is erased.
        videoView.stopPlayback();
        if (plainFile != null) {
            AppUtils.eraseFile(plainFile);
        }
        super.onDestroy();
    }

    /** Decrypts the video into a private cache file, which plays and is erased on leaving. */
    final class DecryptTask extends AsyncTask<Void, Void, File> {
        private final boolean authVideo;
        private final String name;

        DecryptTask(boolean authVideo, String name) {
            this.authVideo = authVideo;
            this.name = name;
        }

        @Override
        protected final File doInBackground(Void... params) {
            // Verification and chat videos live under different storage types; a missing file
            // gives null and so the failure toast.
            File source = AppUtils.getStorageFile(authVideo ? AppUtils.authVideoType : AppUtils.videoType, name);
            if (source == null || !source.exists()) {
                return null;
            }
            byte[] plain = null;
            try {
                // The buffer is sized to the file; the loop reads until it is full or read returns
                // nothing more.
                byte[] data = new byte[(int) source.length()];
                FileInputStream in = new FileInputStream(source);
                try {
                    int off = 0, n;
                    while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                        off += n;
                    }
                } finally {
                    in.close();
                }
                if (authVideo) {
                    // Verification videos are encrypted to the account key (VideoRecordActivity,
                    // Contact's download).
                    x.ᑊ keyStore = x.ᑊ.ˊ();
                    keyStore.ˊ(MediaActivity.this);
                    byte[] key = keyStore.ʼ();
                    // A null key skips decryption, giving null.
                    plain = key == null ? null : PQChatCrypto.Decrypt(key, data);
                } else {
                    plain = x.ᵩ.ˋ(data);
                }
                // A null result from either route ends the task without writing a file.
                if (plain == null) {
                    return null;
                }
                // Each play writes a new timestamped file in the app's private cache directory.
                File out = new File(getCacheDir(), "play_" + System.currentTimeMillis() + ".mp4");
                FileOutputStream os = new FileOutputStream(out);
                try {
                    os.write(plain);
                } finally {
                    os.close();
                }
                return out;
            } catch (IOException e) {
                // Each caught failure is printed and falls through to the final null.
                e.printStackTrace();
            } catch (CodecException e) {
                e.printStackTrace();
            } catch (CryptoAuthException e) {
                e.printStackTrace();
            } catch (ReadException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(File file) {
            loadingView.setVisibility(View.GONE);
            // If the activity is already finishing, onDestroy may have run before plainFile was
            // set, so the new plain file is erased here.
            if (isFinishing()) {
                if (file != null) {
                    AppUtils.eraseFile(file);
                }
                return;
            }
            if (file == null) {
                Toast.makeText(MediaActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
                // Hiding the play control keeps it from starting an empty view.
                playButton.setVisibility(View.GONE);
                return;
            }
            // Recorded before playing so that onDestroy erases it.
            plainFile = file;
            videoView.setVideoURI(Uri.fromFile(file));
            videoView.start();
        }
    }
}
