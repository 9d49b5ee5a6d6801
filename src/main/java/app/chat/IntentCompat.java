/*
 * Static wrapper that builds a main-entry launch Intent for a given component.
 */
package app.chat;

import android.content.ComponentName;
import android.content.Intent;

class IntentCompat {

	public static Intent makeMainIntent(ComponentName componentname) {
        return Intent.makeMainActivity(componentname);
    }
}
