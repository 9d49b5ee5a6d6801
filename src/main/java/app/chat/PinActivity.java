package app.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.Main;
import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PinActivity extends Activity implements StatusListener {
   // encoded string tables used by the decode helpers below
   private static final byte[] STRING_DATA = {69, -35, 59, -80, 2, -1};
   /**
    * Read only by decodeResendKey, which uses entries 4 and 5 alone.
    */
   private static final byte[] RESEND_STRING_DATA = {53, -17, -46, 47, 25, -25};
   /**
    * Read only by decodeActivationKey, which likewise uses entries 4 and 5 alone.
    */
   private static final byte[] ACTIVATION_STRING_DATA = {33, 36, -44, -58, -25, 25};
   /**
    * Read by decodeSignUpKey; a call reads entries dataOffset+5 through dataOffset+lengthOffset+5,
    * so that last index must stay at most 12 for this 13-entry table.
    */
   private static final byte[] SIGNUP_STRING_DATA = {20, -101, 30, 13, -21, -21, -27, -23, 26, -23, 27, -18, -15};
   /**
    * Not final, but every shown use only reads it, masked with & 0xf or & 3 to make SignUpTask's
    * key arguments: 245 & 0xf is 5 and 245 & 3 is 1.
    */
   private static int signUpKeySeed = 245;

   /**
    * Holds the object returned by a static no-argument reflective call. KeyPairTask, SignUpTask
    * and EnterAppTask each replace it on background threads, and ActivationTask and ResendCodeTask
    * read a byte[] from it for their post data, so it must be set before either request runs; on
    * the log-in path onCreate sets it.
    */
   private Object pqEngine;
   private SharedPreferences prefs;
   private AnimationHelper pinViewHelper;
   /**
    * Map from CreateKeyPair, set by KeyPairTask; SignUpTask reads its "public_key" and
    * "account_data" entries, so SignUpTask may only follow a KeyPairTask that produced a non-null
    * bag.
    */
   private HashMap<String, byte[]> keyBag;
   /**
    * First PIN entry, kept while the second is typed; set to "" after a match and to null on any
    * reset.
    */
   private String firstPin;
   /**
    * True from an accepted first entry until the second entry ends; decides whether five
    * characters are a first entry or a confirmation.
    */
   private boolean pinConfirming = false;
   private TextView titleView;
   
   /**
    * Sent in the sign-up post data.
    */
   private String deviceKey;
   /**
    * Loaded with AppUtils.loadToken; SignUpTask replaces null with "" before sending it and writes
    * it back with saveToken.
    */
   private String deviceLabel = null;
   private String authToken;
   /**
    * Comes from the intent extras on the sign-up path or from an encrypted preference on the
    * log-in path, and goes into the sign-up and resend post data.
    */
   private String phoneNumber;
   private String pqId;
   /**
    * Set from the sign-up response or, on the log-in path, from encrypted preference "b10";
    * ActivationTask and ResendCodeTask both send it, and a null here on the log-in path sends the
    * user back to LoginActivity.
    */
   private String registrationId;
   
   /**
    * Characters typed so far. After a confirmed PIN it keeps all five, because SignUpTask and
    * KeyPairTask read it as the chosen PIN, until SignUpTask copies it into extraCode and
    * overwrites it.
    */
   String pinBuffer = "";
   /**
    * Five indicator dots; index i is filled when the buffer reaches length i+1.
    */
   private ArrayList<ImageView> pinDots;
   private View pinPattern;
   private View loadingView;
   private View signinLoading;
   private TextView statusView;
   /**
    * The "b4" extra; KeyPairTask passes it to CreateKeyPair, and SignUpTask later replaces it with
    * the PIN for ActivationTask to hand on.
    */
   private String extraCode;
   /**
    * Optional name extra, stored by SignUpTask only when non-null.
    */
   private String userName;
   
   /**
    * One editor shared by the whole activity; clear() plus commit() wipes every "a1" preference,
    * the "b1" flag included, before each return to LoginActivity.
    */
   SharedPreferences.Editor prefsEditor;
   
   /**
    * True only when the "b5" extra is 4; it routes a confirmed PIN through KeyPairTask to
    * EnterAppTask instead of SignUpTask.
    */
   private boolean skipConfirm = false;
   
   /**
    * Created only on the sign-up path; its listener is this activity, so received messages reach
    * showStatus.
    */
   private SmsReceiver smsReceiver = null;
   
   private TextView activationStatus;
   EditText activationCodeInput;
   View activationSpinner;
   Button requestCallButton;
   View spinner;
   View resendButton;
   EditText pinInput;
   
   @Override
protected void onCreate(Bundle savedInstanceState) {
	// All of onCreate sits in one try so that checked exceptions rethrown from the reflective
	// calls below can leave through sneakyThrow without a throws clause.
	try {
	super.onCreate(savedInstanceState);
	
	setContentView(R.layout.login_pin);
	
	deviceKey = AppUtils.getDeviceIdentifier();
	// The "b1" flag read below lives in this private preference file; SignUpTask and EnterAppTask
	// set it.
	prefs = getSharedPreferences("a1", MODE_PRIVATE);
	prefsEditor = prefs.edit();
	deviceLabel = AppUtils.loadToken();
	pinViewHelper = new AnimationHelper(this);
	
	pinPattern = findViewById(R.id.pin_pattern);
	loadingView = findViewById(R.id.loading);
	loadingView.setVisibility(View.INVISIBLE);
	
	signinLoading = findViewById(R.id.signin_loading);
	signinLoading.setVisibility(View.INVISIBLE);
	
	titleView = (TextView) findViewById(R.id.title);
	statusView = (TextView) findViewById(R.id.status);
	
	spinner = findViewById(R.id.spinner);
	resendButton = findViewById(R.id.resend);
	resendButton.setVisibility(View.INVISIBLE);
	
	pinInput = (EditText) findViewById(R.id.pin_input);
	pinInput.setVisibility(View.INVISIBLE);
	// Keyboard entry of the PIN: on the GO action the whole field becomes the buffer and is
	// handled like pad taps; anything but exactly five characters is discarded.
	pinInput.setOnEditorActionListener(new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_GO) {
				pinBuffer = pinInput.getText().toString();
				if (pinBuffer.length() == 5) {
					if (pinConfirming) {
						// The second entry is checked against the first as the pad's fifth key
						// checks it.
						pinBuffer = pinBuffer.substring(0, 4);
						// The fifth character goes through appendPinDigit so the same match, save
						// and task start run as for pad taps; the first four dots stay empty on
						// this path.
						appendPinDigit(pinInput.getText().toString().substring(4));
						pinInput.setText("");
					} else if (!CacheEntry.isWeakPassword(pinBuffer)) {
						// Unlike appendPinDigit, this path leaves the dots and the pad as they are
						// and only swaps the title.
						firstPin = pinBuffer;
						pinConfirming = true;
						titleView.setText(getResources().getString(R.string.reenter_pin));
						pinInput.setText("");
					} else {
						new BuddyAlertDialog(PinActivity.this, getString(R.string.warning), getString(R.string.insecure_pin)).show();
						pinInput.setText("");
						pinBuffer = "";
					}
				} else {
					// Wrong length: field and buffer are cleared without a message.
					pinInput.setText("");
					pinBuffer = "";
				}
			}
			return false;
		}
	}
);
	// The activation form stays hidden until sign-up succeeds or a stored registration ID is
	// found.
	findViewById(R.id.sms_activation_layout).setVisibility(View.INVISIBLE);
	
	requestCallButton = (Button) findViewById(R.id.request_call);
	activationStatus = (TextView) findViewById(R.id.activation_status);
	activationSpinner = findViewById(R.id.activation_spinner);
	activationCodeInput = (EditText) findViewById(R.id.activation_code);
	// Submitting with action id IME_ACTION_UNSPECIFIED posts the field's text, whatever its
	// length, through ActivationTask.
	activationCodeInput.setOnEditorActionListener(new OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
				activationStatus.setVisibility(View.VISIBLE);
				pinViewHelper.fadeInTextView(activationStatus, getResources().getString(R.string.please_wait));
				new ActivationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (activationCodeInput.getText().toString()));
			}
			return false;
		}
	}
);
	activationStatus.setVisibility(View.INVISIBLE);
	activationSpinner.setVisibility(View.INVISIBLE);
	activationCodeInput.setVisibility(View.INVISIBLE);
	
	// The call button starts hidden and disabled; only a countdown's onFinish or a failed resend
	// enables it.
	requestCallButton.setVisibility(View.INVISIBLE);
	requestCallButton.setEnabled(false);
	
	// Order matters: appendPinDigit fills these by index, first typed character first.
	pinDots = new ArrayList<ImageView>();
	pinDots.add((ImageView)findViewById(R.id.pin_ok_1));
	pinDots.add((ImageView)findViewById(R.id.pin_ok_2));
	pinDots.add((ImageView)findViewById(R.id.pin_ok_3));
	pinDots.add((ImageView)findViewById(R.id.pin_ok_4));
	pinDots.add((ImageView)findViewById(R.id.pin_ok_5));
	
	// "b1" is false until SignUpTask stores the reply, so a first run takes the sign-up branch and
	// later launches the activation-code branch.
	if (!prefs.getBoolean("b1", false)) {
		// Sign up
		
		smsReceiver = new SmsReceiver();
		smsReceiver.listener = this;
		
		// Extras are optional; without them phoneNumber, extraCode and userName stay null and
		// skipConfirm stays false, and with a null extraCode KeyPairTask creates no keys.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The extra key is built from table entries rather than a literal; the log-in branch
			// builds the phone preference key from the same three arguments.
			int phoneKeySeed = STRING_DATA[5] + 1;
			phoneNumber = extras.getString(decodeString(phoneKeySeed, phoneKeySeed, phoneKeySeed).intern(), null);
			extraCode = extras.getString("b4", null);
			int nameKeySeed = STRING_DATA[5] + 1;
			byte nameKeyOffset = STRING_DATA[5];
			userName = extras.getString(decodeString(nameKeySeed, nameKeyOffset, nameKeyOffset + 1).intern(), null);
			
			// The step LoginActivity was at, 3 when the extra is absent. Only 4 (a log-in) sets skipConfirm.
			int loginStep = extras.getInt("b5", 3);
			if (loginStep == 4)
				skipConfirm = true;
		}
		
		// The pad and field appear half a second after creation; the keyboard opens only if the
		// field actually takes focus.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.pin_pattern).setVisibility(View.VISIBLE);
				pinInput.setVisibility(View.VISIBLE);
				if (pinInput.requestFocus())
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 500);
		
	} else {
		// Log in
		registrationId = null;
		
		// Each failure is only printed; registrationId stays null unless its own load succeeded,
		// and the finally block chooses the screen from that alone, even if the phone number
		// failed to load.
		try {
			registrationId = AppUtils.loadEncryptedPref("b10");
			int phoneKeySeed = STRING_DATA[5] + 1;
			phoneNumber = AppUtils.loadEncryptedPref(decodeString(phoneKeySeed, phoneKeySeed, phoneKeySeed).intern());
		} catch (app.chat.CodecException e) {
			e.printStackTrace();
		} catch (app.chat.CryptoAuthException e) {
			e.printStackTrace();
		} catch (app.chat.ReadException e) {
			e.printStackTrace();
		} finally {
			// A stored registration ID means sign-up finished but activation did not: the
			// activation form comes back with a fresh two-minute wait before a call can be
			// requested.
			if (registrationId != null) {
				findViewById(R.id.sms_activation_layout).setVisibility(View.VISIBLE);
				activationSpinner.setVisibility(View.INVISIBLE);
				
				activationStatus.setVisibility(View.VISIBLE);
				activationStatus.setText(getResources().getString(R.string.pin_awaiting));
				activationCodeInput.setVisibility(View.VISIBLE);
				requestCallButton.setEnabled(false);
				
				// The text starts at 02:00 so the button reads correctly before the first tick.
				requestCallButton.setText((String.format(
						"%02d:%02d", 2, 0)));
        		
        		requestCallButton.setVisibility(View.VISIBLE);
        		
        		// Ticks every second for 120 s; the button stays disabled until onFinish.
        		new CountDownTimer(120000, 1000) {
    				/**
    				 * Callback fired on regular interval.
    				 * @param millisUntilFinished The amount of time until finished.
    				 */
    				public void onTick(long millisUntilFinished) {
    					// Whole seconds left, split into minutes and seconds: 95000 ms gives 95 s,
    					// shown as 01:35.
    					requestCallButton.setText((String.format(
    							"%02d:%02d", (millisUntilFinished/1000) / 60, (millisUntilFinished/1000) % 60)));
    				}

    				/**
    				 * Callback fired when the time is up.
    				 */
    				public void onFinish() {
    					requestCallButton.setText((String.format(
    							"%02d:%02d", 0, 0)));
    					// Only when the countdown ends can a call be requested.
    					requestCallButton.setEnabled(true);
    				}
    			}.start();
				
				try {
					// A failure inside the invoked method arrives wrapped in
					// InvocationTargetException, so getCause rethrows the method's own exception,
					// which the outer catch passes on through sneakyThrow.
					pqEngine = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
				} catch (Throwable e) {
					throw e.getCause();
				}
				try {
					// The second call passes this activity as the Context to the object the first
					// call returned; every shown setup of pqEngine makes these two calls in this
					// order.
					Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(pqEngine, new Object[]{this});
				} catch (Throwable e) {
					throw e.getCause();
				}
			} else {
				// Without a registration ID the stored state is wiped, "b1" included, and the user
				// goes back to LoginActivity.
				prefsEditor.clear();
				prefsEditor.commit();
				
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
	} catch (Throwable t) {
		// Rethrows the original throwable unchanged, checked or not.
		throw sneakyThrow(t);
	}
}

/**
 * Dispatches taps by view id: sixteen keys append 0 to 9 or a to f, so a PIN is five hexadecimal
 * characters; cancel returns to LoginActivity, delete restarts the two-entry cycle, request_call
 * starts ResendCodeTask.
 */
public void onClick(View view) {
	switch (view.getId()) {
	case R.id.cancel: {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
		break;
	case R.id.pin_0: {
		appendPinDigit("0");
	}
		break;
	case R.id.pin_1: {
		appendPinDigit("1");
	}
		break;
	case R.id.pin_2: {
		appendPinDigit("2");
	}
		break;
	case R.id.pin_3: {
		appendPinDigit("3");
	}
		break;
	case R.id.pin_4: {
		appendPinDigit("4");
	}
		break;
	case R.id.pin_5: {
		appendPinDigit("5");
	}
		break;
	case R.id.pin_6: {
		appendPinDigit("6");
	}
		break;
	case R.id.pin_7: {
		appendPinDigit("7");
	}
		break;
	case R.id.pin_8: {
		appendPinDigit("8");
	}
		break;
	case R.id.pin_9: {
		appendPinDigit("9");
	}
		break;
	case R.id.pin_a: {
		appendPinDigit("a");
	}
		break;
	case R.id.pin_b: {
		appendPinDigit("b");
	}
		break;
	case R.id.pin_c: {
		appendPinDigit("c");
	}
		break;
	case R.id.pin_d: {
		appendPinDigit("d");
	}
		break;
	case R.id.pin_e: {
		appendPinDigit("e");
	}
		break;
	case R.id.pin_f: {
		appendPinDigit("f");
	}
		break;
	case R.id.delete: {
		// Delete drops the first entry too, so the PIN must be typed twice again.
		pinConfirming = false;
		firstPin = null;
		clearPinDots();
	}
		break;
	case R.id.request_call: {
		// The code field and button are hidden and the keyboard closed while the request runs;
		// ResendCodeTask.onPostExecute shows them again.
		activationStatus.setVisibility(View.VISIBLE);
		pinViewHelper.fadeInTextView(activationStatus, getResources().getString(R.string.please_wait));
		activationSpinner.setVisibility(View.VISIBLE);
		activationCodeInput.setVisibility(View.INVISIBLE);
		requestCallButton.setEnabled(false);
		requestCallButton.setVisibility(View.INVISIBLE);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activationCodeInput.getWindowToken(), 0);
		new ResendCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
		break;
	}
}

/**
 * Adds one character and fills the matching dot; the fifth character either records the first
 * entry or checks the second against it. Example: buffer "12a" plus "b" is "12ab", length 4, so
 * dot 3 fills; one more character triggers the five-character checks. A buffer already past five
 * matches no branch.
 */
private void appendPinDigit(String digit) {
	pinBuffer += digit;
	if (pinBuffer.length() == 5) {
		pinDots.get(4).setImageResource(R.drawable.circle_full);
		
		if (pinConfirming) {
			// Case is ignored, so "12abf" from the pad matches "12ABF" typed on the keyboard.
			if (firstPin.compareToIgnoreCase(pinBuffer) == 0) {
				// pinBuffer is not cleared on a match: the tasks started below read it as the PIN.
				firstPin = "";
				// The new PIN starts the PIN pad's settings: "e6" wrong PINs allowed before the data
				// is erased, "e7" wrong PINs so far.
				PQChatCrypto.saveData(this, "{\"e6\":5,\"e7\":0}".getBytes());
				
				// A sign-up shows the loading view and starts at once; a log-in shows the sign-in
				// spinner and starts after 250 ms.
				if (!skipConfirm){
					pinViewHelper.fadeInView(loadingView);
					new KeyPairTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (extraCode));
				} else{
					signinLoading.setVisibility(View.VISIBLE);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							new KeyPairTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (extraCode));
						}
					}, 250);
				}
				
			} else {
				// A mismatch discards both entries and returns to the first.
				resetPinEntry();
			}
		} else {
			// CacheEntry.isWeakPassword decides; a weak first entry is refused with a warning and
			// nothing is kept.
			if (!CacheEntry.isWeakPassword(pinBuffer)) {
				firstPin = pinBuffer;
				pinConfirming = true;
				// The dots clear for the second entry while the pad fades out and the title
				// changes.
				clearPinDots();
				pinViewHelper.fadeOutView(pinPattern);
				pinViewHelper.fadeInTextView(titleView, getResources().getString(R.string.reenter_pin));
			} else {
				final BuddyAlertDialog dialog = new BuddyAlertDialog(this,
						getString(R.string.warning),
						getString(R.string.insecure_pin));
				dialog.show();
				resetPinEntry();
			}
		}
	} else if (pinBuffer.length() == 4) {
		pinDots.get(3).setImageResource(R.drawable.circle_full);
	} else if (pinBuffer.length() == 3) {
		pinDots.get(2).setImageResource(R.drawable.circle_full);
	} else if (pinBuffer.length() == 2) {
		pinDots.get(1).setImageResource(R.drawable.circle_full);
	} else if (pinBuffer.length() == 1) {
		pinDots.get(0).setImageResource(R.drawable.circle_full);
	}
}

