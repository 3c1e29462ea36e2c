/*
 * Exercises the merged-video list screen and the video viewing screen under Robolectric, with real
 * ffmpeg and ffprobe programs run through the shell for frame extraction, duration and codec
 * checks. Each test first logs a user in through the doctor list, which stores that user's flags
 * and yields a DoctorData. It then copies the bundled clip into that doctor's folder on external
 * storage and drives the screens by clicks and listener calls. Files on disk, shared preferences
 * and the main looper are the state that the helpers and tests share, so calls within a test must
 * run in order.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.activity.DoctorListActivity;
import com.zenrario.videojoiner.activity.MergedVideoListActivity;
import com.zenrario.videojoiner.activity.VideoViewActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.RequestCodes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 22 (merged video list) and 23 (video view). */
public class VideoListAndViewTest extends AppTestBase {

    /**
     * stderr is merged into stdout and the whole stream is read before waitFor, so a chatty
     * program cannot block on a full pipe. The output becomes the failure message if the exit code
     * is not 0, and it is returned trimmed.
     */
    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** Logs in, lets the doctor list load (it stores the user's flags), then taps its first doctor or adds one. */
    private DoctorData doctor(String user, String newDoctor) {
        DoctorListActivity list = Robolectric.buildActivity(DoctorListActivity.class, login(user, user + "@123")).setup().get();
        // A non-empty auth token shows that the login started by the intent has finished.
        waitFor("doctor list", () -> !AppUtils.getDigiSynString(app(), RequestCodes.AUTH_TOKEN_KEY).isEmpty());
        // With no new name the first listed doctor is tapped, otherwise the name is typed and Next
        // pressed; both paths end in the same two started activities.
        if (newDoctor == null) {
            RecyclerView rows = list.findViewById(R.id.list_doctors);
            waitFor("doctor rows", () -> rows.getChildCount() > 0);
            rows.getChildAt(0).findViewById(R.id.lay_doctor_name).performClick();
        } else {
            ((EditText) list.findViewById(R.id.et_doctor_name)).setText(newDoctor);
            list.findViewById(R.id.btn_next).performClick();
            // Next starts its activity asynchronously, so the helper waits for it before popping
            // the started activities below.
            waitFor("new doctor", () -> shadowOf(list).peekNextStartedActivity() != null);
        }
        shadowOf(list).getNextStartedActivity(); // ThemeSelectActivity, started for a result
        // The DoctorData comes from the serializable extra of the intent started for a result, not
        // from the one popped above.
        return (DoctorData) shadowOf(list).getNextStartedActivityForResult().intent.getSerializableExtra("doctorData");
    }

    /** A video where the frame screens put theirs, copied from the bundled clip. */
    private File video(DoctorData doctor, String name) throws Exception {
        // The folder is external storage, then "DigiSYN", then the doctor's name directly followed
        // by its id.
        File file = new File(Environment.getExternalStorageDirectory() + "/DigiSYN/" + doctor.name + doctor.doctor_id, name);
        file.getParentFile().mkdirs();
        try (InputStream in = app().getAssets().open("Convert_Sahayak Bot_final.mp4")) {
            // Files.copy without options fails if the target exists, so each name can be copied
            // only once per test.
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** Opened with the intent the frame screens send when their video is made. */
    private VideoViewActivity ownVideo(DoctorData doctor, File file, String campaign) {
        // isome true marks a video this user just made; the campaign extra is optional and is left
        // out when null.
        Intent intent = new Intent().putExtra("videoPath", file.getAbsolutePath()).putExtra("doctorData", doctor)
                .putExtra("isome", true);
        if (campaign != null) intent.putExtra("CampaignData", campaign);
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }

    /** The media player's part: it reads the file the screen gave it and reports it prepared. */
    private ShadowVideoView prepared(VideoViewActivity screen) throws Exception {
        ShadowVideoView player = shadowOf((VideoView) screen.findViewById(R.id.videoview));
        // ffprobe prints the duration in seconds, which is scaled to whole milliseconds; a printed
        // "3.5" would become 3500. The shadow player has no length until this is set.
        player.setDuration((int) (1000 * Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", Uri.parse(player.getVideoPath()).getPath()))));
        // Robolectric never prepares a VideoView on its own, so the prepared callback is fired by
        // hand once the duration is known.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        return player;
    }

    private void saveInUniversalFormat(VideoViewActivity screen) {
        View save = screen.findViewById(R.id.iv_right);
        // Saving is only possible while the save icon is shown; clicking it opens a confirmation
        // dialog whose OK button starts the re-encode.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // The icon is hidden when re-encoding ends, which is the only completion signal the test
        // waits on.
        waitFor("re-encoded", () -> save.getVisibility() == View.GONE);
    }

    private static int centre(Bitmap bitmap) {
        // Comparing one centre pixel is enough to tell the extracted frame from a placeholder
        // image.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(Activity screen) {
        // This reads which drawable resource the play/pause icon was last set from.
        return shadowOf(((ImageView) screen.findViewById(R.id.ivPlay)).getDrawable()).getCreatedFromResId();
    }

    private static void delete(RecyclerView rows, int button) {
        // Always acts on the first row; the button picks cancel (negative) or confirm (positive)
        // in the delete dialog.
        rows.getChildAt(0).findViewById(R.id.ic_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void listShowsTheDoctorsMergedVideosOpensAndDeletesThem() throws Exception {
        DoctorData doctor = doctor("asha", null);
        File first = video(doctor, "Merge_No_Captions20240101_100000.mp4");
        File second = video(doctor, "Merge_No_Captions20240102_100000.mp4");
        // A zero-length merge file is expected to be removed by the list screen rather than shown.
        File empty = new File(first.getParent(), "Merge_Empty.mp4");
        empty.createNewFile();
        // A file whose name does not start with the merge prefix must be neither listed nor
        // deleted.
        File other = video(doctor, "InitialVideo.mp4");
        // The media framework's part: a real first frame of the clip for whichever video is opened.
        File png = new File(other.getParent(), "frame.png");
        // The extracted PNG is decoded into memory and then deleted, so only videos remain in the
        // doctor's folder.
        run("ffmpeg", "-v", "error", "-i", other.getPath(), "-frames:v", "1", png.getPath());
        Bitmap frame = BitmapFactory.decodeFile(png.getPath());
        png.delete();
        // Every opened file descriptor maps to the same key, so the frame registered at time -1 is
        // served for any video the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "opened video");
        ShadowMediaMetadataRetriever.addFrame("opened video", -1, frame);

        MergedVideoListActivity screen = Robolectric.buildActivity(MergedVideoListActivity.class,
                new Intent().putExtra("doctorData", doctor)).setup().get();
        RecyclerView rows = screen.findViewById(R.id.rv_merged_video);
        // Only the two non-empty merge files give rows.
        waitFor("rows", () -> rows.getChildCount() == 2);
        assertFalse(empty.exists());
        assertTrue(other.exists());
        // Rows are named after the doctor with a running number starting at 1.
        assertEquals("Dr. Kavita Rao 1", text(rows.getChildAt(0), R.id.tv_video_name));
        assertEquals("Dr. Kavita Rao 2", text(rows.getChildAt(1), R.id.tv_video_name));
        ImageView thumb = rows.getChildAt(1).findViewById(R.id.image);
        // Thumbnails load asynchronously, so the test waits until the second row's image is a
        // bitmap holding the extracted frame.
        waitFor("thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
                && centre(((BitmapDrawable) thumb.getDrawable()).getBitmap()) == centre(frame));

        rows.getChildAt(1).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), open.getComponent().getClassName());
        // The pattern accepts either merge file because the test does not fix which one lands in
        // the second row.
        assertTrue(open.getStringExtra("videoPath").matches(".*/Merge_No_Captions2024010[12]_100000.mp4"));
        // Opening from the list must pass isome false; the default of true makes a missing extra
        // fail.
        assertFalse(open.getBooleanExtra("isome", true));

        // Cancelling keeps both files; confirming deletes one, so exactly one of the two remains.
        delete(rows, AlertDialog.BUTTON_NEGATIVE);
        delete(rows, AlertDialog.BUTTON_POSITIVE);
        waitFor("one row", () -> rows.getChildCount() == 1);
        assertTrue(first.exists() != second.exists());
        delete(rows, AlertDialog.BUTTON_POSITIVE);
        // Pending main-thread work is run so the last delete and the switch to the empty state
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.exists() || second.exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_videos).getVisibility());
        assertEquals(View.GONE, rows.getVisibility());
    }

    @Test
    public void videoViewPlaysSharesSavesInUniversalFormatAndGoesHome() throws Exception {
        // This user adds a new doctor by name instead of picking one.
        DoctorData doctor = doctor("vikram", "Meena Shah");
        AppUtils.saveDigiSynString(app(), "mrName", "Vikram Singh"); // as MrImageActivity stores it
        File source = video(doctor, "Merge_No_Captions20240101_100000.mp4");
        VideoViewActivity screen = ownVideo(doctor, source, "DoctorDay");
        View root = screen.getWindow().getDecorView();

        // Once prepared, the screen starts playback and shows the pause icon; the total time and
        // the seek bar's maximum come from the duration set in the helper.
        ShadowVideoView player = prepared(screen);
        assertEquals("file://" + source.getAbsolutePath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(R.drawable.ic_pause, icon(screen));
        assertEquals("00:03", text(root, R.id.total));
        assertEquals("00:00", text(root, R.id.current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2640, seekBar.getMax());
        seekBar.setProgress(1500);
        // Releasing the seek bar triggers the seek; idling a second lets the screen's periodic
        // update refresh the current time.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:02", text(root, R.id.current));
        screen.findViewById(R.id.ivPlay).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(R.drawable.ic_play, icon(screen));
        screen.findViewById(R.id.ivPlay).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Reaching the end of the video switches the icon back to play.
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(R.drawable.ic_play, icon(screen));

        screen.findViewById(R.id.ivShare).performClick();
        // Sharing is asynchronous, so the test waits for the share intent started for a result.
        waitFor("share", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        IntentForResult share = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RequestCodes.SHARE_VIDEO, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("video/mp4", share.intent.getType());
        Uri stream = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenrario.digisyn.provider", stream.getAuthority());
        // The shared stream is a content URI from the app's file provider; querying it must report
        // the source file's name and byte size.
        try (Cursor shared = app().getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(source.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(source.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
        String greeting = share.intent.getStringExtra(Intent.EXTRA_TEXT);
        // The message greets the doctor by name and is signed with the rep name saved earlier.
        assertTrue(greeting, greeting.startsWith("Dear Dr. Meena Shah\n") && greeting.endsWith("\nVikram Singh"));

        saveInUniversalFormat(screen);
        File[] universal = source.getParentFile().listFiles((dir, name) -> name.startsWith("Merge_Universal_Format"));
        // The re-encoded file's video stream must be H.264.
        assertEquals("h264", run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=codec_name", "-of", "csv=p=0", universal[0].getPath()));
        assertTrue("vikram keeps the source", source.exists());
        // After saving, the player is switched to the new file.
        assertEquals("file://" + universal[0].getAbsolutePath(), player.getVideoPath());

        screen.findViewById(R.id.ivHome).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(DoctorListActivity.class.getName(), home.getComponent().getClassName());
        // Going home clears the task and finishes this screen.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveFollowsTheUsersFlagsBackAndAMissingFileClosesTheScreen() throws Exception {
        DoctorData doctor = doctor("asha", null);
        File source = video(doctor, "Merge_No_Captions20240101_100000.mp4");
        VideoViewActivity own = ownVideo(doctor, source, null);
        // For this user the stored flags hide the save icon.
        assertEquals("asha's videos are already universal", View.GONE, own.findViewById(R.id.iv_right).getVisibility());
        // Back on a freshly made video leads to the doctor list.
        own.onBackPressed();
        assertEquals(DoctorListActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());

        VideoViewActivity listed = Robolectric.buildActivity(VideoViewActivity.class, new Intent()
                .putExtra("videoPath", source.getAbsolutePath()).putExtra("isome", false)).setup().get();
        assertEquals(View.GONE, listed.findViewById(R.id.iv_right).getVisibility());
        listed.onBackPressed();
        assertTrue(listed.isFinishing());
        assertNull(shadowOf(listed).getNextStartedActivity());

        // No served user has is_universal_format false with is_universal_format_delete false.
        AppUtils.saveDigiSynBoolean(app(), "is_universal_format", false);
        // With the flag forced off the save icon appears, and for this user the source is deleted
        // after re-encoding.
        saveInUniversalFormat(ownVideo(doctor, source, null));
        assertFalse("asha's source is deleted", source.exists());
        assertTrue(source.getParentFile().list()[0].startsWith("Merge_Universal_Format"));

        // The source path no longer exists, so the screen closes at once with a toast and a
        // cancelled result.
        VideoViewActivity missing = ownVideo(doctor, source, null);
        assertTrue(missing.isFinishing());
        assertEquals("File doesn't exists", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
    }
}
