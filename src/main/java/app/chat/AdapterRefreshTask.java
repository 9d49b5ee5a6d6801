/*
 * Runnable that tells the conversation screen's message adapter its data changed, so the message
 * list redraws when the task runs.
 */
package app.chat;

final class AdapterRefreshTask implements Runnable
{
    private ConversationActivity screen;

    AdapterRefreshTask(ConversationActivity ctx)
    {
        screen = ctx;
    }

    @Override
    public final void run()
    {
        screen.messageAdapter.notifyDataSetChanged();
    }
}
