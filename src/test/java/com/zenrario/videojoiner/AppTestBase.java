package com.zenrario.videojoiner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import app.api.constants.ApiUrls;
import stub.server.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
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
        long end = System.currentTimeMillis() + 20000;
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
