/*
 * Exercises the doctor's theme screen against the test server. open logs in, optionally uploads a
 * photo for the doctor, taps the doctor's row and builds ThemeSelectActivity from the Intent that
 * row started. Screens the app starts for a result are answered by hand: started skips permission
 * prompts, crop acts as the crop screen by writing a JPEG to its output Uri and returning it, and
 * answer feeds onRequestPermissionsResult a chosen grant and rationale state. The tapping helpers
 * (click, press, answer) drain the main looper afterwards so posted work runs, while uploads and
 * server updates are awaited with waitFor.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.android.backgroundservice.ForegroundVideoUploadService;
import com.yalantis.ucrop.UCrop;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.activity.*;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.RequestCodes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import app.api.constants.ApiUrls;
import okhttp3.*;

/** Jobs 8 (theme select), 9 (doctor photo), 10 (city/speciality) and 11 (storage permission). */
public class ThemeSelectTest extends AppTestBase {

    /**
     * Both storage permissions in the order the first request must list them; later requests are
     * expected to ask for the first one only.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Logs in, gives the doctor a photo on the server when asked (as an earlier upload did), and
     * taps the doctor's row in the list (0 Kavita Rao, 1 Sameer Joshi).
     */
    private ThemeSelectActivity open(int row, boolean photo) throws Exception {
        Intent list = login("asha", "asha@123");
        if (photo) {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("doctor_id", "" + (row + 1))
                    .addFormDataPart("photo", "dr.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg(Color.GREEN))).build();
            // Posts the multipart form straight to the server with the request and auth tokens,
            // acting as an earlier upload; the response is closed unread.
            new OkHttpClient().newCall(new Request.Builder().url(ApiUrls.getBaseUrl() + "user/updateDoctor").post(body)
                    .header("Request-Token", ApiUrls.getRequestToken()).header("Auth-Token", AppUtils.getAuthToken(app()))
                    .build()).execute().close();
        }
        DoctorListActivity doctors = Robolectric.buildActivity(DoctorListActivity.class, list).setup().get();
        RecyclerView rv = doctors.findViewById(R.id.list_doctors);
        // The list fills asynchronously; two rows mean both of the server's doctors have arrived.
        waitFor("the list", () -> rv.getChildCount() == 2);
        rv.getChildAt(row).findViewById(R.id.lay_doctor_name).performClick();
        // The row tap starts ThemeSelectActivity for a result, so started() yields its Intent,
        // which is then built as a real activity.
        ThemeSelectActivity theme = Robolectric.buildActivity(ThemeSelectActivity.class, started(doctors).intent).setup().get();
        // With a server photo the screen loads it into the application; waiting here keeps shows()
        // from reading a missing image.
        if (photo) waitFor("the photo", () -> app().getProfileBitmap() != null);
        return theme;
    }

    private static byte[] jpeg(int color) {
        // 40x30 puts the pixel (20, 15) that shows() samples at the centre.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Whether the profile image shows a picture of this colour (JPEG shifts it a little). */
    private static boolean shows(ThemeSelectActivity theme, int color) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) theme.findViewById(R.id.profile_image)).getDrawable()).getBitmap();
        // Masking with 0xc0c0c0 keeps the top two bits of each channel: a JPEG green such as
        // 0x03FD01 and pure 0x00FF00 both become 0x00C000 and match.
        return (shown.getPixel(20, 15) & 0xc0c0c0) == (color & 0xc0c0c0);
    }

    /** A tap, then the frame it ends. */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Draining the looper runs work posted by the click, such as showing a dialog or starting
        // a screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A dialog button (AlertDialog hands the click on through the main looper). */
    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog alert(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert must still be showing, so one already dismissed cannot pass the message
        // check.
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** The next screen started for a result, past the system's permission prompts. */
    private IntentForResult started(Activity activity) {
        waitFor("a started screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // the same start, in the list of all starts
        // Permission prompts are recorded as starts for a result as well; the recursion drops each
        // one and waits again for the next real screen.
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()) ? started(activity) : next;
    }

    /** Plays UCropActivity: writes the cropped image to the output Uri and hands it back. */
    private File crop(ThemeSelectActivity theme, Uri source, int color) throws Exception {
        IntentForResult ucrop = started(theme);
        assertEquals(UCrop.REQUEST_CROP, ucrop.requestCode);
        // A null source skips the input check; the gallery test passes null.
        if (source != null) assertEquals(source, ucrop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri out = ucrop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The output Uri points at a file, so its path is written directly; the colour differs
        // from the picked image so later checks can tell the cropped image was used.
        Files.write(new File(out.getPath()).toPath(), jpeg(color));
        // The result carries the output Uri in the same extra the crop library uses, as the real
        // crop screen would.
        shadowOf(theme).receiveResult(ucrop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        return new File(out.getPath());
    }

    private void assertServerPhoto(File expected) throws Exception {
        // Index 1 is the doctor at row 1, the one both upload tests use.
        waitFor("the upload", () -> server.doctors("asha").get(1).photo != null);
        try (InputStream in = new URL(server.doctors("asha").get(1).photo).openStream()) {
            // Byte-for-byte equality shows the server received the cropped file unchanged.
            assertArrayEquals(Files.readAllBytes(expected.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void showsTheDoctorWithTheServersPhotoAndEachTileOpensItsScreen() throws Exception {
        // Granting both permissions up front keeps every tile from stopping at a permission
        // request.
        shadowOf(app()).grantPermissions(STORAGE);
        ThemeSelectActivity theme = open(0, true);
        assertEquals("Video for Dr. Kavita Rao", ((TextView) theme.findViewById(R.id.tv_doctor_name)).getText().toString());
        assertTrue(shows(theme, Color.GREEN));

        // Tiles and screens pair up by index; each screen must receive the row 0 doctor, id 1.
        int[] tiles = {R.id.view_theme_world_heart_day, R.id.view_theme_doctor_day, R.id.view_theme_telista_sahayak,
                R.id.view_theme_happy_anniversary, R.id.view_theme_happy_birthday, R.id.view_share};
        Class<?>[] screens = {DoctorDetailsActivity.class, MrImageActivity.class, TelistaSahayakFrameActivity.class,
                HappyAnniversaryFrameActivity.class, HappyBirthdayFrameActivity.class, MergedVideoListActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            click(theme, tiles[i]);
            Intent next = shadowOf(theme).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(1, ((DoctorData) next.getSerializableExtra("doctorData")).doctor_id);
        }

        ActivityManager.RunningServiceInfo upload = new ActivityManager.RunningServiceInfo();
        upload.service = new ComponentName(app(), ForegroundVideoUploadService.class);
        // Reporting the upload service as running makes the World Heart Day tile show a wait
        // dialog instead of starting its screen.
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(upload));
        click(theme, R.id.view_theme_world_heart_day);
        assertNull(shadowOf(theme).getNextStartedActivity());
        assertEquals(app().getString(R.string.please_wait_uploading_video_in_progress),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
    }

    @Test
    public void aTileWithoutAPhotoAsksForOneAndTheGalleryPhotoIsCroppedUploadedAndSaved() throws Exception {
        shadowOf(app()).grantPermissions(STORAGE);
        ThemeSelectActivity theme = open(1, false);
        // Row 1 has no photo, so the tile shows an alert asking for one instead of opening its
        // screen.
        click(theme, R.id.view_theme_doctor_day);
        assertNull(shadowOf(theme).getNextStartedActivity());
        press(alert(R.string.select_doctor_image), AlertDialog.BUTTON_POSITIVE);
        // The positive button brings up the picker dialog with camera and gallery rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.lnrgallery).performClick();
        IntentForResult gallery = started(theme);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registering the stream lets the app read the picked image through the content resolver.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(Color.BLUE)));
        shadowOf(theme).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // A red crop output differs from the blue pick, so the checks below show that the cropped
        // image, not the original, reached the server and the screen.
        File cropped = crop(theme, null, Color.RED);
        assertServerPhoto(cropped);
        // Waits for the screen's result to turn RESULT_OK; the saved doctorData must then hold the
        // server's photo URL.
        waitFor("the result", () -> shadowOf(theme).getResultCode() == Activity.RESULT_OK);
        assertTrue(AppUtils.getDigiSynString(app(), "doctorData").contains(server.doctors("asha").get(1).photo));
        waitFor("the server's photo", () -> app().getProfileBitmap() != null);
        assertTrue(shows(theme, Color.RED));
    }

    @Test
    public void cameraPhotoGoesToTheCropAndAFailedUploadIsRetriedWithTheSameFile() throws Exception {
        shadowOf(app()).grantPermissions(STORAGE);
        ThemeSelectActivity first = open(1, false);
        // btn_camera opens the same picker dialog directly; lnrcamera is its camera row.
        click(first, R.id.btn_camera);
        ShadowDialog.getLatestDialog().findViewById(R.id.lnrcamera).performClick();
        IntentForResult camera = started(first);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The shot Uri's path begins with the 9-character "/external" segment, which substring(9)
        // strips to reach the file under external storage.
        Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes where EXTRA_OUTPUT points (under the provider's "external" root).
        Files.write(new File(Environment.getExternalStorageDirectory(), shot.getPath().substring(9)).toPath(), jpeg(Color.BLUE));
        ThemeSelectActivity theme = recreated(first); // while the camera was open
        shadowOf(theme).receiveResult(camera.intent, Activity.RESULT_OK, null);

        String up = System.getProperty("base_url");
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so the
        // upload that follows is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("base_url", "http://localhost:" + closed.getLocalPort() + "/");
        }
        File cropped = crop(theme, shot, Color.RED);
        waitFor("the failed dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel) != null);
        Dialog failed = ShadowDialog.getLatestDialog();
        // In this dialog tv_ok reads Continue and tv_cancel reads Retry.
        assertEquals(app().getString(R.string.str_continue), ((TextView) failed.findViewById(R.id.tv_ok)).getText().toString());
        assertEquals(app().getString(R.string.str_retry), ((TextView) failed.findViewById(R.id.tv_cancel)).getText().toString());
        // The cropped image is shown even though its upload failed.
        assertTrue(shows(theme, Color.RED));
        // Restoring the URL before Retry lets the second attempt reach the server;
        // assertServerPhoto then shows it sent the same cropped file.
        System.setProperty("base_url", up);
        failed.findViewById(R.id.tv_cancel).performClick();
        assertServerPhoto(cropped);
    }

    @Test
    public void cityDialogSendsTheCityKeepsBlankFieldsAndOpensTelista() throws Exception {
        // The server-side city lets the test see the dialog prefill from the doctor record.
        server.doctors("asha").get(1).city = "Nashik";
        shadowOf(app()).grantPermissions(STORAGE);
        ThemeSelectActivity theme = open(1, true);
        click(theme, R.id.view_theme_telista_sahayak);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText city = dialog.findViewById(R.id.edt_city);
        assertEquals("Nashik", city.getText().toString());
        city.setText("  ");
        ((EditText) dialog.findViewById(R.id.edt_speciality)).setText("Dermatologist");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        // The Telista screen starts straight away with the new speciality, while the server update
        // is awaited on its own.
        Intent telista = shadowOf(theme).getNextStartedActivity();
        assertEquals(TelistaSahayakFrameActivity.class.getName(), telista.getComponent().getClassName());
        assertEquals("Dermatologist", ((DoctorData) telista.getSerializableExtra("doctorData")).speciality);
        waitFor("the update", () -> "Dermatologist".equals(server.doctors("asha").get(1).speciality));
        assertEquals("Nashik", server.doctors("asha").get(1).city);
        waitFor("the saved doctor", () -> AppUtils.getDigiSynString(app(), "doctorData").contains("Dermatologist"));
        assertEquals(Activity.RESULT_OK, shadowOf(theme).getResultCode());
    }

    private ShadowActivity.PermissionsRequest asked(ThemeSelectActivity theme, int code, String... permissions) {
        // Only the most recent request is checked; answer() then replies to that same request.
        ShadowActivity.PermissionsRequest request = shadowOf(theme).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        return request;
    }

    /** Read and write are one group: the system offers a rationale for both or for neither. */
    private void rationale(boolean shown) {
        for (String p : STORAGE) shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(p, shown);
    }

    /** The system's answer to the last request; a denial leaves a rationale or not. */
    private void answer(ThemeSelectActivity theme, int result, boolean rationale) {
        ShadowActivity.PermissionsRequest request = shadowOf(theme).getLastRequestedPermission();
        // A granted answer also grants in the shadow application, so later permission checks agree
        // with the result.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app()).grantPermissions(STORAGE);
        rationale(rationale);
        theme.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker is shown while the permission is held; then it is taken away and a row tapped. */
    private void pickWithoutPermission(ThemeSelectActivity theme, int row) {
        shadowOf(app()).grantPermissions(STORAGE);
        click(theme, R.id.btn_camera);
        // Withdrawing the permission after the picker is open makes the row tap itself request it.
        shadowOf(app()).denyPermissions(STORAGE);
        rationale(true);
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
    }

    @Test
    public void storageIsAskedForAgainWithARationaleElseInSettingsAndGrantedRequestsGoOn() throws Exception {
        ThemeSelectActivity theme = open(0, false);
        click(theme, R.id.view_share);
        // The first ask lists both permissions; after a denial with rationale the next ask lists
        // only STORAGE[0].
        asked(theme, RequestCodes.STORAGE_PERMISSION_REQUEST, STORAGE);
        answer(theme, PackageManager.PERMISSION_DENIED, true);
        click(theme, R.id.view_share);
        asked(theme, RequestCodes.STORAGE_PERMISSION_REQUEST, STORAGE[0]);
        // A denial without rationale means the next tap shows the settings alert instead of a
        // request.
        answer(theme, PackageManager.PERMISSION_DENIED, false);
        click(theme, R.id.view_share);
        press(alert(R.string.apply_permission_setting), AlertDialog.BUTTON_POSITIVE);
        IntentForResult settings = started(theme);
        // Settings open on this package's details page, for a result under APP_SETTINGS_REQUEST.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + app().getPackageName(),
                settings.intent.getAction() + " " + settings.intent.getDataString());
        assertEquals(RequestCodes.APP_SETTINGS_REQUEST, settings.requestCode);

        pickWithoutPermission(theme, R.id.lnrcamera);
        ShadowActivity.PermissionsRequest first = asked(theme, RequestCodes.CAMERA_PERMISSION_REQUEST, STORAGE[0]);
        answer(theme, PackageManager.PERMISSION_DENIED, true);
        // After a camera denial with rationale, the alert's positive button asks again;
        // assertNotSame shows a new request was made.
        press(alert(R.string.app_needs_permission), AlertDialog.BUTTON_POSITIVE);
        assertNotSame(first, asked(theme, RequestCodes.CAMERA_PERMISSION_REQUEST, STORAGE[0]));
        answer(theme, PackageManager.PERMISSION_GRANTED, false);
        // Once granted, the camera capture starts with no further tap.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(theme).intent.getAction());

        pickWithoutPermission(theme, R.id.lnrgallery);
        // A gallery denial without rationale brings the settings alert up at once.
        answer(theme, PackageManager.PERMISSION_DENIED, false);
        alert(R.string.apply_permission_setting);
        pickWithoutPermission(theme, R.id.lnrgallery);
        // A later gallery tap, with the rationale set back to shown by pickWithoutPermission, asks
        // again under the gallery code.
        asked(theme, RequestCodes.GALLERY_PERMISSION_REQUEST, STORAGE[0]);
        answer(theme, PackageManager.PERMISSION_GRANTED, false);
        assertEquals(Intent.ACTION_GET_CONTENT, started(theme).intent.getAction());
    }
}
