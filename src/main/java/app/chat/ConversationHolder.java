package app.chat;

/** Holds the open conversation whose list is refreshed (AdapterRefresher). */
class ConversationHolder {
    /**
     * This field has no initial value and stays null until assigned.
     */
    ConversationActivity conversation;
}
