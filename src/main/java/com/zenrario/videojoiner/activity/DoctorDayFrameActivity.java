/*
 * Builds a short greeting video for one doctor from two on-screen frames. The initial frame shows
 * the profile bitmap and the doctor's name. The first press of the create button snapshots it to a
 * 1080x1350 PNG and swaps in the end frame, which adds manager and "me" photos and names. The
 * second press snapshots the end frame and hands both PNGs and a bundled audio track to FFmpeg;
 * after a successful encode the server's video count is updated, and the reply opens the player,
 * logs out, or offers continue and retry. The order matters: createMergedVideo reads
 * initialImageFile set by prepareInitialImage, and both progress toggles share one dialog field.
 */
package com.zenrario.videojoiner.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.base.BaseActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.LogoutData;
import com.zenrario.videojoiner.network.ApiService;
import com.zenrario.videojoiner.network.ServiceGenerator;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;

import app.api.constants.ParamKeys;
import com.google.gson.Gson;

import loading.view.spinner.drawable.sprite.style.LoadingDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The visibility of initialView is the only step marker: while it is visible the initial PNG is
 * still to be made, and once it is gone the next press builds the video.
 */
public class DoctorDayFrameActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    /**
     * The frame images set the 1080x1350 proportion that every position is scaled from; the
     * foreground images take globalBitmap, and managerImage and meImage are placed only on the end
     * frame.
     */
    private ImageView initialForegroundImage, endForegroundImage, initialFrameImage, endFrameImage, managerImage, meImage;
    /**
     * Read from the launching intent in onCreate; its name joined to doctor_id names both working
     * folders, and its name fills both doctor labels.
     */
    private DoctorData doctorData;
    private TextView endDoctorNameView, initialDoctorNameView, endManagerNameView, endMeNameView;
    /**
     * Profile bitmap taken from the application object in onCreate; it stays null if that lookup
     * throws.
     */
    private Bitmap globalBitmap;
    /**
     * Set by each frame setup from the display height and used only to derive label text sizes.
     */
    int screenHeight;
    private FrameLayout initialFrame, endFrame;
    private LinearLayout initialView, endView;
    /**
     * Snapshot of initialView, recycled and cleared right after it is saved, so it only lives
     * inside prepareInitialImage.
     */
    private Bitmap initialBitmap;
    /**
     * PNG of the initial frame in the hidden working folder; set by prepareInitialImage and read
     * by createMergedVideo and by the FFmpeg success branch.
     */
    private File initialImageFile;
    /**
     * Target MP4: created empty before encoding, deleted on FFmpeg failure, and passed to
     * VideoViewActivity as videoPath.
     */
    File outputVideoFile;
    /**
     * Snapshot of endView, recycled and cleared right after it is saved inside createMergedVideo.
     */
    private Bitmap endBitmap;
    private File endImageFile;
    private final String logTag = DoctorDayFrameActivity.class.getName();
    /**
     * One dialog shared by toggleProgressDialog and toggleUpdateCountDialog; it is null whenever
     * no dialog is up.
     */
    private Dialog progressDialog;

    /**
     * Copies in 1024-byte chunks until read returns -1; it leaves both streams open, so the caller
     * must close them.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int length = inputStream.read(buffer);
            if (length != -1) {
                outputStream.write(buffer, 0, length);
            } else {
                return;
            }
        }
    }

    /**
     * Runs the command without blocking the UI thread; the result callback below decides what
     * happens next.
     */
    @SuppressLint({"DefaultLocale"})
    private void runFFmpegCommand(String[] command) {
        // Both callbacks are set on mobile-ffmpeg's global Config and only write to the app log,
        // once per log line and once per statistics update.
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> {
            AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime()));
        });
        // The dialog stays up until the callback closes it in one of its three branches.
        toggleProgressDialog(true);
        // Return code 0 is success and 255 is a user cancel in mobile-ffmpeg. Every other code is
        // a failure, told to the user, and in all three cases the progress dialog is closed.
        long executionId = FFmpeg.executeAsync(command, (execution, returnCode) -> {
            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                // The progress dialog must close before updateVideoCount runs. Both toggles share
                // progressDialog, and a dialog that is still open would be reused with the
                // preparing-video text instead of the update-count message.
                toggleProgressDialog(false);
                // Without network the working PNGs are kept and the fail dialog opens directly;
                // its retry calls updateVideoCount and its continue opens the video anyway.
                if (AppUtils.isNetworkAvailable(this)) {
                    // The working images are deleted only once the video exists and a count update
                    // is about to be tried.
                    if (this.endImageFile != null && this.endImageFile.exists()) {
                        AppUtils.deleteDownloadedFile(this, this.endImageFile.getAbsoluteFile());
                    }
                    if (this.initialImageFile != null && this.initialImageFile.exists()) {
                        AppUtils.deleteDownloadedFile(this, this.initialImageFile.getAbsoluteFile());
                    }
                    updateVideoCount();
                    return;
                }
                showUpdateCountFailDialog();
            } else if (returnCode != Config.RETURN_CODE_CANCEL) {
                AppLogger.log(this.logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
                toggleProgressDialog(false);
                AppUtils.showToast(this, getString(R.string.something_went_wrong));
                // The empty placeholder made for the video is not left behind as a video.
                this.outputVideoFile.delete();
            } else {
                AppLogger.log(this.logTag, "Async command execution cancelled by user.");
                toggleProgressDialog(false);
            }
        });
        // The execution id is only logged, not stored.
        AppLogger.log(this.logTag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    // Copies the bundled audio asset into the doctor's working folder.
    private File getDoctorDayAudioFile() {
        // The working folder is the hidden .DigiSYN directory plus the doctor's name joined
        // directly to doctor_id, the same folder that holds both PNGs.
        File file = new File(Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + this.doctorData.name + this.doctorData.doctor_id, "Doctor_Day_Audio.mp3");
        // Any old copy is deleted so the asset is copied fresh on each call; if that delete fails
        // the file still exists, the copy below is skipped and the old copy is used as it is.
        boolean created = !file.getParentFile().exists() ? file.getParentFile().mkdirs() : false;
        boolean result = file.exists() ? file.delete() : created;
        AppLogger.log(this.logTag, "mkdirs:" + result);
        if (!file.exists()) {
            // Try-with-resources closes both streams, which copyStream itself does not do.
            try (InputStream inputStream = getAssets().open("Doctor_Day_Audio.mp3");
                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                copyStream(inputStream, fileOutputStream);
            } catch (Exception e) {
                // A missing asset or a write failure leaves no file, so FFmpeg fails on it and its
                // failure branch tells the user.
                e.printStackTrace();
                file.delete();
            }
        }
        return file;
    }


    private void createMergedVideo() {
        // The end image goes in the same hidden working folder as the initial image and the audio,
        // replacing any earlier file of that name.
        this.endImageFile = new File(Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + this.doctorData.name + this.doctorData.doctor_id, "EndImage.png");
        boolean exists = !this.endImageFile.getParentFile().exists() ? endImageFile.getParentFile().mkdirs() : false;
        if (this.endImageFile.exists()) {
            exists = this.endImageFile.delete();
        }
        // A timestamp down to the second keeps each output name distinct, so earlier videos of
        // this doctor are kept unless two runs start in the same second.
        String fileName = "Merge_No_Captions" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The video goes to the visible DigiSYN folder, not the hidden .DigiSYN working folder, so
        // it is untouched when the working PNGs are deleted.
        this.outputVideoFile = new File(Environment.getExternalStorageDirectory() + "/DigiSYN" + File.separator + this.doctorData.name + this.doctorData.doctor_id, fileName + ".mp4");
        if (!this.outputVideoFile.getParentFile().exists()) {
            exists = this.outputVideoFile.getParentFile().mkdirs();
        }
        try {
            // Creates an empty placeholder; the -y option in the FFmpeg command lets the encoder
            // overwrite it.
            exists = this.outputVideoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppLogger.log(this.logTag, "mkdirs:" + exists);
        // If the view has not been measured yet it is measured and laid out at the origin first;
        // otherwise its current bounds are kept so drawing does not move it on screen. Either way
        // the bitmap takes the measured size, so an end view laid out on a 720-pixel-wide screen
        // gives 720x900.
        View layout = this.endView;
        if (layout != null) {
            if (layout.getMeasuredHeight() <= 0) {
                layout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                this.endBitmap = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(this.endBitmap);
                layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
                layout.draw(canvas);
            } else {
                this.endBitmap = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(this.endBitmap);
                layout.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
                layout.draw(canvas2);
            }
        }
        // Letterboxing brings any screen size to the 1080x1350 frame that the -s option encodes
        // at; a 720x900 snapshot scales by 1.5 and fills it exactly.
        saveBitmapToFile(letterboxBitmap(endBitmap, 1080, 1350), this.endImageFile);
        // Only the saved file is needed from here on, so the full-size snapshot is freed at once.
        if (this.endBitmap != null) {
            this.endBitmap.recycle();
            this.endBitmap = null;
        }
        // Initial image for 9 seconds followed by the end image, over the audio track.
        ParamKeys paramKeys = new ParamKeys();
        // The initial image covers the first 9 seconds. The looped end image has no end, so
        // -shortest stops the output when the audio ends. initialImageFile must already be set by
        // prepareInitialImage.
        runFFmpegCommand(new String[]{"-y", "-loop", "1", "-t", "9", "-i", this.initialImageFile.getAbsolutePath(), "-loop", "1", "-i", this.endImageFile.getAbsolutePath(), "-i", getDoctorDayAudioFile().getAbsolutePath(), "-filter_complex", "concat=n=2", "-shortest", paramKeys.getOption7(), paramKeys.getOption8(), paramKeys.getOption9(), paramKeys.getOption10(), paramKeys.getOption11(), paramKeys.getOption12(), paramKeys.getOption13(), paramKeys.getOption14(), paramKeys.getOption15(), paramKeys.getOption16(), paramKeys.getOption17(), paramKeys.getOption18(), paramKeys.getOption19(), paramKeys.getOption20(), paramKeys.getOption21(), paramKeys.getOption22(), paramKeys.getOption23(), paramKeys.getOption24(), "-s", "1080x1350", this.outputVideoFile.getAbsolutePath()});
    }

    private void prepareInitialImage() {
        // The dialog brackets the snapshot, the save and the switch to the end frame.
        toggleProgressDialog(true);
        // Same naming rule as the other working files, so all of them land in one folder keyed by
        // name and doctor_id.
        this.initialImageFile = new File(Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + this.doctorData.name + this.doctorData.doctor_id, "InitialImage.png");
        boolean exists = !this.initialImageFile.getParentFile().exists() ? this.initialImageFile.getParentFile().mkdirs() : false;
        if (this.initialImageFile.exists()) {
            exists = this.initialImageFile.delete();
        }
        AppLogger.log(this.logTag, "mkdirs:" + exists);
        // Same snapshot steps as in createMergedVideo.
        View layout = this.initialView;
        if (layout != null) {
            if (layout.getMeasuredHeight() <= 0) {
                layout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                this.initialBitmap = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(this.initialBitmap);
                layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
                layout.draw(canvas);
            } else {
                this.initialBitmap = Bitmap.createBitmap(layout.getMeasuredWidth(), layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(this.initialBitmap);
                layout.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
                layout.draw(canvas2);
            }
        }
        saveBitmapToFile(letterboxBitmap(initialBitmap, 1080, 1350), this.initialImageFile);
        if (this.initialBitmap != null) {
            this.initialBitmap.recycle();
            this.initialBitmap = null;
        }
        // Hiding initialView is the state change onViewClicked reads, so the next press of the
        // create button builds the video instead.
        this.initialView.setVisibility(View.GONE);
        this.endView.setVisibility(View.VISIBLE);
        // setupEndFrame only registers a layout listener, so the end frame's contents are placed
        // on a later layout pass, after this method has returned.
        setupEndFrame();
        toggleProgressDialog(false);
    }

    // Scales the bitmap to fit the target size and centres it on a transparent canvas.
    public static Bitmap letterboxBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        // With a zero or negative target side or no bitmap there is nothing to fit, so the input
        // is returned as is and null stays null.
        if (targetHeight <= 0 || targetWidth <= 0 || bitmap == null) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The width scale is tried first, and the height scale is used when the result would
        // overflow. For 800x1200 into 1080x1350, widthScale 1.35 gives 1080x1620, which is too
        // tall, so heightScale 1.125 gives 900x1350.
        float widthScale = (float) targetWidth / width;
        float heightScale = (float) targetHeight / height;
        int scaledWidth = (int) Math.floor(width * widthScale);
        int scaledHeight = (int) Math.floor(height * widthScale);
        if (scaledWidth > targetWidth || scaledHeight > targetHeight) {
            scaledWidth = (int) Math.floor(width * heightScale);
            scaledHeight = (int) Math.floor(height * heightScale);
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        // The bars left around the scaled image stay transparent in this ARGB_8888 output.
        Bitmap outputBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), paint);
        // An image narrower than the target ratio is centred horizontally; one that is wider or
        // equal is centred vertically. 900x1350 has ratio 0.75, below 0.8, so left = (1080-900)/2
        // = 90 and top = 0. An exact 1080x1350 lands at 0,0.
        float scaledRatio = (float) scaledWidth / scaledHeight;
        float targetRatio = (float) targetWidth / targetHeight;
        float top = 0.0f;
        float left = scaledRatio >= targetRatio ? 0.0f : (targetWidth - scaledWidth) / 2.0f;
        if (!(scaledRatio < targetRatio)) {
            top = (targetHeight - scaledHeight) / 2.0f;
        }
        canvas.drawBitmap(scaledBitmap, left, top, null);
        return outputBitmap;
    }

    private void toggleProgressDialog(boolean show) {
        try {
            if (show) {
                // The dialog is built only when none exists, so its message is fixed at creation;
                // a dialog that is already up keeps the text it was built with.
                if (this.progressDialog == null) {
                    this.progressDialog = new Dialog(this);
                    this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    this.progressDialog.setContentView(R.layout.custom_dialog_progress);
                    this.progressDialog.setCancelable(false);
                    Window window = this.progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ((TextView) window.findViewById(R.id.txt_message)).setText(getString(R.string.preparing_video_msg));
                        ((ProgressBar) window.findViewById(R.id.custom_progress)).setIndeterminateDrawable(new LoadingDrawable());
                    }
                }
                // A second show is skipped, so repeated calls with true do no harm.
                if (!this.progressDialog.isShowing()) {
                    this.progressDialog.show();
                }
            } else if (this.progressDialog != null) {
                // Clearing the field after closing lets the next toggle build a fresh dialog with
                // its own message.
                this.progressDialog.cancel();
                this.progressDialog.hide();
                this.progressDialog = null;
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a toggle never throws to its caller.
            e.printStackTrace();
        }
    }

    private void showUpdateCountFailDialog() {
        // Continue opens the player with the same extras as a statuscode 1 reply, leaving the
        // count not updated. Retry calls updateVideoCount again, which can lead back to this
        // dialog, so the user can repeat until it succeeds or they continue.
        AppUtils.showTwoButtonDialog(this, getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> {
            Intent intent = new Intent(this, VideoViewActivity.class);
            intent.putExtra("videoPath", this.outputVideoFile.getAbsolutePath());
            intent.putExtra("CampaignData", "DoctorDay");
            intent.putExtra("doctorData", this.doctorData);
            intent.putExtra("isome", true);
            startActivity(intent);
        }, () -> {
            try {
                // The analytics event is sent only when debug logging is on, and any analytics
                // error is swallowed so the retry still runs.
                if (AppLogger.DEBUG_ENABLED) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", getString(R.string.str_retry));
                    bundle.putString("item_variant", "HappyBirthday");
                    firebaseAnalytics.logEvent("level", bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLogger.log(this.logTag, "updateVideoCount");
            updateVideoCount();
        });
    }

    /**
     * Same lifecycle as toggleProgressDialog, but the dialog it builds shows the update-count
     * message. It only gets that text if no dialog is open when it is called.
     */
    private void toggleUpdateCountDialog(boolean show) {
        try {
            if (show) {
                if (this.progressDialog == null) {
                    this.progressDialog = new Dialog(this);
                    this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    this.progressDialog.setContentView(R.layout.custom_dialog_progress);
                    this.progressDialog.setCancelable(false);
                    Window window = this.progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        ((TextView) window.findViewById(R.id.txt_message)).setText(getString(R.string.please_wait_update_count));
                        ((ProgressBar) window.findViewById(R.id.custom_progress)).setIndeterminateDrawable(new LoadingDrawable());
                    }
                }
                if (!this.progressDialog.isShowing()) {
                    this.progressDialog.show();
                }
            } else if (this.progressDialog != null) {
                this.progressDialog.cancel();
                this.progressDialog.hide();
                this.progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateVideoCount() {
        // The dialog stays up until one of the two callbacks closes it.
        toggleUpdateCountDialog(true);
        // Sends doctor_id and the fixed value 16, both as strings, with the stored auth token.
        ServiceGenerator.createService(ApiService.class, AppUtils.getAuthToken(this)).updateVideoCount(String.valueOf(this.doctorData.doctor_id), String.valueOf(16)).enqueue(new Callback<LogoutData>() {
            @Override
            public void onFailure(Call<LogoutData> call, Throwable throwable) {
                // On a network-level failure the dialog is closed, then continue or retry is
                // offered.
                throwable.printStackTrace();
                toggleUpdateCountDialog(false);
                showUpdateCountFailDialog();
            }

            // Clears the stored login data and the isLogin flag, then starts LoginActivity as a
            // new cleared task and finishes this screen, so back cannot return here.
            private void logout() {
                AppUtils.saveLoginData(DoctorDayFrameActivity.this, null);
                AppUtils.saveDigiSynBoolean(DoctorDayFrameActivity.this,"isLogin", false);
                Intent intent = new Intent(DoctorDayFrameActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onResponse(Call<LogoutData> call, Response<LogoutData> response) {
                // The dialog is closed first on every response path.
                toggleUpdateCountDialog(false);
                if (response.isSuccessful()) {
                    // Only HTTP 200 counts; other 2xx codes and error codes go to the fail dialog.
                    if (response.raw().code() == 200) {
                        AppLogger.log(logTag, "UPDATE VIDEO COUNT RESPONSE-" + new Gson().toJson(response.body()));
                        // The body's statuscode decides: 8 shows the server's msg if there is one
                        // and logs out, 1 opens VideoViewActivity with the video, and a missing
                        // body or any other code opens the fail dialog.
                        if (response.body() == null || response.body().statuscode != 8) {
                            if (response.body() == null || response.body().statuscode != 1) {
                                showUpdateCountFailDialog();
                                return;
                            }
                            Intent intent = new Intent(DoctorDayFrameActivity.this, VideoViewActivity.class);
                            intent.putExtra("videoPath", outputVideoFile.getAbsolutePath());
                            intent.putExtra("doctorData", doctorData);
                            intent.putExtra("CampaignData", "DoctorDay");
                            intent.putExtra("isome", true);
                            startActivity(intent);
                            return;
                        }
                        // msg may be null, in which case logout runs without a toast.
                        if (response.body().msg != null) {
                            AppUtils.showToast(DoctorDayFrameActivity.this, response.body().msg);
                        }
                        logout();
                    } else {
                        showUpdateCountFailDialog();
                    }
                } else {
                    showUpdateCountFailDialog();
                }
            }
        });
    }


    // Positions are given in the 1080x1350 artwork space and scaled to the frame size.
    private void setupEndFrame() {
        // The sizes come from the system display metrics, not from this view. The frame becomes
        // screenWidth by screenWidth*1350/1080 with the int cast truncating, e.g. 1080x1350 or
        // 720x900.
        this.screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        this.endView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) ((screenWidth * 1350) / 1080.0f)));
        this.endFrame.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) ((screenWidth * 1350) / 1080.0f)));
        this.endFrameImage.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, (int) ((screenWidth * 1350) / 1080.0f)));
        // The real sizes are only known after layout, so placement waits for the first global
        // layout. The listener removes itself first, so the labels are added only once per call.
        endFrameImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                endFrameImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Each position below is an artwork coordinate times width/1080 or height/1350. On
                // a 720x900 frame the foreground lands at x 254.7 and y 66.7 with side 213.
                int height = endFrameImage.getHeight();
                int width = endFrameImage.getWidth();
                endForegroundImage.setX((width * 382) / 1080.0f);
                endForegroundImage.setY((height * 100) / 1350.0f);
                int foregroundSize = (int) ((width * 320) / 1080.0f);
                endForegroundImage.setLayoutParams(new FrameLayout.LayoutParams(foregroundSize, foregroundSize));
                // Without a profile bitmap the foreground view is only moved and resized.
                if (globalBitmap != null) {
                    endForegroundImage.setImageBitmap(globalBitmap);
                }
                float nameX = (width * 230) / 1080.0f;
                float nameWidth = (width * 620) / 1080.0f;
                float nameY = (height * 435) / 1350.0f;
                float nameHeight = (height * 60) / 1350.0f;
                // The labels are created in code and added inside endFrame, so they are drawn into
                // the snapshot taken from endView.
                endDoctorNameView = new TextView(DoctorDayFrameActivity.this);
                endDoctorNameView.setTextColor(Color.parseColor("#004c8c"));
                endDoctorNameView.setTypeface(AppUtils.loadMyriadFont(DoctorDayFrameActivity.this), Typeface.BOLD);
                endDoctorNameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2.0f, Resources.getSystem().getDisplayMetrics()), 1.0f);
                // setTextSize takes sp, so the size follows the screen height: 2400 pixels gives
                // 19.2 sp.
                endDoctorNameView.setTextSize(((float) screenHeight) * 0.008f);
                endDoctorNameView.setLayoutParams(new FrameLayout.LayoutParams((int) nameWidth, (int) nameHeight));
                endDoctorNameView.setGravity(Gravity.CENTER);
                endFrame.addView(endDoctorNameView);
                endDoctorNameView.setX(nameX);
                endDoctorNameView.setY(nameY);
                String doctorName;
                // A leading "dr." in any letter case is cut along with the spaces after it before
                // the name goes into str_dr_name, so "DR. X" passes "X". doctorData.name must not
                // be null here.
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name.substring(3).trim());
                } else {
                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }
                endDoctorNameView.setText(doctorName);
                float photoY = (height * 824) / 1350.0f;
                managerImage.setX((width * 588) / 1080.0f);
                managerImage.setY(photoY);
                // The manager and me photos share this size and the Y from photoY. In artwork space
                // the manager photo spans 588 to 846 and the me photo spans 237 to 495.
                int photoSize = (int) ((width * 258) / 1080.0f);
                managerImage.setLayoutParams(new FrameLayout.LayoutParams(photoSize, photoSize));
                // Hardware bitmaps are disallowed because the snapshot draws this view into a
                // software Canvas, which cannot draw hardware bitmaps; DiskCacheStrategy.ALL
                // caches both the source and the decoded image.
                RequestBuilder<Bitmap> managerRequest = Glide.with(DoctorDayFrameActivity.this).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL);
                // The image path is the stored string under managerImagePath.
                managerRequest.load(AppUtils.getDigiSynString(DoctorDayFrameActivity.this, "managerImagePath"));
                managerRequest.disallowHardwareConfig().into(managerImage);
                // Both small name boxes are 330 wide: the manager's spans 540 to 870 and the me
                // box 210 to 540 in artwork space, meeting at 540, each roughly centred under its
                // photo.
                float managerNameX = (width * 540) / 1080.0f;
                float smallNameWidth = (width * 330) / 1080.0f;
                float smallNameY = (height * 1090) / 1350.0f;
                float smallNameHeight = (height * 85) / 1350.0f;
                endManagerNameView = new TextView(DoctorDayFrameActivity.this);
                endManagerNameView.setTextColor(Color.parseColor("#000000"));
                endManagerNameView.setTypeface(AppUtils.loadMyriadFont(DoctorDayFrameActivity.this), Typeface.BOLD);
                endManagerNameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2.0f, Resources.getSystem().getDisplayMetrics()), 1.0f);
                // 0.0065 of the screen height, smaller than the doctor name's 0.008, so 2400
                // pixels gives 15.6 sp.
                endManagerNameView.setTextSize(((float) screenHeight) * 0.0065f);
                endManagerNameView.setLayoutParams(new FrameLayout.LayoutParams((int) smallNameWidth, (int) smallNameHeight));
                endManagerNameView.setGravity(Gravity.CENTER);
                endFrame.addView(endManagerNameView);
                endManagerNameView.setX(managerNameX);
                endManagerNameView.setY(smallNameY);
                // The manager and me names come from the stored strings managerName and mrName.
                String managerName = AppUtils.getDigiSynString(DoctorDayFrameActivity.this, "managerName");
                endManagerNameView.setText(managerName);
                meImage.setX((width * 237) / 1080.0f);
                meImage.setY(photoY);
                meImage.setLayoutParams(new FrameLayout.LayoutParams(photoSize, photoSize));
                RequestBuilder<Bitmap> meRequest = Glide.with(DoctorDayFrameActivity.this).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL);
                meRequest.load(AppUtils.getDigiSynString(DoctorDayFrameActivity.this, "mrImagePath"));
                meRequest.disallowHardwareConfig().into(meImage);
                AppLogger.log(logTag, "meImage: " + AppUtils.getDigiSynString(DoctorDayFrameActivity.this, "mrImagePath"));
                float meNameX = (width * 210) / 1080.0f;
                endMeNameView = new TextView(DoctorDayFrameActivity.this);
                endMeNameView.setTextColor(Color.parseColor("#000000"));
                endMeNameView.setTypeface(AppUtils.loadMyriadFont(DoctorDayFrameActivity.this), Typeface.BOLD);
                endMeNameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2.0f, Resources.getSystem().getDisplayMetrics()), 1.0f);
                endMeNameView.setTextSize(((float) screenHeight) * 0.0065f);
                endMeNameView.setLayoutParams(new FrameLayout.LayoutParams((int) smallNameWidth, (int) smallNameHeight));
                endMeNameView.setGravity(Gravity.CENTER);
                endFrame.addView(endMeNameView);
                endMeNameView.setX(meNameX);
                endMeNameView.setY(smallNameY);
                String meName = AppUtils.getDigiSynString(DoctorDayFrameActivity.this, "mrName");
                AppLogger.log(logTag, "meName : " + meName);
                endMeNameView.setText(meName);
            }
        });
    }


    private void setupInitialFrame() {
        this.screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        this.initialView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) ((screenWidth * 1350) / 1080.0f)));
        this.initialFrame.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, (int) ((screenWidth * 1350) / 1080.0f)));
        this.initialFrameImage.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, (int) ((screenWidth * 1350) / 1080.0f)));
        initialFrameImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The same once-only layout listener as in setupEndFrame, with initial-frame
                // coordinates: the foreground at 379,138 with side 326 and the name at y 475.
                initialFrameImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = initialFrameImage.getHeight();
                int width = initialFrameImage.getWidth();
                initialForegroundImage.setX((width * 379) / 1080.0f);
                initialForegroundImage.setY((height * 138) / 1350.0f);
                int foregroundSize = (int) ((width * 326) / 1080.0f);
                initialForegroundImage.setLayoutParams(new FrameLayout.LayoutParams(foregroundSize, foregroundSize));
                if (globalBitmap != null) {
                    initialForegroundImage.setImageBitmap(globalBitmap);
                }
                float nameX = (width * 230) / 1080.0f;
                float nameWidth = (width * 620) / 1080.0f;
                float nameY = (height * 475) / 1350.0f;
                float nameHeight = (height * 60) / 1350.0f;
                initialDoctorNameView = new TextView(DoctorDayFrameActivity.this);
                initialDoctorNameView.setTextColor(Color.parseColor("#004c8c"));
                initialDoctorNameView.setTypeface(AppUtils.loadMyriadFont(DoctorDayFrameActivity.this), Typeface.BOLD);
                initialDoctorNameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2.0f, Resources.getSystem().getDisplayMetrics()), 1.0f);
                initialDoctorNameView.setTextSize(((float) screenHeight) * 0.008f);
                initialDoctorNameView.setLayoutParams(new FrameLayout.LayoutParams((int) nameWidth, (int) nameHeight));
                initialDoctorNameView.setGravity(Gravity.CENTER);
                initialFrame.addView(initialDoctorNameView);
                initialDoctorNameView.setX(nameX);
                initialDoctorNameView.setY(nameY);
                String doctorName;
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name.substring(3).trim());
                } else {
                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }
                initialDoctorNameView.setText(doctorName);
            }
        });
    }

    /**
     * The PNG is encoded into memory before the file is touched; PNG is lossless, so the quality
     * value 100 has no effect.
     */
    public void saveBitmapToFile(Bitmap bitmap, File file) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            if (!file.exists()) {
                boolean delete = file.delete();
                AppLogger.log(this.logTag, "delete::" + delete);
            }
            // The file is opened and overwritten whether or not createNewFile returns true, so its
            // result is only logged.
            boolean createNewFile = file.createNewFile();
            AppLogger.log(this.logTag, "secondFileNewFile::" + createNewFile);
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the passed bitmap is recycled; callers pass the letterboxed copy and
            // recycle their own snapshot separately.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }


    /**
     * Views are looked up before setupInitialFrame, which needs them and doctorData; doctorData
     * stays null if the extra is missing.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initActivity();
        setContentView(R.layout.activity_doctor_day);
        // ButterKnife.bind must follow setContentView so the bound views and click handlers exist.
        ButterKnife.bind(this);
        this.initialForegroundImage = findViewById(R.id.img_main_fg_initial);
        this.initialFrameImage = findViewById(R.id.img_frm_initial);
        this.initialView = findViewById(R.id.view_initial);
        this.initialFrame = findViewById(R.id.frm_view_initial);
        this.endForegroundImage = findViewById(R.id.img_main_fg_end);
        this.meImage = findViewById(R.id.img_main_fg_me);
        this.managerImage = findViewById(R.id.img_main_fg_manager);
        this.endFrameImage = findViewById(R.id.img_frm_end);
        this.endView = findViewById(R.id.view_end);
        this.endFrame = findViewById(R.id.frm_view_end);
        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.title_page_preview));
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            this.doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
        }
        try {
            // A failed lookup, such as an application object that is not Globals, only leaves
            // globalBitmap null.
            this.globalBitmap = ((Globals) getApplicationContext()).getProfileBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupInitialFrame();
    }

    /**
     * The create button works in steps: the first press runs prepareInitialImage, and every later
     * press calls createMergedVideo while initialView stays gone.
     */
    @OnClick({R.id.iv_back, R.id.btn_create_video})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_create_video:
                if (this.initialView.getVisibility() == View.VISIBLE) {
                    prepareInitialImage();
                    return;
                } else {
                    createMergedVideo();
                    return;
                }
            case R.id.iv_back:
                // The back arrow acts like the system back button.
                onBackPressed();
                return;
            default:
                return;
        }
    }
}
