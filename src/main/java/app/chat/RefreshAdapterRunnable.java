package app.chat;

final class RefreshAdapterRunnable implements Runnable
{
    private ConversationActivity adapterHolder;

    RefreshAdapterRunnable(ConversationActivity conversationActivity)
    {
        adapterHolder = conversationActivity;
    }

    public final void run()
    {
        // The list is replaced before the notify, so the view redraws from the new messages.
        adapterHolder.messageAdapter.setMessages(adapterHolder.messages);
        adapterHolder.messageAdapter.notifyDataSetChanged();
    }
}
