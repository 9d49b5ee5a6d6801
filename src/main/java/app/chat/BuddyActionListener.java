package app.chat;

/** The buddies tab's row actions: open the buddy's details or chat, answer a request, remove the buddy. */
public interface BuddyActionListener {
  public void openBuddyInfo(Contact contact);
  public void openChat(Contact contact);
  /**
   * Shows a received request so it can be answered.
   */
  public void showBuddyRequest(Contact contact);
  public void confirmRemove(Contact contact);
}
