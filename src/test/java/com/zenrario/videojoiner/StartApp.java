package com.zenrario.videojoiner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zenrario.videojoiner.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The start command (README): launches SplashActivity as the launcher would, lets its 2 s pass,
 * and prints the screen it opened. Not a test: surefire runs it only when named with -Dtest.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Server: " + System.getProperty("base_url"));
        if (next == null) {
            System.out.println("Screen reached: (none)");
            return;
        }
        // The host starts the screen that the splash asked for.
        Activity screen = Robolectric.buildActivity(Robolectric.class.getClassLoader().loadClass(
                next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
    }
}
