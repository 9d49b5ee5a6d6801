package com.vallerio.pqchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.acra.ACRA;
import org.acra.ErrorReporter;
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

    /** J36: the application's start turns crash reports on (nothing in the app writes the opt-out), to the REST host. */
    @Test
    public void crashReportingStartsWithTheApp() throws Exception {
        ErrorReporter reporter = ACRA.getErrorReporter();
        java.lang.reflect.Field enabled = ErrorReporter.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        assertTrue(enabled.getBoolean(reporter));
        assertEquals("https://a.messenger.example/api/v3/crash/report", ACRA.getConfig().formUri());
    }
}
