/*
 * Reads or writes an NFC tag for authentication, in a mode chosen by the launch action:
 * "authentication" and "update_tag" select those modes, and any other action signs in. onCreate
 * sets the mode, loads the paired tag ID and builds the NfcTagHelper. onResume does the work each
 * time it runs: it handles the tag intent that onNewIntent kept, or arms reading or writing. A
 * read tag ends the activity with its payload if its ID matches the paired one, and so does any
 * read tag in update mode; in write mode a masked payload is written to the tag. Results are
 * RESULT_OK, or RESULT_FIRST_USER plus 1 for a failed write, 2 for a cancelled NFC dialog and 3
 * for an unpaired tag.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.util.Arrays;

public class NfcAuthActivity extends Activity {

	/**
	 * Used as the MIME type of written records and handed to NfcTagHelper; the static initializer
	 * fills it by reflection, and any failure there is rethrown, so the class cannot initialize.
	 */
	public static final String TAG_KEY;

	private final String activityName = "AuthenticationActivity";

	private final boolean dispatchEnabled = true;

	/**
	 * Chosen once in onCreate from the launch action and not changed after that.
	 */
	enum AuthMode {
		SignIn, Authentication, UpdateTag
	}

	/**
	 * Compared byte for byte with a scanned tag's ID, so while this is null no non-null tag ID
	 * matches.
	 */
	private byte[] pairedTagId = null;

	private Intent restartIntent = null;

	/**
	 * Holds the adapter and the writeMode flag; it is created in onCreate, and onResume and
	 * onPause use it without a null check.
	 */
	private NfcTagHelper nfcController = null;

	private Object authHelper = null;

	private AuthMode mode = AuthMode.SignIn;

	/**
	 * In Authentication mode, 1 means onResume does not start tag reading and 2 means it does.
	 */
	private int authMethod = 1;

	static {
		try {
			// Calls a static no-argument method on the loaded class, then an instance method on
			// its result; the returned string becomes TAG_KEY.
			TAG_KEY = (String) Loader.loadClass("x.\uff2a").getMethod("\u02ce")
				.invoke(Loader.loadClass("x.\uff2a").getMethod("\u02ca").invoke(null));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);

			Intent intent = this.getIntent();

			String action = intent.getAction();

			// The helper instance is created and given this activity as its Context before any
			// later step uses it.
			authHelper = Loader.loadClass("x.\u144a").getMethod("ˊ").invoke(null);

			Loader.loadClass("x.\u144a").getMethod("ˊ", Context.class).invoke(authHelper, this);

			this.setContentView(R.layout.authentication);

			TextView text = (TextView) this.findViewById(R.id.nfc_tag_info);
			text.setText(this.getString(R.string.touch_tag));

			this.setTitle(this.getString(R.string.app_name));

			if ((intent = this.getIntent()) != null) {

				// Any action other than these two, or none, keeps the default SignIn mode.
				if ("authentication".equals(intent.getAction())) {
					this.mode = AuthMode.Authentication;
					String method;
					// Only a present extra changes authMethod: "0" gives 1 and any other string
					// gives 2; without the extra it stays at 1.
					if ((method = intent.getStringExtra("AuthenticationMethodToPrompt")) != null) {
						this.authMethod = method.equals("0") ? 1 : 2;
					}
				} else if ("update_tag".equals(intent.getAction())) {
					this.mode = AuthMode.UpdateTag;
					text.setText(this.getString(R.string.touch_tag_to_write));
				}

				// The saved ID is loaded in every mode, including UpdateTag, where it is never
				// compared.
				this.pairedTagId = AppUtils.loadSavedBytes();
			}

			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

			// Built even when the adapter is null on a device without NFC; later code checks
			// helper.adapter before using it.
			this.nfcController = new NfcTagHelper(this, adapter, TAG_KEY);

			this.restartIntent = new Intent("pqchat.intent.action.RESTART_TIMER");
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			// The NFC-disabled dialog appears only when a tag is needed: always when writing, and
			// otherwise only when the preference "z0" is not "0". A device without NFC counts as
			// one with NFC off.
			if ((this.nfcController.adapter == null || !this.nfcController.adapter.isEnabled())
				&& (this.mode == AuthMode.UpdateTag || ((this.mode == AuthMode.Authentication || this.mode == AuthMode.SignIn)
					&& (PreferenceManager.getDefaultSharedPreferences(this).getString("z0", this.getString(R.string.authentication_default_value)).equals("0") ? 1
						: 2) != 1))) {
				// After the dialog is shown the method returns, so no tag handling or dispatch
				// arming happens until the next resume.
				LayoutInflater inflator = this.getLayoutInflater();
				View view = inflator.inflate(R.layout.nfc_disabled_info, (ViewGroup) findViewById(R.id.nfc_disabled_info_layout));
				new AlertDialog.Builder(this).setView(view)
					.setPositiveButton(this.getString(R.string.change_settings), new WirelessSettingsListener(this))
					.setOnCancelListener(new NfcAuthCancelListener(this)).create().show();
				return;
			}

			Intent intent = this.getIntent();
			if (intent != null) {
				intent.getAction();
			}

			// The current intent is the launch intent or the last NFC intent that onNewIntent
			// kept; its action picks between handling a read tag, writing to a tag, or arming the
			// helper.
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
				// isReadMode
				if (!this.nfcController.writeMode) {
					if (this.mode == AuthMode.UpdateTag) {
						if (intent != null) {
							// In update mode the tag ID goes back as a hex string, and the payload
							// is that of the first record of the first message.
							byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
							String tagID = ByteUtil.toHex(id);
							byte[] content;
							if ((content = this.extractMessages(intent)[0].getRecords()[0].getPayload()) != null) {
								Intent output = new Intent();
								output.putExtra("TagID", tagID);
								output.putExtra("AuthenticationData", content);
								this.setResult(RESULT_OK, output);
								finish();
							} else {
								Toast.makeText(this, this.getString(R.string.failed_to_read_nfc_tag), Toast.LENGTH_SHORT).show();
							}
						}

					} else {
						if (intent != null) {
							// A fresh helper instance is initialized with this activity and is
							// given the payload only if the tag ID matches the paired one.
							Object auth = Loader.loadClass("x.\u144a").getMethod("ˊ").invoke(null);
							Loader.loadClass("x.\u144a").getMethod("ˊ", Context.class).invoke(auth, this);
							byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
							if (id != null) {
								new StringBuilder("Tag ID          : ").append(id);
								// Unlike update mode, here the ID goes back as raw bytes.
								if (Arrays.equals(id, this.pairedTagId)) {

									byte[] content = this.extractMessages(intent)[0].getRecords()[0].getPayload();
									Loader.loadClass("x.\u144a").getMethod("ˊ", byte[].class).invoke(auth, content);
									Intent output = new Intent();
									output.putExtra("TagID", id);
									output.putExtra("AuthenticationData", content);

									this.setResult(RESULT_OK, output);
									finish();
								} else {
									// On a mismatch the helper gets another reflected call,
									// PQChat.active is cleared and the result becomes
									// RESULT_FIRST_USER + 3, but the activity stays open for
									// another tag.
									Toast.makeText(this, this.getString(R.string.unpaired_nfc_tag), Toast.LENGTH_SHORT).show();
									Loader.loadClass("x.\u144a").getMethod("ˉ").invoke(auth);
									PQChat.active = false;
									this.setResult(RESULT_FIRST_USER + 3);
								}
							}
						}
					}
				}
			} else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
				if (this.nfcController.writeMode) { // isWritingMode
					processTag(intent);
				}
			} else {
				// No tag has arrived yet, so the helper is armed for the mode: SignIn reads unless
				// preference "z0" is "0", Authentication reads unless authMethod is 1, and
				// UpdateTag starts writing.
				if (intent != null) {
					new StringBuilder("SOMETHING ELSE, mode: ").append(this.mode);
					if (this.mode == AuthMode.SignIn) {
						int method = PreferenceManager.getDefaultSharedPreferences(this)
							.getString("z0", this.getString(R.string.authentication_default_value)).equals("0") ? 1 : 2;
						if (method != 1) {
							this.nfcController.startReading();
						}
					} else if (this.mode == AuthMode.Authentication) {
						if (this.authMethod != 1) {
							this.nfcController.startReading();
						}
					} else {
						this.nfcController.startWriting();
					}
				}

			}

			NfcTagHelper helper = this.nfcController;
			// Re-armed on every resume, including after a tag was handled, and paired with the
			// disable in onPause: with the filters of the current mode, so that a read tag arrives
			// as NDEF-discovered, as it does when the app is closed.
			if (helper.adapter != null) {
				if (helper.writeMode) {
					helper.startWriting();
				} else {
					helper.startReading();
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		NfcTagHelper helper = this.nfcController;
		// A device without NFC has a null adapter, so no dispatch was enabled and none is
		// disabled.
		if (helper.adapter != null) {
			helper.adapter.disableForegroundDispatch(helper.context);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		String action = intent.getAction();

		// Only NFC intents replace the current intent, and onResume runs after this and reads it;
		// other intents are ignored.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			this.setIntent(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 101 is handled, and any other code is ignored.
		switch (requestCode) {
			case 101: {
				if (resultCode == RESULT_OK) {
					int method = PreferenceManager.getDefaultSharedPreferences(this).getString("z0", this.getString(R.string.authentication_default_value)).equals("0") ? 1 : 2;
					if (method != 1)
						if (PreferenceManager.getDefaultSharedPreferences(this).getString("z0", this.getString(R.string.authentication_default_value)).equals("0")) {
						}
					Intent output = new Intent();
					// On success AuthenticationData is sent as a null String, so the caller
					// receives no tag bytes on this path.
					output.putExtra("AuthenticationData", (String) null);
					setResult(RESULT_OK, output);
					finish();
				} else if (resultCode == RESULT_CANCELED && this.mode != AuthMode.SignIn) {
					setResult(RESULT_CANCELED);
					finish();
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back does nothing in SignIn mode; in the other modes the default handling finishes the
		// activity.
		if (this.mode == AuthMode.SignIn) {
		} else {
			super.onBackPressed();
		}
	}

	// Handle intents (writing)
	private void processTag(Intent intent) throws Throwable {
		if (intent == null) {
			return;
		}

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

		Object auth = Loader.loadClass("x.\u144a").getMethod("ˊ").invoke(null);
		Loader.loadClass("x.\u144a").getMethod("ˊ", Context.class).invoke(auth, this);
		// The payload is masked in place: each byte is XORed with the key stream derived from the
		// tag ID, for exactly content.length bytes, and XOR with the same stream restores it.
		byte[] content = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02bd").invoke(auth);

		byte[] maskBuffer = ByteUtil.deriveKeyStream(id, content.length);
		for (int i = 0; i < content.length; i++) {
			content[i] ^= maskBuffer[i];
		}

		boolean success = false;

		// From Ice Cream Sandwich on, an Android application record follows the data record; if
		// the tag lacks room for both, buildMessage retries with the data record alone.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, TAG_KEY.getBytes(), new byte[0], content);
			NdefMessage message = new NdefMessage(new NdefRecord[]{record, NdefRecord.createApplicationRecord(this.getPackageName())});
			try {
				success = NfcTagHelper.writeMessage(message, tag);
			} catch (NdefReadOnlyException e) {
				Toast.makeText(this, this.getString(R.string.read_only_tag), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (CapacityException e) {
				NdefMessage message2 = buildMessage(content);
				try {
					success = NfcTagHelper.writeMessage(message2, tag);
				} catch (NdefReadOnlyException e1) {
					e1.printStackTrace();
					Toast.makeText(this, this.getString(R.string.read_only_tag), Toast.LENGTH_SHORT).show();
				} catch (CapacityException e1) {
					e1.printStackTrace();
					Toast.makeText(this, this.getString(R.string.insufficient_tag_capacity), Toast.LENGTH_SHORT).show();
				} catch (NdefUnsupportedException e1) {
					e1.printStackTrace();
					Toast.makeText(this, this.getString(R.string.tag_not_support_ndef), Toast.LENGTH_SHORT).show();
				} catch (ChatException e1) {
					e1.printStackTrace();
					Toast.makeText(this, this.getString(R.string.failed_to_write_nfc_tag), Toast.LENGTH_SHORT).show();
				}
			} catch (NdefUnsupportedException e) {
				e.printStackTrace();
				Toast.makeText(this, this.getString(R.string.tag_not_support_ndef), Toast.LENGTH_SHORT).show();
			} catch (ChatException e) {
				e.printStackTrace();
				Toast.makeText(this, this.getString(R.string.failed_to_write_nfc_tag), Toast.LENGTH_SHORT).show();
			}
		} else {
			NdefMessage message = buildMessage(content);
			try {
				success = NfcTagHelper.writeMessage(message, tag);
			} catch (NdefReadOnlyException e) {
				e.printStackTrace();
				Toast.makeText(this, this.getString(R.string.read_only_tag), Toast.LENGTH_SHORT).show();
			} catch (CapacityException e) {
				e.printStackTrace();
				Toast.makeText(this, this.getString(R.string.insufficient_tag_capacity), Toast.LENGTH_SHORT).show();
			} catch (NdefUnsupportedException e) {
				e.printStackTrace();
				Toast.makeText(this, this.getString(R.string.tag_not_support_ndef), Toast.LENGTH_SHORT).show();
			} catch (ChatException e) {
				e.printStackTrace();
				Toast.makeText(this, this.getString(R.string.failed_to_write_nfc_tag), Toast.LENGTH_SHORT).show();
			}
		}

		// writeMode is cleared whatever the outcome, so each tag intent gets one write attempt and
		// the activity then finishes.
		this.nfcController.writeMode = false;

		// On success the ID goes back as raw bytes along with the masked payload, and the helper
		// gets one more reflected call; failure gives RESULT_FIRST_USER + 1.
		if (success) {
			Intent output = new Intent();
			output.putExtra("TagID", id);
			output.putExtra("AuthenticationData", content);
			this.setResult(RESULT_OK, output);
			Loader.loadClass("x.\u144a").getMethod("\u1fbe").invoke(auth);
		} else {
			this.setResult(RESULT_FIRST_USER + 1);
		}

		finish();
	}

	private static NdefMessage buildMessage(byte[] payload) {
		// A single record with TAG_KEY as its MIME type and an empty ID; it is used before Ice
		// Cream Sandwich and as the smaller retry.
		NdefRecord recordData = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, TAG_KEY.getBytes(), new byte[0], payload);
		return new NdefMessage(new NdefRecord[]{recordData});
	}

	// Processes an incoming message, specifically a tag-discovered or ndef-discovered message, and converts that message into an array of NdefMessage objects
	private NdefMessage[] extractMessages(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			// A tag without NDEF data gives null here, so one message holding one empty
			// TNF_UNKNOWN record is returned, and callers can still index [0] and getRecords()[0].
			if (messages != null) {
				NdefMessage[] msgs = new NdefMessage[messages.length];
				for (int i = 0; i < messages.length; i++) {
					msgs[i] = (NdefMessage) messages[i];
				}
				return msgs;
			} else {
				byte[] empty = new byte[0];
				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
				return new NdefMessage[]{new NdefMessage(new NdefRecord[]{record})};
			}
		} else {
			// Every call in this class comes after an NDEF-discovered check, so this branch is not
			// reached from them; reaching it shows a toast, finishes and returns null.
			Toast.makeText(this, "Unknown intent.", Toast.LENGTH_SHORT).show();
			finish();
			return null;
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable leaves unchanged,
		// checked or not; callers write throw rethrow(...) only to satisfy the compiler, since
		// this never returns.
		throw (T) thrown;
	}
}
