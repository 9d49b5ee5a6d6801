/*
 * Runs the account onboarding screen: a welcome view, sign-up (phone number and password), profile
 * creation (name and photo), log-in (phone number and password), and a loading view while the
 * server is contacted. The step field records which view is showing; onClick uses it to decide
 * what the shared continue and back buttons do, and AnimationHelper slides between the layouts.
 * Photos go from a chooser or camera through the system crop activity into SavePhotoTask, and
 * remote images first pass through DownloadPhotoTask. Log-in runs SignInTask in the background,
 * which creates a key pair, posts a sign-in request and stores the decrypted reply. Sign-up ends
 * by handing the phone number, password, name and step to PinActivity and finishing this screen.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import com.vallerio.crypto.PQChatCrypto;
import com.vallerio.pqchat.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

import x.ᑊ;

// Sign-up, log-in and profile-creation screen.
public class LoginActivity extends Activity implements CountryPickListener {
	/**
	 * The five values step can take. onClick and the back handling pick layouts and titles by
	 * comparing step with these, and the profile step passes step to PinActivity as extra "b5".
	 */
	static final int WELCOME = 0;
	static final int SIGN_UP = 1;
	private static final int LOG_IN = 2;
	private static final int PROFILE = 3;
	private static final int LOADING = 4;
	/** The preference names under which SignInTask keeps the media store's S3Key and S3Secret. */
	static String[] mediaStoreKeyNames() {
		// These arguments must stay equal to the ones SignInTask.signIn passes when it writes
		// S3Key and S3Secret, or the names read back here would not match the names written there.
		return new String[] { SignInTask.decodeString(7, 4, 1), SignInTask.decodeString(5, 5, 1) };
	}
	/** The preference name under which SignInTask (and PinActivity at sign-up) keeps the account's auth key. */
	static String authKeyName() {
		// Same arguments as the auth_key write in SignInTask.signIn; decodeString interns its
		// result, so equal arguments give the identical String.
		return SignInTask.decodeString(4, 0, 0);
	}
	/**
	 * Request codes that onActivityResult switches on; cropImage starts the crop with PIC_CROP.
	 */
	private static final int TAKE_PHOTO = 101;
	private static final int PICK_PHOTO = 100;
	private static final int PIC_CROP = 102;
	private Button signUpCountryButton = null;
	private Button loginCountryButton = null;
	PhoneNumberUtil phoneUtil = null;
	private CountryPickerDialog countryDialog = null;
	/**
	 * Region code used as the default region when a typed number has no leading '+'. It is set in
	 * onCreate, replaced by onCountryPicked, and replaced again when a '+' SIM number is parsed.
	 */
	private String countryCode = null;
	SharedPreferences.Editor preferencesEditor;
	/**
	 * Cleared by SavePhotoTask.onPostExecute once a photo has been saved and shown.
	 */
	boolean photoPending = false;
	/**
	 * Path of the camera output file. The TAKE_PHOTO result reads it, and SavePhotoTask deletes
	 * that file after saving.
	 */
	String cameraPhotoPath = null;
	String displayName;
	String phoneNumber;
	private String password;
	EditText nameInput;
	ImageView photoView;
	private ImageView profilePhoto;
	private ImageView passwordView;
	private ImageView passwordConfirmView;
	private TextView warningText;
	private EditText emailPhoneInput;
	private EditText loginPhoneInput;
	private EditText loginPasswordInput;
	private EditText passwordInput;
	private EditText passwordConfirmInput;
	private View passwordClearView;
	private View passwordConfirmClearView;
	private View loginLayout;
	View signUpLayout;
	View profileLayout;
	View progressLayout;
	TextView titleText;
	private View welcomeLayout;
	/**
	 * One of WELCOME, SIGN_UP, LOG_IN, PROFILE or LOADING; it starts at WELCOME.
	 */
	int step = WELCOME;
	AnimationHelper screenFlipper;
	Uri photoUri;
	/**
	 * When non-null at the profile step, this bitmap is saved and flag "b14" is set. SignInTask
	 * fills it with a generated avatar when the server reply has no photo.
	 */
	Bitmap profileBitmap;
	private ProgressBar loadingBar;
	private SharedPreferences preferences;
	/**
	 * Reset to false when SavePhotoTask finishes.
	 */
	private boolean photoUploading = false;
	/**
	 * While true, back presses are ignored, so a second press cannot start another flip before the
	 * first one ends.
	 */
	boolean transitioning = false;
	/**
	 * decodeKey reads a byte from this table at index offset + 4. The profile step also derives
	 * decodeKey's arguments from the last entry.
	 */
	private static final byte[] keyData = {48, 17, 109, 74, -2, 1};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// The same "a1" store is written by SavePhotoTask ("c4") and by the profile step ("b14").
		// The editor kept here is reused by the back handling.
		preferences = getSharedPreferences("a1", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// "b2" is removed here and again when the user backs out of the loading step.
		preferencesEditor.remove("b2");
		preferencesEditor.commit();

		phoneUtil = PhoneNumberUtil.getInstance();

		screenFlipper = new AnimationHelper(this);

		welcomeLayout = findViewById(R.id.welcome_layout);
		signUpLayout = findViewById(R.id.sign_up_layout);
		loginLayout = findViewById(R.id.login_layout);
		profileLayout = findViewById(R.id.profileLayout);
		progressLayout = findViewById(R.id.login_progress_layout);
		progressLayout.setVisibility(View.INVISIBLE);

		titleText = (TextView) findViewById(R.id.title);
		warningText = (TextView) findViewById(R.id.warning);

		passwordView = (ImageView) findViewById(R.id.password);
		passwordConfirmView = (ImageView) findViewById(R.id.password_confirm);

		emailPhoneInput = (EditText) findViewById(R.id.email_phone_input);
		loginPhoneInput = (EditText) findViewById(R.id.login);
		loginPasswordInput = (EditText) findViewById(R.id.login_password);
		passwordInput = (EditText) findViewById(R.id.password_input);
		passwordConfirmInput = (EditText) findViewById(R.id.password_confirm_input);

		passwordClearView = findViewById(R.id.password_clear);
		passwordClearView.setVisibility(View.INVISIBLE);
		passwordConfirmClearView = findViewById(R.id.password_confirm_clear);
		passwordConfirmClearView.setVisibility(View.INVISIBLE);

		// Detect the user's country via the network ISO, falling back to the
		// device locale; used to prefill the country-code buttons.
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryIso = telephonyManager.getNetworkCountryIso();
		this.countryCode = countryIso.toUpperCase(Locale.getDefault());
		// An empty network country falls back to the locale's country. If that is also empty, both
		// buttons keep the "+00" set below.
		if (this.countryCode == null || this.countryCode.length() == 0) {
			Configuration config = getResources().getConfiguration();
			this.countryCode = config.locale.getCountry();
		}

		this.signUpCountryButton = ((Button) findViewById(R.id.sign_up_country_code_button));
		if (this.signUpCountryButton != null) {
			// "+00" is shown when no country is known. Otherwise getCountryCodeForRegion supplies
			// the calling code; for example "GB" gives 44, so the button reads "+44". An unknown
			// region gives 0 and the text "+0".
			this.signUpCountryButton.setText("+00");
			if ((this.countryCode != null) && (this.countryCode.length() > 0)) {
				int callingDigits = this.phoneUtil.getCountryCodeForRegion(this.countryCode);
				this.signUpCountryButton.setText("+" + callingDigits);
			}
		}
		// Filled the same way as the sign-up button, so both buttons start with the same prefix.
		this.loginCountryButton = ((Button) findViewById(R.id.login_country_code_button));
		if (this.loginCountryButton != null) {
			this.loginCountryButton.setText("+00");
			if ((this.countryCode != null) && (this.countryCode.length() > 0)) {
				int callingDigits = this.phoneUtil.getCountryCodeForRegion(this.countryCode);
				this.loginCountryButton.setText("+" + callingDigits);
			}
		}

		this.countryDialog = CountryPickerDialog.newInstance(getResources().getString(R.string.select_country));
		// The dialog reports the chosen region back through onCountryPicked.
		this.countryDialog.listener = this;

		photoView = (ImageView) findViewById(R.id.photo);
		profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
		this.nameInput = ((EditText) findViewById(R.id.name));
		this.nameInput.addTextChangedListener(new NameWatcher(this));

		this.loadingBar = ((ProgressBar) findViewById(R.id.loading));
		this.loadingBar.setVisibility(View.INVISIBLE);

		// While "a3" is true in the "a1" store, the attempts-reached notice is shown every time
		// this screen is created.
		if (this.preferences.getBoolean("a3", false)) {
			BuddyAlertDialog alert = new BuddyAlertDialog(this, getResources().getString(R.string.attempts_reached_title), getResources().getString(R.string.attempts_reached_copy));
			alert.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		new LoginResumeNoOp(this);
	}

	@Override
	public final void onCountryPicked(String countryIso) {
		// Both country buttons get the new prefix, so sign-up and log-in stay in step. For
		// example, "FR" gives 33 and "+33". The picked region also becomes the default for later
		// number parsing.
		this.countryCode = countryIso;
		int calling = this.phoneUtil.getCountryCodeForRegion(countryIso);
		String prefix = "+" + calling;
		this.signUpCountryButton.setText(prefix);
		this.loginCountryButton.setText(prefix);
		this.countryDialog.dismiss();
	}

	public void onClick(View view) {
		AlertDialog.Builder alertDialogBuilder;
		String simNumber;
		// Every button on the screen is handled here, chosen by view id. For the continue button,
		// the current step decides whether continuing means checking a password, signing in, or
		// finishing the profile.
		switch(view.getId()) {
			case R.id.photo:
				PhotoChooserDialog photoDialog = new PhotoChooserDialog(this);
				// LoginPhotoChoiceListener receives the source the user picks in the chooser.
				photoDialog.listener = new LoginPhotoChoiceListener(this);
				photoDialog.show();
				break;

			case R.id.sign_up_country_code_button:
			case R.id.login_country_code_button:
				this.countryDialog.show(getFragmentManager(), "dialog");
				break;

			case R.id.loginSignUpPhone:
				this.step = SIGN_UP;
				this.titleText.setText(getResources().getString(R.string.sign_up));
				clearPasswordWarning();
				TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				simNumber = tManager.getLine1Number();
				// Prefill the number from the SIM only when it is not a
				// placeholder (contains 00000); otherwise start blank.
				if ((simNumber != null) && (simNumber.contains("00000") == false)) {
					// Reformat numbers given with a leading '+' and take their country.
					if ((simNumber.length() > 0) && (simNumber.charAt(0) == '+')) {
						try {
							// countryCode is only the default region. Because the number starts
							// with '+', its own calling code wins and replaces both countryCode
							// and the button text; for example, a "+44…" number sets "GB" and
							// "+44". RFC3966 formatting gives the "tel:+…" form with hyphens.
							PhoneNumber number = this.phoneUtil.parse(simNumber, this.countryCode);
							this.countryCode = this.phoneUtil.getRegionCodeForCountryCode(number.getCountryCode());
							this.signUpCountryButton.setText("+" + String.valueOf(number.getCountryCode()));
							simNumber = this.phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.RFC3966);
						} catch (NumberParseException e) {
							e.printStackTrace();
							simNumber = "";
						}
					}
				} else {
					simNumber = "";
				}
				this.emailPhoneInput.setText(simNumber);
				// The password fields, their clear buttons and the warning are reset each time
				// sign-up is entered.
				this.passwordInput.setText(null);
				this.passwordConfirmInput.setText(null);
				this.loginLayout.setVisibility(View.INVISIBLE);
				this.passwordClearView.setVisibility(View.INVISIBLE);
				this.passwordConfirmClearView.setVisibility(View.INVISIBLE);
				this.emailPhoneInput.setHint(R.string.phone_hint);
				// The phone-number class, so the keyboard shows a dial pad.
				this.emailPhoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
				// Slide to the sign-up view.
				this.screenFlipper.flipForward(this.signUpLayout, this.welcomeLayout);
				Handler handler = new Handler();
				// MasterPasswordNotice runs one second after the flip starts.
				handler.postDelayed(new MasterPasswordNotice(this), 1000L);
				break;

			case R.id.login_button:
				TelephonyManager loginManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// The same SIM prefill as for sign-up, but applied to the log-in field and button.
				// The password fields are not touched here.
				simNumber = loginManager.getLine1Number();
				if ((simNumber != null) && (simNumber.contains("00000") == false)) {
					if ((simNumber.length() > 0) && (simNumber.charAt(0) == '+')) {
						try {
							PhoneNumber number = this.phoneUtil.parse(simNumber, this.countryCode);
							this.countryCode = this.phoneUtil.getRegionCodeForCountryCode(number.getCountryCode());
							this.loginCountryButton.setText("+" + String.valueOf(number.getCountryCode()));
							simNumber = this.phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.RFC3966);
						} catch (NumberParseException e) {
							e.printStackTrace();
							simNumber = "";
						}
					}
				} else {
					simNumber = "";
				}
				this.step = LOG_IN;
				this.loginPhoneInput.setText(simNumber);
				this.titleText.setText(getResources().getString(R.string.log_in));
				this.loginLayout.setVisibility(View.VISIBLE);
				this.screenFlipper.flipForward(this.loginLayout, this.welcomeLayout);
				break;

			case R.id.footer:
				// Open the terms-and-conditions page.
				Intent signupIntent = new Intent(this, WebViewActivity.class);
				signupIntent.putExtra("e8", "https://messenger.example/terms-and-conditions");
				startActivity(signupIntent);
				break;

			case R.id.conti:
				// SIGN_UP checks the password, LOG_IN starts a sign-in, and any other step (the
				// profile view) completes the profile and moves on to PinActivity.
				if (this.step == SIGN_UP) {
					checkPasswordAndContinue();
					return;
				}
				if (this.step == LOG_IN) {
					this.phoneNumber = this.loginPhoneInput.getText().toString();
					// Spaces are stripped before parsing. A successful parse replaces phoneNumber
					// with the INTERNATIONAL form (leading '+', calling code, spaced groups), and
					// SignInTask reads that form.
					this.phoneNumber = this.phoneNumber.replace(" ", "");
					this.password = this.loginPasswordInput.getText().toString();
					if ((this.phoneNumber != null) && (this.password != null)) {
						PhoneNumber loginPhone = null;
						try {
							loginPhone = this.phoneUtil.parse(this.phoneNumber, this.countryCode);
							this.phoneNumber = this.phoneUtil.format(loginPhone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
						} catch (NumberParseException e) {
							System.err.println("NumberParseException was thrown: " + e.toString());
						}
						// Sign-in starts only for a number that parsed and passed PhoneNumberUtil's
						// validity check. Otherwise an invalid-number dialog is shown and the step
						// stays LOG_IN.
						if ((loginPhone != null) && this.phoneUtil.isValidNumber(loginPhone)) {
							this.step = LOADING;
							InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(this.loginPasswordInput.getWindowToken(), 0);
							this.screenFlipper.flipForward(this.progressLayout, this.loginLayout);
							// SignInTask reads this activity's password and phoneNumber fields, so
							// both must be set, as above, before it runs. THREAD_POOL_EXECUTOR
							// lets it run alongside the other tasks here.
							SignInTask signInTask = new SignInTask(loginPhone);
							signInTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
							return;
						}
						alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder.setMessage(getString(R.string.invalid_number_message)).setTitle(R.string.invalid_number_title).setCancelable(false).setPositiveButton(getString(R.string.ok), new NoOpDialogClickListener(this));
						alertDialogBuilder.create().show();
					}
					return;
				}
				// A name that is empty after trimming shows a dialog, and the user stays on the
				// profile step.
				if (this.nameInput.getText().toString().trim().length() == 0) {
					alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(getString(R.string.profile_name_cannot_be_blank)).setCancelable(false).setPositiveButton(getString(R.string.ok), new NoOpDialogClickListener(this));
					alertDialogBuilder.create().show();
					return;
				}
				// When ᑊ.ʻ(this) returns true, the trimmed name is stored through
				// saveEncryptedPref under a decodeKey-built name. A codec or crypto failure is
				// only printed, and the flow still goes on to PinActivity.
				boolean useSecureStore = ᑊ.ʻ(this);
				if (useSecureStore) {
					String name = this.nameInput.getText().toString().trim();
					try {
						int keyIndex = keyData[5] - 1;
						AppUtils.saveEncryptedPref(decodeKey(keyIndex, keyIndex, keyIndex).intern(), name);
					} catch (CodecException e) {
						e.printStackTrace();
					} catch (CryptoDataException e) {
						e.printStackTrace();
					}
				}
				// Only a photo already held in profileBitmap is saved here, together with the
				// "b14" flag.
				if (this.profileBitmap != null) {
					AppUtils.saveProfilePhoto(this.profileBitmap, this);
					SharedPreferences.Editor editor = getSharedPreferences("a1", Context.MODE_PRIVATE).edit();
					editor.putBoolean("b14", true);
					editor.commit();
				}
				// PinActivity receives the phone number and the name under decodeKey-built extra
				// names, the password as "b4" and the step as "b5". The phone key uses the table
				// entry itself as offset, while the name key uses that entry minus one. The name
				// extra is the untrimmed text. finish() takes this screen off the back stack.
				Intent setupIntent = new Intent(this, PinActivity.class);
				byte first = keyData[5];
				int extraIndex = first - 1;
				setupIntent.putExtra(decodeKey(first, extraIndex, extraIndex).intern(), this.phoneNumber);
				setupIntent.putExtra("b4", this.password);
				int nameIndex = keyData[5] - 1;
				setupIntent.putExtra(decodeKey(nameIndex, nameIndex, nameIndex).intern(), this.nameInput.getText().toString());
				setupIntent.putExtra("b5", this.step);
				startActivity(setupIntent);
				finish();
				return;

			case R.id.back:
				// Each step flips back to the view before it: sign-up and log-in go to welcome,
				// profile goes to sign-up, and loading goes to log-in. Leaving loading also clears
				// "b2", as onCreate does.
				if (this.transitioning == false) {
					if (this.step == SIGN_UP) {
						this.screenFlipper.flipBack(this.welcomeLayout, this.signUpLayout);
						this.step = WELCOME;
					} else if (this.step == LOG_IN) {
						// signUpLayout is made visible again before the flip back from log-in.
						this.signUpLayout.setVisibility(View.VISIBLE);
						this.screenFlipper.flipBack(this.welcomeLayout, this.loginLayout);
						this.step = WELCOME;
					} else if (this.step == PROFILE) {
						this.screenFlipper.flipBack(this.signUpLayout, this.profileLayout);
						this.titleText.setText(getResources().getString(R.string.sign_up));
						this.step = SIGN_UP;
					} else if (this.step == LOADING) {
						this.screenFlipper.flipBack(this.loginLayout, this.progressLayout);
						this.titleText.setText(getResources().getString(R.string.log_in));
						this.step = LOG_IN;
						this.preferencesEditor.remove("b2");
						this.preferencesEditor.commit();
					}
					this.transitioning = true;
					// Clear the transition guard shortly after the flip finishes.
					Handler backHandler = new Handler();
					// ResetNavigationRunnable runs 250 ms later. Until then, transitioning stays
					// true and back presses do nothing.
					backHandler.postDelayed(new ResetNavigationRunnable(this), 250L);
				}
				break;

			// Both clear buttons empty both password fields, because the fields must match anyway.
			case R.id.password_clear:
				this.passwordInput.setText(null);
				this.passwordConfirmInput.setText(null);
				clearPasswordWarning();
				break;

			case R.id.password_confirm_clear:
				this.passwordInput.setText(null);
				this.passwordConfirmInput.setText(null);
				clearPasswordWarning();
				break;

			default:
				break;
		}
	}

	/**
	 * Checks run in a fixed order and only the first failure is shown: mismatch, fewer than 8
	 * characters, no digit, no uppercase letter, no other character. For example, "abcdefgh" fails
	 * on the missing digit, and "Abcdefg1" passes every check.
	 */
	private void checkPasswordAndContinue() {
		boolean isValid = true;
		this.password = this.passwordInput.getText().toString();
		String confirmation = this.passwordConfirmInput.getText().toString();
		this.phoneNumber = this.emailPhoneInput.getText().toString();
		this.phoneNumber = this.phoneNumber.replace(" ", "");
		if (this.password.compareTo(confirmation) != 0) {
			isValid = false;
			showPasswordWarning(getResources().getString(R.string.signup_warning_2));
		} else if (this.password.length() < 8) {
			isValid = false;
			showPasswordWarning(getResources().getString(R.string.signup_warning));
		} else {
			int lowercase = 0;
			int uppercase = 0;
			int digits = 0;
			// Three counters cover every character: digits, uppercase letters, and everything
			// else, which goes into lowercase.
			for (int i = this.password.length() - 1; i >= 0; i--) {
				char c = this.password.charAt(i);
				if (Character.isDigit(c)) {
					digits++;
				} else if (Character.isUpperCase(c)) {
					uppercase++;
				} else {
					lowercase++;
				}
			}
			if (digits == 0) {
				isValid = false;
				showPasswordWarning(getResources().getString(R.string.signup_warning_5));
			} else if (uppercase == 0) {
				isValid = false;
				showPasswordWarning(getResources().getString(R.string.signup_warning_3));
			} else if (lowercase == 0) {
				isValid = false;
				showPasswordWarning(getResources().getString(R.string.signup_warning_4));
			}
		}
		if (isValid) {
			// A valid password of 8 to 11 characters asks the user to confirm through
			// QuestionDialog; for example, "Abcdefg1" produces "only 8 characters". A password of
			// 12 or more goes straight to number validation.
			if (this.password.length() < 12) {
				String dialogMessage = "Your password has only " + String.valueOf(this.password.length()) + " characters.\nIt's recommended to use\nat least 12 characters.\nDo you still want to continue?";
				QuestionDialog alert = new QuestionDialog(this, "Weak password", dialogMessage, new WeakPasswordConfirmHandler(this));
				alert.show();
			} else {
				validatePhoneNumber();
			}
		}
	}

	/**
	 * A number that does not parse, or parses but fails isValidNumber, shows the invalid-number
	 * dialog and stays on sign-up. A valid one moves to the profile step with phoneNumber already
	 * in INTERNATIONAL form.
	 */
	final void validatePhoneNumber() {
		PhoneNumber phone = null;
		try {
			phone = this.phoneUtil.parse(this.phoneNumber, this.countryCode);
			this.phoneNumber = this.phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			System.err.println("NumberParseException was thrown: " + e.toString());
		}
		if ((phone == null) || (this.phoneUtil.isValidNumber(phone) == false)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(getString(R.string.invalid_number_message)).setTitle(R.string.invalid_number_title).setCancelable(false).setPositiveButton(getString(R.string.ok), new NoOpDialogClickListener(this));

			AlertDialog dialog = alertDialogBuilder.create();
			dialog.show();
		} else {
			showProfileStep(this.phoneNumber);
		}
	}

	private void showPasswordWarning(String message) {
		this.warningText.setText(message);
		// The height is changed on the existing params object, which the view already holds.
		ViewGroup.LayoutParams params = this.warningText.getLayoutParams();
		// WRAP_CONTENT reveals the warning line. clearPasswordWarning collapses it back to 0.
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		this.passwordView.setImageResource(R.drawable.password_error);
		this.passwordConfirmView.setImageResource(R.drawable.password_error);
		// clearPasswordWarning restores black.
		this.passwordInput.setTextColor(Color.RED);
		this.passwordConfirmInput.setTextColor(Color.RED);
		this.passwordClearView.setVisibility(View.VISIBLE);
		this.passwordConfirmClearView.setVisibility(View.VISIBLE);
	}

	private void clearPasswordWarning() {
		ViewGroup.LayoutParams params = this.warningText.getLayoutParams();
		// A height of 0 collapses the warning line that showPasswordWarning opened.
		params.height = 0;
		this.passwordView.setImageResource(R.drawable.password);
		this.passwordConfirmView.setImageResource(R.drawable.password);
		this.passwordInput.setTextColor(Color.BLACK);
		this.passwordConfirmInput.setTextColor(Color.BLACK);
		this.passwordClearView.setVisibility(View.INVISIBLE);
		this.passwordConfirmClearView.setVisibility(View.INVISIBLE);
	}

	private void showProfileStep(String phone) {
		// The phone number stored here is the one the profile step later passes to PinActivity.
		this.step = PROFILE;
		this.phoneNumber = phone;
		this.titleText.setText(getResources().getString(R.string.create_profile));
		this.screenFlipper.flipForward(this.profileLayout, this.signUpLayout);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri selectedImage;
		String picturePath;
		// Results other than RESULT_OK are ignored in every case, and unknown request codes fall
		// through.
		switch(requestCode) {
			case TAKE_PHOTO:
				// On success the captured file is announced to the media scanner and then sent to
				// cropping.
				if (resultCode == RESULT_OK) {
					// cameraPhotoPath must already hold the file the camera wrote before this
					// result arrives.
					File photoFile = new File(this.cameraPhotoPath);
					sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(photoFile)));
					Uri photoUri = Uri.fromFile(photoFile);
					cropImage(photoUri);
				}
				break;

			case PIC_CROP:
				if (resultCode == RESULT_OK) {
					// The cropped bitmap comes back in the "data" extra because cropImage asks for
					// return-data. SavePhotoTask then stores and shows it while the loading bar is
					// visible.
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap profilePhoto = extras.getParcelable("data");
						if (profilePhoto != null) {
							this.loadingBar.setVisibility(View.VISIBLE);
							SavePhotoTask task = new SavePhotoTask(profilePhoto);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
					}
				}
				break;

			case PICK_PHOTO:
				if (resultCode == RESULT_OK) {
					selectedImage = data.getData();
					picturePath = MediaCapture.getPathOrUri(selectedImage, this);
					// From KitKat on, the path is resolved again through AppUtils in place of the
					// first lookup.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						picturePath = AppUtils.getPathFromUri(this, selectedImage);
					}
					// A path that contains "http" refers to a remote image. It is downloaded from
					// the "http" position onward, and cropping starts when the download finishes.
					// A picture with no path to read is not taken, as on the profile screen.
					if (picturePath == null) {
						new BuddyAlertDialog(this, getResources().getString(R.string.profile_image_title), getResources().getString(R.string.profile_image_copy)).show();
					} else if (picturePath.contains("http") == false) {
						Uri picUri = Uri.fromFile(new File(picturePath));
						cropImage(picUri);
					} else {
						String path1 = picturePath.substring(picturePath.indexOf("http"), picturePath.length());
						DownloadPhotoTask downloadPhotoTask = new DownloadPhotoTask();
						downloadPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ path1 });
					}
				}
				break;
		}
	}

	/**
	 * Asks the system crop activity for a square (aspect 1:1) 256×256 crop returned inline as a
	 * bitmap. The result comes back to onActivityResult under PIC_CROP.
	 */
	private void cropImage(Uri picUri) {
		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(picUri, "image/*");
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("outputX", 256);
			cropIntent.putExtra("outputY", 256);
			cropIntent.putExtra("return-data", true);
			startActivityForResult(cropIntent, PIC_CROP);
		}
		catch (ActivityNotFoundException anfe) {
			// No activity handles the crop intent; ignore.
		}
	}

	/**
	 * Builds a short name one byte at a time. The first byte is 98 - 2·base, and each following
	 * byte is the previous one plus keyData[offset + 4 + i] minus 45. The length is 2 - 2·trim, so
	 * a trim of 0 gives two characters and reads exactly one table byte; offset must keep offset +
	 * 4 inside the six-entry table.
	 */
	private static String decodeKey(int offset, int base, int trim) {
		int value = 98 - base * 2;
		byte[] data = keyData;
		int position = offset + 4;
		int length = 2 - trim * 2;
		int index = 0;
		byte[] result = new byte[length];
		int last = length - 1;
		while (true) {
			result[index] = (byte) value;
			if (index == last) {
				// The hibyte constructor turns each byte into a char whose high byte is 0.
				return new String(result, 0);
			}
			index++;
			value = data[position] + value - 45;
			position++;
		}
	}

	/**
	 * Saves a cropped profile photo on a worker thread, then shows it as a circle on the UI
	 * thread. It also deletes the temporary camera file, whether or not a photo was saved.
	 */
	final class SavePhotoTask extends AsyncTask<Void, Void, Void> {
		private Bitmap photo;
		private LoginActivity activity;

		public SavePhotoTask(Bitmap photo) {
			this.activity = LoginActivity.this;
			this.photo = photo;
		}

		@Override
		protected final Void doInBackground(Void... params) {
			return savePhoto();
		}

		private Void savePhoto() {
			if (this.photo != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// When ᑊ.ʻ returns true, the photo goes through AppUtils.saveProfilePhoto.
				// Otherwise it is written as profile_photo.png in the app's files directory.
				boolean encryptExternalPhoto = ᑊ.ʻ(this.activity);
				if (encryptExternalPhoto) {
					AppUtils.saveProfilePhoto(this.photo, this.activity);
				} else {
					String filePath = this.activity.getFilesDir() + "/profile_photo.png";
					File file = new File(filePath);
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file);
						// PNG is lossless, so the quality value 100 has no effect on the output.
						this.photo.compress(Bitmap.CompressFormat.PNG, 100, out);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// The camera file is removed whether or not a photo was written.
			if ((this.activity.cameraPhotoPath != null) && (new File(activity.cameraPhotoPath).exists())) {
				File file = new File(activity.cameraPhotoPath);
				file.delete();
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			if (this.photo != null) {
				// The circle version replaces photo and is shown in both image views. Flag "c4"
				// records that a photo was set.
				Bitmap bitmap = AppUtils.makeCircleBitmap(this.photo, this.activity);
				this.photo = bitmap;
				this.activity.photoPending = false;
				this.activity.photoView.setImageBitmap(bitmap);
				if (this.activity.profilePhoto != null) {
					this.activity.profilePhoto.setImageBitmap(bitmap);
				}
				SharedPreferences prefs = this.activity.getSharedPreferences("a1", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("c4", true);
				editor.commit();
			}
			// The loading bar is hidden and photoUploading reset even when no photo was given.
			this.activity.loadingBar.setVisibility(View.INVISIBLE);
			this.activity.photoUploading = false;
		}
	}

	/**
	 * Fetches a remote picked image into the temporary file "image_temp" under
	 * AppUtils.getStoragePath(), then starts the crop on it.
	 */
	final class DownloadPhotoTask extends AsyncTask<String, Void, Void> {
		private LoginActivity activity;

		private DownloadPhotoTask() {
			this.activity = LoginActivity.this;
		}

		@Override
		protected final Void doInBackground(String[] param) {
			return downloadBitmap(param);
		}

		private static Void downloadBitmap(String... params) {
			InputStream in = null;
			URL url = null;
			HttpURLConnection connection = null;
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			try {
				connection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// A failed connect or stream open is only printed. Decoding then gets whatever stream
			// was obtained, and a missing picture stops at the null check below.
			connection.setDoInput(true);
			try {
				connection.connect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				in = connection.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap downloadedBitmap = BitmapFactory.decodeStream(in);
			// A download that gives no picture (no network, a server error) is not written.
			if (downloadedBitmap == null) {
				return null;
			}
			// The same "image_temp" name is overwritten on each download. onPostExecute looks up
			// that name to start the crop.
			File mediaFile = new File(AppUtils.getStoragePath(), "image_temp");
			FileOutputStream fileOutPutStream = null;
			try {
				fileOutPutStream = new FileOutputStream(mediaFile.getAbsolutePath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The image is re-encoded as JPEG at quality 100 before it is written.
			downloadedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			try {
				fileOutPutStream.write(byteArray);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fileOutPutStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			File mediaFile = new File(AppUtils.getStoragePath(), "image_temp");
			// The crop starts whenever an "image_temp" file exists at that path.
			if (mediaFile.exists()) {
				activity.cropImage(Uri.fromFile(mediaFile));
			}
		}
	}

	// Signs in to the server with a freshly generated key pair and stores the returned account data.
	final class SignInTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Refers to the same activity that the LoginActivity.this calls below use.
		 */
		final LoginActivity outer = LoginActivity.this;
		private JSONObject responseJson;
		/**
		 * Set from the reply's "PQID" field.
		 */
		String pqId;
		PhoneNumber phone;
		/**
		 * True only after a 200 reply has been decrypted and all of its values stored.
		 * onPostExecute branches on it.
		 */
		private boolean signedIn = false;
		private String description = null;
		/**
		 * Holds the server's status code, or 408, 400 or 500 when a timeout, unknown host or
		 * certificate failure prevented a reply. It stays 0 when no request was made.
		 */
		private int httpCode = 0;

		public SignInTask(PhoneNumber phone) {
			this.phone = phone;
		}

		@Override
		protected final Void doInBackground(Void[] params) {
			return signIn();
		}

		/**
		 * Runs in this order: create a key pair from the password, hand the keys and device
		 * identifier to the ᑊ instance, build the POST body, send it, then read the reply. A null
		 * key pair or body skips everything after that point, and onPostExecute then shows an
		 * error.
		 */
		private Void signIn() {
			ᑊ crypto = ᑊ.ˊ();
			crypto.ˊ(LoginActivity.this);
			// The returned map is read for "public_key", "private_key" and, after a successful
			// reply, "account_data".
			HashMap<String, byte[]> keys = PQChatCrypto.CreateKeyPair(LoginActivity.this.password);
			if (keys != null) {
				try {
					byte[] deviceId = AppUtils.getDeviceIdentifier().getBytes();
					byte[] pin = "00000".getBytes();
					byte[] filler = "12345".getBytes();
					// Any exception in this block is only printed. The code still goes on to build
					// the request with whatever state the ᑊ instance holds.
					crypto.ˊ(deviceId, pin, filler);
					byte[] publicKey = keys.get("public_key");
					crypto.ˋ(publicKey);
					byte[] privateKey = keys.get("private_key");
					crypto.ˎ(privateKey);
					byte[] derivedKey = crypto.ʿ();
					crypto.ˏ(derivedKey);
				} catch (CodecException e) {
					e.printStackTrace();
				} catch (CryptoDataException e) {
					e.printStackTrace();
				} catch (ReadException e) {
					e.printStackTrace();
				} catch (WriteException e) {
					e.printStackTrace();
				}
			}
			String deviceId = AppUtils.getDeviceIdentifier();
			String model = Build.MODEL;
			String signInPostData = null;
			// With no key pair there is nothing to sign in with: no request, and the error is shown.
			if (keys != null) {
				try {
					byte[] privileged = crypto.ˎ();
					byte[] authKey = keys.get("public_key");
					// If building the body throws, signInPostData stays null and no request is
					// sent.
					signInPostData = PQChatCrypto.CreatePQChatSignInPOSTData(privileged, authKey, deviceId, model, AppUtils.loadToken(), LoginActivity.this.phoneNumber);
				} catch (CodecException e) {
					e.printStackTrace();
				} catch (CryptoDataException e) {
					e.printStackTrace();
				}
			}
			String response = "";
			if (signInPostData != null) {
				try {
					BasicHttpParams parameters = new BasicHttpParams();
					// The connection timeout is 30 s and the socket read timeout is 60 s. Going
					// past either one lands in the timeout handlers below.
					int timeoutConnection = 30000;
					HttpConnectionParams.setConnectionTimeout(parameters, timeoutConnection);
					int timeoutSocket = 60000;
					HttpConnectionParams.setSoTimeout(parameters, timeoutSocket);
					DefaultHttpClient httpclient = new DefaultHttpClient(parameters);
					HttpPost httpPost = new HttpPost(AppUtils.signinUrl);
					httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					httpPost.addHeader("Accept-Charset", "UTF-8");
					StringEntity e1 = new StringEntity(signInPostData);
					httpPost.setEntity(e1);
					HttpResponse httpResponse = httpclient.execute(httpPost);
					StatusLine statusLine = httpResponse.getStatusLine();
					this.httpCode = statusLine.getStatusCode();
					HttpEntity httpEntity = httpResponse.getEntity();
					InputStream is = httpEntity.getContent();
					if (is != null) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						// Lines are joined with no separator, which is harmless for a JSON body.
						for (String line = reader.readLine(); line != null; line = reader.readLine()) {
							response += line;
						}
						is.close();
					}
				} catch (ConnectTimeoutException e1) {
					this.httpCode = 408;
					this.responseJson = new JSONObject();
					try {
						this.responseJson.put("httpStatus", 408);
						this.responseJson.put("title", LoginActivity.this.getResources().getString(R.string.timeout_title));
						this.responseJson.put("detail", LoginActivity.this.getResources().getString(R.string.timeout_error_message));
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				} catch (SocketTimeoutException e1) {
					this.httpCode = 408;
					this.responseJson = new JSONObject();
					try {
						this.responseJson.put("httpStatus", 408);
						this.responseJson.put("title", LoginActivity.this.getResources().getString(R.string.timeout_title));
						this.responseJson.put("detail", LoginActivity.this.getResources().getString(R.string.timeout_error_message));
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				} catch (UnknownHostException e1) {
					// An unresolved host is reported as 400, with advice to retry over mobile
					// data.
					this.httpCode = 400;
					this.responseJson = new JSONObject();
					try {
						this.responseJson.put("httpStatus", 400);
						String message = LoginActivity.this.getResources().getString(R.string.unable_to_resolve_host);
						message += "\n\n";
						message += LoginActivity.this.getResources().getString(R.string.please_try_again_with_3g);
						this.responseJson.put("title", LoginActivity.this.getResources().getString(R.string.signin_error_title));
						this.responseJson.put("detail", message);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				} catch (SSLPeerUnverifiedException e1) {
					// A server certificate that cannot be verified is reported as 500, with the
					// same advice.
					this.httpCode = 500;
					this.responseJson = new JSONObject();
					try {
						this.responseJson.put("httpStatus", 500);
						String message = LoginActivity.this.getResources().getString(R.string.unable_to_get_server_certificate);
						message += "\n\n";
						message += LoginActivity.this.getResources().getString(R.string.please_try_again_with_3g);
						this.responseJson.put("title", LoginActivity.this.getResources().getString(R.string.signin_error_title));
						this.responseJson.put("detail", message);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				} catch (UnsupportedEncodingException e1) {
					// These failures leave responseJson null, so onPostExecute falls back to the
					// generic sign-in error.
					e1.printStackTrace();
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if ((response != null) && (response.length() > 0)) {
					try {
						this.responseJson = new JSONObject(response);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				if (this.responseJson != null) {
					try {
						// Only a 200 reply that carries "data" can lead to signedIn. Other 2xx and
						// 3xx codes end with no change.
						if (this.httpCode == 200) {
							if (this.responseJson.has("data")) {
								String base64Encoded = null;
								try {
									base64Encoded = this.responseJson.getString("data");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (base64Encoded != null) {
									// "data" is Base64 text decrypted with the key bytes from
									// crypto.ʾ(). The plaintext is a JSON object holding the
									// account fields.
									byte[] base64Data = Base64.decode(base64Encoded, Base64.DEFAULT);
									byte[] sessionKey = crypto.ʾ();
									byte[] decryptedData = PQChatCrypto.Decrypt(sessionKey, base64Data);
									try {
										String s1 = new String(decryptedData);
										// This salted key decrypts both the "name" and the "photo"
										// fields.
										byte[] saltedKey = PQChatCrypto.SecureKey();
										JSONObject dataObj = new JSONObject(s1);
										this.pqId = dataObj.getString("PQID");
										if (dataObj.has("auth_key")) {
											String base64AuthKey = dataObj.getString("auth_key");
											byte[] encryptedAuthKey = Base64.decode(base64AuthKey, Base64.NO_WRAP);
											// Sign-up wrapped this key for the account key pair.
											byte[] sessionKey1 = crypto.ʼ();
											byte[] decryptedAuthKey = PQChatCrypto.Decrypt(sessionKey1, encryptedAuthKey);
											String authKeyName = decodeString(4, 0, 0);
											AppUtils.saveEncryptedBytes(authKeyName, decryptedAuthKey);
										}
										if (dataObj.has("RegistrationID")) {
											String registrationId = dataObj.getString("RegistrationID");
											this.description += "\nRegistrationID: " + registrationId;
										}
										// The key pair's "account_data" is stored as NO_WRAP
										// Base64 through saveEncryptedPref.
										byte[] accountData = keys.get("account_data");
										String accountKey = decodeString(0, 0, 1);
										// NO_WRAP: the stored string has no line breaks.
										String encoded = Base64.encodeToString(accountData, Base64.NO_WRAP);
										AppUtils.saveEncryptedPref(accountKey, encoded);
										if (dataObj.has("PQChatID")) {
											// "PQChatID" is stored under the fixed name "b8".
											AppUtils.saveEncryptedPref("b8", dataObj.getString("PQChatID"));
										}
										if (dataObj.has("PQChatAuthToken")) {
											String authToken = dataObj.getString("PQChatAuthToken");
											// An empty token, S3Key or S3Secret is not stored, so
											// an earlier stored value is kept.
											if (authToken.length() > 0) {
												String tokenKey = decodeString(2, 0, 0);
												AppUtils.saveEncryptedPref(tokenKey, authToken);
											}
										}
										if (dataObj.has("S3Key")) {
											String s3Key = dataObj.getString("S3Key");
											if (s3Key.length() > 0) {
												String s3KeyName = decodeString(7, 4, 1);
												AppUtils.saveEncryptedPref(s3KeyName, s3Key);
											}
										}
										if (dataObj.has("S3Secret")) {
											String s3Secret = dataObj.getString("S3Secret");
											if (s3Secret.length() > 0) {
												String s3SecretName = decodeString(5, 5, 1);
												AppUtils.saveEncryptedPref(s3SecretName, s3Secret);
											}
										}
										// A reply without "name" leaves the display name as the
										// "unknown" string, and that text also seeds the avatar
										// below.
										LoginActivity.this.displayName = LoginActivity.this.getResources().getString(R.string.unknown);
										if (dataObj.has("name")) {
											String base64Name = dataObj.getString("name");
											byte[] decodedName = Base64.decode(base64Name, Base64.DEFAULT);
											byte[] decryptedName = PQChatCrypto.SaltedDecrypt(saltedKey, decodedName);
											// The decrypted name bytes are read as UTF-8.
											String name = new String(decryptedName, "UTF-8");
											String nameKey = decodeString(6, 0, 1);
											AppUtils.saveEncryptedPref(nameKey, name);
											LoginActivity.this.displayName = name;
											// The name view can only be touched on the UI thread,
											// so the update is posted there.
											LoginActivity.this.runOnUiThread(new UpdateNameRunnable(this));
										}
										if (dataObj.has("photo")) {
											String base64Photo = dataObj.getString("photo");
											byte[] decodedPhoto = Base64.decode(base64Photo, Base64.NO_WRAP);
											byte[] decryptedPhoto = PQChatCrypto.SaltedDecrypt(saltedKey, decodedPhoto);
											if (decryptedPhoto != null) {
												BitmapFactory.Options options = new BitmapFactory.Options();
												options.inMutable = true;
												final Bitmap bmp = BitmapFactory.decodeByteArray(decryptedPhoto, 0, decryptedPhoto.length);
												if (bmp != null) {
													AppUtils.saveProfilePhoto(bmp, LoginActivity.this);
													// The bitmap is saved on this worker thread and then
													// displayed on the main looper.
													new Handler(Looper.getMainLooper()).post(new ShowPhotoRunnable(this, bmp));
												}
											}
										} else {
											// With no "photo" field, an avatar built from
											// displayName becomes profileBitmap and is shown on
											// the main thread.
											LoginActivity.this.profileBitmap = AppUtils.createAvatar(LoginActivity.this.displayName);
											new Handler(Looper.getMainLooper()).post(new ShowAvatarRunnable(this));
										}
										this.signedIn = true;
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									} catch (CodecException e) {
										e.printStackTrace();
									} catch (CryptoAuthException e) {
										e.printStackTrace();
									} catch (ReadException e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// signedIn is set only once the whole reply is read and stored; a
									// reply that fails part-way shows the sign-in error.
								}
							}
						} else if (this.httpCode >= 400) {
							// For any status of 400 or above, a fresh ᑊ instance is bound to this
							// activity and ᑊ.ˈ is called.
							crypto = ᑊ.ˊ();
							crypto.ˊ(LoginActivity.this);
							crypto.ˈ();
						}
					} catch (CodecException e) {
						e.printStackTrace();
					} catch (CryptoAuthException e) {
						e.printStackTrace();
					} catch (ReadException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			if (this.signedIn) {
				Handler handler = new Handler();
				// A successful sign-in continues 1.5 s later in SignedInRunnable.
				handler.postDelayed(new SignedInRunnable(this), 1500L);
			} else {
				// The message is chosen in order: no network connection comes first, then the
				// reply's "title" and "detail", and otherwise the generic "log_error" text.
				String title = LoginActivity.this.getResources().getString(R.string.signin_error_title);
				String message = LoginActivity.this.getResources().getString(R.string.log_error);
				if (AppUtils.isNetworkConnected() == false) {
					message = LoginActivity.this.getResources().getString(R.string.not_connected_error_message);
				} else {
					if (this.responseJson != null) {
						try {
							if (this.responseJson.has("title")) {
								title = this.responseJson.getString("title");
							}
							if (this.responseJson.has("detail")) {
								message = this.responseJson.getString("detail");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// On failure, the password fields are emptied, the view flips back from loading to
				// log-in, and step returns to LOG_IN before the error dialog opens.
				LoginActivity.this.passwordInput.setText(null);
				LoginActivity.this.passwordConfirmInput.setText(null);
				LoginActivity.this.screenFlipper.flipBack(LoginActivity.this.loginLayout, LoginActivity.this.progressLayout);
				LoginActivity.this.titleText.setText(LoginActivity.this.getResources().getString(R.string.log_in));
				LoginActivity.this.step = LOG_IN;
				BuddyAlertDialog alert = new BuddyAlertDialog(LoginActivity.this, title, message);
				alert.show();
			}
		}

		/**
		 * decodeString reads this table from index 11 - offset onward.
		 */
		private static final byte[] signInKeyData = { 70, 66, 38, -62, -21, -21, -27, -23, 26, -23, 27, -15 };

		/**
		 * Builds a short name. The first byte is 98 + base, and each following byte is the
		 * previous one plus signInKeyData[11 - offset + i] minus 26. The length is 3 - trim, and
		 * offset must be at least length - 2 so the reads stay inside the 12-entry table; every
		 * call here keeps to that.
		 */
		private static String decodeString(int offset, int base, int trim) {
			byte[] data = signInKeyData;
			int length = 3 - trim;
			int index = 0;
			int position = 11 - offset;
			int value = base + 98;
			byte[] resultString = new byte[length];
			int last = length - 1;
			while (true) {
				resultString[index] = (byte) value;
				if (index == last) {
					// The hibyte constructor gives chars with a zero high byte. intern() makes
					// equal names the same String object.
					return new String(resultString, 0).intern();
				}
				index++;
				byte delta = data[position];
				position++;
				value = delta + value - 26;
			}
		}
	}
}