/**
 * Back to the first of the two entries: title, flag, stored entry and dots all reset.
 */
private void resetPinEntry() {
	titleView.setText(getResources().getString(R.string.enter_pin));
	pinConfirming = false;
	firstPin = null;
	clearPinDots();
}

/**
 * Empties the buffer as well as the dots, so every caller that clears the display also discards
 * typed characters.
 */
private void clearPinDots() {
	pinBuffer = "";
	for (int i = 0; i < pinDots.size();  ++i) {
		pinDots.get(i).setImageResource(R.drawable.circle);
	}
}

/**
 * Registers the SMS receiver on each resume with priority 999, placing it early among ordered
 * receivers of SMS_RECEIVED; onPause unregisters it, so it listens only while the screen is in
 * front.
 */
@Override
public void onResume() {
	super.onResume();
	IntentFilter filter = new IntentFilter();
	filter.setPriority(999);
	filter.addAction("android.provider.Telephony.SMS_RECEIVED");
	registerReceiver(smsReceiver, filter);
	
	// The keyboard opens for the code only while the activation form is showing.
	if (activationCodeInput != null && activationCodeInput.requestFocus()
			&& findViewById(R.id.sms_activation_layout).getVisibility() == View.VISIBLE) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activationCodeInput, InputMethodManager.SHOW_IMPLICIT);
	}
}

