/*
 * Checks splash routing and the login form. splashTarget builds SplashActivity, confirms the
 * notification channel exists, and steps the main looper to just before and just after the 2 s
 * delay to catch the screen it starts. typeLogin fills and submits the form; the tests then
 * compare the stored flag, the token and the server's own session record.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.activity.DoctorListActivity;
import com.zenrario.videojoiner.activity.LoginActivity;
import com.zenrario.videojoiner.activity.SplashActivity;
import com.zenrario.videojoiner.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 (start) and 2 (log in). */
public class StartAndLoginTest extends AppTestBase {

    private Intent splashTarget() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The channel must exist as soon as setup returns, before any of the delay has passed.
        assertNotNull(app().getSystemService(NotificationManager.class)
                .getNotificationChannel(app().getString(R.string.default_notification_channel_id)));
        // After 1900 ms the 2000 ms delay is still pending, so nothing may be started; 200 ms more
        // reaches 2100 ms, by which the start must have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull("waits its 2 s", shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensLoginWhenLoggedOutAndTheListWhenLoggedIn() {
        assertEquals(LoginActivity.class.getName(), splashTarget().getComponent().getClassName());
        // With the isLogin flag set, a fresh splash built by the second splashTarget call sends
        // the user to the doctor list instead.
        AppUtils.saveDigiSynBoolean(app(), "isLogin", true);
        assertEquals(DoctorListActivity.class.getName(), splashTarget().getComponent().getClassName());
    }

    private LoginActivity typeLogin(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // Returns without waiting: the server's answer arrives later, so callers wait on finishing
        // or on a toast.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void goodLoginStoresTheServersTokenAndOpensTheDoctorList() {
        LoginActivity login = typeLogin("asha", "asha@123");
        // The login screen finishing is the sign that the server accepted the credentials.
        waitFor("login", login::isFinishing);
        assertEquals(DoctorListActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppUtils.getDigiSynBoolean(app(), "isLogin"));
        assertNotNull(AppUtils.getAuthToken(app()));
        // The server must record the session too, not just the app's stored flag.
        assertTrue(server.loggedIn("asha"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndEmptyFieldsSendNothing() {
        LoginActivity login = typeLogin("asha", "wrong");
        waitFor("answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(AppUtils.getDigiSynBoolean(app(), "isLogin"));

        // Clears the earlier toast so each check below sees only the validation toast from its own
        // attempt.
        ShadowToast.reset();
        typeLogin("", "x");
        // Blank fields are caught locally with string resources, checked right after the click
        // without any waiting.
        assertEquals(app().getString(R.string.val_user_name), ShadowToast.getTextOfLatestToast());
        typeLogin("asha", "");
        assertEquals(app().getString(R.string.val_password), ShadowToast.getTextOfLatestToast());
        // Draining the main looper lets anything queued by the two blank attempts run; the server
        // must still show no session for the user.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.loggedIn("asha"));
    }
}
