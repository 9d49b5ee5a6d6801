/*
 * Lets the user set a new five-character PIN from a keypad of 0-9 and a-f, entered twice, and
 * optionally tie an NFC tag to it. Each key press goes through appendDigit, which fills one dot
 * per character. The first entry is rejected if CacheEntry.isWeakPassword flags it, and the second
 * must match it ignoring case. A match runs PinChangeTask off the UI thread so the ᑊ cryptor puts
 * its keys under the PIN; on success the activity either closes or first requests the tag under
 * request code 105.
 */
package app.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.util.ArrayList;

import x.ᑊ;
import x.Ｊ;

public class PasscodeSettingsActivity extends SecureActivity implements CompoundButton.OnCheckedChangeListener
{
	private View processingView;
	TextView attemptsText;
	private View passcodeLayout;
	private ArrayList<ImageView> pinDots;
	private View patternView;
	private TextView titleText;
	private AnimationHelper pinHelper;
	
	/**
	 * Characters typed so far in the current entry; clearDots empties it.
	 */
	private String enteredPin = "";
	/**
	 * Holds the accepted first entry while confirming is true, and the next five characters are
	 * compared against it.
	 */
	private String firstPin;
	private boolean confirming = false;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private PinPadView pinView;
	/**
	 * True only when the tag request follows a PIN change, so a tag result closes the activity;
	 * false when the switch started the request.
	 */
	private boolean finishOnTag = false;
	PQChat app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_passcode);
		
		prefs = getSharedPreferences("a1", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		app = (PQChat)getApplication();	
		pinHelper = new AnimationHelper(this);
		
		passcodeLayout = findViewById(R.id.passcode_layout);
		
		pinDots = new ArrayList<ImageView>();
		pinDots.add((ImageView)findViewById(R.id.pin_ok_1));
		pinDots.add((ImageView)findViewById(R.id.pin_ok_2));
		pinDots.add((ImageView)findViewById(R.id.pin_ok_3));
		pinDots.add((ImageView)findViewById(R.id.pin_ok_4));
		pinDots.add((ImageView)findViewById(R.id.pin_ok_5));
		patternView = findViewById(R.id.pin_pattern);
		attemptsText = (TextView)findViewById(R.id.attempts);
		processingView = findViewById(R.id.passcode_processing);
		// The count stored under key e6 is shown after the attempts label.
		int attempts = CacheEntry.getStoredInt(this, "e6");
		attemptsText.setText(getResources().getString(R.string.passcode_attempts)+" "+attempts);
		
		titleText = (TextView)findViewById(R.id.title);
		
		pinView = (PinPadView) findViewById(R.id.pin);
		pinView.setOnUnlockListener(new PasscodeUnlockListener(this));
		
		// The NFC option is offered only when Ｊ.ˊ().ˋ() returns true; otherwise its whole layout
		// is hidden.
		if (Ｊ.ˊ().ˋ())
		{
			Switch nfcSwitch;
			if ((nfcSwitch = (Switch)findViewById(R.id.use_nfc_button)) != null)
			{
				// The state is restored before the listener is attached, so restoring it does not
				// start a tag request.
				nfcSwitch.setChecked(AppUtils.hasSavedBytes());
				nfcSwitch.setOnCheckedChangeListener(this);
			}
		}
		else
		{
			View nfcLayout;
			if ((nfcLayout = findViewById(R.id.use_nfc_layout)) != null)
			{
				nfcLayout.setVisibility(View.GONE);
			}
		}
	}
	
	public void onClick(final View view)
	{
		switch(view.getId())
		{
		case R.id.cancel: finish(); return;
		case R.id.back:			
			 finish();
			 return;
		case R.id.attempts:			
			final ParentDialogHolder dialog = new ParentDialogHolder(this);															
			dialog.setOnDismissListener(new PasscodeDismissListener(this, dialog));															
			dialog.show();
			return;
			
		// New PIN
		case R.id.pin_0: appendDigit("0"); return;		
		case R.id.pin_1: appendDigit("1"); return;
		case R.id.pin_2: appendDigit("2"); return;
		case R.id.pin_3: appendDigit("3"); return;
		case R.id.pin_4: appendDigit("4"); return;
		case R.id.pin_5: appendDigit("5"); return;
		case R.id.pin_6: appendDigit("6"); return;
		case R.id.pin_7: appendDigit("7"); return;
		case R.id.pin_8: appendDigit("8"); return;
		case R.id.pin_9: appendDigit("9"); return;			
		case R.id.pin_a: appendDigit("a"); return;
		case R.id.pin_b: appendDigit("b"); return;
		case R.id.pin_c: appendDigit("c"); return;
		case R.id.pin_d: appendDigit("d"); return;
		case R.id.pin_e: appendDigit("e"); return;
		case R.id.pin_f: appendDigit("f"); return;
		// Delete discards the whole entry and any first PIN, so input starts again from the first
		// entry.
		case R.id.delete: 
			confirming = false;
			firstPin = null;
			clearDots();
			return;
		case R.id.passcode:
			passcodeLayout.setVisibility(View.INVISIBLE);
			return;
		}		
	}
	
	private void appendDigit(final String digit)
	{
		enteredPin += digit;
		// On the fifth character the first pass checks strength and the second compares. If the
		// second entry differs, resetEntry returns the user to entering the first PIN again.
		if (enteredPin.length() == 5)
		{
			pinDots.get(4).setImageResource(R.drawable.circle_full);
			if (!confirming)
			{
				if (!CacheEntry.isWeakPassword(enteredPin))
				{
					firstPin = enteredPin;
					confirming = true;
					// clearDots also empties enteredPin, so the confirmation starts from zero
					// characters.
					clearDots();
					pinHelper.hideView(patternView);
					pinHelper.animateText(titleText, getResources().getString(R.string.reenter_pin));
				}
				else
				{
					BuddyAlertDialog dialog = new BuddyAlertDialog(PasscodeSettingsActivity.this, getString(R.string.warning), getString(R.string.insecure_pin));
					dialog.show();
					resetEntry();
				}
				return;
			}			
			if (firstPin.compareToIgnoreCase(enteredPin) == 0)
			{
				processingView.setVisibility(View.VISIBLE);
				new PinChangeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{enteredPin});
				// Only the entry text is cleared here; the dots stay full behind the processing
				// view.
				enteredPin = "";
			}
			else resetEntry();
		}
		else if (enteredPin.length() == 4)
			pinDots.get(3).setImageResource(R.drawable.circle_full);
		else if (enteredPin.length() == 3)
			pinDots.get(2).setImageResource(R.drawable.circle_full);
		else if (enteredPin.length() == 2)
			pinDots.get(1).setImageResource(R.drawable.circle_full);
		else if (enteredPin.length() == 1)
			pinDots.get(0).setImageResource(R.drawable.circle_full);
	}
	/**
	 * Returns to first-entry state and restores the original title, unlike the delete key.
	 */
	private void resetEntry()
	{
		titleText.setText(getResources().getString(R.string.enter_pin));
		confirming = false;
		firstPin = null;
		clearDots();
	}
	
	private void clearDots()
	{
		enteredPin = "";
		for (int i = 0; i < pinDots.size(); i++)
		{
			pinDots.get(i).setImageResource(R.drawable.circle);
		}
	}
	
	final class PinChangeTask extends AsyncTask<String, Boolean, Boolean>
	{
		/**
		 * Passes the activity, then the device identifier, the AppUtils salted string and the PIN
		 * as bytes to the cryptor, followed by two more cryptor calls. Any of the four caught
		 * exceptions makes the task report false.
		 */
		private Boolean storeKeysUnderPin(String... pins)
	    {
	        String entered = pins[0];
	        String deviceIdentifier;
	        ᑊ cryptor = ᑊ.ˊ();
	        cryptor.ˊ(PasscodeSettingsActivity.this);
	        if (AppUtils.getDeviceIdentifier().length() > 0)
	        {
	           deviceIdentifier = AppUtils.getDeviceIdentifier();
	           cryptor.ˊ(deviceIdentifier.getBytes(), AppUtils.loadSaltedString().getBytes(), entered.getBytes());
	           try 
	           {
	               cryptor.ˎ(cryptor.ʼ());
	               cryptor.ˏ(cryptor.ʿ());
	           } 
	           catch (CodecException e) { e.printStackTrace(); return false; } 
	           catch (ReadException e) { e.printStackTrace(); return false; } 
	           catch (CryptoAuthException e) { e.printStackTrace(); return false; } 
	           catch (WriteException e) { e.printStackTrace(); return false; }
	        } 
	        return true;
	    }
	
		@Override
		protected Boolean doInBackground(String... pins) 
		{			
			return storeKeysUnderPin(pins);			
		}
		
		@Override
		protected void onPostExecute(Boolean response)
		{	
			if (response)
			{				
				// When a tag is already registered it is asked for again before closing, and
				// finishOnTag lets a successful result end the activity.
				if (Ｊ.ˊ().ˋ() && AppUtils.hasSavedBytes())
				{
					finishOnTag = true;
					Intent intent = new Intent("UpdateTag"); // ask user to authenticate with tag
					intent.setClass(getBaseContext(), NfcTagActivity.class); 
			        startActivityForResult(intent, 105); 
				}	
				else finish();
			}
			else
			{
				// The keys could not be put under the new PIN: not shown as set, the new PIN is
				// to be entered again.
				processingView.setVisibility(View.INVISIBLE);
				resetEntry();
			}
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Turning the switch on asks for a tag without closing afterwards; turning it off erases
		// the tag authentication bytes and clears the saved tag id.
		if (isChecked)
		{
			finishOnTag = false;
			Intent intent = new Intent("UpdateTag");
			intent.setClass(this, NfcTagActivity.class); 
	        startActivityForResult(intent, 105);    
		}
		else
		{
			ᑊ.ˊ().ˊ(this);
			ᑊ.ˊ().eraseTagAuthBytes();
			AppUtils.saveSavedBytes(null);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {		
        switch (requestCode) 
        {
            case 105:	
            	if (resultCode == Activity.RESULT_OK) 
            	{
                   byte[] tagName = intent.getByteArrayExtra("TagID");
                   byte[] tagBytes = intent.getByteArrayExtra("AuthenticationData");
                   if (tagName != null && tagBytes != null)
                   {
                	   ᑊ cryptor = ᑊ.ˊ();
                	   cryptor.ˊ(this); // reset context
                	   
                	   // unmask the tag's authentication data with a mask derived from the tag id
                	   byte[] mask = ByteUtil.deriveKeyStream(tagName, tagBytes.length);
                	   // deriveKeyStream is asked for exactly tagBytes.length bytes, so every byte
                	   // has a mask byte. The XOR is done in place on the extra's array.
                	   for (int i = 0; i < tagBytes.length; i++) tagBytes[i] = (byte)(tagBytes[i] ^ mask[i]);
                	   
					   cryptor.ˊ(tagBytes);
					   AppUtils.saveSavedBytes(tagName);
					   if (finishOnTag) finish();
                   }
            	} else 
            	{
            		// A failed or cancelled request started by the switch clears the saved tag id
            		// and unchecks the switch. setChecked(false) fires onCheckedChanged, which
            		// erases the tag data too. After a PIN change nothing is undone here.
            		if (!finishOnTag)
            		{
            			AppUtils.saveSavedBytes(null);
            			
            			Switch nfcSwitch;
    					if ((nfcSwitch = (Switch)findViewById(R.id.use_nfc_button)) != null)
    						nfcSwitch.setChecked(false);
            		}            	
                }
            	break;
        }
    }
}