@Override
public void onPause() {
	super.onPause();
	// Guarded because smsReceiver exists only on the sign-up path.
	if (smsReceiver != null)
		unregisterReceiver(smsReceiver);
}

@Override
public void onStop() {
	super.onStop();
	// Closes the keyboard when the screen leaves view.
	if (activationCodeInput != null) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activationCodeInput.getWindowToken(), 0);
	}
}

// builds a string from STRING_DATA
private static String decodeString(int lengthSeed, int dataOffset, int valueSeed) {
	// Builds 2 - 4*lengthSeed characters, so lengthSeed must be 0 or less or the array size is
	// negative. The first is 98 - 3*valueSeed, and each next one subtracts the next table entry,
	// from index dataOffset+5 on, plus 45.
	int value = 98 - valueSeed * 3;
	byte[] data = STRING_DATA;
	int dataIndex = dataOffset + 4;
	int index = 0;
	int length = 2 - lengthSeed * 4;
	byte[] chars = new byte[length];
	int last = length - 1;
	while (true) {
		dataIndex++;
		// The cast keeps the low eight bits, and the String(byte[], int hibyte) constructor with
		// hibyte 0 turns each byte b into the character b & 0xff.
		chars[index] = (byte) value;
		if (index++ == last) {
			return new String(chars, 0);
		}
		value = value - data[dataIndex] - 45;
	}
}

// builds the preference key used by ResendCodeTask
private static String decodeResendKey() {
	// Three characters: the first is always 98, and entries 4 and 5 of its table, each plus 24,
	// are subtracted in turn for the next two.
	int index = 0;
	int dataIndex = -1 + 4;
	int value = 0 + 98;
	byte[] data = RESEND_STRING_DATA;
	byte[] chars = new byte[3];
	while (true) {
		dataIndex++;
		chars[index] = (byte) value;
		if (index == 2) {
			return new String(chars, 0).intern();
		}
		index++;
		value = value - data[dataIndex] - 24;
	}
}

// builds the preference key used by ActivationTask
private static String decodeActivationKey() {
	// Three characters starting from 98; entries 4 and 5 are added in turn, each less 24.
	int dataIndex = 0 + 4;
	byte[] data = ACTIVATION_STRING_DATA;
	int index = 0;
	int value = 98;
	byte[] chars = new byte[3];
	while (true) {
		chars[index] = (byte) value;
		if (index == 2) {
			return new String(chars, 0).intern();
		}
		byte step = data[dataIndex];
		index++;
		dataIndex++;
		value = step + value - 24;
	}
}

// builds the preference keys used by SignUpTask
private static String decodeSignUpKey(int valueOffset, int dataOffset, int lengthOffset) {
	// Builds lengthOffset+2 characters: the first is 103 - valueOffset and each next one adds the
	// table entry at dataOffset+5, dataOffset+6 and so on, less 26; the last character reads no
	// entry.
	int index = -1;
	byte[] data = SIGNUP_STRING_DATA;
	int value = 103 - valueOffset;
	int dataIndex = dataOffset + 4;
	int length = lengthOffset + 2;
	byte[] chars = new byte[length];
	int last = length - 1;
	while (true) {
		index++;
		chars[index] = (byte) value;
		dataIndex++;
		if (index == last) {
			return new String(chars, 0).intern();
		}
		value = data[dataIndex] + value - 26;
	}
}

