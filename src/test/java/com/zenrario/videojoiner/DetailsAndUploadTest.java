/*
 * Drives the doctor-details and video-upload flow end to end under Robolectric, against the test
 * server that AppTestBase starts. Each test logs in, opens the doctor list and moves through
 * DoctorDetailsActivity and VideoUploadActivity by tapping real views. It then starts the recorded
 * upload service itself and checks the service's notification, its broadcast, and the doctor and
 * Vimeo records the server kept. The helpers build on one another in screen order (doctorFromList,
 * details, submit, uploadScreen, pick, create), so uploadStart replays the whole path up to the
 * point where a service would start. The ffmpeg binary at /usr/bin/ffmpeg builds the clips and the
 * thumbnail frames, so the tests need it installed.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.android.backgroundservice.*;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.activity.*;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import app.api.constants.ApiUrls;
import stub.server.StubServer;

/** Jobs 12 (doctor details), 13 (pick a video), 14 (upload to the server), 15 (upload to Vimeo). */
@Config(shadows = DetailsAndUploadTest.FfmpegFrames.class)
public class DetailsAndUploadTest extends AppTestBase {

    /** Plays the phone's media decoder for Glide's video thumbnail: Debian's ffmpeg gives the first frame. */
    @Implements(MediaMetadataRetriever.class)
    public static class FfmpegFrames extends ShadowMediaMetadataRetriever {
        /**
         * Set once by setDataSource and returned for every frame request, whatever time is asked
         * for.
         */
        private Bitmap frame;

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            // The external ffmpeg needs a path, so the descriptor's bytes are first copied to a
            // temp mp4; the first video frame is then written as a PNG beside it and decoded.
            try (FileInputStream in = new FileInputStream(fd)) {
                File video = File.createTempFile("frame", ".mp4"), png = new File(video + ".png");
                Files.write(video.toPath(), in.readAllBytes());
                ffmpeg("-i", video.getPath(), "-frames:v", "1", png.getPath());
                frame = BitmapFactory.decodeFile(png.getPath());
            } catch (Exception e) {
                // A clip that ffmpeg cannot read makes setDataSource throw, just as a retriever
                // does for a source it cannot use.
                throw new IllegalArgumentException(e);
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            return frame;
        }

        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int w, int h) {
            return Bitmap.createScaledBitmap(frame, w, h, true);
        }
    }

    /** A gallery app's provider: its "media" items have a file path (DATA), "document" items content only. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; pick sets the file
         * before it registers the provider.
         */
        static File file;

        /**
         * Every query builds a row with the file's path in _data, but only /media uris get that
         * cursor. A /document uri gets null, so FileUtils.getPath returns null and the app has to
         * read the bytes through openFile instead.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{file.getPath()});
            return uri.getPath().startsWith("/media") ? c : null;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "video/mp4"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void ffmpeg(String... args) throws Exception {
        // -nostdin keeps ffmpeg off the test's input, -v error limits its output to errors, and -y
        // lets it overwrite files that createTempFile has already created, such as the clip file.
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        // A non-zero exit code fails the test on the spot, with ffmpeg's own error lines on the
        // inherited stderr.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** A 1 s 160x120 clip with sound, as the phone's gallery holds it. */
    private File clip() throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        // lavfi generates a 10 fps test pattern and a sine tone, each 1 s long, so the clip has a
        // video and an audio stream without needing any input file.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-f", "lavfi", "-i",
                "sine=duration=1", "-c:v", "libx264", "-c:a", "aac", "-shortest", f.getPath());
        return f;
    }

    /** Logs in, lets the doctor list load (it stores flags and tokens), then adds a doctor or taps the first. */
    private DoctorData doctorFromList(String user, String addName) {
        // login returns the intent that starts DoctorListActivity; the list is built from it as
        // the app would build it after a login with the password user@123.
        DoctorListActivity list = Robolectric.buildActivity(DoctorListActivity.class, login(user, user + "@123")).setup().get();
        RecyclerView rv = list.findViewById(R.id.list_doctors);
        // A non-empty bearer token in the preferences means the list answer has arrived and been
        // stored, so the flags that later steps read are in place.
        waitFor("the list", () -> !AppUtils.getDigiSynString(app(), RequestCodes.AUTH_TOKEN_KEY).isEmpty());
        // Clears any starts recorded so far, so that nextScreen sees only the start caused by the
        // tap below.
        shadowOf(list).clearNextStartedActivities();
        if (addName != null) {
            type(list, R.id.et_doctor_name, addName);
            list.findViewById(R.id.btn_next).performClick();
        } else {
            waitFor("a row", () -> rv.getChildCount() > 0);
            rv.getChildAt(0).findViewById(R.id.lay_doctor_name).performClick();
        }
        // In both cases the chosen doctor reaches the next screen as its doctorData extra.
        return (DoctorData) nextScreen(list).getSerializableExtra("doctorData");
    }

    /** The details screen as the World Heart Day tile opens it. */
    private DoctorDetailsActivity details(DoctorData doctor) {
        Intent intent = new Intent(app(), DoctorDetailsActivity.class).putExtra("doctorData", doctor);
        return Robolectric.buildActivity(DoctorDetailsActivity.class, intent).setup().get();
    }

    private String text(Activity a, int id) { return ((EditText) a.findViewById(id)).getText().toString(); }

    private void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    /** A tap, then the main looper runs as before a user's next tap (ButterKnife drops taps until then). */
    private void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Running the looper lets ButterKnife's posted re-enable happen, so the test's next tap is
        // not swallowed by the debouncing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogMessage() {
        TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        // Gives null when the newest dialog has no tv_msg view or is no longer showing, so a wait
        // cannot match a dialog that has already closed.
        return msg == null || !ShadowDialog.getLatestDialog().isShowing() ? null : msg.getText().toString();
    }

    private void answerDialog(int msg, int button) {
        // The wait matches the dialog's text as well as its presence, so an older dialog that
        // ShadowDialog still remembers is not answered by mistake.
        waitFor("the dialog", () -> str(msg).equals(dialogMessage()));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private Intent nextScreen(Activity a) {
        // Peeking leaves the recorded start in place during the wait; the get below then removes
        // it.
        waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Completes the form, waits for the city lookup as a user does, Next, "I approve". */
    private void submit(DoctorDetailsActivity details) {
        type(details, R.id.et_speciality, "Cardiologist");
        type(details, R.id.et_clinic_name, "Heart Care");
        type(details, R.id.et_clinic_address, "4 Hill Road");
        // Resetting the toasts lets the wait below tell a new connection failure apart from a
        // toast left over from an earlier step.
        ShadowToast.reset();
        type(details, R.id.et_pin_code, "560001");
        // Moves the main looper's clock on by 100 ms, so that work the screen posted with a delay
        // after the pin change can run before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Either outcome ends the wait: the lookup filled in Bengaluru for 560001, or it failed
        // with the connection toast, as it does when base_url points at a closed port. submit goes
        // on in both cases.
        waitFor("the city lookup", () -> text(details, R.id.et_city).equals("Bengaluru")
                || str(R.string.msg_connection_not_available).equals(ShadowToast.getTextOfLatestToast()));
        details.findViewById(R.id.btn_next).performClick();
        answerDialog(R.string.msg_verify_pincode_city_name, R.id.tv_ok);
    }

    private VideoUploadActivity uploadScreen(DoctorData doctor) {
        DoctorDetailsActivity details = details(doctor);
        submit(details);
        return Robolectric.buildActivity(VideoUploadActivity.class, nextScreen(details)).setup().get();
    }

    /** Taps the upload icon (storage granted) and gives back the gallery's uri of the file. */
    private void pick(VideoUploadActivity upload, String kind, File file) {
        Gallery.file = file;
        // Registers the provider under the authority used in the uri below, so the app's
        // ContentResolver reaches it.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        Uri uri = Uri.parse("content://test.gallery/" + kind + "/1");
        // With storage already granted, the tap goes straight to the picker instead of asking for
        // permission.
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        tap(upload, R.id.iv_uplpad_video);
        ShadowActivity.IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
        // The app must ask for any mp4 through ACTION_GET_CONTENT; action and type are joined so a
        // single assertion checks both.
        assertEquals(Intent.ACTION_GET_CONTENT + " video/mp4", picker.intent.getAction() + " " + picker.intent.getType());
        // Delivers the picker's answer to the screen's onActivityResult, as if the user had chosen
        // the item.
        shadowOf(upload).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Create, then Continue: back to the doctor list; returns the recorded service start. */
    private Intent create(VideoUploadActivity upload) {
        tap(upload, R.id.btn_create_video);
        answerDialog(R.string.uploading_video_in_progress, R.id.tv_ok);
        // After Continue the upload screen opens the doctor list and finishes; the service start
        // it made is then read from the application's record.
        assertEquals(DoctorListActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        assertTrue(upload.isFinishing());
        return shadowOf(app()).getNextStartedService();
    }

    /** Login, list, details, pick (a file path), Create, Continue. */
    private Intent uploadStart(String user, String addName, File clip) {
        VideoUploadActivity upload = uploadScreen(doctorFromList(user, addName));
        pick(upload, "media", clip);
        return create(upload);
    }

    /** Starts the service from the recorded intent, as the system does; waits for its result notification. */
    private void run(Class<? extends Service> cls, Intent start) {
        // A test may run a service several times, so earlier notifications and broadcasts are
        // cleared; notification() and broadcastSent() then see only this run.
        app().getSystemService(NotificationManager.class).cancelAll();
        shadowOf(app()).clearBroadcastIntents();
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, as for a first
        // start.
        Service service = Robolectric.buildService(cls, start).create().startCommand(0, 1).get();
        waitFor("the result", () -> notification() != null);
        // The service must stop itself once it has reported, or it would keep running.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String notification() {
        // The result text is read from the notification with id 0, the id the services post their
        // outcome under.
        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private boolean broadcastSent() {
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "UPDATE_RESPONSE_DATA".equals(i.getAction()));
    }

    private String str(int id, Object... args) {
        return app().getString(id, args);
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * A doctor's files sit under .DigiSYN on the external storage root; for example, folder("Dr.
     * Kavita Rao1") is .DigiSYN/Dr. Kavita Rao1.
     */
    private static File folder(String doctorAndId) {
        return new File(Environment.getExternalStorageDirectory(), ".DigiSYN/" + doctorAndId);
    }

    @Test
    public void approvedDetailsUpdateTheDoctorAndOpenTheUpload() {
        DoctorDetailsActivity details = details(doctorFromList("asha", null));
        // The first doctor of user asha on the test server fills the form, with city Pune, before
        // the pin code is changed.
        assertEquals("Dr. Kavita Rao City Heart Clinic Pune", text(details, R.id.et_doctor_name) + " "
                + text(details, R.id.et_clinic_name) + " " + text(details, R.id.et_city));
        type(details, R.id.et_pin_code, "400001");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The new pin code replaces the city through the lookup: 400001 gives Mumbai.
        waitFor("the city", () -> text(details, R.id.et_city).equals("Mumbai"));
        details.findViewById(R.id.btn_next).performClick();
        answerDialog(R.string.msg_verify_pincode_city_name, R.id.tv_ok);
        Intent upload = nextScreen(details);
        assertEquals(VideoUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("Mumbai", ((DoctorData) upload.getSerializableExtra("doctorData")).city);
        StubServer.Doctor saved = server.doctors("asha").get(0);
        // The approved details are saved on the server before the upload screen opens, not only
        // carried along in the extra.
        assertEquals("400001 Mumbai City Heart Clinic", saved.pincode + " " + saved.city + " " + saved.hospital);
    }

    @Test
    public void missingFieldsAreRefusedAndAFailedAddOffersContinueOrRetry() throws Exception {
        login("asha", "asha@123");
        DoctorData fresh = new DoctorData(); // doctor_id 0 and no name: not on the server yet
        DoctorDetailsActivity details = details(fresh);
        assertFalse("the form stays open for the name", details.isFinishing());
        // Each row pairs a field with the toast shown while that field is the first empty one. The
        // loop taps Next, checks the toast, fills the field with x and moves on to the next row.
        int[][] steps = {{R.id.et_doctor_name, R.string.msg_enter_doctor_name},
                {R.id.et_speciality, R.string.msg_enter_doctor_speciality}, {R.id.et_clinic_name, R.string.msg_enter_clinic_name},
                {R.id.et_clinic_address, R.string.msg_enter_clinic_address}, {R.id.et_pin_code, R.string.msg_enter_pin_code}};
        for (int[] step : steps) {
            details.findViewById(R.id.btn_next).performClick();
            assertEquals(str(step[1]), ShadowToast.getTextOfLatestToast());
            type(details, step[0], "x");
        }
        // With every field holding x, the pin still has to be six digits that do not start with 0:
        // a leading zero, five digits and seven digits each bring back the pin toast.
        for (String pin : new String[]{"012345", "40001", "4000011"}) {
            type(details, R.id.et_pin_code, pin);
            details.findViewById(R.id.btn_next).performClick();
            assertEquals(str(R.string.msg_enter_pin_code), ShadowToast.getTextOfLatestToast());
        }
        // A name made only of a space counts as missing.
        type(details, R.id.et_doctor_name, " ");
        details.findViewById(R.id.btn_next).performClick();
        assertEquals(str(R.string.msg_enter_doctor_name), ShadowToast.getTextOfLatestToast());

        String up = System.getProperty("base_url");
        // Binding a socket and then closing it leaves a port that nothing listens on, so the add
        // request fails with a refused connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("base_url", "http://localhost:" + closed.getLocalPort() + "/");
        }
        type(details, R.id.et_doctor_name, "Anil Shah");
        submit(details);
        answerDialog(R.string.msg_video_count_update_fail, R.id.tv_ok); // Continue
        DoctorData carried = (DoctorData) nextScreen(details).getSerializableExtra("doctorData");
        // Continue after the failed add keeps doctor_id 0 and carries the typed name and pin code
        // on to the upload screen.
        assertEquals("0 Anil Shah 560001", carried.doctor_id + " " + carried.name + " " + carried.pincode);

        DoctorDetailsActivity again = details(fresh);
        type(again, R.id.et_doctor_name, "Anil Shah");
        submit(again);
        // The server address is restored only once the failure dialog is showing, so the new
        // request that Retry sends reaches the server.
        waitFor("the failure", () -> str(R.string.msg_video_count_update_fail).equals(dialogMessage()));
        System.setProperty("base_url", up);
        answerDialog(R.string.msg_video_count_update_fail, R.id.tv_cancel); // Retry
        // Retry really adds the doctor: the server gives it id 3 and stores the name with a Dr.
        // prefix as its third doctor.
        assertEquals(3, ((DoctorData) nextScreen(again).getSerializableExtra("doctorData")).doctor_id);
        assertEquals("Dr. Anil Shah", server.doctors("asha").get(2).name);
    }

    @Test
    public void aPickedVideoShowsItsThumbnailAndContinueStartsTheChosenUpload() throws Exception {
        VideoUploadActivity upload = uploadScreen(doctorFromList("asha", null));
        tap(upload, R.id.btn_create_video);
        // Create with no video picked is refused with a toast.
        assertEquals(str(R.string.error_select_video), ShadowToast.getTextOfLatestToast());
        File clip = clip();
        pick(upload, "document", clip); // no file path: the content is copied into the doctor's folder
        ImageView thumbnail = upload.findViewById(R.id.iv_selected_video);
        waitFor("the thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        // The one file in the doctor's folder whose name starts with Merge_ must equal the clip
        // byte for byte.
        assertArrayEquals(bytes(clip), bytes(folder("Dr. Kavita Rao1").listFiles((d, n) -> n.startsWith("Merge_"))[0]));
        // Cancel clears both the thumbnail and the pick, so Create is refused again below.
        tap(upload, R.id.ic_cancel);
        assertNull(thumbnail.getDrawable());
        ShadowToast.reset();
        tap(upload, R.id.btn_create_video);
        assertEquals(str(R.string.error_select_video), ShadowToast.getTextOfLatestToast());

        pick(upload, "media", clip);
        // Listing the server upload service as running makes the screen refuse a second upload:
        // the wait dialog appears and no service starts.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), ForegroundVideoUploadService.class);
        ShadowActivityManager system = shadowOf(app().getSystemService(ActivityManager.class));
        system.setServices(Collections.singletonList(running));
        tap(upload, R.id.btn_create_video);
        answerDialog(R.string.please_wait_uploading_video_in_progress, R.id.tv_ok);
        assertNull(shadowOf(app()).getNextStartedService());

        system.setServices(Collections.emptyList());
        Intent start = create(upload);
        assertEquals(ForegroundVideoUploadService.class.getName(), start.getComponent().getClassName());
        // A media item has a file path, so the service gets the clip's own path rather than a
        // copy.
        assertEquals(clip.getPath(), start.getStringExtra("video_list_data"));
        // The city set through the 560001 lookup during submit is what reaches the service.
        assertEquals("Bengaluru", ((DoctorData) start.getSerializableExtra("doctorData")).city);
    }

    @Test
    public void theServerUploadSendsTheCompressedVideoAndReportsIt() throws Exception {
        File clip = clip();
        run(ForegroundVideoUploadService.class, uploadStart("asha", null, clip));
        assertEquals(str(R.string.video_upload_successfully, "Dr. Kavita Rao"), notification());
        StubServer.Doctor doctor = server.doctors("asha").get(0);
        assertEquals(1, doctor.is_whd_video);
        // The service compresses the clip into a Compress_*.mp4 file in the doctor's folder, and
        // that file, not the clip, is what the server received.
        File[] compressed = folder("Dr. Kavita Rao1").listFiles((d, n) -> n.matches("Compress_.*\\.mp4"));
        assertArrayEquals(bytes(compressed[0]), bytes(new File(doctor.video_file)));
        assertFalse(Arrays.equals(bytes(clip), bytes(compressed[0])));
        assertTrue(broadcastSent());
    }

    @Test
    public void theServerUploadSkipsCompressionWhenToldAndFailsCleanly() throws Exception {
        File clip = clip();
        Intent start = uploadStart("asha", null, clip);
        // Set after uploadStart, once the list has stored its own flags, so this value is the one
        // the service reads.
        AppUtils.saveDigiSynBoolean(app(), "is_compress_format", true); // as the list stores it for such a user
        run(ForegroundVideoUploadService.class, start);
        assertArrayEquals(bytes(clip), bytes(new File(server.doctors("asha").get(0).video_file)));

        server.stop(); // a restarted server knows no session: it answers statuscode 8
        server = new StubServer(new File("stubs/data"), ApiUrls.getRequestToken());
        System.setProperty("base_url", "http://localhost:" + server.start(0) + "/");
        run(ForegroundVideoUploadService.class, start);
        assertEquals(str(R.string.video_upload_fail, "Dr. Kavita Rao"), notification());
        // A statuscode 8 answer logs the user out: the login data and the isLogin flag are
        // cleared.
        assertNull(AppUtils.getLoginData(app()));
        assertFalse(AppUtils.getDigiSynBoolean(app(), "isLogin"));

        // With no server at all, the upload fails in the same way and no update broadcast is sent.
        server.stop();
        run(ForegroundVideoUploadService.class, start);
        assertEquals(str(R.string.video_upload_fail, "Dr. Kavita Rao"), notification());
        assertFalse(broadcastSent());
    }

    @Test
    public void theVimeoUploadMovesTheVideoIntoTheProjectAndSendsItsLink() throws Exception {
        File clip = clip();
        // User vikram's list leads to the Vimeo service; the new doctor Meera Nair is added
        // through the list's form.
        Intent start = uploadStart("vikram", "Meera Nair", clip);
        assertEquals(ForegroundVimeoVideoUploadService.class.getName(), start.getComponent().getClassName());
        run(ForegroundVimeoVideoUploadService.class, start);
        assertEquals(str(R.string.video_upload_successfully, "Dr. Meera Nair"), notification());
        StubServer.Video video = server.vimeoVideo("/videos/1000");
        // The uploaded video was moved into the project stored from vikram's list answer, 7002
        // here.
        assertEquals("7002", video.project);
        assertArrayEquals(bytes(clip), bytes(video.file));
        StubServer.Doctor doctor = server.doctors("vikram").get(0);
        assertEquals(1, doctor.is_whd_video);
        // The doctor record gets the Vimeo link in vemio_url and is_whd_video set to 1.
        assertEquals(video.link, doctor.vemio_url);
        assertTrue(broadcastSent());
    }

    @Test
    public void theVimeoUploadSkipsTheMoveWithoutAProjectAndFailingStepsEndInTheFailureNotice() throws Exception {
        Intent start = uploadStart("vikram", "Meera Nair", clip());
        String fail = str(R.string.video_upload_fail, "Dr. Meera Nair");
        // what the list stores for a user whose server sends no project, a foreign project, a refused token
        AppUtils.saveDigiSynString(app(), RequestCodes.PROJECT_ID_KEY, null);
        // Without a project the move is skipped, yet the upload still succeeds and the link is
        // sent to the server.
        run(ForegroundVimeoVideoUploadService.class, start);
        assertEquals(str(R.string.video_upload_successfully, "Dr. Meera Nair"), notification());
        assertNull(server.vimeoVideo("/videos/1000").project);
        assertEquals(server.vimeoVideo("/videos/1000").link, server.doctors("vikram").get(0).vemio_url);

        // The test server refuses project 7001, so video 1001 is uploaded but the move fails; the
        // doctor keeps the link of video 1000 and no broadcast is sent.
        AppUtils.saveDigiSynString(app(), RequestCodes.PROJECT_ID_KEY, "7001");
        run(ForegroundVimeoVideoUploadService.class, start);
        assertEquals(fail, notification());
        assertNotNull(server.vimeoVideo("/videos/1001").file);
        assertEquals(server.vimeoVideo("/videos/1000").link, server.doctors("vikram").get(0).vemio_url);
        assertFalse(broadcastSent());

        // A refused token stops the run before any upload, so video 1002 never exists.
        AppUtils.saveDigiSynString(app(), RequestCodes.AUTH_TOKEN_KEY, "expired");
        run(ForegroundVimeoVideoUploadService.class, start);
        assertEquals(fail, notification());
        assertNull(server.vimeoVideo("/videos/1002"));
    }
}
