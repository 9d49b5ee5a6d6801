package app.chat;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import java.io.IOException;

/**
 * The NFC side of the tag lock: sends the tags touched while the activity is in front to that
 * activity (reading: NDEF records of the app's MIME type; writing: any tag), and writes a message.
 */
public final class NfcTagHelper {
    /** The activity that waits for a tag. */
    public final Activity context;
    public final NfcAdapter adapter;
    /** Brings the touched tag back to the activity, through onNewIntent. */
    public final PendingIntent pendingIntent;
    /** Whether a touched tag is to be written rather than read. */
    public boolean writeMode = false;
    private final IntentFilter[] readFilters, writeFilters;

    public NfcTagHelper(Activity activity, NfcAdapter adapter, String mimeType) {
        this.context = activity;
        this.adapter = adapter;
        // SINGLE_TOP sends the tag to the running activity's onNewIntent instead of starting a new
        // copy of it.
        this.pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A malformed MIME type fails at construction, not on the first tag touch.
            throw new IllegalArgumentException(mimeType, e);
        }
        this.readFilters = new IntentFilter[] {ndef};
        // Writing accepts any discovered tag, so a blank tag or one holding other data can be
        // written.
        this.writeFilters = new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
    }

    /** Waits for the tag's record. */
    public void startReading() {
        this.writeMode = false;
        // With null tech lists, the filters alone decide which tags are delivered. The activity
        // must be in front when this is called.
        this.adapter.enableForegroundDispatch(this.context, this.pendingIntent, this.readFilters, null);
    }

    /** Waits for a tag to write. */
    public void startWriting() {
        this.writeMode = true;
        this.adapter.enableForegroundDispatch(this.context, this.pendingIntent, this.writeFilters, null);
    }

    /**
     * Writes the message on the tag, formatting it for NDEF first when it is blank. Returns true
     * once written; ChatException stands for any other failure of the write.
     */
    public static boolean writeMessage(NdefMessage message, Tag tag) throws NdefReadOnlyException, CapacityException, NdefUnsupportedException, ChatException {
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    // The checks run before any write: read-only first, then size. A 48-byte
                    // message on a tag whose getMaxSize is 46 throws CapacityException and writes
                    // nothing.
                    if (!ndef.isWritable())
                        throw new NdefReadOnlyException();
                    if (ndef.getMaxSize() < message.toByteArray().length)
                        throw new CapacityException();
                    ndef.writeNdefMessage(message);
                    return true;
                } finally {
                    // This runs after a throw as well, so the connection is always closed.
                    ndef.close();
                }
            }
            // Reached only when the tag has no NDEF. Formatting writes the message in the same
            // step.
            NdefFormatable formatable = NdefFormatable.get(tag);
            if (formatable == null)
                throw new NdefUnsupportedException();
            formatable.connect();
            try {
                formatable.format(message);
                return true;
            } finally {
                formatable.close();
            }
        } catch (IOException | FormatException e) {
            e.printStackTrace();
            throw new ChatException();
        }
    }
}
