package app.chat;

/**
 * Receives the activation code that SmsReceiver reads from the incoming SMS.
 */
public interface StatusListener {
    /**
     * Called with the code as read from the SMS text.
     */
    void showStatus(String status);
}
