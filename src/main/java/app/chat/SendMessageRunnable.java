/*
 * Holds a message's text, list index and timestamp, and adds them to the conversation's message
 * adapter on whichever thread runs it.
 */
package app.chat;

final class SendMessageRunnable implements Runnable
{
    private ConversationActivity owner;
    private String text;
    private int index;
    private long timestamp;

    SendMessageRunnable(ConversationActivity conversationActivity, String text, int index, long timestamp)
    {
        owner = conversationActivity;
        this.text = text;
        this.index = index;
        this.timestamp = timestamp;
    }

    public final void run()
    {
        owner.messageAdapter.addMessage(text, index, timestamp);
    }
}
