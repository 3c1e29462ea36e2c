/*
 * Drives the three greeting-frame screens end to end. Setup logs in, copies the first doctor from
 * the server's list and puts a solid blue photo into the application. Each test then opens a frame
 * screen with that doctor, taps Create and follows the started player Intent to the rendered file.
 * The file is checked with the ffprobe and ffmpeg command-line tools, so both must be runnable
 * from the PATH: probe reads codec, size and duration, and photoAt samples one pixel to tell the
 * blue photo from the frame artwork. The last test takes the network away to reach the retry
 * dialog, then ends the session so Retry leads to logout.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.activity.HappyAnniversaryFrameActivity;
import com.zenrario.videojoiner.activity.HappyBirthdayFrameActivity;
import com.zenrario.videojoiner.activity.LoginActivity;
import com.zenrario.videojoiner.activity.TelistaSahayakFrameActivity;
import com.zenrario.videojoiner.activity.VideoViewActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.network.ApiService;
import com.zenrario.videojoiner.network.ServiceGenerator;
import com.zenrario.videojoiner.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Jobs 19 (Telista Sahayak), 20 (Happy Anniversary) and 21 (Happy Birthday): frame → video → count → player. */
public class GreetingVideosTest extends AppTestBase {

    /**
     * A fresh copy of the server's first doctor for each test; a test may change it before
     * openFrame, which passes this very object as the extra.
     */
    private DoctorData doctor;

    @Before
    public void logInAndPickThePhoto() {
        login("asha", "asha@123");
        // The doctor as the server's list sends it (Dr. Kavita Rao, Cardiologist, Pune).
        Gson gson = new Gson();
        // The JSON round trip turns the server's record into the app's DoctorData type as a new
        // object, so edits such as the name change in the first test stay on the copy.
        doctor = gson.fromJson(gson.toJson(server.doctors("asha").get(0)), DoctorData.class);
        // ThemeSelectActivity puts the doctor's photo into Globals before it opens a frame screen.
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Pure blue is easy to spot later: photoAt accepts a pixel only when blue is above 180 and
        // both red and green are below 80.
        photo.eraseColor(Color.BLUE);
        // Frame screens take the photo from the application, not from the Intent, so it must be
        // set before openFrame runs.
        app().setProfileBitmap(photo);
    }

    /**
     * Starts the given frame screen with the doctor under "doctorData", runs it through setup, and
     * checks that the doctor's name reached the name view before handing the activity back.
     */
    private <T extends Activity> T openFrame(Class<T> screen) {
        Intent intent = new Intent(app(), screen).putExtra("doctorData", doctor);
        T frame = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(doctor.name, ((TextView) frame.findViewById(R.id.tv_doctor_name)).getText().toString());
        return frame;
    }

