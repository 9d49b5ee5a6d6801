// Stand-in: a thin replacement, over the registry's libphonenumber, for the phone-number helper the
// app was built with (not to be had). Only the members the app calls; parsing, validation and
// formatting are libphonenumber's own.
package app.chat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public final class PhoneNumberHelper {
    private static PhoneNumberHelper instance;
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();

    private PhoneNumberHelper() {
    }

    public static synchronized PhoneNumberHelper getInstance() {
        if (instance == null)
            instance = new PhoneNumberHelper();
        return instance;
    }

    /** Calling code of a region ("CH" gives 41); 0 for an unknown region. */
    public int getCountryCallingCode(String region) {
        // Asked first so that regions without numbering (Antarctica...) log no warning.
        if (!util.getSupportedRegions().contains(region))
            return 0;
        return util.getCountryCodeForRegion(region);
    }

    public int getCountryCode(String region) {
        return getCountryCallingCode(region);
    }

    /** Main region of a calling code (41 gives "CH"); "ZZ" when unknown. */
    public String getRegionCode(int callingCode) {
        return util.getRegionCodeForCountryCode(callingCode);
    }

    /** Parses a number as typed; a number without "+" is read in the given region. */
    public PhoneNumber parse(String number, String region) throws NumberParseException {
        try {
            return new PhoneNumber(util.parse(number, region));
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            throw new NumberParseException(e);
        }
    }

    public boolean isValid(PhoneNumber number) {
        return util.isValidNumber(number.number);
    }

    /** Style as libphonenumber orders it: 0 E164, 1 INTERNATIONAL, 2 NATIONAL, 3 RFC3966. */
    public String format(PhoneNumber number, int style) {
        return util.format(number.number, PhoneNumberUtil.PhoneNumberFormat.values()[style]);
    }
}
