// Stand-in: the parse failure of the PhoneNumberHelper replacement; carries libphonenumber's reason.
package app.chat;

public final class NumberParseException extends Exception {
    NumberParseException(com.google.i18n.phonenumbers.NumberParseException cause) {
        super(cause.getMessage(), cause);
    }
}
