package com.vallerio.pqchat;

import org.acra.ACRA;

/**
 * The application as the host (Robolectric, robolectric.properties) starts it, in what stands for
 * a new process. Android's runtime gives each process a default uncaught-exception handler before
 * the application starts, and ACRA hands every crash on to it once reported. The JVM has none, so
 * one that prints the crash as the JVM does takes its place; without it ACRA's hand-on fails and
 * reports its own failure, endlessly. The JVM also keeps ACRA from the last test's application,
 * which a new process does not: it starts again with this one.
 */
public class HostPQChat extends PQChat {
    @Override
    public void onCreate() {
        // Set before the application starts, so ACRA finds a handler to hand crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            crash.printStackTrace();
        });
        try {
            java.lang.reflect.Field application = ACRA.class.getDeclaredField("mApplication");
            application.setAccessible(true);
            // Clears the static field, so ACRA starts again with this application.
            application.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The application's own start comes last, after both steps above.
        super.onCreate();
    }
}
