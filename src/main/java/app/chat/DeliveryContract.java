package app.chat;

import android.net.Uri;

/**
 * Provider of the delivery rows ("timestamps" table), one per recipient of a sent or received
 * message: the recipient, and when the message was sent, reached the server, was delivered,
 * displayed and acknowledged. A message row's _time_id points here.
 */
public class DeliveryContract extends TableProvider {
    public static final Uri CONTENT_URI = uri("delivery", "timestamps");

    public DeliveryContract() {
        // The first two names are the pair CONTENT_URI is built from; they must stay in step.
        super("delivery", "timestamps", "_id", "_xmpp_id", "_sent", "_transit", "_delivered", "_displayed", "_acknowledge");
    }
}
