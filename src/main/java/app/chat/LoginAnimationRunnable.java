package app.chat;

final class LoginAnimationRunnable implements Runnable {
  private ChatSessionListener owner;
  
  LoginAnimationRunnable(ChatSessionListener c) {
    owner = c;
  }
  
  @Override  
  public final void run() {
    owner.activity.menuOpen = true;
    owner.activity.fragmentContainer.startAnimation(owner.activity.scaleIn);
    owner.activity.sideMenu.startAnimation(owner.activity.menuScaleIn);
  }
}
