package app.chat;

/**
 * Told which country (ISO region code) was picked in the CountryPickerDialog. The dialog calls
 * onSelected; the screens implement the name they use (sign-up/log-in: onCountryPicked, add
 * buddy: onCountrySelected).
 */
public interface CountryPickListener {
    default void onCountryPicked(String region) {
    }

    default void onCountrySelected(String region) {
    }

    /**
     * Both names are called, so a screen that overrides either one is told.
     */
    default void onSelected(String region) {
        onCountryPicked(region);
        onCountrySelected(region);
    }
}
