/*
 * Plays a local video passed in the launching intent, with a play/pause button, a seek bar
 * refreshed once a second, sharing through a send intent, and an optional H.264 re-encode with
 * FFmpeg. onCreate reads the intent extras, decides whether the save icon appears, wires the
 * buttons and calls playVideo. playVideo's prepared listener calls setupSeekBar, which starts the
 * progressUpdater loop on the handler. The save icon leads through showSaveConfirmDialog to
 * convertVideo and executeFFmpeg, whose callback may delete the source, points videoFile at the
 * new output and plays it. The playing flag is shared by the buttons, the lifecycle callbacks and
 * the completion listener.
 */
package com.zenrario.videojoiner.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.base.BaseActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.RequestCodes;

import loading.view.spinner.drawable.sprite.style.LoadingDrawable;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class VideoViewActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.videoview)
    VideoView videoView;
    @BindView(R.id.seekbar)
    SeekBar seekBar;

    @BindView(R.id.current)
    TextView current;
    @BindView(R.id.total)
    TextView total;
    @BindView(R.id.ivPlay)
    AppCompatImageView mIvPlay;

    /**
     * Both hold milliseconds from the VideoView; they are cast to long for the time labels and to
     * int for the seek bar.
     */
    double currentPosition, duration;
    /**
     * Created in playVideo and used by setupSeekBar and progressUpdater; it stays null until
     * playVideo has run, which is why onDestroy checks it.
     */
    private Handler handler;
    private String logTag = VideoViewActivity.class.getName();
    /**
     * The file on screen; after a successful conversion it is replaced by outputFile, so later
     * plays and shares use the converted file.
     */
    private File videoFile;
    /**
     * formatter writes into formatBuilder, and both are handed together to AppUtils.formatTime for
     * every time label.
     */
    private Formatter formatter;
    private StringBuilder formatBuilder;
    private boolean playing = false;
    /**
     * Set by convertVideo before FFmpeg starts, and read by the completion callback to swap in the
     * converted file.
     */
    private File outputFile;
    /**
     * Stays true unless the "isome" extra says otherwise; it decides whether the save icon can
     * appear and what Back does.
     */
    private boolean isMine = true;
    private Dialog progressDialog;
    private String campaignData = "";
    /**
     * Filled from the "doctorData" extra; its name and id build the output folder, the analytics
     * item and the share greeting.
     */
    private DoctorData doctorData;

    /**
     * Builds a fresh output path, creates the empty file and starts FFmpeg. When there is no
     * source it closes the progress dialog that showSaveConfirmDialog opened; otherwise the FFmpeg
     * callback closes it.
     */
    private void convertVideo() {
        if (videoFile != null) {
            try {
                // The timestamp has one-second resolution, so two conversions started in the same
                // second map to the same name; the -y flag lets FFmpeg overwrite it.
                String filename = "Merge_Universal_Format" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The folder sits under the external storage root, with the doctor's name and id
                // joined without a separator as the last segment.
                String outputDirPath = Environment.getExternalStorageDirectory()
                        + "/DigiSYN"
                        + File.separator + doctorData.name + doctorData.doctor_id;
                File dirPath = new File(outputDirPath, filename + ".mp4");
                boolean isCreatedDirs = false;
                // Parent folders are created only when missing; the result is kept just for the
                // log line below.
                if (!dirPath.getParentFile().exists()) {
                    isCreatedDirs = dirPath.getParentFile().mkdirs();
                }
                this.outputFile = dirPath;
                // The empty output file already exists when FFmpeg runs, so the -y flag in the
                // command is needed to write over it; the log reports this createNewFile result
                // when it is reached.
                try {
                    isCreatedDirs = outputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + isCreatedDirs);
                AppLogger.log(logTag, "Selected Video Path:" + videoFile.getAbsolutePath());
                // Re-encodes the video with libx264 at CRF 23 and the medium preset, copies the
                // audio stream unchanged, and raises the muxer queue limit to 1024 packets.
                String[] cmdEffectVideoUniversalFormat = new String[]{
                        "-y",
                        "-i",
                        videoFile.getAbsolutePath(),
                        "-c:v",
                        "libx264",
                        "-crf",
                        "23",
                        "-preset",
                        "medium",
                        "-c:a",
                        "copy",
                        "-max_muxing_queue_size",
                        "1024",
                        outputFile.getAbsolutePath()};
                executeFFmpeg(cmdEffectVideoUniversalFormat);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showProgress(false);
        }
    }

    /**
     * Starts FFmpeg asynchronously and returns at once with an execution id; the lambda runs once
     * the command ends and branches on its return code.
     */
    private void executeFFmpeg(String[] cmdEffectVideoUniversalFormat) {
        long execFFmpegMergeVideo = FFmpeg.executeAsync(cmdEffectVideoUniversalFormat,
            (executionId, returnCode) -> {
                // 0: success, 255: cancelled
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    // The dialog is dismissed in every branch: success, cancel and failure.
                    showProgress(false);
                    try {
                        // Analytics are sent only when debug logging is off, and any error there
                        // is swallowed so the converted file is still played.
                        if (!AppLogger.DEBUG_ENABLED) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                            Bundle bundle = new Bundle();
                            bundle.putString("item_id", String.valueOf(doctorData.doctor_id));
                            bundle.putString("item_name", "UniversalFormat");
                            bundle.putString("content_type", String.valueOf(AppUtils.getUid(this)));
                            mFirebaseAnalytics.logEvent("select_content", bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The source file is deleted unless the "is_universal_format_delete"
                    // preference is true.
                    boolean is_universal_format_delete = AppUtils.getDigiSynBoolean(this, "is_universal_format_delete");
                    if (!is_universal_format_delete) {
                        if (videoFile != null && videoFile.exists()) {
                            AppUtils.deleteDownloadedFile(this, videoFile.getAbsoluteFile());
                        }
                    }
                    // videoFile is swapped before playback and sharing use it, and the save icon
                    // is hidden so this screen offers no second conversion.
                    this.videoFile = outputFile;
                    ivRight.setVisibility(View.GONE);
                    playVideo(videoFile.getAbsolutePath());
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    AppLogger.log(logTag, "Async command execution cancelled by user.");
                    showProgress(false);
                } else {
                    AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
                    showProgress(false);
                }
            }
        );
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + execFFmpegMergeVideo);
    }

    /**
     * Plays the given path from the start; if the file is missing the activity shows a toast and
     * finishes with RESULT_CANCELED.
     */
    private void playVideo(String endVideoFile) {
        if (!(new File(endVideoFile).exists())) {
            Toast.makeText(this, "File doesn't exists", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            // Size in whole megabytes by integer division: 5,500,000 bytes / 1024 = 5371, / 1024 =
            // 5. It reads videoFile, whose path every caller passes in.
            long fileSizeInMB = videoFile.length() / 1024 / 1024;
            AppLogger.log(logTag, "endVideoFile fileSizeInMB : " + fileSizeInMB);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // setupSeekBar and progressUpdater post on this handler.
        handler = new Handler();
        videoView.setVideoPath("file://" + endVideoFile);
        playing = true;
        videoView.start();
        mIvPlay.setImageResource(R.drawable.ic_pause);
        // On completion the flag is cleared and the icon reset to play.
        videoView.setOnCompletionListener(mp -> {
            playing = false;
            videoView.pause();
            mIvPlay.setImageResource(R.drawable.ic_play);

        });
        // The seek bar is set up only once the media is prepared, because the duration is known
        // only then.
        videoView.setOnPreparedListener(mp -> setupSeekBar());
    }

    /**
     * Decides from videoView.isPlaying() rather than the playing flag, then brings the flag and
     * icon in line with the new state.
     */
    private void togglePlayPause() {
        if (videoView.isPlaying()) {
            playing = false;
            videoView.pause();
            mIvPlay.setImageResource(R.drawable.ic_play);
        } else {
            playing = true;
            videoView.start();
            mIvPlay.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * The dialog is built once and reused while the field is non-null; hiding cancels it and nulls
     * the field, so the next show builds a fresh one. It is not cancelable, so only this method
     * closes it.
     */
    private void showProgress(boolean show) {
        if (show) {
            try {
                if (progressDialog == null) {
                    progressDialog = new Dialog(this);
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ((TextView) window.findViewById(R.id.txt_message)).setText(getString(R.string.preparing_save_video_msg));
                        ((ProgressBar) window.findViewById(R.id.custom_progress)).setIndeterminateDrawable(new LoadingDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else {
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * OK shows the progress dialog and starts the conversion; Cancel does nothing.
     */
    private void showSaveConfirmDialog() {
        AppUtils.showTwoButtonDialog(this,
                getString(R.string.title_universal_format),
                getString(R.string.msg_universal_format),
                getString(R.string.btn_ok),
                getString(R.string.btn_cancel),
                () -> {
                    showProgress(true);
                    convertVideo();
                },
                () -> { });
    }

    @Override
    public void onBackPressed() {
        // When isMine, Back clears the task and opens DoctorListActivity instead of returning to
        // the previous screen.
        if (isMine) {
            Intent mainIntent = new Intent(VideoViewActivity.this,
                    DoctorListActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
        setContentView(R.layout.activity_video_view);
        ButterKnife.bind(this);
        if (getIntent() != null) {
            // The "videoPath" extra names the file to play.
            videoFile = new File(getIntent().getStringExtra("videoPath"));
            if (videoFile.exists()) {
                AppLogger.log(logTag, "VIDEO PATH-" + videoFile.getAbsolutePath());
            } else {
                setResult(RESULT_CANCELED);
                // finish() only schedules closing, so the rest of onCreate still runs; playVideo's
                // own existence check then ends the screen with a toast.
                finish();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
        }
        if (getIntent() != null && getIntent().hasExtra("CampaignData")) {
            campaignData = (getIntent().getStringExtra("CampaignData"));
            AppLogger.log(logTag, "campaign_data-" + campaignData);
        }
        // Without this extra isMine keeps its default of true.
        if (getIntent() != null && getIntent().hasExtra("isome")) {
            isMine = getIntent().getBooleanExtra("isome", false);
        }
        // The save icon shows only for isMine and while the "is_universal_format" preference is
        // false.
        if (isMine) {
            boolean isUniversalFormat = AppUtils.getDigiSynBoolean(this, "is_universal_format");
            if (!isUniversalFormat) {
                ivRight.setVisibility(View.VISIBLE);
                ivRight.setImageResource(R.drawable.icn_save);
            } else {
                ivRight.setVisibility(View.GONE);
            }
        } else {
            ivRight.setVisibility(View.GONE);
        }

        // Playback is paused before the confirm dialog so the video does not run behind it.
        ivRight.setOnClickListener(view -> {
            if (playing) {
                playing = false;
                videoView.pause();
                mIvPlay.setImageResource(R.drawable.ic_play);
            }
            showSaveConfirmDialog();
        });
        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.view_share_patient_movie));
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        AppCompatImageView mIvHome = findViewById(R.id.ivHome);
        AppCompatImageView mIvShare = findViewById(R.id.ivShare);
        mIvPlay.setOnClickListener(view -> togglePlayPause());

        mIvHome.setOnClickListener(view -> {
            Intent mainIntent = new Intent(VideoViewActivity.this,
                    DoctorListActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        });

        mIvShare.setOnClickListener(view -> {
            // videoFile is read at click time, so after a conversion the converted file is shared.
            shareVideo(VideoViewActivity.this, videoFile.getAbsolutePath());
        });
        playVideo(videoFile.getAbsolutePath());
    }

    @Override
    public void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only while the playing flag is still set.
        if (playing) {
            videoView.start();
            mIvPlay.setImageResource(R.drawable.ic_pause);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses and clears the flag, so the icon shows play when the user returns.
        if (playing) {
            playing = false;
            videoView.pause();
            mIvPlay.setImageResource(R.drawable.ic_play);
        }
    }

    @OnClick(R.id.iv_back)
    public void onViewClicked(View view) {
        // Only the back icon is routed here; any other id is ignored.
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the seek bar range to the duration in milliseconds and fills both labels; e.g. a 95,000
     * ms clip gives max 95000, and releasing the thumb at the middle seeks to 47500. Seeking
     * happens only on release, not while dragging.
     */
    public void setupSeekBar() {
        currentPosition = videoView.getCurrentPosition();
        duration = videoView.getDuration();
        total.setText(AppUtils.formatTime(formatBuilder, formatter, (long) duration));
        current.setText(AppUtils.formatTime(formatBuilder, formatter, (long) currentPosition));
        seekBar.setMax((int) duration);
        // The first refresh comes one second after preparation; progressUpdater reposts itself
        // from then on.
        handler.postDelayed(progressUpdater, 1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                currentPosition = seekBar.getProgress();
                videoView.seekTo((int) currentPosition);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }

    /**
     * Scans the file into the media store first; the scanner's uri is used when given, else a
     * FileProvider uri from Android N on, since file uris cannot be passed to other apps there,
     * else a plain file uri. The share intent is built via runOnUiThread.
     */
    public void shareVideo(final Activity activity, final String videoPath) {
        final File file = new File(videoPath);
        if (file.isFile()) {
            MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, (path, uri) -> {
                try {
                    Uri videoUri;
                    if (uri == null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The authority is the package name plus ".provider", which must match
                            // the provider declared in the manifest.
                            videoUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
                        } else {
                            videoUri = Uri.fromFile(file);
                        }
                    } else {
                        videoUri = uri;
                    }
                    Uri finalVideoUri = videoUri;
                    activity.runOnUiThread(() -> {
                        AppLogger.log(logTag, "videoUri : " + finalVideoUri);
                        // The MIME subtype comes from the scanned path's extension:
                        // "/videos/clip.mp4" gives "mp4", so the type is "video/mp4".
                        String extension = path.substring(path.lastIndexOf(".")).replace(".", "");
                        AppLogger.log(logTag, "videoUri extension : " + extension);
                        Intent mShareIntent = new Intent(Intent.ACTION_SEND);
                        mShareIntent.putExtra(Intent.EXTRA_STREAM, finalVideoUri);
                        mShareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                        // For the "DoctorDay" campaign a greeting is attached; a leading "dr."
                        // (any case) is cut off and the rest trimmed, so "Dr. Name" becomes
                        // "Name", before both branches format it with str_dr_name.
                        if (campaignData.equalsIgnoreCase("DoctorDay")) {
                            String name, dr;
                            if (doctorData.name.toLowerCase().startsWith("dr.")) {
                                name = doctorData.name.substring(3).trim();
                                dr = String.format(getString(R.string.str_dr_name), name);
                            } else {
                                name = doctorData.name;
                                dr = String.format(getString(R.string.str_dr_name), name);
                            }
                            mShareIntent.putExtra(Intent.EXTRA_TEXT, "Dear " + dr + "\n\nTeam Veltra, wishes you Happy Doctors' day \n\nRegards\n"
                                    + AppUtils.getDigiSynString(this, "mrName"));
                        }
                        mShareIntent.setType("video/" + extension);
                        // The read and write grants let the receiving app open the content uri.
                        mShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mShareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.startActivityForResult(mShareIntent, RequestCodes.SHARE_VIDEO);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Every second copies the playback position to the label and seek bar, then reposts itself; it
     * stops when onDestroy removes it, or after a caught IllegalStateException, since the repost
     * is then skipped.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                currentPosition = videoView.getCurrentPosition();
                current.setText(AppUtils.formatTime(formatBuilder, formatter, (long) currentPosition));
                seekBar.setProgress((int) currentPosition);
                handler.postDelayed(this, 1000);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };
}
