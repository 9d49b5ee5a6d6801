/*
 * Buddy picker callbacks for the flagged list. Choosing a login opens a ConversationActivity
 * carrying the selected entry. The action callback copies the selected entry's media under a new
 * name and inserts it as a new message. Both read the fragment's entries at selectedIndex, so the
 * long press must have set it first. A static helper builds a SASL client when the local mechanism
 * factory supports the first requested mechanism.
 */
package app.chat;

import android.content.Intent;

import com.vallerio.pqchat.PQChat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

public final class LoginSubmitHandler implements BuddyPickerDialog.LoginCallback {
    private FlaggedFragment host;

    public LoginSubmitHandler() {
    }

    /**
     * Returns null unless the factory's mechanism names include mechanisms[0], so mechanisms must
     * be non-empty; the whole array is still passed on to the factory.
     */
    public static SaslClient createSaslClient(String[] mechanisms, String protocol, String serverName, HashMap props, CallbackHandler handler) throws SaslException {
        SaslClient saslClient = null;
        Hashtable hashtable = new Hashtable();
        // The factory is put in a one-entry Hashtable and read back as its only key, so
        // saslClientFactory is that same instance.
        hashtable.put(new SaslMechanismFactory(), new Object());
        SaslMechanismFactory saslClientFactory = (SaslMechanismFactory) hashtable.keys().nextElement();
        String[] mechanismNames = saslClientFactory.getMechanismNames(null);
        boolean supported = false;
        if (mechanismNames != null) {
            for (String name : mechanismNames) {
                // only the first requested mechanism is checked
                for (int i = 0; i <= 0; i++) {
                    if (name.equals(mechanisms[i])) {
                        supported = true;
                        break;
                    }
                }
            }
        }
        if (supported) {
            saslClient = saslClientFactory.createSaslClient(mechanisms, null, protocol, serverName, props, handler);
        }
        return saslClient;
    }

    LoginSubmitHandler(FlaggedFragment fragment) {
        this.host = fragment;
    }

    @Override
    public final void onItemSelected(String login) {
        Intent intent = new Intent(this.host.context, ConversationActivity.class);
        intent.putExtra("login", login);
        // The text, mediaType and serverId of the selected entry go out as "d4", "d5" and "d6".
        intent.putExtra("d4", this.host.entries.get(this.host.selectedIndex).text);
        intent.putExtra("d5", this.host.entries.get(this.host.selectedIndex).mediaType);
        intent.putExtra("d6", this.host.entries.get(this.host.selectedIndex).serverId);
        this.host.startActivity(intent);
    }

    @Override
    public final void onActionPerformed() {
        // A null entry at the selected index does nothing.
        CacheEntry cacheEntry = this.host.entries.get(this.host.selectedIndex);
        if (cacheEntry != null) {
            // New name from the prefix, the current time in hex and a random code, lowercased in
            // the default locale; for example a time of 3000 ms contributes "bb8".
            String fileName = (PQChat.getInstance().getPrefix() + Long.toHexString(Calendar.getInstance().getTimeInMillis()) + AppUtils.generateRandomCode()).toLowerCase(Locale.getDefault());
            // Files are copied only for mediaType above 0, thumbnails only above 1; the message row is
            // added either way.
            if (cacheEntry.mediaType > 0) {
                AppUtils.copyFile(cacheEntry.serverId, cacheEntry.mediaType, fileName);
                if (cacheEntry.mediaType > 1) {
                    AppUtils.copyFile(cacheEntry.serverId + ".thumb", cacheEntry.mediaType, fileName + ".thumb");
                }
            }
            // The new message refers to the copied file name, not to the flagged entry's own
            // files.
            AppUtils.insertMediaMessage(this.host.context, cacheEntry.text, cacheEntry.mediaType, fileName);
        }
    }
}
