// Stand-in: the parsed phone number of the PhoneNumberHelper replacement (over libphonenumber).
package app.chat;

import com.google.i18n.phonenumbers.Phonenumber;

public final class PhoneNumber {
    public final int countryCode;
    final Phonenumber.PhoneNumber number;

    PhoneNumber(Phonenumber.PhoneNumber number) {
        this.number = number;
        this.countryCode = number.getCountryCode();
    }

    @Override
    public String toString() {
        return number.toString();
    }
}