// rethrows any throwable without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast to T is unchecked and erased, so the original throwable is thrown as is; T is
	// inferred as RuntimeException at each call, and the return type lets callers write throw
	// sneakyThrow(t) so the compiler sees the path end.
	throw (T) thrown;
}

/**
 * Sends the registration request and, on HTTP 200, decrypts the reply, stores its IDs, token and
 * keys, and puts a fresh engine object under the PIN; succeeded then chooses between the
 * activation form and an error dialog. It needs keyBag and pqEngine from KeyPairTask and pinBuffer
 * still holding the PIN.
 */
final class SignUpTask extends AsyncTask<String, Void, Void> {
	final PinActivity pinActivity = PinActivity.this;
	/**
	 * Stays 0 when no response came back; the caught network errors set 408, 400 or 500 instead.
	 */
	private int httpStatus = 0;
	private String deviceSecret;
	/**
	 * Either the parsed server body or an object the catch blocks build with httpStatus, title and
	 * detail; onPostExecute shows its title and detail on failure.
	 */
	private JSONObject response;
	/**
	 * Set only at the end of full 200 handling; every early return and every caught exception
	 * before that leaves it false.
	 */
	private boolean succeeded = false;
	
	/**
	 * Runs on the UI thread, where KeyPairTask.onPostExecute creates the task; deviceSecret is
	 * drawn once per task and goes into the post data.
	 */
	SignUpTask() {
		super();

		deviceSecret = AppUtils.generateRandomCode();
	}

