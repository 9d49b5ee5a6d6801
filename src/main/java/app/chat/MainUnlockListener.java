/*
 * Reacts to the PIN pad for the Main activity. On unlock it refreshes Main's state in turn, clears
 * the app's locked flag, asks XmppManager to reconnect, and opens the side menu after a delay. On
 * a wipe it starts LoginActivity and finishes Main.
 */
package app.chat;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.vallerio.pqchat.Main;

public final class MainUnlockListener implements PinPadView.UnlockListener {
  Main activity;
  
  /**
   * Leaves activity null, and both callbacks dereference it, so they need the Main constructor.
   */
  public MainUnlockListener() {
  }
  
  public MainUnlockListener(Main m) {
    activity = m;
  }
  
  @Override
  public void onUnlocked() {     
    
    Main.refreshRegistrationId(activity);    
    NotificationManager nm = (NotificationManager)activity.getSystemService(Main.NOTIFICATION_SERVICE);
    nm.cancel(1609);
    
    Main.runMigration(activity);
    
    Main.getApp(activity).locked = false;
    XmppManager.getInstance().reconnectRequested = true;
    XmppManager.getInstance().connect();
    Main.refreshTabFor(activity);

    Main.initPqChatId(activity);
    
    // After 500 ms, MenuOpenRunnable reads activity through this listener.
    new Handler().postDelayed(new MenuOpenRunnable(this), 500);
    
    // The flag is cleared right after starting the loader, so later unlocks skip it until the flag
    // is set again.
    if (Main.isLoaded(activity)) {
      activity.new RegistrationIdLoader(activity, Main.getRegistrationId(activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      Main.setLoaded(activity, false);
    }
  }
  
  @Override
  public void onWiped() {
    Intent intent = new Intent(activity, LoginActivity.class);
    activity.startActivity(intent);
    activity.finish();    
  }
}
