package com.vallerio.pqchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.LoginActivity;
import app.chat.PinActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallGoesToLogin() {
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // signed up ("b1") but no PIN chosen yet ("b2"): the PIN setup (MainTest: both, the PIN pad)
        RuntimeEnvironment.getApplication().getSharedPreferences("a1", 0).edit().putBoolean("b1", true).commit();
        main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertEquals(PinActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** J36: a crash on a thread of the started app reaches the REST stand-in as a report with its stack trace. */
    @Test
    public void anUncaughtCrashIsReportedToTheRestServer() throws Exception {
        Servers.start();
        String crash = "J36 crash " + System.nanoTime();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(crash);
        });
        thread.start();
        thread.join();
        File reports = new File(Servers.RUN, "rest/crash");
        SignUpTest.waitFor(() -> reports.list() != null && Arrays.stream(reports.listFiles()).anyMatch(report -> MediaTest.read(report).contains("STACK_TRACE = java.lang.IllegalStateException: " + crash)));
    }
}
