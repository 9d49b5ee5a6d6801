package app.chat;

public interface MessageListener {
  public void onMessageAdded(Contact thread);
  public void onMessageRemoved(Contact thread);
  public void onMessageUpdated(Contact thread);
  public void onMessageSent(Contact thread);
}
