/*
 * Lets the user enter a phone number and returns it to the caller in international format. The
 * country comes from the network, then the locale, or from a picker dialog. onCreate sets the
 * default region and prepares the picker, and onCountrySelected replaces the region and the
 * button's dialing code. The done branch of onClick parses the typed number against the current
 * region. A valid number goes back in the launching intent under "e1" with RESULT_OK; anything
 * else shows an alert.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.vallerio.pqchat.R;

import java.util.Locale;

public class AddBuddyActivity extends SecureActivity implements CountryPickListener {
    private PhoneNumberUtil phoneUtil;
    private Button countryCodeButton;
    private CountryPickerDialog countryDialog;
    /**
     * Upper-case ISO region code, used both as the parsing default and for the dialing code on the
     * button; it is null until onCreate runs.
     */
    private String countryIso;

    public AddBuddyActivity() {
        super();
        phoneUtil = null;
        countryCodeButton = null;
        countryDialog = null;
        countryIso = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.add_buddy);
        this.phoneUtil = PhoneNumberUtil.getInstance();
        // The network country is tried first; when it is empty, the configured locale's country is
        // used instead.
        this.countryIso = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase(Locale.getDefault());
        if(this.countryIso == null || this.countryIso.length() == 0) {
            this.countryIso = this.getResources().getConfiguration().locale.getCountry();
        }

        this.countryCodeButton = (Button)this.findViewById(R.id.country_code_button);
        if(this.countryCodeButton != null) {
            // "+00" stays only when no region was found; otherwise the label shows the region's
            // calling code, e.g. "US" gives "+1".
            this.countryCodeButton.setText("+00");
            if(this.countryIso != null && this.countryIso.length() > 0) {
                this.countryCodeButton.setText("+" + this.phoneUtil.getCountryCodeForRegion(this.countryIso));
            }
        }

        this.countryDialog = CountryPickerDialog.newInstance(this.getResources().getString(R.string.select_country));
        // The activity registers itself, so the dialog reports the chosen region through
        // onCountrySelected.
        this.countryDialog.listener = this;
    }

    public void onClick(View view) {
        PhoneNumber phoneNumber = null;
        Intent intent;
        switch(view.getId()) {
            case R.id.cancel: {
                this.finish();
                break;
            }
            case R.id.country_code_button: {
                this.countryDialog.show(this.getFragmentManager(), "dialog");
                break;
            }
            case R.id.done: {
                String number = ((EditText)this.findViewById(R.id.phone_number)).getText().toString();
                if(number == null) {
                    break;
                }

                try {
                    // The current region is used for numbers typed without a leading "+", and the
                    // number is rewritten in international form; when parsing throws, phoneNumber
                    // stays null and the alert branch runs.
                    phoneNumber = this.phoneUtil.parse(number, this.countryIso);
                    number = this.phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
                catch(NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                }

                if(phoneNumber != null && (phoneNumber == null || this.phoneUtil.isValidNumber(phoneNumber))) {
                    // The launching intent is reused as the result, so the caller receives the
                    // formatted number under the key "e1".
                    intent = this.getIntent();
                    intent.putExtra("e1", number);
                    this.setResult(RESULT_OK, intent);
                    this.finish();
                }
                else {
                    String message = this.getString(R.string.buddy_invalid_number_message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The alert cannot be cancelled by back or an outside touch; only its OK
                    // button, handled by InvalidNumberOkListener, closes it.
                    builder.setMessage(message).setTitle(R.string.invalid_number_title).setCancelable(false).setPositiveButton(this.getString(R.string.ok), new InvalidNumberOkListener(this));
                    builder.create().show();
                }
            }
        }
    }

    @Override
    public final void onCountrySelected(String iso) {
        this.countryIso = iso;
        // Dereferences the button, number utility and dialog created in onCreate, so it must only
        // run after onCreate.
        this.countryCodeButton.setText("+" + this.phoneUtil.getCountryCodeForRegion(this.countryIso));
        this.countryDialog.dismiss();
    }
}
