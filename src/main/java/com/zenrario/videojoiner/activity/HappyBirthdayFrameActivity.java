/*
 * Previews a birthday card with a profile photo and a formatted name over a frame image, and on
 * create-video turns it into an MP4 and records the video with a server. A click runs
 * createInitialVideo, which renders one layout to a 720x1280 PNG and then calls createEndVideo.
 * That method renders a second layout, creates an empty output file and starts FFmpeg to join both
 * images with bundled audio. When FFmpeg succeeds, updateVideoCount reports the video, and the
 * reply opens the player, logs the user out or shows a retry dialog. The fields initialFile,
 * endImageFile and outputFile carry files between these steps, and one progressDialog field is
 * shared by both progress helpers.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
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

public class HappyBirthdayFrameActivity extends BaseActivity {
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_doctor_name)
    TextView tvDoctorName;
    @BindView(R.id.view_initial)
    LinearLayout viewInitial;
    @BindView(R.id.viewEnd)
    LinearLayout viewEnd;
    @BindView(R.id.img_frm)
    ImageView img_frm;
    @BindView(R.id.img_main_fg)
    ImageView img_main_fg;


    /**
     * Read from the "doctorData" intent extra; file paths, analytics and the count update all
     * build on its name and doctor_id.
     */
    private DoctorData doctorData;

    /**
     * One dialog slot shared by showProgress and showUpdateProgress; whichever creates it sets its
     * message, and hiding sets it back to null.
     */
    private Dialog progressDialog;
    /**
     * Set by createEndVideo, then used by the FFmpeg failure branch and as the "videoPath" extra
     * for the player.
     */
    File outputFile;
    private String TAG = HappyBirthdayFrameActivity.class.getName();
    private File initialFile;
    private File endImageFile;
    private Bitmap initialBitmap, endBitmap;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
        setContentView(R.layout.activity_happy_birthday_frame);
        ButterKnife.bind(this);

        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.title_page_preview));

        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");

            String doctor_name;
            // The prefix test ignores case, so a name starting "DR. X" loses its first three
            // characters and becomes "X" before it is formatted with str_dr_name.
            if (doctorData.name.toLowerCase().startsWith("dr.")) {
                doctor_name = doctorData.name.substring(3).trim();
                doctor_name = String.format(getString(R.string.str_dr_name), doctor_name);
            } else
                doctor_name = String.format(getString(R.string.str_dr_name), doctorData.name);

            tvDoctorName.setText(doctor_name);
            tvDoctorName.setTypeface(AppUtils.loadUbuntuMediumFont(this));
        }

        try {
            // The profile bitmap comes from the application object; any exception, such as the
            // context not being Globals, is printed and the preview shows no photo.
            Globals globals = (Globals) getApplicationContext();
            Bitmap main_image_bitmap = globals.getProfileBitmap();
            img_main_fg.setImageBitmap(main_image_bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupImageLayout();
    }

    /**
     * Sizes the frame image to the full screen width at a 720:1280 ratio, then, once layout has
     * run, places the photo and name at fixed points of a 720x1280 design grid scaled to the real
     * frame size.
     */
    private void setupImageLayout() {
        final int image_width = 1280;
        final int device_width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // The product is taken in ints before the float division, e.g. a 1080-pixel-wide screen
        // gives 1280*1080/720f = 1920.
        final int image_height = (int) ((image_width * device_width) / 720f);
        AppLogger.log(TAG, "Height image_height: " + image_height);
        AppLogger.log(TAG, "Width device_width: " + device_width);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                device_width,
                image_height);
        img_frm.setLayoutParams(params);
        ViewTreeObserver vto = img_frm.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first because the moves and resizes below cause another layout pass,
                // which would call this listener again.
                img_frm.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int img_height = img_frm.getHeight();
                int img_width = img_frm.getWidth();
                AppLogger.log(TAG, "Width img_frm: " + img_width);
                AppLogger.log(TAG, "Height img_frm: " + img_height);

                // Design-grid fractions: on a 1080x1920 frame the photo lands at x = 1080*220/720
                // = 330 and y = 1920*370/1280 = 555, and the name at y = 1920*670/1280 = 1005.
                float x_value = img_width * 220 / 720f;
                float y_value = img_height * 370 / 1280f;
                AppLogger.log(TAG, "Height x_value: " + x_value);
                AppLogger.log(TAG, "Width y_value: " + y_value);
                img_main_fg.setX(x_value);
                img_main_fg.setY(y_value);
                tvDoctorName.setY(img_height * 670 / 1280f);
                tvDoctorName.setText(tvDoctorName.getText().toString());
                // The photo is square with a side of 275/720 of the frame width, e.g. 1080*275/720
                // = 412.5, which truncates to 412.
                int img_main_fg_width = (int) (img_width * 275 / 720f);

                AppLogger.log(TAG, "Height img_main_fg_width: " + img_main_fg_width);
                // New params replace any gravity or margins from the layout, but the position set
                // by setX and setY is kept.
                img_main_fg.setLayoutParams(new FrameLayout.LayoutParams(
                        img_main_fg_width,
                        img_main_fg_width));
            }
        });
    }

    /**
     * Copies 1024-byte chunks until read returns -1; it closes neither stream, so the caller's
     * try-with-resources does that.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @SuppressLint("DefaultLocale")
    private void executeFFmpeg(String[] complexCommand) {
        // Both callbacks are global settings of the library and are registered again on every run.
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));
        showProgress(true);

        // executeAsync returns at once with an id, and the lambda runs when FFmpeg finishes, so
        // nothing after this call may count on the video existing.
        long executionId = FFmpeg.executeAsync(complexCommand, (executionId1, returnCode) -> {
            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                showProgress(false);
                try {
                    if (AppLogger.analyticsEnabled) {
                        Bundle bundle = new Bundle();
                        // ITEM_ID carries "2", the same constant that updateVideoCount sends, and
                        // CONTENT_TYPE carries the user id.
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(2));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(doctorData.doctor_id));
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(AppUtils.getUid(this)));
                        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The temporary PNGs are deleted only when the network is up; offline, they stay
                // and the retry dialog is shown without an update attempt.
                if (AppUtils.isNetworkAvailable(this)) {
                    if (endImageFile != null && endImageFile.exists())
                        AppUtils.deleteDownloadedFile(this, endImageFile.getAbsoluteFile());
                    if (initialFile != null && initialFile.exists())
                        AppUtils.deleteDownloadedFile(this, initialFile.getAbsoluteFile());
                    updateVideoCount();
                } else {
                    showRetryDialog();
                }
            } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                // On cancel the output placeholder is left in place, unlike in the failure branch.
                AppLogger.log(TAG, "Async command execution cancelled by user.");
                showProgress(false);
            } else {
                AppLogger.log(TAG, String.format("Async command execution failed with returnCode=%d.", returnCode));
                showProgress(false);
                AppUtils.showToast(this, getString(R.string.something_went_wrong));
                // The empty placeholder made for the video is not left behind as a video.
                outputFile.delete();
            }
        });
        AppLogger.log(TAG, "execFFmpegInitalVideo executionId-" + executionId);
    }

    private File getAudioFile() {
        // The doctor's name and id are joined with no separator into a folder name under the
        // hidden dot-prefixed directory of external storage.
        String path = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name + doctorData.doctor_id;
        boolean wasSuccessful = false;

        File sourceFile = new File(path, "happy_birthday_audio.mpeg");

        if (!sourceFile.getParentFile().exists())
            wasSuccessful = sourceFile.getParentFile().mkdirs();

        // Any existing copy is deleted so that the asset is copied fresh on every call.
        if (sourceFile.exists()) {
            wasSuccessful = sourceFile.delete();
        }


        // Only the last mkdirs or delete result is logged, because each step overwrites
        // wasSuccessful.
        AppLogger.log(TAG, "mkdirs:" + wasSuccessful);

        if (!sourceFile.exists()) {
            try (InputStream fis = getAssets().open("happy_birthday_audio.mpeg");
                 FileOutputStream fos = new FileOutputStream(sourceFile)) {
                copyStream(fis, fos);
            } catch (Exception e) {
                // A failed copy is removed; FFmpeg then fails on the missing file and its failure
                // branch tells the user.
                e.printStackTrace();
                sourceFile.delete();
            }
        }
        return sourceFile;
    }

    /**
     * Depends on createInitialVideo having set initialFile just before; it renders viewEnd to
     * EndImage.png, makes the output placeholder and starts the FFmpeg job.
     */
    private void createEndVideo() {
        String path = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name + doctorData.doctor_id;
        boolean wasSuccessful = false;

        endImageFile = new File(path, "EndImage.png");
        if (!endImageFile.getParentFile().exists())
            wasSuccessful = endImageFile.getParentFile().mkdirs();

        if (endImageFile.exists()) {
            wasSuccessful = endImageFile.delete();
        }

        // The name has one-second resolution; the "-y" option in the command lets FFmpeg overwrite
        // the empty placeholder made below.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String fileName = "Merge_No_Captions" + timeStamp;

        // Unlike the working images, the output goes to the folder without the leading dot.
        String target_path = Environment.getExternalStorageDirectory() + "/DigiSYN" + File.separator + doctorData.name + doctorData.doctor_id;

        outputFile = new File(target_path, fileName + ".mp4");

        if (!outputFile.getParentFile().exists())
            wasSuccessful = outputFile.getParentFile().mkdirs();

        try {
            // createNewFile returns false when the file already exists, and an IOException is only
            // printed, so the pipeline carries on either way.
            wasSuccessful = outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppLogger.log(TAG, "mkdirs:" + wasSuccessful);

        if (viewEnd != null) {
            // A view that has not been measured yet is measured and laid out at the origin here
            // before drawing; otherwise it is drawn at its current bounds. If viewEnd is null,
            // endBitmap stays null, scaleBitmap returns null and saveBitmap's catch prints the
            // resulting exception, so no PNG is written.
            if (viewEnd.getMeasuredHeight() <= 0) {
                viewEnd.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                endBitmap = Bitmap.createBitmap(viewEnd.getMeasuredWidth(), viewEnd.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(endBitmap);
                viewEnd.layout(0, 0, viewEnd.getMeasuredWidth(), viewEnd.getMeasuredHeight());
                viewEnd.draw(c);
            } else {
                endBitmap = Bitmap.createBitmap(viewEnd.getMeasuredWidth(), viewEnd.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(endBitmap);
                viewEnd.layout(viewEnd.getLeft(), viewEnd.getTop(), viewEnd.getRight(), viewEnd.getBottom());
                viewEnd.draw(c);
            }
        }


        // The capture is letterboxed into 720x1280 to match the "-s" size of the output; the
        // capture itself is recycled straight away, since only the file is used from here on.
        saveBitmap(scaleBitmap(endBitmap, 720, 1280), endImageFile);
        if (endBitmap != null) {
            endBitmap.recycle();
            endBitmap = null;
        }
        ParamKeys paramKeys = new ParamKeys();
        // The first image loops as a still for 15 seconds and the second loops with no limit;
        // concat=n=2 plays them one after the other with the audio as the third input, and
        // -shortest ends the output with the shortest stream, because the looping end image alone
        // would never stop. The ParamKeys options go before the size and output path.
        final String[] complexCommand = {"-y", "-loop", "1", "-t", "15", "-i", initialFile.getAbsolutePath(), "-loop", "1", "-i", endImageFile.getAbsolutePath(), "-i", getAudioFile().getAbsolutePath(),
                "-filter_complex", "concat=n=2",
                "-shortest",
                paramKeys.getOption7(), paramKeys.getOption8(), paramKeys.getOption9(), paramKeys.getOption10(), paramKeys.getOption11(), paramKeys.getOption12(), paramKeys.getOption13(), paramKeys.getOption14(), paramKeys.getOption15(),
                paramKeys.getOption16(), paramKeys.getOption17(), paramKeys.getOption18(), paramKeys.getOption19(), paramKeys.getOption20(), paramKeys.getOption21(), paramKeys.getOption22(), paramKeys.getOption23(), paramKeys.getOption24(),
                "-s", "720x1280", outputFile.getAbsolutePath()
        };

        executeFFmpeg(complexCommand);
    }


    /**
     * Renders viewInitial to InitialImage.png in the same way, then calls createEndVideo directly,
     * so both captures run on the click's thread before FFmpeg starts.
     */
    private void createInitialVideo() {
        String path = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name + doctorData.doctor_id;
        boolean wasSuccessful = false;
        initialFile = new File(path, "InitialImage" + ".png");
        if (!initialFile.getParentFile().exists())
            wasSuccessful = initialFile.getParentFile().mkdirs();

        if (initialFile.exists()) {
            wasSuccessful = initialFile.delete();
        }

        AppLogger.log(TAG, "mkdirs:" + wasSuccessful);

        if (viewInitial != null) {
            if (viewInitial.getMeasuredHeight() <= 0) {
                viewInitial.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(viewInitial.getMeasuredWidth(), viewInitial.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                viewInitial.layout(0, 0, viewInitial.getMeasuredWidth(), viewInitial.getMeasuredHeight());
                viewInitial.draw(c);
            } else {
                initialBitmap = Bitmap.createBitmap(viewInitial.getMeasuredWidth(), viewInitial.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                viewInitial.layout(viewInitial.getLeft(), viewInitial.getTop(), viewInitial.getRight(), viewInitial.getBottom());
                viewInitial.draw(c);
            }
        }
        saveBitmap(scaleBitmap(initialBitmap, 720, 1280), initialFile);
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }
        createEndVideo();
    }

    /**
     * Fits original inside desWidth x desHeight while keeping its aspect ratio and centers it on a
     * transparent canvas of exactly that size. A null original or a target size that isn't
     * positive is returned unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap original, int desWidth, int desHeight) {
        if (desHeight <= 0 || desWidth <= 0 || original == null) {
            return original;
        }
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();

        float scaleX = desWidth / (float) originalWidth;
        float scaleY = desHeight / (float) originalHeight;
        // The first try fits the width: for a 360x500 image into 720x1280, scaleX = 2 gives
        // 720x1000, which fits.
        float height = originalHeight * scaleX;
        float width = scaleX * originalWidth;

        int scaledHeight;
        int scaledWidth;

        // If fitting the width makes the image too tall, it is fitted to the height instead:
        // 600x1280 into 720x1280 gives scaleX = 1.2 and a height of 1536, so scaleY = 1 keeps it
        // at 600x1280.
        if ((int) Math.floor(width) > desWidth || (int) Math.floor(height) > desHeight) {
            scaledWidth = (int) Math.floor(originalWidth * scaleY);
            scaledHeight = (int) Math.floor(scaleY * originalHeight);
        } else {
            scaledWidth = (int) Math.floor(width);
            scaledHeight = (int) Math.floor(height);
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true);
        Bitmap baseBitmap = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(baseBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        float scaleRatio = (float) scaledWidth / scaledHeight;
        float normalRatio = (float) desWidth / desHeight;
        float leftOffset = 0;
        float topOffset = 0;
        // A result narrower in ratio than the target is centered across: 600x1280 gets leftOffset
        // = (720-600)/2 = 60. Otherwise it is centered down: 720x1000 gets topOffset =
        // (1280-1000)/2 = 140.
        if (scaleRatio < normalRatio) {
            leftOffset = (desWidth - scaledWidth) / 2.0f;
        } else {
            topOffset = (desHeight - scaledHeight) / 2.0f;
        }
        canvas.drawBitmap(scaledBitmap, leftOffset, topOffset, null);
        return baseBitmap;
    }

    @OnClick({R.id.iv_back, R.id.btn_create_video})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_create_video:

                // Save bitmap image
                showProgress(true);
                // The dialog is shown before the captures start; the later showProgress(true) in
                // executeFFmpeg finds it already showing and does not show it again.
                createInitialVideo();
                break;
        }
    }


    /**
     * True creates the dialog only when none exists, non-cancelable and on a transparent
     * background, and shows it if hidden; false dismisses it and clears the field so the next call
     * builds a new one. Exceptions are only printed.
     */
    private void showProgress(boolean isProgress) {

        try {
            if (isProgress) {
                // A dialog left over from showUpdateProgress is reused as it is, keeping its
                // message.
                if (progressDialog == null) {
                    progressDialog = new Dialog(this);
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txt_message = window.findViewById(R.id.txt_message);
                        txt_message.setText(getString(R.string.preparing_video_msg));

                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new LoadingDrawable());
                    }
                }

                if (!progressDialog.isShowing())
                    progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Encodes the whole PNG into memory first and writes the file only after that succeeds. On any
     * exception the passed bitmap is recycled, which callers must allow for because they don't
     * reuse it.
     */
    public void saveBitmap(Bitmap finalBitmap, File file) {
        // Writing captured image in our file
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            if (!file.exists()) {
                boolean delete = file.delete();
                AppLogger.log(TAG, "delete::" + delete);
            }
            // Returns false when the file already exists; the stream below then truncates and
            // overwrites it anyway.
            boolean secondFileNewFile = file.createNewFile();
            AppLogger.log(TAG, "secondFileNewFile::" + secondFileNewFile);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(byteArrayOutputStream.toByteArray());
                fos.flush();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (finalBitmap != null) {
                finalBitmap.recycle();
            }
        }
    }

    /**
     * Continue opens the player with the finished video even though the count was not recorded,
     * while Retry calls updateVideoCount again; each button first logs a "level" analytics event
     * named after itself.
     */
    private void showRetryDialog() {
        AppUtils.showTwoButtonDialog(this, getString(R.string.title_video_count_update_fail),
                getString(R.string.msg_video_count_update_fail),
                getString(R.string.str_continue),
                getString(R.string.str_retry),
                () -> {
                    try {
                        if (AppLogger.analyticsEnabled) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.str_continue));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "HappyBirthday");
                            mFirebaseAnalytics.logEvent("level", bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The same extras as the success path in updateVideoCount, so the player gets
                    // identical input either way.
                    Intent intent = new Intent(this, VideoViewActivity.class);
                    intent.putExtra("videoPath", outputFile.getAbsolutePath());
                    intent.putExtra("doctorData", doctorData);
                    intent.putExtra("isome", true);
                    startActivity(intent);
                },
                () -> {
                    try {
                        if (AppLogger.analyticsEnabled) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.str_retry));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "HappyBirthday");
                            mFirebaseAnalytics.logEvent("level", bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppLogger.log(TAG, "updateVideoCount");
                    updateVideoCount();
                });
    }

    /**
     * Works like showProgress but with the count-update message, and it shares the same
     * progressDialog field.
     */
    private void showUpdateProgress(boolean isProgress) {


        try {
            if (isProgress) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(this);
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txt_message = window.findViewById(R.id.txt_message);
                        txt_message.setText(getString(R.string.please_wait_update_count));

                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new LoadingDrawable());
                    }
                }

                if (!progressDialog.isShowing())
                    progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Sends the doctor id and the constant "2" using the stored auth token; the reply leads to the
     * player, to logout or to the retry dialog, and each path first hides the update dialog.
     */
    private void updateVideoCount() {
        showUpdateProgress(true);
        ServiceGenerator.createService(ApiService.class, AppUtils.getAuthToken(this)).updateVideoCount(String.valueOf(doctorData.doctor_id), String.valueOf(2)).enqueue(new Callback<LogoutData>() {
            @Override
            public void onResponse(Call<LogoutData> call, Response<LogoutData> response) {
                showUpdateProgress(false);
                if (response.isSuccessful()) {
                    // Beyond isSuccessful, raw().code() must equal 200. Any other value, a null body,
                    // an unknown statuscode or a call failure all lead to the retry dialog.
                    if (response.raw().code() == 200) {
                        AppLogger.log(TAG, "UPDATE VIDEO COUNT RESPONSE-" + new Gson().toJson(response.body()));
                        // statuscode 8 ends the session: the server's message, if any, is shown
                        // and the user is sent to login. Only statuscode 1 opens the player.
                        if (response.body() != null && response.body().statuscode == 8) {
                            if (response.body().msg != null)
                                AppUtils.showToast(HappyBirthdayFrameActivity.this, response.body().msg);
                            navigateToLogin();
                        } else if (response.body() != null && response.body().statuscode == 1) {
                            Intent intent = new Intent(HappyBirthdayFrameActivity.this, VideoViewActivity.class);
                            intent.putExtra("videoPath", outputFile.getAbsolutePath());
                            intent.putExtra("doctorData", doctorData);
                            intent.putExtra("isome", true);
                            startActivity(intent);
                        } else showRetryDialog();
                    } else showRetryDialog();
                } else showRetryDialog();
            }

            @Override
            public void onFailure(Call<LogoutData> call, Throwable t) {
                t.printStackTrace();
                showUpdateProgress(false);
                showRetryDialog();
            }

            // Clears the saved login data and the "isLogin" flag, then starts LoginActivity in a
            // cleared task and finishes this screen.
            private void navigateToLogin() {
                AppUtils.saveLoginData(HappyBirthdayFrameActivity.this, null);
                AppUtils.saveDigiSynBoolean(HappyBirthdayFrameActivity.this, "isLogin", false);
                Intent intent = new Intent(HappyBirthdayFrameActivity.this, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity already in the task, so
                // Back from login can't return to this flow.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

}
