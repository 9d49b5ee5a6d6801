package com.vallerio.pqchat;

/**
 * The application as the host (Robolectric, robolectric.properties) starts it: Android's runtime
 * gives each process a default uncaught-exception handler before the application starts, and ACRA
 * hands every crash on to it once reported. The JVM has none, so one that prints the crash as the
 * JVM does takes its place; without it ACRA's hand-on fails and reports its own failure, endlessly.
 */
public class HostPQChat extends PQChat {
    @Override
    public void onCreate() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                crash.printStackTrace();
            });
        super.onCreate();
    }
}
