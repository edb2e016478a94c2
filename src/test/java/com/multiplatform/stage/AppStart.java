/*
 * Walks the app from SplashActivity through at most four screens and prints each one. For each
 * screen it polls for the next activity started, moving the main looper's clock forward and
 * sleeping real time so background work can finish. It then builds that activity from the started
 * intent and repeats, and it stops early when a screen starts nothing.
 */
package com.multiplatform.stage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * The app's start under Robolectric, against the stand-in server already running on this machine (see README):
 * SplashActivity through AppDef, then each screen it reaches, printed with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        ShadowChoreographer.setPaused(true);
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int step = 0; screen != null && step < 4; step++) {
            Intent next = null;
            // At most 100 polls of 100 ms looper time plus 20 ms of real sleep each, so a screen
            // has about 10 s of simulated time and 2 s of real time to start the next one.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                next = shadowOf(screen).getNextStartedActivity();
            }
            System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getApplication().getClass().getSimpleName() + ")");
            System.out.print(StageTestBase.texts(screen.getWindow().getDecorView()));
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}
