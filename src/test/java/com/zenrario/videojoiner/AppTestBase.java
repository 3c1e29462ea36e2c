package com.zenrario.videojoiner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.api.constants.ApiUrls;
import butterknife.internal.DebouncingOnClickListener;
import stub.server.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.CallingScanner.class)
public abstract class AppTestBase {

    /** The media scanner, which on a phone calls back once the file is scanned (here: not indexed). */
    @Implements(MediaScannerConnection.class)
    public static class CallingScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            if (callback != null) for (String path : paths) callback.onScanCompleted(path, null);
        }
    }

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps the folders of the first test it served; each test has new ones.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // ButterKnife re-enables clicks in a posted frame, which a test ending after a click drops.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // Robolectric's native graphics set up their JNI constants on first use; two image threads
        // doing that at once crash the JVM, so the main thread does it first.
        File png = File.createTempFile("warm", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(png)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        png.delete();
        server = new StubServer(new File("stubs/data"), ApiUrls.getRequestToken());
        int port = server.start(0);
        System.setProperty("base_url", "http://localhost:" + port + "/");
        System.setProperty("vimeo_api_url", "http://localhost:" + port + "/vimeo");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Globals app() {
        return (Globals) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper, as the device's would run, until the condition holds (20 s at most). */
    protected void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20, condition);
    }

    /** Logs in through the real LoginActivity and returns the intent it starts (the doctor list). */
    protected android.content.Intent login(String user, String password) {
        com.zenrario.videojoiner.activity.LoginActivity login = org.robolectric.Robolectric
                .buildActivity(com.zenrario.videojoiner.activity.LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(com.zenrario.digisyn.R.id.et_user_name)).setText(user);
        ((android.widget.EditText) login.findViewById(com.zenrario.digisyn.R.id.et_password)).setText(password);
        login.findViewById(com.zenrario.digisyn.R.id.btn_login).performClick();
        waitFor("login", login::isFinishing);
        shadowOf(login).getNextStartedActivityForResult(); // the same start, kept in a second list
        return shadowOf(login).getNextStartedActivity();
    }

    /** The same screen after the system recreated it from its saved state, as while the camera app is open. */
    @SuppressWarnings("unchecked")
    protected <T extends android.app.Activity> T recreated(T activity) {
        android.os.Bundle state = new android.os.Bundle();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        return (T) org.robolectric.Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
    }

    /** waitFor with a bound of its own, for work that takes longer than 20 s (FFmpeg renders). */
    protected void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