	@SuppressLint("TrulyRandom")
	protected Void doInBackground(String... params) {
		try {
		// 32 random bytes are encrypted to the key derived from the bag's public key,
		// Base64-encoded without line breaks and sent as a post field, and the plain bytes are
		// stored locally too.
		byte[] randomBytes = new byte[32];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(randomBytes);
		byte[] receiverPublicKey = PQChatCrypto.defaultPublicKeyFromKeyBag(keyBag.get("public_key"));
		byte[] wrappedBytes = PQChatCrypto.Encrypt(receiverPublicKey, randomBytes);
		String wrappedKey = Base64.encodeToString(wrappedBytes, Base64.NO_WRAP);
		
		// store the random bytes
		try {
			// With 5 from the seed, the key is decodeSignUpKey(5, 2, 1): three characters, using
			// entries 7 and 8.
			int seedBits = signUpKeySeed & 0xf;
			int keyOffset = seedBits - 3;
			AppUtils.saveEncryptedBytes(decodeSignUpKey(seedBits, keyOffset, keyOffset - 1), randomBytes);
		} catch (app.chat.CodecException e1) {
			e1.printStackTrace();
		} catch (app.chat.CryptoDataException e1) {
			e1.printStackTrace();
		}
		
		// A null label is sent, and later saved, as the empty string.
		if (deviceLabel == null){
			deviceLabel = "";
		}
		
		//Build the PQ encrypted JSON string
		String postData = null;
		try {
			String secret = deviceSecret;
			byte[] publicKey;
			try {
				// The engine object's no-argument byte[] method supplies the key field of the post
				// data.
				publicKey = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02ce", null).invoke(pqEngine, null);
			} catch (Throwable e) {
				throw e.getCause();
			}
			postData = PQChatCrypto.CreatePQChatSignUpPOSTData(secret, publicKey, keyBag.get("public_key"), deviceKey, Build.MODEL, deviceLabel, phoneNumber, keyBag.get("account_data"), wrappedKey);
		} catch (app.chat.CodecException e1) {
			e1.printStackTrace();
		} catch (app.chat.CryptoDataException e1) {
			e1.printStackTrace();
		}

		// Collects the body line by line; readLine drops the line terminators.
		String result = "";
		if (postData != null) {
			try {
				InputStream inputStream = null;

				// 1. create HttpClient
				HttpParams httpParams = new BasicHttpParams();
				// 30 s to connect and 60 s between reads; exceeding either lands in the timeout
				// catches below.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 60000);
				HttpClient httpclient = new DefaultHttpClient(httpParams);

				// 2. make POST request to the url
				HttpPost httppost = new HttpPost(
						AppUtils.signupUrl);

				httppost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				httppost.addHeader("Accept-Charset", "UTF-8");

				StringEntity stringEntity;
				stringEntity = new StringEntity(postData);
				httppost.setEntity(stringEntity);
				
				// 3. receive response from execute(httppost)
				HttpResponse httpResponse = httpclient.execute(httppost);
				
				// Any status is recorded; only 200 leads to the decrypt-and-store path below.
				httpStatus = httpResponse.getStatusLine().getStatusCode();
				
				// 4. read the response contents from the received HttpResponse
				HttpEntity httpEntity = httpResponse.getEntity();
				inputStream = httpEntity.getContent();
				if (inputStream != null) {
					// convert inputstream to string
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
					String line;
					while ((line = br.readLine()) != null) {
						result += line;
					}
					 
					inputStream.close();
				}
				
			}  catch (ConnectTimeoutException e) {
				// Timeouts become 408 with the timeout strings, so onPostExecute can show them.
				httpStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_CLIENT_TIMEOUT);
					response.put("title", getResources().getString(R.string.timeout_title));
					response.put("detail", getResources().getString(R.string.timeout_error_message));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (SocketTimeoutException e) {
				httpStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_CLIENT_TIMEOUT);
					response.put("title", getResources().getString(R.string.timeout_title));
					response.put("detail", getResources().getString(R.string.timeout_error_message));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (UnknownHostException e) {
				// An unresolvable host becomes 400 and an unverified server certificate 500, each
				// with a hint to retry over mobile data.
				httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_BAD_REQUEST);
					String detail_copy = getResources().getString(R.string.unable_to_resolve_host) + "\n\n"
							+ getResources().getString(R.string.please_try_again_with_3g);
					response.put("title", getResources().getString(R.string.signup_error_title));
					response.put("detail", detail_copy);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (SSLPeerUnverifiedException e) {
				httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_INTERNAL_ERROR);
					String detail_copy = getResources().getString(R.string.unable_to_get_server_certificate) + "\n\n"
							+ getResources().getString(R.string.please_try_again_with_3g);
					response.put("title", getResources().getString(R.string.signup_error_title));
					response.put("detail", detail_copy);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				// Other failures are only printed; response then stays null and onPostExecute
				// falls back to the generic sign-up message.
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A non-empty body replaces any response built above; an unparseable one leaves the
			// earlier value in place.
			if (result != null && result.length() > 0) {
				// Parse the JSON response
				try {
					response = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Needs both a response and status 200; every caught network error sets a status other
			// than 200, so none reaches this path.
			if (response != null) {
				if (httpStatus == HttpURLConnection.HTTP_OK) {
					try {
						byte[] buffIn;
						// The "data" field is Base64 ciphertext, decrypted with the byte[] the
						// engine returns; a null result returns early with succeeded still false.
						buffIn = Base64.decode(response.getString("data"), Base64.DEFAULT);
						byte[] privateKey;
						try {
							privateKey = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02be", null).invoke(pqEngine, null);
						} catch (Throwable e1) {
							throw e1.getCause();
						}
						byte[] deData = PQChatCrypto.Decrypt(privateKey, buffIn);
						if (deData == null)
							return null;
						String decryptedData = new String(deData);

						JSONObject jObject = new JSONObject(decryptedData);
						// Each field is stored only when present and non-empty; a missing field is
						// skipped without failing the sign-up.
						if (jObject.has("PQID")) {
							pqId = jObject.getString("PQID");
							if (pqId.length() > 0) {
								AppUtils.saveSaltedString(pqId);
							}
						}
						if (jObject.has("RegistrationID")) {
							// Also kept in the field, since ActivationTask and ResendCodeTask send
							// it without reloading it.
							registrationId = jObject.getString("RegistrationID");
							if (registrationId.length() > 0) {
								try {
									AppUtils.saveEncryptedPref("b10", registrationId);
								} catch (app.chat.CodecException e) {
									e.printStackTrace();
								} catch (app.chat.CryptoDataException e) {
									e.printStackTrace();
								}
							}
						}

						if (jObject.has("PQChatAuthToken")) {
							authToken = jObject.getString("PQChatAuthToken");
							if (authToken.length() > 0) {
								try {
									// Key decodeSignUpKey(5, 4, 1): three characters, using
									// entries 9 and 10.
									int seedBits = signUpKeySeed & 0xf;
									int keyOffset = seedBits - 1;
									AppUtils.saveEncryptedPref(decodeSignUpKey(seedBits, keyOffset, keyOffset - 3), authToken);
								} catch (app.chat.CodecException e) {
									e.printStackTrace();
								} catch (app.chat.CryptoDataException e) {
									e.printStackTrace();
								}
							}
						}
						String s3PathStr = null;
						if (jObject.has("S3Key")) {
							s3PathStr = jObject.getString("S3Key");
							if (s3PathStr.length() > 0) {
								try {
									// 245 & 3 is 1, so the key is decodeSignUpKey(1, -1, 0): two
									// characters, using entry 4.
									int seedBits = signUpKeySeed & 3;
									int keyOffset = -seedBits;
									AppUtils.saveEncryptedPref(decodeSignUpKey(seedBits, keyOffset, keyOffset + 1), s3PathStr);
								} catch (app.chat.CodecException e) {
									e.printStackTrace();
								} catch (app.chat.CryptoDataException e) {
									e.printStackTrace();
								}
							}
						}
						s3PathStr = null;
						if (jObject.has("S3Secret")) {
							s3PathStr = jObject.getString("S3Secret");
							if (s3PathStr.length() > 0) {
								try {
									// Key arguments (0, 1, 0): two characters, using entry 6.
									AppUtils.saveEncryptedPref(decodeSignUpKey(0, 1, 0), s3PathStr);
								} catch (app.chat.CodecException e) {
									e.printStackTrace();
								} catch (app.chat.CryptoDataException e) {
									e.printStackTrace();
								}
							}
						}
						s3PathStr = null;
						if (phoneNumber.length() > 0) {
							try {
								int seedBits = signUpKeySeed & 0xf;
								// Arguments (5, 6, 0) use entry 11, and (5, 7, 0) below use entry
								// 12, the table's last.
								AppUtils.saveEncryptedPref(decodeSignUpKey(seedBits, seedBits + 1, 0), phoneNumber);
							} catch (app.chat.CodecException e) {
								e.printStackTrace();
							} catch (app.chat.CryptoDataException e) {
								e.printStackTrace();
							}
						}
						
						// The raw account data from the key bag is stored Base64-encoded without
						// line breaks.
						byte[] accountData = keyBag.get("account_data");
						if (accountData.length > 0){
							try {
								int seedBits = signUpKeySeed & 0xf;
								AppUtils.saveEncryptedPref(decodeSignUpKey(seedBits, seedBits + 2, 0), Base64.encodeToString(accountData, Base64.NO_WRAP));
							} catch (app.chat.CodecException e) {
								e.printStackTrace();
							} catch (app.chat.CryptoDataException e) {
								e.printStackTrace();
							}
						}
						
						// The label, "" if none was loaded, is written back.
						AppUtils.saveToken(deviceLabel);
						
						// store the name
						if (userName != null){
							try {
								int seedBits = signUpKeySeed & 0xf;
								int keyOffset = seedBits - 5;
								// Key decodeSignUpKey(5, 0, 0): two characters, using entry 5.
								AppUtils.saveEncryptedPref(decodeSignUpKey(seedBits, keyOffset, keyOffset), userName);
							} catch (app.chat.CodecException e) {
								e.printStackTrace();
							} catch (app.chat.CryptoDataException e) {
								e.printStackTrace();
							}
						}
						
						// From here on "b1" is set, so reopening the screen takes the
						// activation-code branch of onCreate even if a step below fails.
						prefsEditor.putBoolean("b1", true);
						prefsEditor.commit();
						
						if (jObject.has("PQChatID")) {
							String pqChatId = jObject.getString("PQChatID");
							try {
								AppUtils.saveEncryptedPref("b8", pqChatId);
							} catch (app.chat.CodecException e) {
								e.printStackTrace();
							} catch (app.chat.CryptoDataException e) {
								e.printStackTrace();
							}
						}
						
						// initialize pqengine
						try {
							// A new engine object replaces KeyPairTask's and gets this Context,
							// then the device identifier, the salted string and the PIN bytes; two
							// values it returns are then passed back into two other methods.
							pqEngine = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
						} catch (Throwable e1) {
							throw e1.getCause();
						}
						try {
							Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(pqEngine, new Object[]{PinActivity.this});
						} catch (Throwable e1) {
							throw e1.getCause();
						}
				        
				        try {
				        	byte[] deviceIdBytes = AppUtils.getDeviceIdentifier().getBytes();
				        	byte[] saltedBytes = AppUtils.loadSaltedString().getBytes();
				        	// pinBuffer must still hold the five-character PIN here; a showStatus
				        	// call or another pad tap before this point would change it.
				        	byte[] pinBytes = pinBuffer.getBytes();
				        	try {
				        		Loader.loadClass("x.\u144a").getMethod("\u02ca", byte[].class, byte[].class, byte[].class)
				        				.invoke(pqEngine, new Object[]{deviceIdBytes, saltedBytes, pinBytes});
				        	} catch (Throwable e1) {
				        		throw e1.getCause();
				        	}
				        	Object firstKey;
				        	try {
				        		firstKey = Loader.loadClass("x.\u144a").getMethod("\u02bc", null).invoke(pqEngine, null);
				        	} catch (Throwable e1) {
				        		throw e1.getCause();
				        	}
				        	try {
				        		Loader.loadClass("x.\u144a").getMethod("\u02ce", byte[].class).invoke(pqEngine, new Object[]{firstKey});
				        	} catch (Throwable e1) {
				        		throw e1.getCause();
				        	}
				        	Object secondKey;
				        	try {
				        		secondKey = Loader.loadClass("x.\u144a").getMethod("\u02bf", null).invoke(pqEngine, null);
				        	} catch (Throwable e1) {
				        		throw e1.getCause();
				        	}
				        	try {
				        		Loader.loadClass("x.\u144a").getMethod("\u02cf", byte[].class).invoke(pqEngine, new Object[]{secondKey});
				        	} catch (Throwable e1) {
				        		throw e1.getCause();
				        	}
				        	// ActivationTask hands extraCode (the password, used up by KeyPairTask) to
				        	// EnterAppTask, which puts the store under it again: it must be the PIN.
				        	extraCode = pinBuffer;
				        	// From here on only extraCode holds the PIN; pinBuffer no longer does.
				        	pinBuffer = "aaaaaa"; 
				        } catch (app.chat.CodecException e) {
							e.printStackTrace();
						} catch (app.chat.ReadException e) {
							e.printStackTrace();
						} catch (app.chat.CryptoAuthException e) {
							e.printStackTrace();
						} catch (app.chat.WriteException e) {
							e.printStackTrace();
						}
						
						// Reached even when an engine step above threw one of the caught app
						// exceptions, since those catches only print.
						succeeded = true;
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (app.chat.CodecException e) {
						e.printStackTrace();
						return null;
					} catch (app.chat.CryptoAuthException e) {
						e.printStackTrace();
						return null;
					} catch (app.chat.ReadException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	protected void onPostExecute(Void obj) {
		// Success deletes the "a2" file in app storage if present and turns the screen into the
		// activation form, with the same two-minute call countdown as onCreate; failure shows a
		// dialog whose cancel wipes the preferences and returns to LoginActivity.
		if (succeeded) {
			File scratchFile = new File(AppUtils.getStoragePath(), "a2");
			if (scratchFile.exists()) {
				AppUtils.eraseFile(scratchFile);
			}
			
			loadingView.setVisibility(View.INVISIBLE);
			
			findViewById(R.id.sms_activation_layout).setVisibility(View.VISIBLE);
			pinViewHelper.fadeInTextView(activationStatus, getResources().getString(R.string.pin_awaiting));
			
			activationStatus.setVisibility(View.VISIBLE);
			activationCodeInput.setVisibility(View.VISIBLE);
			requestCallButton.setEnabled(false);
			
			requestCallButton.setText((String.format("%02d:%02d", 2, 0)));
			requestCallButton.setVisibility(View.VISIBLE);
			
			new CountDownTimer(120000, 1000) {
				/**
				 * Callback fired on regular interval.
				 * @param millisUntilFinished The amount of time until finished.
				 */
				public void onTick(long millisUntilFinished) {
					requestCallButton.setText((String.format("%02d:%02d",
							(millisUntilFinished/1000) / 60,
							(millisUntilFinished/1000) % 60)));
				}
	
				/**
				 * Callback fired when the time is up.
				 */
				public void onFinish() {
					requestCallButton.setText((String.format("%02d:%02d", 0, 0)));
					requestCallButton.setEnabled(true);
				}
			}.start();
					
			// Focus goes to the code field, and the keyboard opens only if focus was taken.
			if (activationCodeInput != null && activationCodeInput.requestFocus()) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activationCodeInput, InputMethodManager.SHOW_IMPLICIT);
			}
					
		} else {
			// Sign up failed
			
			String title = getResources().getString(R.string.signup_error_title);
			String detail = getResources().getString(R.string.signup_error_message);
			
			// No network overrides the detail; otherwise a title and detail in response, built by
			// the catches or sent by the server, replace the defaults.
			if (!AppUtils.isNetworkConnected()) {
				detail = getResources().getString(R.string.not_connected_error_message);
			} else if (response != null) {
				try {
					if (response.has("title")) {
						title = response.getString("title");
					}
					if (response.has("detail")) {
						detail = response.getString("detail");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			BuddyAlertDialog alert = new BuddyAlertDialog(PinActivity.this, title, detail);
			
			alert.setOnCancelListener(new OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					// Clearing the "a1" preferences drops "b1" along with the rest before
					// LoginActivity opens.
					prefsEditor.clear();
					prefsEditor.commit();
					
					Intent intent = new Intent(PinActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});
			
			alert.show();
		}
	}
}

/**
 * Posts the typed activation code with the registration ID and a stored encrypted preference;
 * activated is set only for HTTP 200 with a non-empty, parseable body. Success leads to
 * EnterAppTask after 1.5 s, failure to the same cancel-to-LoginActivity dialog as SignUpTask.
 */
final class ActivationTask extends AsyncTask<String, Void, Void> {
	private boolean activated = false;
	private int httpStatus = 0;
	private JSONObject response;
	
	@Override protected Void doInBackground(String... params){
		try {
		String result = "";
		//Build the PQ encrypted JSON string
    	String postData = null;
    	
    	try {
    		// decodeActivationKey names the preference; a failed load is printed and leaves
    		// postData null, so nothing is sent and the failure dialog follows.
    		String storedPref = AppUtils.loadEncryptedPref(decodeActivationKey());
    		byte[] publicKey;
    		try {
    			publicKey = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02ce", null).invoke(pqEngine, null);
    		} catch (Throwable e) {
    			throw e.getCause();
    		}
			// params[0] is the field's text as typed, an empty string included.
			postData = PQChatCrypto.CreatePQChatSMSActivationPOSTData(
					publicKey,
					registrationId,
					params[0],
					storedPref);
		} catch (app.chat.CodecException e) {
			e.printStackTrace();
		} catch (app.chat.CryptoDataException e) {
			e.printStackTrace();
		} catch (app.chat.CryptoAuthException e) {
			e.printStackTrace();
		} catch (app.chat.ReadException e) {
			e.printStackTrace();
		}
    	
    	if (postData != null) {
    		try {
			    InputStream inputStream = null;

			    // 1. create HttpClient
			    HttpParams httpParams = new BasicHttpParams();
			    // Same timeouts and headers as SignUpTask; only the URL differs.
			    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			    HttpConnectionParams.setSoTimeout(httpParams, 60000);
			    HttpClient httpclient = new DefaultHttpClient(httpParams);
			     
			    // 2. make POST request to the given URL
			    HttpPost httpPost = new HttpPost(AppUtils.activateSubmitUrl);
			 
			    httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			    httpPost.addHeader("Accept-Charset", "UTF-8");
			    
			    StringEntity stringEntity;
				stringEntity = new StringEntity(postData);
				httpPost.setEntity(stringEntity);
			     
			    // 3. execute the POST request
			    HttpResponse httpResponse = httpclient.execute(httpPost);
			    httpStatus = httpResponse.getStatusLine().getStatusCode();
				 
			    // 4. Receive response as inputStream
			    HttpEntity httpEntity = httpResponse.getEntity();
			    inputStream = httpEntity.getContent();
			 
			    // 5. Convert inputstream to string
			    if(inputStream != null) {
			    	InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			    	BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			    	String line;
			    	while((line = bufferedReader.readLine()) != null) {
						result += line;
					}
			 
			        inputStream.close();
			    }  
			} catch (ConnectTimeoutException e) {
				// The catches mirror SignUpTask's but use the request_failed title; other I/O
				// failures only print and leave response null.
				httpStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_CLIENT_TIMEOUT);
					response.put("title", getResources().getString(R.string.timeout_title));
					response.put("detail", getResources().getString(R.string.timeout_error_message));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}	
			} catch (SocketTimeoutException e) {
				httpStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_CLIENT_TIMEOUT);
					response.put("title", getResources().getString(R.string.timeout_title));
					response.put("detail", getResources().getString(R.string.timeout_error_message));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (UnknownHostException e) {
				httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_BAD_REQUEST);
					String detail_copy = getResources().getString(R.string.unable_to_resolve_host) + "\n\n"
							+ getResources().getString(R.string.please_try_again_with_3g);
					response.put("title", getResources().getString(R.string.request_failed));
					response.put("detail", detail_copy);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (SSLPeerUnverifiedException e) {
				httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_INTERNAL_ERROR);
					String detail_copy = getResources().getString(R.string.unable_to_get_server_certificate) + "\n\n"
							+ getResources().getString(R.string.please_try_again_with_3g);
					response.put("title", getResources().getString(R.string.request_failed));
					response.put("detail", detail_copy);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
	    	if (result != null && result.length() > 0) {
				// Parse the JSON response
				try {
					response = new JSONObject(result);
					if (httpStatus == HttpURLConnection.HTTP_OK) {
						// Only a 200 with a parseable body sets XmppManager's current user to the
						// salted string and marks success; an Error thrown here is swallowed by
						// the catch below and leaves activated false.
						XmppManager.getInstance().setCurrentUser(AppUtils.loadSaltedString());
						activated = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Error e) {
					// ignored
				}
	    	}
    	}
    	
    	return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
    }
    
    @Override protected void onPostExecute(Void v){
    	if (activated) {
			pinViewHelper.fadeInTextView(activationStatus, getResources().getString(R.string.activation_successful));
			activationSpinner.setVisibility(View.INVISIBLE);
			activationCodeInput.setVisibility(View.INVISIBLE);
			requestCallButton.setVisibility(View.INVISIBLE);
			requestCallButton.setEnabled(false);
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// After SignUpTask extraCode holds the PIN; on the log-in branch onCreate
					// never sets it, so it is null here.
					new EnterAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (extraCode));
				}
			}, 1500);
		} else {
			// Activation failed
			
			String title = getResources().getString(R.string.signup_error_title);
			String detail = getResources().getString(R.string.signup_error_message);
			
			if (!AppUtils.isNetworkConnected()) {
				detail = getResources().getString(R.string.not_connected_error_message);
			} else if (response != null) {
				try {
					if (response.has("title")) {
						title = response.getString("title");
					}
					if (response.has("detail")) {
						detail = response.getString("detail");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			BuddyAlertDialog alert = new BuddyAlertDialog(PinActivity.this, title, detail);
			
			alert.setOnCancelListener(new OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					prefsEditor.clear();
					prefsEditor.commit();
					
					Intent intent = new Intent(PinActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});
			
			alert.show();
		}
    }
}

/**
 * Requests a new activation call. postResendRequest returns 1 for HTTP 200, 2 for 429, and 0 for
 * every other outcome, including an empty or unparseable body or missing post data.
 */
final class ResendCodeTask extends AsyncTask<Void, Void, Integer> {
	private int httpStatus = 0;
	private JSONObject response;
	
	private Integer postResendRequest(){
		try {
		String result = "";
		//Build the PQ encrypted JSON string
		String postData = null;
    	
    	try {
    		// Same stored-preference pattern as ActivationTask but named by decodeResendKey, and
    		// the phone number goes in where ActivationTask puts the typed code.
    		String storedPref = AppUtils.loadEncryptedPref(decodeResendKey());
    		byte[] publicKey;
    		try {
    			publicKey = (byte[]) Loader.loadClass("x.\u144a").getMethod("\u02ce", null).invoke(pqEngine, null);
    		} catch (Throwable e) {
    			throw e.getCause();
    		}
			postData = PQChatCrypto.CreatePQChatResendSMSActivationCodePOSTData(
					publicKey,
					registrationId,
					phoneNumber,
					storedPref);
		} catch (app.chat.CodecException e) {
			e.printStackTrace();
		} catch (app.chat.CryptoDataException e) {
			e.printStackTrace();
		} catch (app.chat.CryptoAuthException e) {
			e.printStackTrace();
		} catch (app.chat.ReadException e) {
			e.printStackTrace();
		}
		
		if (postData != null) {
			try {
			    InputStream inputStream = null;

			    // 1. create HttpClient
			    HttpParams httpParams = new BasicHttpParams();
			    // Same request shape as ActivationTask, posted to activateCallUrl.
			    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			    HttpConnectionParams.setSoTimeout(httpParams, 60000);
			    HttpClient httpclient = new DefaultHttpClient(httpParams);
			     
			    // 2. make POST request to the given URL
			    HttpPost httpPost = new HttpPost(AppUtils.activateCallUrl);
			 
			    httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			    httpPost.addHeader("Accept-Charset", "UTF-8");
			    
			    StringEntity stringEntity;
				stringEntity = new StringEntity(postData);
				httpPost.setEntity(stringEntity);
			     
			    // 3. execute the POST request
			    HttpResponse httpResponse = httpclient.execute(httpPost);
			    httpStatus = httpResponse.getStatusLine().getStatusCode();
				 
			    // 4. Receive response as inputStream
			    HttpEntity httpEntity = httpResponse.getEntity();
			    inputStream = httpEntity.getContent();
			 
			    // 5. Convert inputstream to string
			    if(inputStream != null) {
			    	InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			    	BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			    	String line;
			    	while((line = bufferedReader.readLine()) != null) {
						result += line;
					}
			 
			        inputStream.close();
			    }  
			} catch (ConnectTimeoutException e) {
				httpStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_CLIENT_TIMEOUT);
					response.put("title", getResources().getString(R.string.timeout_title));
					response.put("detail", getResources().getString(R.string.timeout_error_message));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (SocketTimeoutException e) {
				httpStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_CLIENT_TIMEOUT);
					response.put("title", getResources().getString(R.string.timeout_title));
					response.put("detail", getResources().getString(R.string.timeout_error_message));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (UnknownHostException e) {
				httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_BAD_REQUEST);
					String detail_copy = getResources().getString(R.string.unable_to_resolve_host) + "\n\n"
							+ getResources().getString(R.string.please_try_again_with_3g);
					response.put("title", getResources().getString(R.string.request_failed));
					response.put("detail", detail_copy);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (SSLPeerUnverifiedException e) {
				httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
				response = new JSONObject();
				try {
					response.put("httpStatus", HttpURLConnection.HTTP_INTERNAL_ERROR);
					String detail_copy = getResources().getString(R.string.unable_to_get_server_certificate) + "\n\n"
							+ getResources().getString(R.string.please_try_again_with_3g);
					response.put("title", getResources().getString(R.string.request_failed));
					response.put("detail", detail_copy);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
	    	if (result != null && result.length() > 0) {
				// Parse the JSON response
				try {
					response = new JSONObject(result);
					if (httpStatus == HttpURLConnection.HTTP_OK) {
						return 1;
					} else if (httpStatus == 429) {
						return 2;
					} else {
						return 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Error e) {
					// ignored
				}
	    	}
		}
    	
    	return 0;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	@Override protected Integer doInBackground(Void... unused){
		return postResendRequest();
	}
    
    @Override
    protected void onPostExecute(Integer result) {
    	// The error text defaults to request_call_error, becomes the not-connected message without
    	// a network, and otherwise takes the response's detail when present.
    	String title = getResources().getString(R.string.request_call_error);
    	
    	if (!AppUtils.isNetworkConnected()) {
    		title = getResources().getString(R.string.not_connected_error_message);
    	} else if (response != null) {
			try {
				if (response.has("detail")) {
					title = response.getString("detail");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	
    	// The code field comes back whatever the result, undoing what the request_call click hid.
    	activationSpinner.setVisibility(View.INVISIBLE);
    	activationCodeInput.setVisibility(View.VISIBLE);
    	if (activationCodeInput.requestFocus()) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(activationCodeInput, InputMethodManager.SHOW_IMPLICIT);
		}
    	
    	// Only 1 counts as success and restarts the two-minute countdown; 2 and 0 both show the
    	// error text and re-enable the button at once.
    	if (result == 1) {
    		pinViewHelper.fadeInTextView(activationStatus, getResources().getString(R.string.pin_awaiting));
    		requestCallButton.setVisibility(View.INVISIBLE);
    		requestCallButton.setEnabled(false);
    		
    		requestCallButton.setEnabled(false);
    		
    		requestCallButton.setText((String.format("%02d:%02d", 2, 0)));
    		
    		requestCallButton.setVisibility(View.VISIBLE);
    		
    		new CountDownTimer(120000, 1000) {
				/**
				 * Callback fired on regular interval.
				 * @param millisUntilFinished The amount of time until finished.
				 */
				public void onTick(long millisUntilFinished) {
					requestCallButton.setText((String.format(
							"%02d:%02d", (millisUntilFinished/1000) / 60, (millisUntilFinished/1000) % 60)));
				}
	
				/**
				 * Callback fired when the time is up.
				 */
				public void onFinish() {
					requestCallButton.setText((String.format(
							"%02d:%02d", 0, 0)));
					requestCallButton.setEnabled(true);
				}
			}.start();
    	} else {
    		pinViewHelper.fadeInTextView(activationStatus, title);
    		requestCallButton.setVisibility(View.VISIBLE);
    		requestCallButton.setEnabled(true);
    	}
    }
}

/**
 * Opens the engine with the given PIN and then starts Main. It returns true unless a Throwable
 * other than the caught app exceptions occurs, or no PIN is given.
 */
final class EnterAppTask extends AsyncTask<String, Void, Boolean> {
	@Override protected Boolean doInBackground(String... params){
		try {
		// No PIN when this screen was opened again (from the launcher) after sign-up, before
		// activation: the store stays under the PIN that sign-up set, and Main opens locked, its
		// pad asking for the PIN.
		if (params[0] == null)
			return false;
		// initialize pqengine
		try {
			// Same engine sequence as SignUpTask's final step, with params[0] as the PIN bytes.
			pqEngine = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
		} catch (Throwable e) {
			throw e.getCause();
		}
		try {
			Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(pqEngine, new Object[]{PinActivity.this});
		} catch (Throwable e) {
			throw e.getCause();
		}
        
        try {
        	byte[] deviceIdBytes = AppUtils.getDeviceIdentifier().getBytes();
        	byte[] saltedBytes = AppUtils.loadSaltedString().getBytes();
        	// params[0] is the chosen PIN: extraCode as SignUpTask left it (ActivationTask), or
        	// pinBuffer (KeyPairTask, on log-in).
        	byte[] pinBytes = params[0].getBytes();
        	try {
        		Loader.loadClass("x.\u144a").getMethod("\u02ca", byte[].class, byte[].class, byte[].class)
        				.invoke(pqEngine, new Object[]{deviceIdBytes, saltedBytes, pinBytes});
        	} catch (Throwable e) {
        		throw e.getCause();
        	}
        	Object firstKey;
        	try {
        		firstKey = Loader.loadClass("x.\u144a").getMethod("\u02bc", null).invoke(pqEngine, null);
        	} catch (Throwable e) {
        		throw e.getCause();
        	}
        	try {
        		Loader.loadClass("x.\u144a").getMethod("\u02ce", byte[].class).invoke(pqEngine, new Object[]{firstKey});
        	} catch (Throwable e) {
        		throw e.getCause();
        	}
        	Object secondKey;
        	try {
        		secondKey = Loader.loadClass("x.\u144a").getMethod("\u02bf", null).invoke(pqEngine, null);
        	} catch (Throwable e) {
        		throw e.getCause();
        	}
        	try {
        		Loader.loadClass("x.\u144a").getMethod("\u02cf", byte[].class).invoke(pqEngine, new Object[]{secondKey});
        	} catch (Throwable e) {
        		throw e.getCause();
        	}
		} catch (app.chat.CodecException e) {
			e.printStackTrace();
		} catch (app.chat.ReadException e) {
			e.printStackTrace();
		} catch (app.chat.WriteException e) {
			e.printStackTrace();
		} catch (app.chat.CryptoAuthException e) {
			e.printStackTrace();
		}
		
		return true;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Runs for any result: both flags are committed and Main starts every time; only a true result
	 * clears the application's locked flag.
	 */
	@Override protected void onPostExecute(Boolean success){
		// Complete the PIN phase
		prefsEditor.putBoolean("b1", true);
		// Main shows the PIN pad and the tabs only when "b2" is set too.
		prefsEditor.putBoolean("b2", true);
		prefsEditor.commit();
		
		if (success)
			((PQChat)getApplication()).locked = false;
		
		Intent intent = new Intent(PinActivity.this, Main.class);
		startActivity(intent);
		finish();
	}
}

/**
 * Creates the key bag from the password in params[0], sets up a fresh engine object with its keys,
 * and saves the profile photo if one exists; keyCreated is true only when every engine step
 * succeeded. With a null password nothing happens and keyBag keeps its earlier value.
 */
final class KeyPairTask extends AsyncTask<String, Void, Void> {
	private boolean keyCreated = false;
	
	protected Void doInBackground(String... params) {
		try {
		if (params[0] != null) {
			// CreateKeyPair may return null, which skips the engine steps and the photo.
			keyBag = PQChatCrypto.CreateKeyPair(params[0]);
			if (keyBag != null) {
				// initialize pqengine
				try {
					pqEngine = Loader.loadClass("x.\u144a").getMethod("\u02ca", null).invoke(null, null);
				} catch (Throwable e) {
					throw e.getCause();
				}
				try {
					Loader.loadClass("x.\u144a").getMethod("\u02ca", Context.class).invoke(pqEngine, new Object[]{PinActivity.this});
				} catch (Throwable e) {
					throw e.getCause();
				}
		        
		        try {
		        	byte[] deviceIdBytes = AppUtils.getDeviceIdentifier().getBytes();
		        	// Two fixed byte arrays go where SignUpTask and EnterAppTask later pass the
		        	// salted string and the PIN.
		        	byte[] firstBytes = "00000".getBytes();
		        	byte[] secondBytes = "12345".getBytes();
		        	try {
		        		Loader.loadClass("x.\u144a").getMethod("\u02ca", byte[].class, byte[].class, byte[].class)
		        				.invoke(pqEngine, new Object[]{deviceIdBytes, firstBytes, secondBytes});
		        	} catch (Throwable e) {
		        		throw e.getCause();
		        	}
		        	
		        	// The bag's public and private keys go to two single-argument methods, then a
		        	// value the engine returns goes to a third.
		        	byte[] publicKey = keyBag.get("public_key");
		        	try {
		        		Loader.loadClass("x.\u144a").getMethod("\u02cb", byte[].class).invoke(pqEngine, new Object[]{publicKey});
		        	} catch (Throwable e) {
		        		throw e.getCause();
		        	}
		        	byte[] privateKey = keyBag.get("private_key");
		        	try {
		        		Loader.loadClass("x.\u144a").getMethod("\u02ce", byte[].class).invoke(pqEngine, new Object[]{privateKey});
		        	} catch (Throwable e) {
		        		throw e.getCause();
		        	}
		        	Object engineKey;
		        	try {
		        		engineKey = Loader.loadClass("x.\u144a").getMethod("\u02bf", null).invoke(pqEngine, null);
		        	} catch (Throwable e) {
		        		throw e.getCause();
		        	}
		        	try {
		        		Loader.loadClass("x.\u144a").getMethod("\u02cf", byte[].class).invoke(pqEngine, new Object[]{engineKey});
		        	} catch (Throwable e) {
		        		throw e.getCause();
		        	}
		            
		            keyCreated = true;
				} catch (app.chat.CodecException e) {
					e.printStackTrace();
				} catch (app.chat.CryptoDataException e) {
					e.printStackTrace();
				} catch (app.chat.ReadException e) {
					e.printStackTrace();
				} catch (app.chat.WriteException e) {
					e.printStackTrace();
				} 
		        
		        // save the profile photo
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;		
				Bitmap loadedImage = BitmapFactory.decodeFile(getFilesDir() + "/profile_photo.png", options);
				if (loadedImage != null)
					AppUtils.saveProfilePhoto(loadedImage, PinActivity.this);
				
			}
		}
		return null;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
    
    @Override
    protected void onPostExecute(Void v) {
    	// A new account needs keyCreated to reach SignUpTask; a log-in goes to EnterAppTask with
    	// the PIN whether or not keys were made. With neither, no task follows and the loading
    	// view stays up.
    	if (keyCreated && !skipConfirm) {
    		pinViewHelper.fadeInTextView(statusView, getResources().getString(R.string.pin_sign_in));
    		
    		// start the sign up
			new SignUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    	} else if (skipConfirm) {
    		// Log-in: the account exists already, so the keys are put under the chosen PIN and the
    		// app opens.
    		new EnterAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pinBuffer);
    	}
    }
}

/**
 * StatusListener callback, reached from the SMS receiver that onCreate gives this activity as
 * listener. runOnUiThread runs the work at once on the UI thread and posts it otherwise, so any
 * calling thread is handled. It shows the status as the title and empties the field and pinBuffer,
 * which also drops a PIN that KeyPairTask or SignUpTask has yet to read.
 */
@Override
public final void showStatus(final String status) {
	runOnUiThread(new Runnable() {
		@Override
		public void run() {
			pinViewHelper.fadeInTextView(titleView, status);
			
			pinInput.setText("");
			pinBuffer = "";
			
		}
	});
	
}

}
