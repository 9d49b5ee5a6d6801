package app.chat;

final class LoginAnimationRunnable implements Runnable {
  private MainUnlockListener owner;
  
  LoginAnimationRunnable(MainUnlockListener c) {
    owner = c;
  }
  
  @Override  
  public final void run() {
    owner.activity.menuOpen = true;
    owner.activity.fragmentContainer.startAnimation(owner.activity.scaleIn);
    owner.activity.sideMenu.startAnimation(owner.activity.menuScaleIn);
  }
}
