package app.chat;

import android.graphics.Bitmap;

import com.vallerio.pqchat.PQChat;
import com.vallerio.pqchat.R;

/**
 * A group member as the delivery panel lists it: name and photo, and the times one message was
 * sent, in transit, delivered to, displayed and acknowledged by the member. A null jid leaves every
 * field at its default.
 */
public final class ContactInfo {

    public String displayName = null;
    public Bitmap avatar = null;
    public long sentTime = 0;
    public long transitTime = 0;
    public long deliveredTime = 0;
    public long displayedTime = 0L;
    public long acknowledgedTime = 0L;
    private String buddyJid = null;

    public ContactInfo(String buddyJid) {
	this.buddyJid = buddyJid;
	if (buddyJid != null) {
	    Contact contact = ContactLookup.find(buddyJid);
	    // Starts from the generic group-chat label, which is kept when no contact is found or the
	    // contact has no nickname.
	    displayName = PQChat.getContext().getString(R.string.group_chat_buddy);
	    this.avatar = null;
	    if (contact != null) {
		if (contact.nickname != null) {
		    displayName = contact.nickname;
		}
		// A null contact avatar leaves avatar null, so callers must handle a missing image.
		if (contact.avatar != null) {
		    this.avatar = contact.avatar;
		}
	    }
	}
    }

}
