/*
 * Switches the global ACRA error reporter on or off whenever either of the two ACRA preference
 * keys changes.
 */
package app.chat;

import android.content.SharedPreferences;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public final class AcraPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("acra.disable".equals(key) || "acra.enable".equals(key)) {
            // The disable flag wins. When it is absent, it falls back to the inverse of the enable
            // flag, which itself defaults to true, so with neither key stored reporting stays on.
            boolean enabled = !sharedPreferences.getBoolean(ACRA.PREF_DISABLE_ACRA, !sharedPreferences.getBoolean(ACRA.PREF_ENABLE_ACRA, true));
            ErrorReporter errorReporter = ACRA.getErrorReporter();
            errorReporter.setEnabled(enabled);
        }
    }
}
