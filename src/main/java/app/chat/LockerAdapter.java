/*
 * Turns a list of cached messages into rows for the locker and flagged tabs. getView picks a
 * layout by message kind and fills its message container according to mediaType. It then wraps the
 * result in a MessageRow that records the position, rowId and type. Thumbnails missing from memory
 * are read and decoded on the thread pool by ThumbnailLoader, which stores the bitmap back in the
 * message so that later rows reuse it. messages and rows have package access.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.pqchat.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * List adapter of the locker and the flagged tab; every call to getView builds a fresh row and
 * records it in rows, keyed by message rowId.
 */
public final class LockerAdapter extends BaseAdapter {
    private Context context;
    private boolean dirty = false;
    private LockerFragment listener;
    /**
     * Backing list, held by reference and read directly by getCount, getItem and getView, so a
     * position always indexes into it.
     */
    ArrayList<CacheEntry> messages;
    /**
     * Entries are replaced by rowId but never removed in this class, so rows built for messages
     * that are off screen stay here.
     */
    ArrayList<MessageRow> rows;

    /**
     * Wrapper that tags a built row with its list position, message rowId and mediaType. For types
     * 1 and 5 it also keeps the icon view.
     */
    final class MessageRow extends FrameLayout {
        public ImageView imageView;
        public int messageId;
        public int position;
        public int type = 0;

        public MessageRow(Context context) {
            super(context);
        }
    }

    public LockerAdapter(Context context, ArrayList arrayList, LockerFragment fragment) {
        this.context = context;
        this.messages = arrayList;
        this.listener = fragment;
        this.dirty = false;
        this.rows = new ArrayList<>();
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.messages.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int position) {
        return this.messages.get(position);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int position) {
        // Every item reports id 0, so ids do not distinguish items.
        return 0L;
    }

