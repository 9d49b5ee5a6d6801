/*
 * Runs after an unlock: it marks Main's side menu open and starts the scale-in animations on the
 * container and the menu.
 */
package app.chat;

final class MenuOpenRunnable implements Runnable {
  private MainUnlockListener owner;
  
  MenuOpenRunnable(MainUnlockListener listener) {
    owner = listener;
  }
  
  @Override  
  public final void run() {
    owner.activity.menuOpen = true;
    owner.activity.fragmentContainer.startAnimation(owner.activity.scaleIn);
    owner.activity.sideMenu.startAnimation(owner.activity.menuScaleIn);
  }
}