    /** Taps Create and returns the video that the player is opened with once the server counted it. */
    private File createVideo(Activity frame, String occasion) {
        // The click only starts the work; rendering and the count update finish later, hence the
        // wait below.
        frame.findViewById(R.id.btn_create_video).performClick();
        // The player start marks the end of rendering and counting; peek leaves the Intent queued
        // so the next line can take it.
        waitFor("the player", 60, () -> shadowOf(frame).peekNextStartedActivity() != null);
        Intent player = shadowOf(frame).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), player.getComponent().getClassName());
        // One render must add exactly one count for this doctor and occasion key; a render counted
        // twice would give 2.
        assertEquals(1, server.count(doctor.doctor_id, occasion));
        // The player receives the file as a path string extra, so the checks run on the very file
        // the app wrote.
        return new File(player.getStringExtra("videoPath"));
    }

    /** ffprobe's lines: "h264,width,height", "aac", duration. */
    private static String[] probe(File video) throws IOException {
        // With -of csv=p=0 ffprobe prints one bare line per stream, then the format line, e.g.
        // "h264,612,1080", then "aac", then the duration; a video without audio would move the
        // duration to index 1.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,width,height:format=duration", "-of", "csv=p=0", video.getPath()).start();
        try (InputStream in = p.getInputStream()) {
            // Reading to end of stream gathers everything the process prints before it closes its
            // output.
            return new String(in.readAllBytes()).trim().split("\n");
        }
    }

    /** True when the video's frame at the given second is blue (the photo) at x, y. */
    private static boolean photoAt(File video, int second, int x, int y) throws IOException {
        // Seeks to the given second, decodes one frame, converts it to rgb24 and crops a 1x1 box
        // at (x, y), so standard output holds exactly three bytes: R, G, B.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", video.getPath(),
                "-frames:v", "1", "-vf", "format=rgb24,crop=1:1:" + x + ":" + y, "-f", "rawvideo", "-").start();
        try (InputStream in = p.getInputStream()) {
            byte[] rgb = in.readAllBytes();
            // Any other length, such as no bytes when the seek lands past the last frame, counts
            // as not blue; & 0xff turns Java's signed bytes into 0 to 255.
            return rgb.length == 3 && (rgb[2] & 0xff) > 180 && (rgb[0] & 0xff) < 80 && (rgb[1] & 0xff) < 80;
        }
    }

    @Test
    public void telistaSahayakVideoShowsTheDoctorBeforeTheBundledClip() throws Exception {
        // Changed before openFrame, so both the extra and openFrame's name check see the new name.
        doctor.name = "Dr. Anne D'Souza"; // the name is part of the folder, and so of the merge list
        TelistaSahayakFrameActivity frame = openFrame(TelistaSahayakFrameActivity.class);
        // City and speciality come from the doctor record copied in setup, each in its own view.
        assertEquals("Cardiologist", ((TextView) frame.findViewById(R.id.tv_speciality_name)).getText().toString());
        assertEquals("Pune", ((TextView) frame.findViewById(R.id.tv_city_name)).getText().toString());
        // "15" is the occasion key under which this frame's render is counted on the server.
        File video = createVideo(frame, "15");
        String[] info = probe(video);
        // This frame renders at 612x1080, unlike the 720x1280 greetings checked in assertGreeting.
        assertEquals("h264,612,1080", info[0]);
        assertEquals("aac", info[1]);
        // The 3 s doctor clip, then the bundled 2.6 s clip.
        assertTrue(info[2], Double.parseDouble(info[2]) > 5.5);
        // Second 1 lies in the doctor clip and second 4 in the bundled clip, so the same pixel is
        // blue and then not; the duration check above leaves slack under the summed 5.6 s.
        assertTrue(photoAt(video, 1, 180, 700));
        assertFalse(photoAt(video, 4, 180, 700));
    }

    /** A 720x1280 greeting: the photo on the first frame, the end frame (no photo) at 16 s. */
    private void assertGreeting(File video, int photoX, int photoY) throws Exception {
        String[] info = probe(video);
        assertEquals("h264,720,1280", info[0]);
        assertEquals("aac", info[1]);
        // The video must run past 16 s so that a frame exists at second 16; without one, photoAt
        // would return false for want of a frame rather than because the end frame shows.
        assertTrue(info[2], Double.parseDouble(info[2]) > 16);
        assertTrue(photoAt(video, 1, photoX, photoY));
        assertFalse(photoAt(video, 16, photoX, photoY));
    }

    @Test
    public void happyAnniversaryVideoShowsThePhotoThenTheEndFrame() throws Exception {
        // Each greeting puts the photo at its own spot, so the pixel to sample is passed in; "1"
        // and "2" are the occasion keys counted for anniversary and birthday.
        assertGreeting(createVideo(openFrame(HappyAnniversaryFrameActivity.class), "1"), 362, 402);
    }

    @Test
    public void happyBirthdayVideoShowsThePhotoThenTheEndFrame() throws Exception {
        assertGreeting(createVideo(openFrame(HappyBirthdayFrameActivity.class), "2"), 357, 507);
    }

    @Test
    public void offlineRenderOffersRetryAndAnEndedSessionThenLogsOut() throws Exception {
        TelistaSahayakFrameActivity frame = openFrame(TelistaSahayakFrameActivity.class);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        frame.findViewById(R.id.btn_create_video).performClick();
        // The retry dialog is told apart from any other dialog by its tv_ok view.
        waitFor("the retry dialog", 60, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.title_video_count_update_fail),
                ((TextView) retry.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(0, server.count(doctor.doctor_id, "15"));
        // The path joins the doctor's name with a suffix inside a hidden folder on external
        // storage.
        assertTrue("offline keeps the frame image",
                new File(android.os.Environment.getExternalStorageDirectory(), ".DigiSYN/Dr. Kavita Rao1/InitialImage.png").exists());

        // Back online, but the server has ended the session meanwhile: Retry logs out.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(true);
        // Logging out through the API with the stored token ends the session on the server while
        // the app still holds that token, so the retried request meets an ended session.
        ServiceGenerator.createService(ApiService.class, AppUtils.getAuthToken(app())).logOut().execute();
        // tv_cancel carries out the retry here; with the session gone the app finishes the frame
        // screen and starts login.
        retry.findViewById(R.id.tv_cancel).performClick();
        waitFor("logout", frame::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Your session has expired, please log in again", ShadowToast.getTextOfLatestToast());
        // The stored login flag is cleared along with the logout, so a later splash would route to
        // login.
        assertFalse(AppUtils.getDigiSynBoolean(app(), "isLogin"));
        // The failed retry leaves the count at zero as well.
        assertEquals(0, server.count(doctor.doctor_id, "15"));
    }
}