    @Override // android.widget.Adapter
    public final View getView(int position, View convertView, ViewGroup parent) {
        View wrapper;
        // Scan index for the loop that updates rows at the end.
        int i = 0;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CacheEntry msg = this.messages.get(position);
        String messageLabel = msg.text;
        // Kind 1 uses the message_to layout with a time label from the timestamp. Every other kind
        // uses message_div, which has no time label.
        if (msg.kind == 1) {
            wrapper = inflater.inflate(R.layout.message_to, null);
            TextView timeView = (TextView) wrapper.findViewById(R.id.time);
            timeView.setText(AppUtils.formatTime(msg.timestamp));
        } else {
            wrapper = inflater.inflate(R.layout.message_div, null);
        }
        wrapper.setBackgroundColor(-3284502);
        FrameLayout container = (FrameLayout) wrapper.findViewById(R.id.message);
        MessageRow row = new MessageRow(this.context);
        // The mediaType field selects the content type: 0 text, 1 play icon, 2 thumbnail, 3 thumbnail
        // with play overlay, 5 attachment. Any other value leaves the container empty.
        if (msg.mediaType == 0) {
            TextView text = new TextView(this.context);
            // All link kinds: web, email, phone and map. Kind 3 then switches linking off and
            // centres the text.
            text.setAutoLinkMask(Linkify.ALL);
            if (msg.kind == 3) {
                text.setAutoLinkMask(0);
                text.setTextColor(-6710887);
                text.setGravity(Gravity.CENTER);
            } else if (msg.kind == 1) {
                text.setLinkTextColor(-1057150);
                text.setTextColor(-1710619);
            } else {
                text.setTextColor(-12566464);
            }
            text.setText(messageLabel);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppUtils.getFontSize(this.context));
            container.addView(text);
        } else if (msg.mediaType == 1) {
            ImageView iv = new ImageView(this.context);
            iv.setPadding(15, 0, 0, 0);
            iv.setImageResource(R.drawable.play_icon);
            // Only types 1 and 5 set imageView. For the other types it stays null.
            row.imageView = iv;
            container.addView(iv);
        } else if (msg.mediaType == 2) {
            ImageView iv2 = new ImageView(this.context);
            iv2.setImageResource(R.drawable.image_loading);
            iv2.setPadding(15, 0, 0, 0);
            // A bitmap already cached on the message is shown at once. Otherwise the loading image
            // stays until ThumbnailLoader finishes.
            if (msg.image == null) {
                new ThumbnailLoader(iv2, msg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                iv2.setImageBitmap(msg.image);
            }
            container.addView(iv2);
        } else if (msg.mediaType == 3) {
            ImageView iv3 = new ImageView(this.context);
            iv3.setImageResource(R.drawable.image_loading);
            iv3.setPadding(15, 0, 0, 0);
            if (msg.image == null) {
                new ThumbnailLoader(iv3, msg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                iv3.setImageBitmap(msg.image);
            }
            container.addView(iv3);
            // The FrameLayout stacks this second view above the thumbnail, so the play icon
            // overlays it.
            ImageView iv4 = new ImageView(this.context);
            iv4.setPadding(15, 0, 0, 0);
            iv4.setImageResource(R.drawable.play_icon);
            container.addView(iv4);
        } else if (msg.mediaType == 5) {
            ImageView iv5 = new ImageView(this.context);
            iv5.setPadding(15, 0, 0, 0);
            iv5.setImageResource(R.drawable.attachment_icon);
            row.imageView = iv5;
            container.addView(iv5);
        }
        // Building row 0 tells the listener that the top of the list is shown.
        if (position == 0 && this.listener != null) {
            this.listener.onTopRowShown();
        }
        row.addView(wrapper);
        row.position = position;
        // Equals msg.rowId, because row.position was just set to position.
        row.messageId = this.messages.get(row.position).rowId;
        row.type = msg.mediaType;
        // Replaces any earlier row with the same message rowId, otherwise appends, so rows holds
        // at most one row per message.
        while (true) {
            if (i < this.rows.size()) {
                if (this.rows.get(i).messageId == msg.rowId) {
                    this.rows.set(i, row);
                    break;
                }
                i++;
            } else {
                this.rows.add(row);
                break;
            }
        }
        return row;
    }

    /**
     * Loads one message's thumbnail: doInBackground reads and decodes it into bitmap, and
     * onPostExecute then shows it on the UI thread.
     */
    final class ThumbnailLoader extends AsyncTask {
        private Bitmap bitmap;
        private ImageView imageView;
        private CacheEntry message;

        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object[] params) {
            return loadThumbnail();
        }

        public ThumbnailLoader(ImageView iv, CacheEntry message) {
            this.imageView = iv;
            this.message = message;
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object obj) {
            // A thumbnail that is missing or cannot be decoded leaves bitmap null, so the loading
            // image stays and the message is not changed.
            if (this.imageView != null && this.bitmap != null) {
                // Caching the bitmap on the message lets later getView calls skip the loader for
                // it.
                this.message.image = this.bitmap;
                this.imageView.setImageBitmap(this.bitmap);
            }
        }

        private Void loadThumbnail() {
            // The thumbnail file is named after serverId with a .thumb suffix, in storage selected
            // by mediaType. For example, serverId 42 gives 42.thumb.
            File file = AppUtils.getStorageFile(this.message.mediaType, this.message.serverId + ".thumb");
            // The buffer is sized from the file length. A missing file reports length 0, which
            // gives an empty array.
            byte[] thumbData = new byte[(int) file.length()];
            try {
                BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(file));
                buffer.read(thumbData, 0, thumbData.length);
                buffer.close();
            } catch (FileNotFoundException e) {
                // Read failures are only logged, and the buffer is passed on regardless.
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            byte[] imageBytes = null;
            try {
                // pass the raw thumbnail bytes through a class looked up by name
                imageBytes = (byte[]) Loader.loadClass("x.\u1d69").getMethod("\u02cb", byte[].class).invoke(null, new Object[]{thumbData});
            } catch (Throwable th) {
                // When the invoked method throws, reflection wraps its exception, and getCause
                // unwraps it so it can be rethrown unchecked.
                throw sneakyThrow(th.getCause());
            }
            if (imageBytes != null) {
                // decodeByteArray returns null for bytes it cannot decode, which leaves bitmap
                // null.
                this.bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                return null;
            }
            return null;
        }

        // rethrows a checked throwable without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
