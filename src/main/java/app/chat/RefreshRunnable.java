/*
 * Calls removeFrom with the stored account name on the conversation's message adapter when run.
 */
package app.chat;

final class RefreshRunnable implements Runnable
{
    private ConversationActivity owner;
    private String name;

    RefreshRunnable(ConversationActivity conversationActivity, String accountname)
    {
        owner = conversationActivity;
        name = accountname;
    }

    public final void run()
    {
        owner.messageAdapter.removeFrom(name);
    }
}
