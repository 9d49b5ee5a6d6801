package app.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.vallerio.pqchat.PQChat;

/**
 * Base activity that sets FLAG_SECURE, blocking screenshots and non-secure displays, and registers
 * itself as the app's current activity on resume.
 */
public class SecureActivity extends Activity {

    private String logTag = "PQActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onResume() {
        super.onResume();

        PQChat pqApp = ((PQChat) getApplication());
        // Must run before the flag is reapplied below, which goes through pqApp.currentActivity.
        pqApp.currentActivity = this;

        boolean debugFlag;
        Object instance;
        try {
            instance = Loader.loadClass("x.\uff2a").getMethod("\u02ca").invoke(null);
        } catch (Throwable e) {
            // Rethrows the underlying cause rather than the reflection wrapper.
            throw sneakyThrow(e.getCause());
        }
        try {
            debugFlag = (Boolean) Loader.loadClass("x.\uff2a").getMethod("\u141d").invoke(instance);
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }

        // FLAG_SECURE is reapplied on each resume only when the flag read above is false.
        if (!debugFlag) {
            pqApp.currentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
