/*
 * Runs one NFC sign-in or tag-update step and reports back through its activity result. The start
 * intent picks the mode and may carry an expected tag ID and an error banner text; onResume then
 * either starts reading or writing through NfcTagHelper, or handles a tag intent that onNewIntent
 * swapped in. In read mode a tag whose ID matches the expected one returns its first record's
 * payload; in write mode handleTag masks auth data with a key stream from the tag ID and writes it
 * as NDEF. Each handled tag ends the activity with finish().
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.util.Arrays;

import x.ᑊ;

public class NfcTagActivity extends Activity {
	private TextView infoView = null;
	/**
	 * 1 is the default; the start action sets 2 for "StandardAuthentication" and 3 for
	 * "UpdateTag", and only 3 makes onResume start writing instead of reading.
	 */
	private int mode = 1;
	private String errorMessage = null;
	private NfcTagHelper nfcHelper = null;
	@SuppressWarnings("unused")
	private String extraMessage = null;
	/**
	 * Tag ID the scanned tag must equal in read mode; it stays null when the start intent has no
	 * "TagIDToVerify" extra, and then Arrays.equals never matches a present tag ID.
	 */
	private byte[] expectedTagId = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String intent_action = getIntent().getAction();
		
		/* Inflate layout. */
		setContentView(R.layout.nfc_tag);
		infoView = (TextView) findViewById(R.id.nfc_tag_info);
		infoView.setText(getString(R.string.touch_tag));
		setTitle(getString(R.string.sign_in));
		
		// Get mode and message.
		Intent intent = getIntent();
		if(intent != null) {
			if(intent.getAction().equals("StandardAuthentication")) {
				mode = 2;
			} else if(intent.getAction().equals("UpdateTag")) {
				mode = 3;
				infoView.setText(getString(R.string.touch_tag_to_write));
				setTitle(getString(R.string.updating_nfc_tag));
			}
			
			// Look for ID to verify and error message.
			expectedTagId = intent.getByteArrayExtra("TagIDToVerify");
			errorMessage = intent.getStringExtra("ErrorMessageToShow");
		}
		
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// The helper's adapter, context and writeMode fields are read by onResume, onPause and
		// handleTag.
		nfcHelper = new NfcTagHelper(this, nfcAdapter, NfcAuthActivity.TAG_KEY);
		
		// Shows the caller's error text as white on a light red background, then starts an
		// ErrorBannerFader on that view.
		if(errorMessage != null) {
			final TextView view = (TextView)findViewById(R.id.error_banner);
			view.setText(errorMessage);
			view.setVisibility(View.VISIBLE);
			
			final int accentColor = Color.rgb(0xFF, 0x6B, 0x6B);
			view.setTextColor(Color.WHITE);
			view.setBackgroundColor(accentColor);
			ErrorBannerFader fader = new ErrorBannerFader(this, view);
			fader.start();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// After onNewIntent this is the tag intent; otherwise it is still the intent that started
		// the activity.
		Intent intent = getIntent();
		
		nfcHelper.adapter.isEnabled();
		
		// Three cases: an NDEF tag while reading, a plain tag while writing, or no tag yet, in
		// which case reading or writing is started for the current mode.
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			if(!nfcHelper.writeMode) {
				// Only allow those with the same ID.
				if(intent != null) {
					final ᑊ crypto = ᑊ.ˊ();
					crypto.ˊ(this);
		            
					byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
					new StringBuilder("Tag ID to verify: ").append(
							expectedTagId);
					// Example: expected ID {1,2,3,4} and scanned {1,2,3,4} return the payload with
					// RESULT_OK; any other ID, or a missing one, clears PQChat.active and returns
					// RESULT_FIRST_USER.
					if(tagId != null && Arrays.equals(tagId, expectedTagId)) {
						// Only the first record of the first message is read; a tag without NDEF
						// messages gets the placeholder from getNdefMessages, whose payload is
						// empty.
						byte[] sharedToken =
								getNdefMessages(intent)[0].getRecords()[0].getPayload();
	
			            crypto.ˊ(sharedToken);
			            
			            Intent result = new Intent();
			            result.putExtra("nfc_tag_payload_key", sharedToken);
			            setResult(Activity.RESULT_OK, result);
					} else {
						// The tag revealed a different identity.
			            crypto.ˉ();
						PQChat.active = false;
						
						Toast.makeText(this, getString(
								R.string.unpaired_nfc_tag), Toast.LENGTH_SHORT)
								.show();
						
						setResult(RESULT_FIRST_USER);
					}
		            
		            // The activity closes after either a matching or a mismatched tag, so the
		            // caller gets its result straight away.
		            finish();
				}
			}
		} else if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			// Plain tag intents are only acted on in write mode; otherwise nothing happens and the
			// activity stays open.
			if(nfcHelper.writeMode) {
				// Write a tag.
				handleTag(intent);
			}
		} else {
			// No tag intent yet: update mode needs NFC switched on before writing can start, while
			// the other modes start reading directly.
			if(mode == 3) {
				// If NFC is disabled, offer to open the settings.
				if(!nfcHelper.adapter.isEnabled()) {
					View dialogView = getLayoutInflater().
							inflate(R.layout.nfc_disabled_info, 
							(ViewGroup)findViewById(R.id.nfc_disabled_info_layout));
					
					AlertDialog.Builder nfcAlert = new AlertDialog.Builder(this);
					// The positive button and the cancel action are handled by
					// WirelessSettingsClickListener and FinishCancelListener, each given this
					// activity.
					nfcAlert.setView(dialogView).setPositiveButton(getString(
							R.string.change_settings),
							new WirelessSettingsClickListener(this)).setOnCancelListener(
							new FinishCancelListener(this)).create().show();
				} else {
					nfcHelper.startWriting();
				}
			} else {
				nfcHelper.startReading();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch must be disabled before the activity leaves the foreground, so it is
		// turned off on every pause.
		nfcHelper.adapter.disableForegroundDispatch(
				nfcHelper.context);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only NFC intents replace the current intent, so the onResume that follows handles the
		// tag; other new intents are dropped.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			setIntent(intent);
		}
	}

	/**
	 * Writes masked authentication data to the tag from a TAG_DISCOVERED intent, sets the activity
	 * result and finishes; a null intent returns without finishing.
	 */
	private void handleTag(Intent intent) {
		if (intent == null) {
			return;
		}

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		
		// Get tag authentication data.
	    final ᑊ crypto = ᑊ.ˊ();
		crypto.ˊ(this);
		byte[] authData = crypto.ʽ();
		
		// XOR authentication data with a key stream derived from the tag ID.
		byte[] keyStream = ByteUtil.deriveKeyStream(tagId, authData.length);
		for(int i = 0; i < authData.length; i++) {
			authData[i] ^= keyStream[i];
		}

		boolean written = false;
		
		// On Android 4.0 or higher, also add an application record.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			NdefRecord randomizedKeyRecord = new NdefRecord(
					NdefRecord.TNF_MIME_MEDIA, NfcAuthActivity.TAG_KEY.getBytes(),
					new byte[0], authData);
			NdefMessage openWriteMessage = new NdefMessage(new NdefRecord[] {
					randomizedKeyRecord,
					NdefRecord.createApplicationRecord(getPackageName())
			});
			
			// First, attempt to write the message with the application record.
			try {
				written = NfcTagHelper.writeMessage(openWriteMessage, tag);
			} catch(NdefReadOnlyException e) {
				Toast.makeText(this, getString(R.string.read_only_tag),
						Toast.LENGTH_SHORT).show();
				
				e.printStackTrace();
			} catch(CapacityException e) {
				// Not enough room, so fall back to the standard message.
				NdefMessage message = buildNdefMessage(authData);

				// The retry has its own handlers because it can fail for the same reasons;
				// read-only or non-NDEF errors on the first attempt are not retried.
				try {
					message.toByteArray();
					written = NfcTagHelper.writeMessage(message, tag);
				} catch(NdefReadOnlyException ex) {
					ex.printStackTrace();
					Toast.makeText(this, getString(R.string.read_only_tag),
							Toast.LENGTH_SHORT).show();
				} catch(CapacityException ex) {
					ex.printStackTrace();
					Toast.makeText(this, getString(R.string.insufficient_tag_capacity),
							Toast.LENGTH_SHORT).show();
				} catch(NdefUnsupportedException ex) {
					ex.printStackTrace();
					Toast.makeText(this, getString(R.string.tag_not_support_ndef),
							Toast.LENGTH_SHORT).show();
				} catch(ChatException ex) {
					ex.printStackTrace();
					Toast.makeText(this, getString(R.string.failed_to_write_nfc_tag),
							Toast.LENGTH_SHORT).show();
				}
			} catch(NdefUnsupportedException e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.tag_not_support_ndef),
						Toast.LENGTH_SHORT).show();
			} catch(ChatException e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.failed_to_write_nfc_tag),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// Before API 14 only the single-record message is written, with no fallback.
			NdefMessage message = buildNdefMessage(authData);
			
			// Proceed to always use the standard write method.
			try {
				written = NfcTagHelper.writeMessage(message, tag);
			} catch(NdefReadOnlyException e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.read_only_tag),
						Toast.LENGTH_SHORT).show();
			} catch(CapacityException e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.insufficient_tag_capacity),
						Toast.LENGTH_SHORT).show();
			} catch(NdefUnsupportedException e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.tag_not_support_ndef),
						Toast.LENGTH_SHORT).show();
			} catch(ChatException e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.failed_to_write_nfc_tag),
						Toast.LENGTH_SHORT).show();
			}
		}
		
		// Cleared whether or not the write succeeded, so onResume ignores later plain tag intents.
		nfcHelper.writeMode = false;

		if (written) {
			Intent result = new Intent();
			// The caller receives the tag ID and the masked data as written on the tag.
			result.putExtra("TagID", tagId);
			result.putExtra("AuthenticationData", authData);
			setResult(Activity.RESULT_OK, result);
			
            crypto.\u1fbe();
		} else {
			// Result code 2 marks a failed write; the catch blocks above show the reason.
			setResult(2);
		}
		
		finish();
	}

	/**
	 * Builds a standard NDEF message.
	 * @param authData Authentication data to store to the tag.
	 * @return Message to write.
	 */
	private static NdefMessage buildNdefMessage(byte[] authData) {
		// Single MIME record whose type is TAG_KEY in the platform default charset, with an empty
		// ID and authData as payload; the read path in onResume takes this payload back from
		// record 0.
		NdefRecord randomizedKeyRecord = new NdefRecord(
				NdefRecord.TNF_MIME_MEDIA, NfcAuthActivity.TAG_KEY.getBytes(),
				new byte[0], authData);
		NdefMessage message = new NdefMessage(
				new NdefRecord[] { randomizedKeyRecord });
		return message;
	}
	
	/**
	 * Returns the NDEF messages carried by a tag intent, a one-message placeholder when the tag
	 * has none, or null after finishing the activity for any other action.
	 */
	private NdefMessage[] getNdefMessages(Intent intent) {
		// Parse the intent
		NdefMessage[] msgs = null;
		String action = intent.getAction();
		
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Parcelable[] rawMsgs =
					intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			
			if(rawMsgs != null) {
				msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage)rawMsgs[i];
				}
			} else {
				// Unknown tag type.
				byte[] empty = new byte[] {};
				// The placeholder keeps the caller's index [0] valid: one TNF_UNKNOWN record whose
				// type, ID and payload are all empty.
				NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
				NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
				msgs = new NdefMessage[] { msg };
			}
		} else {
			Toast.makeText(this, "Unknown intent.", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		return msgs;
	}
}
