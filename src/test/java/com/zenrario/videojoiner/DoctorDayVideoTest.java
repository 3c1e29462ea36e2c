/*
 * Robolectric tests that drive the MR-details screen, the manager-details screen and the Doctor's
 * Day frame screen through their Next, gallery, camera and create-video buttons. Every photo is a
 * solid-colour bitmap, so a later check can tell which picture ended up where by sampling one
 * pixel. The crop helper acts as the cropping activity by writing a centred square to the output
 * Uri it was handed. The frame helper stores the names and photo paths the two earlier screens
 * save, then advances to the end frame before a test renders the video. The rendered file is
 * checked by running the ffmpeg and ffprobe programs, which must be found on the PATH.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.google.gson.Gson;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.activity.DoctorDayFrameActivity;
import com.zenrario.videojoiner.activity.ManagerImageActivity;
import com.zenrario.videojoiner.activity.MrImageActivity;
import com.zenrario.videojoiner.activity.VideoViewActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 16 (MR details), 17 (manager details) and 18 (Doctor's Day video), on a 1080x2400 phone. */
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class DoctorDayVideoTest extends AppTestBase {

    /**
     * Runs before each test and grants both storage permissions on the shadow application, so the
     * screens already hold them when they read a picked photo or write under external storage.
     */
    @Before
    public void grantStorage() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * A landscape 600x400 picture, so a centred square crop must cut 100 px from the left and from
     * the right.
     */
    private static Bitmap photo(int color) {
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Creates missing parent folders, writes a quality-90 JPEG and returns the path for storing or
     * for building a Uri. JPEG is lossy, so colours read back are compared with near rather than
     * for equality.
     */
    private static String jpeg(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            photo(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /**
     * Adds the absolute red, green and blue differences and ignores alpha. For example, pixel
     * (250,10,5) against pure red gives 5+10+5=20, which is below 60 and so counts as the same
     * colour.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
    }

    /** Whether something of about this colour (text) is drawn in the box. */
    private static boolean inked(Bitmap b, int left, int top, int right, int bottom, int color) {
        // Right and bottom are exclusive. The scan stops at the first matching pixel, and an empty
        // box returns false.
        for (int x = left; x < right; x++) for (int y = top; y < bottom; y++) if (near(b.getPixel(x, y), color)) return true;
        return false;
    }

    /**
     * Only a BitmapDrawable counts; no drawable or any other drawable type reads as not showing
     * the colour. The check samples the centre pixel.
     */
    private static boolean shows(ImageView view, int color) {
        Drawable d = view.getDrawable();
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b != null && near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2), color);
    }

    /** Doctor 1 as the server sends it. */
    private DoctorData doctor() {
        Gson gson = new Gson();
        // A round trip through JSON turns the stub server's record for asha's first doctor into
        // the app's own DoctorData model.
        return gson.fromJson(gson.toJson(server.doctors("asha").get(0)), DoctorData.class);
    }

    /** Plays UCropActivity: crops the input square into the output Uri it was given, as RESULT_OK. */
    private void crop(Activity activity) throws Exception {
        // Consumes the next started intent, so this must run directly after the step that starts
        // the crop.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri in = crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI), out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Bitmap source;
        try (InputStream i = app().getContentResolver().openInputStream(in)) {
            source = BitmapFactory.decodeStream(i);
        }
        // The shorter edge becomes the side, and the offsets centre it. For 600x400: side 400, x
        // offset (600-400)/2=100, y offset 0.
        int side = Math.min(source.getWidth(), source.getHeight());
        try (OutputStream o = app().getContentResolver().openOutputStream(out)) {
            Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side)
                    .compress(Bitmap.CompressFormat.JPEG, 80, o);
        }
        // Hands the output Uri back with RESULT_OK, the same result the activity under test gets
        // when a crop finishes.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
    }

    /** Next without a name shows the name message, without a photo the photo alert, and leads nowhere. */
    private static void refusesNext(Activity screen, EditText name, int nameMessage, int photoMessage) {
        String typed = name.getText().toString();
        // A name of spaces only must still be refused, which tests that the name is trimmed before
        // the check.
        name.setText("  ");
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(screen.getString(nameMessage), ShadowToast.getTextOfLatestToast());
        // Restores the typed name so the second click passes the name check and reaches the photo
        // check.
        name.setText(typed);
        screen.findViewById(R.id.btn_next).performClick();
        assertEquals(screen.getString(photoMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refused click may have started a screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Next leads on with the doctor; opened again the screen shows the saved name and photo; RESULT_OK closes it. */
    private void nextRestoreAndClose(Activity screen, Intent intent, int nameId, String name, int color, Class<?> next) {
        screen.findViewById(R.id.btn_next).performClick();
        // Next must open the given screen and pass along doctor 1.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(next.getName(), started.getComponent().getClassName());
        assertEquals(1, ((DoctorData) started.getSerializableExtra("doctorData")).doctor_id);

        // A fresh instance built with the same intent must read back the stored, trimmed name and
        // the stored photo.
        Activity again = Robolectric.buildActivity(screen.getClass(), intent).setup().get();
        assertEquals(name, ((EditText) again.findViewById(nameId)).getText().toString());
        waitFor("the saved photo", () -> shows(again.findViewById(R.id.profile_image), color));
        again.findViewById(R.id.btn_next).performClick();
        started = shadowOf(again).getNextStartedActivity();
        // Answering the following screen with RESULT_OK must make this screen finish.
        shadowOf(again).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(again.isFinishing());
    }

    @Test
    public void mrNameAndCroppedGalleryPhotoAreSavedRestoredAndLeadToTheManagerScreen() throws Exception {
        login("asha", "asha@123");
        Intent intent = new Intent(app(), MrImageActivity.class).putExtra("doctorData", doctor()); // as ThemeSelectActivity sends it
        MrImageActivity mr = Robolectric.buildActivity(MrImageActivity.class, intent).setup().get();
        EditText name = mr.findViewById(R.id.et_mr_name);
        // The field starts filled in with the logged-in user's name.
        assertEquals("the user's own name", "Asha Patil", name.getText().toString());
        refusesNext(mr, name, R.string.val_mr_name, R.string.select_mr_image);

        mr.findViewById(R.id.lnr_gallery).performClick();
        Intent gallery = shadowOf(mr).getNextStartedActivity();
        // The gallery is opened as a plain GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0042.jpg");
        jpeg(picked, Color.GREEN);
        // The picked file comes back as a file Uri; the screen must then start the cropper, which
        // the crop call below expects.
        shadowOf(mr).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(mr);
        waitFor("the cropped photo", () -> shows(mr.findViewById(R.id.profile_image), Color.GREEN));
        // Leading and trailing spaces must be trimmed, as the stored "Asha P." shows.
        name.setText(" Asha P. ");

        nextRestoreAndClose(mr, intent, R.id.et_mr_name, "Asha P.", Color.GREEN, ManagerImageActivity.class);
        // These two keys are the ones the frame helper fills in directly.
        assertEquals("Asha P.", AppUtils.getDigiSynString(app(), "mrName"));
        assertTrue(new File(AppUtils.getDigiSynString(app(), "mrImagePath")).isFile());
    }

    @Test
    public void managerNameAndCroppedCameraPhotoAreSavedRestoredAndLeadToTheFrame() throws Exception {
        login("asha", "asha@123");
        Intent intent = new Intent(app(), ManagerImageActivity.class).putExtra("doctorData", doctor());
        ManagerImageActivity first = Robolectric.buildActivity(ManagerImageActivity.class, intent).setup().get();
        EditText firstName = first.findViewById(R.id.et_manager_name);
        // Pre-filled from the login data.
        assertEquals("the manager's name from the login", "Rohan Mehta", firstName.getText().toString());
        refusesNext(first, firstName, R.string.val_manager_name, R.string.select_manager_image);

        first.findViewById(R.id.lnr_camera).performClick();
        Intent camera = shadowOf(first).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Acts as the camera app: the photo is written to the EXTRA_OUTPUT Uri the screen
        // supplied, before any result is sent.
        try (OutputStream out = app().getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is delivered to the recreated instance, so the output Uri the screen chose
        // must survive recreation.
        ManagerImageActivity manager = recreated(first); // while the camera was open
        EditText name = manager.findViewById(R.id.et_manager_name);
        // The camera result carries no data, so the screen has to read the photo from the Uri it
        // chose itself.
        shadowOf(manager).receiveResult(camera, Activity.RESULT_OK, null);
        crop(manager);
        waitFor("the cropped photo", () -> shows(manager.findViewById(R.id.profile_image), Color.BLUE));
        name.setText("R. Mehta");

        nextRestoreAndClose(manager, intent, R.id.et_manager_name, "R. Mehta", Color.BLUE, DoctorDayFrameActivity.class);
        assertEquals("R. Mehta", AppUtils.getDigiSynString(app(), "managerName"));
        assertTrue(new File(AppUtils.getDigiSynString(app(), "managerImagePath")).isFile());
    }

    /** Opens the frame as ManagerImageActivity does, after the theme screen and the two screens before it stored their parts. */
    private DoctorDayFrameActivity frame() throws Exception {
        login("asha", "asha@123");
        // Red stands for the doctor's photo, green for the MR and blue for the manager in all
        // later pixel checks.
        app().setProfileBitmap(photo(Color.RED));
        AppUtils.saveDigiSynString(app(), "mrName", "Asha Patil");
        AppUtils.saveDigiSynString(app(), "mrImagePath", jpeg(new File(app().getCacheDir(), "mr.jpg"), Color.GREEN));
        AppUtils.saveDigiSynString(app(), "managerName", "Rohan Mehta");
        AppUtils.saveDigiSynString(app(), "managerImagePath", jpeg(new File(app().getCacheDir(), "manager.jpg"), Color.BLUE));
        DoctorDayFrameActivity frame = Robolectric.buildActivity(DoctorDayFrameActivity.class,
                new Intent(app(), DoctorDayFrameActivity.class).putExtra("doctorData", doctor())).setup().get();
        // Create, then Create again once the end frame shows the MR's and the manager's photos.
        waitFor("the initial frame", () -> ((ImageView) frame.findViewById(R.id.img_main_fg_initial)).getDrawable() != null);
        // The first Create click moves from the initial frame to the end frame; a test's second
        // click starts rendering.
        frame.findViewById(R.id.btn_create_video).performClick();
        waitFor("the end frame", () -> shows(frame.findViewById(R.id.img_main_fg_me), Color.GREEN)
                && shows(frame.findViewById(R.id.img_main_fg_manager), Color.BLUE));
        return frame;
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into the returned text, so empty output from a command run at
        // error level means it reported nothing.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private Bitmap still(File video, int second) throws Exception {
        File png = new File(app().getCacheDir(), second + ".png");
        // Seeks to the given second and writes one video frame as a PNG; ffmpeg must print nothing
        // at error level.
        assertEquals("", run("ffmpeg", "-v", "error", "-ss", "" + second, "-i", video.getPath(), "-frames:v", "1", png.getPath()));
        try (InputStream in = new FileInputStream(png)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void doctorDayVideoIsRenderedFromBothFramesCountedAndShown() throws Exception {
        DoctorDayFrameActivity frame = frame();
        frame.findViewById(R.id.btn_create_video).performClick();
        // Rendering takes time, so this waits with the longer limit of 60.
        waitFor("the video screen", 60, () -> shadowOf(frame).peekNextStartedActivity() != null);
        Intent view = shadowOf(frame).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), view.getComponent().getClassName());
        File video = new File(view.getStringExtra("videoPath"));
        // The folder under DigiSYN is the doctor's name followed by its id, 1.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DigiSYN/Dr. Kavita Rao1"), video.getParentFile());
        // Exactly one video count reached the stub server for doctor 1 with "16".
        assertEquals(1, server.count(1, "16"));
        // One line per stream: an h264 video stream of 1080x1350, then an aac audio stream with no
        // size fields.
        assertEquals("h264,1080,1350\naac\n", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
                "-of", "csv=p=0", video.getPath()));
        // The still at 2 s falls in the initial part and the still at 10 s in the end part.
        Bitmap initial = still(video, 2), end = still(video, 10);
        // Coordinates are in the 1080x1350 video. At the start, the green MR photo must not yet be
        // drawn where it later appears.
        assertTrue("the doctor's photo alone first", near(initial.getPixel(542, 301), Color.RED)
                && !near(initial.getPixel(366, 953), Color.GREEN));
        assertTrue("then the doctor's, MR's and manager's photos", near(end.getPixel(542, 260), Color.RED)
                && near(end.getPixel(366, 953), Color.GREEN) && near(end.getPixel(717, 953), Color.BLUE));
        // The doctor's name in the given colour near the top, then the two other names in black
        // below the MR and manager photos.
        assertTrue("and their names", inked(end, 230, 435, 850, 495, 0xFF004C8C)
                && inked(end, 210, 1090, 540, 1175, Color.BLACK) && inked(end, 540, 1090, 870, 1175, Color.BLACK));
        ViewGroup names = frame.findViewById(R.id.frm_view_end);
        StringBuilder texts = new StringBuilder();
        // Collects the text of each TextView child of the end frame, in layout order.
        for (int i = 0; i < names.getChildCount(); i++) {
            if (names.getChildAt(i) instanceof TextView) texts.append(((TextView) names.getChildAt(i)).getText()).append(';');
        }
        // The layout order is doctor, manager, then MR.
        assertEquals("Dr. Kavita Rao;Rohan Mehta;Asha Patil;", texts.toString());
    }

    private static Dialog failDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns the dialog only while it is showing and has an OK view; otherwise null, which
        // waitFor treats as not yet.
        return d != null && d.isShowing() && d.findViewById(R.id.tv_ok) != null ? d : null;
    }

    @Test
    public void aFailedCountOffersRetryAndContinueToTheVideo() throws Exception {
        DoctorDayFrameActivity frame = frame();
        AtomicInteger tries = new AtomicInteger();
        // Port 0 picks a free port. Each connection is accepted and closed at once, so every count
        // request fails. Closing the socket at the end of the try ends the loop through the caught
        // IOException.
        try (ServerSocket down = new ServerSocket(0)) { // takes each request and drops it
            new Thread(() -> {
                try {
                    while (true) {
                        Socket request = down.accept();
                        tries.incrementAndGet(); // before the app can see the request fail
                        request.close();
                    }
                } catch (IOException closed) {
                }
            }).start();
            // Points later requests at the dropping socket.
            System.setProperty("base_url", "http://localhost:" + down.getLocalPort() + "/");
            frame.findViewById(R.id.btn_create_video).performClick();
            waitFor("the fail dialog", 60, () -> failDialog() != null);
            Dialog first = failDialog();
            assertEquals(app().getString(R.string.title_video_count_update_fail),
                    ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
            // The try count before Retry lets the wait below prove that a new request was made.
            int before = tries.get();
            // Cancel acts as Retry here: it must send the count again and show a new fail dialog.
            first.findViewById(R.id.tv_cancel).performClick();
            waitFor("a second try", () -> tries.get() > before && failDialog() != null && failDialog() != first);
            // While the count keeps failing, the video screen must not open.
            assertNull(shadowOf(frame).getNextStartedActivity());
            // OK skips the count and goes on to the video.
            failDialog().findViewById(R.id.tv_ok).performClick();
        }
        Intent view = shadowOf(frame).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(new File(view.getStringExtra("videoPath")).length() > 0);
        // No count ever reached the stub server.
        assertEquals(0, server.count(1, "16"));
    }
}
