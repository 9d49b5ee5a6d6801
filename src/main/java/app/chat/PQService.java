/*
 * A sticky Android service whose binder holds a reference back to the service instance. onCreate
 * starts a handler thread named pqservice and keeps no reference to it.
 */
package app.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;

public class PQService extends Service {
    private final ServiceBinder binder = new ServiceBinder();
    private int counter = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("pqservice");
        thread.start();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service after the process is killed,
        // without redelivering the last intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final class ServiceBinder extends Binder {
        private PQService service;

        /**
         * Captures the enclosing service instance when the binder is built together with the
         * service.
         */
        public ServiceBinder() {
            service = PQService.this;
        }
    }
}
