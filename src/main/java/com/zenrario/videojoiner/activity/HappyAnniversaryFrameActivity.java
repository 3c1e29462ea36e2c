/*
 * Shows a preview of an anniversary frame, places the doctor's name and profile picture at fixed
 * proportional positions, and renders it into a video. Pressing create draws two layouts into
 * 720x1280 PNGs in a hidden per-doctor folder and copies a bundled clip there. All three are
 * handed to an asynchronous FFmpeg run, which writes a timestamped MP4 to a visible folder. When
 * rendering succeeds and the device is online, the PNGs are removed and the server's video count
 * is raised. The video viewer opens only after the server answers with status 1 or the user picks
 * continue in the retry dialog.
 */
package com.zenrario.videojoiner.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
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

public class HappyAnniversaryFrameActivity extends BaseActivity {

    /**
     * Log tag; the full class name is used, not the simple one.
     */
    private String tag = HappyAnniversaryFrameActivity.class.getName();

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.img_frm)
    ImageView img_frm;

    @BindView(R.id.img_main_fg)
    ImageView img_main_fg;

    @BindView(R.id.tv_doctor_name)
    TextView tvDoctorName;

    @BindView(R.id.view_initial)
    LinearLayout viewInitial;
    @BindView(R.id.viewEnd)
    LinearLayout viewEnd;

    /**
     * Read from the intent extra in onCreate; every render and count step reads its name and
     * doctor_id, so those steps need the extra to have been supplied.
     */
    private DoctorData doctorData;
    /**
     * Shared by showProgress and showUpdateProgress: whichever creates it first fixes its message,
     * and hiding sets it back to null so the next show builds a fresh dialog with its own text.
     */
    private Dialog progressDialog;

    /**
     * Both PNGs are deleted after a successful render only when the network is available at that
     * moment; otherwise they stay until the next render replaces them.
     */
    private File initialImageFile;
    private File endImageFile;
    /**
     * Temporary captures of the two layouts; each is recycled and set back to null right after its
     * fitted copy is saved.
     */
    private Bitmap initialBitmap;
    private Bitmap endBitmap;
    /**
     * Output MP4 of the current render: created empty before FFmpeg runs, deleted if FFmpeg fails,
     * and its path is passed to the video viewer.
     */
    File videoFile;
    /**
     * Builds the preview: binds views, formats the doctor's name, loads the shared profile picture
     * and schedules the proportional layout. A name starting with "dr." in any case has those
     * three characters cut and the rest trimmed, so "Dr. A B" becomes "A B" before str_dr_name is
     * applied.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
        setContentView(R.layout.activity_happy_anniversary_frame);
        ButterKnife.bind(this);

        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.title_page_preview));

        if (getIntent() != null) {
            if (getIntent().hasExtra("doctorData")) {
                doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
                String docName;
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    String sub = doctorData.name.substring(3).trim();
                    docName = String.format(getString(R.string.str_dr_name), sub);
                } else {
                    docName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }
                tvDoctorName.setText(docName);
                tvDoctorName.setTypeface(AppUtils.loadUbuntuMediumFont(this));
            }
        }

        /*
         * #################################### Use for Set Main Image In Frame ####################################
         * */
        try {
            // The profile bitmap comes from the application object; any failure, such as a context
            // that is not Globals, is printed and leaves the foreground image unchanged.
            Bitmap bmp = ((Globals) getApplicationContext()).getProfileBitmap();
            img_main_fg.setImageBitmap(bmp);
        }catch (Exception e){
            e.printStackTrace();
        }
        layoutFrame();
    }
    /**
     * Back behaves like the system back key. Create video shows the spinner and starts the chain
     * createInitialVideo, createEndVideo, runFfmpeg; runFfmpeg calls showProgress(true) again, and
     * the isShowing check makes that second call do nothing.
     */
    @OnClick({R.id.btn_create_video, R.id.iv_back})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_create_video:
                showProgress(true);
                createInitialVideo();
                break;
        }
    }

    /**
     * Sizes the frame image to the screen width at a 720:1280 ratio, then, after the first layout
     * pass, places the picture and name using coordinates from a 720x1280 design scaled to the
     * real size.
     */
    private void layoutFrame() {
        int device_width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // The width is multiplied before the float division: a width of 720 gives 1280 and 1080
        // gives 1920.
        int image_height = (int) (device_width * 1280 / 720.0f);
        AppLogger.log(tag, "Height image_height: " + image_height);
        AppLogger.log(tag, "Width device_width: " + device_width);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(device_width, image_height);
        img_frm.setLayoutParams(lp);

        // The positions depend on the frame's real measured size, which is only known after
        // layout, hence the global layout listener.
        img_frm.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removed at once so the placement runs only on the first layout pass and
                        // not on every later one.
                        img_frm.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int height = img_frm.getHeight();
                        int width = img_frm.getWidth();
                        AppLogger.log(tag, "Width img_frm: " + width);
                        AppLogger.log(tag, "Height img_frm: " + height);

                        // Design coordinates (190, 230) on a 720x1280 frame are scaled; at
                        // 1080x1920 the picture's top-left lands at 285, 345.
                        float x_value = (190 * width) / 720.0f;
                        float y_value = (230 * height) / 1280.0f;
                        AppLogger.log(tag, "Height x_value: " + x_value);
                        AppLogger.log(tag, "Width y_value: " + y_value);

                        img_main_fg.setX(x_value);
                        img_main_fg.setY(y_value);

                        // The name's top edge sits at 615/1280 of the height, 922.5 at a 1920
                        // height; its x position is left as the layout gives it.
                        tvDoctorName.setY((615 * height) / 1280.0f);
                        tvDoctorName.setText(tvDoctorName.getText().toString());

                        // The picture is a square whose side is 345/720 of the frame width: 517
                        // pixels at a width of 1080, after the cast drops the fraction.
                        int img_main_fg_width = (int) ((345 * width) / 720.0f);
                        AppLogger.log(tag, "Height img_main_fg_width: " + img_main_fg_width);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(img_main_fg_width, img_main_fg_width);
                        img_main_fg.setLayoutParams(lp);

                    }
                });

    }

    /**
     * Copies the bundled clip into the doctor's hidden folder once; an existing file is reused
     * without checking its contents, and a failed copy is removed.
     */
    private File getAssetVideoFile() {
        // The folder is the hidden .DigiSYN directory plus the doctor's name followed directly by
        // the id, with no separator: name "A" and id 7 give .DigiSYN/A7. The PNGs from
        // createInitialVideo and createEndVideo are written to the same folder.
        String dirPath = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name + (doctorData.doctor_id);
        File file = new File(dirPath, "happy_anniversary.mpeg");
        boolean mkdirs = false;
        // The result of mkdirs is only logged; if the folder cannot be made, the copy below fails
        // and the file is deleted.
        if (!file.getParentFile().exists()) {
            mkdirs = file.getParentFile().mkdirs();
        }
        AppLogger.log(tag, "mkdirs:" + mkdirs);
        if (!file.exists()) {
            AssetManager am = getAssets();
            // try-with-resources closes both streams even when the copy throws; copyStream itself
            // closes neither.
            try (InputStream in_s = am.open("happy_anniversary.mpeg");
                 FileOutputStream out_s = new FileOutputStream(file)) {
                copyStream(in_s, out_s);
            } catch (Exception e) {
                // A failed copy is removed, so it is not reused by a later render; FFmpeg fails on
                // the missing file and its failure branch tells the user.
                e.printStackTrace();
                file.delete();
            }
        }

        return file;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read so a
     * short last chunk is not padded. The caller owns and closes both streams.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Starts FFmpeg in the background and routes its outcome. Success leads to the count update or
     * the retry dialog, cancel only hides the spinner, and any other code shows a toast and
     * deletes the empty output. The log and statistics callbacks are set on the library's global
     * Config and are registered again on each call.
     */
    @SuppressLint("DefaultLocale")
    private void runFfmpeg(String[] command) {
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        // The spinner is normally already showing from the click; the isShowing check keeps this
        // from opening a second one.
        showProgress(true);

        // The returned id is only logged; it is not kept anywhere for cancelling the run.
        final long executionId = FFmpeg.executeAsync(command, (executionId1, returnCode) -> {
            // 0: success, 255: cancelled
            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                showProgress(false);
                try {
                    // Analytics errors are caught so they do not stop the count update below.
                    if (AppLogger.analyticsEnabled) {
                        Bundle bundle = new Bundle();
                        // The item id is the fixed value 1, the item name is the doctor id and the
                        // content type is the user id from AppUtils.getUid.
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(1));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(doctorData.doctor_id));
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(AppUtils.getUid(this)));
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Offline, the PNGs are kept and the retry dialog is shown at once. Retry calls
                // updateVideoCount directly, so the image deletion here is skipped on that path.
                if (AppUtils.isNetworkAvailable(this)) {
                    if (endImageFile != null && endImageFile.exists()) {
                        AppUtils.deleteDownloadedFile(this, endImageFile.getAbsoluteFile());
                    }

                    if (initialImageFile != null && initialImageFile.exists()) {
                        AppUtils.deleteDownloadedFile(this, initialImageFile.getAbsoluteFile());
                    }
                    updateVideoCount();
                } else {
                    showRetryDialog();
                }
            } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                AppLogger.log(tag, "Async command execution cancelled by user.");
                showProgress(false);
            } else {
                AppLogger.log(tag, String.format("Async command execution failed with returnCode=%d.", returnCode));
                showProgress(false);
                AppUtils.showToast(this, getString(R.string.something_went_wrong));
                // The empty placeholder made for the video is not left behind as a video.
                videoFile.delete();
            }
        });
        AppLogger.log(tag, "execFFmpegInitalVideo executionId-" + executionId);
    }


    /**
     * Captures viewEnd into EndImage.png, creates the empty timestamped output file and builds the
     * FFmpeg command from the initial image, the end image and the bundled clip. It reads
     * initialImageFile, so it must run after createInitialVideo has set that field, as the call at
     * the end of that method does.
     */
    private void createEndVideo() {
        String root = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name + (doctorData.doctor_id);
        endImageFile = new File(root, "EndImage.png");
        boolean mkdirs = false;
        if (!endImageFile.getParentFile().exists()) {
            mkdirs = endImageFile.getParentFile().mkdirs();
        }
        // A previous EndImage.png is deleted first; the mkdirs variable is reused for this result
        // and only logged.
        if (endImageFile.exists()) {
            mkdirs = endImageFile.delete();
        }

        // The name is "Merge_No_Captions" followed by the pattern yyyyMMdd_HHmmss, so two renders
        // in the same second share a name; createNewFile then returns false and FFmpeg's -y
        // overwrites the file.
        String imageName = "Merge_No_Captions" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The MP4 goes to the visible DigiSYN folder, not the hidden .DigiSYN one used for the
        // images and the clip.
        String dirPath = Environment.getExternalStorageDirectory() + "/DigiSYN" + File.separator + doctorData.name+"" + (doctorData.doctor_id);
        videoFile = new File(dirPath, imageName + ".mp4");
        if (!videoFile.getParentFile().exists())
            mkdirs = videoFile.getParentFile().mkdirs();
        try {
            // The file is created empty before FFmpeg runs, and the failure branch of runFfmpeg
            // deletes it; an IOException here is only printed and rendering continues.
            mkdirs = videoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppLogger.log(tag, "mkdirs:" + mkdirs);

        if (viewEnd != null) {
            // A height of zero or less means viewEnd has not been laid out, so it is measured and
            // laid out at the origin before drawing; otherwise it is redrawn at its current
            // bounds. In both cases the bitmap takes the measured size.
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
        // fitBitmap centres the capture in a 720x1280 transparent bitmap. If viewEnd is null,
        // endBitmap is still null, fitBitmap returns it unchanged and saveBitmap prints the
        // resulting exception, so no image is written.
        saveBitmap(fitBitmap(endBitmap, 720, 1280), endImageFile);

        // Recycling now cannot affect the saved file, which was written above from the fitted
        // copy.
        if (endBitmap != null) {
            endBitmap.recycle();
            endBitmap = null;
        }

        final ParamKeys key = new ParamKeys();
        // The initial image loops for 15 seconds; the end image loops with no -t of its own, and
        // -shortest ends the output when the shortest stream ends. concat=n=2 joins two video
        // segments taken from the first unused inputs, since its input pads are unlabelled. The
        // ParamKeys options come next, and the output path must stay last.
        String[] ffmpegCommand = new String[]{"-y", "-loop", "1", "-t", "15", "-i", initialImageFile.getAbsolutePath(), "-loop", "1", "-i", endImageFile.getAbsolutePath(),
                "-i", getAssetVideoFile().getAbsolutePath(), "-filter_complex", "concat=n=2", "-shortest",
                key.getOption7(), key.getOption8(), key.getOption9(), key.getOption10(), key.getOption11(), key.getOption12(), key.getOption13(),key.getOption14(),key.getOption15(), key.getOption16(), key.getOption17(), key.getOption18(), key.getOption19(), key.getOption20(), key.getOption21(), key.getOption22(), key.getOption23(), key.getOption24(),
                videoFile.getAbsolutePath()};

        runFfmpeg(ffmpegCommand);
    }


    /**
     * Captures viewInitial into InitialImage.png in the hidden folder, then calls createEndVideo,
     * so both images exist before the FFmpeg command is built. It runs on the caller's thread, so
     * the view drawing, the PNG encoding and the first copy of the clip all happen inside the
     * click handler.
     */
    private void createInitialVideo() {
        String root = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name + (doctorData.doctor_id);
        initialImageFile = new File(root, "InitialImage" + ".png");
        boolean mkdirs = false;
        if (!initialImageFile.getParentFile().exists()) {
            mkdirs = initialImageFile.getParentFile().mkdirs();
        }
        // An old InitialImage.png from an earlier render is removed before the new one is written.
        if (initialImageFile.exists()) {
            mkdirs = initialImageFile.delete();
        }
        AppLogger.log(tag, "mkdirs:" + mkdirs);
        if (viewInitial != null) {
            // Same capture steps as in createEndVideo: measure and lay out at the origin if the
            // view was never laid out, otherwise redraw at its current bounds.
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
        saveBitmap(fitBitmap(initialBitmap, 720, 1280), initialImageFile);

        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }
        createEndVideo();
    }

    /**
     * Scales original to fit inside w x h, keeping its aspect ratio, and centres it on a
     * transparent w x h canvas; a null bitmap or a non-positive size returns original unchanged.
     * For 720x1280, a 1080x1500 capture scales by 2/3 to 720x1000 and is placed 140 pixels down. A
     * 1080x2400 capture would be 1600 tall when scaled by width, so height decides, giving
     * 576x1280 placed 72 pixels in.
     */
    public static Bitmap fitBitmap(Bitmap original, int w, int h) {
        int dstHeight = h; // set how tall you want your dst
        int dstWidth = w; // set how wide you want your dst

        if (dstHeight > 0 && dstWidth > 0 && original != null) {
            int origWidth = original.getWidth();
            int origHeight = original.getHeight();

            float scaleX = (float) dstWidth / origWidth;
            float scaleY = (float) dstHeight / origHeight;

            // Width-based scaling is tried first; both sides use scaleX so the aspect ratio is
            // kept.
            int scaledImageViewWidth = (int) Math.floor(origWidth * scaleX);
            int scaledImageViewHeight = (int) Math.floor(origHeight * scaleX);


            // If either side overflows, height-based scaling is used instead, which then fits
            // because in that case the height scale is the smaller one.
            if (scaledImageViewWidth > dstWidth || scaledImageViewHeight > dstHeight) {
                scaledImageViewWidth = (int) Math.floor(origWidth * scaleY);
                scaledImageViewHeight = (int) Math.floor(origHeight * scaleY);
            }


            Bitmap scaledbitmap = Bitmap.createScaledBitmap(original, scaledImageViewWidth, scaledImageViewHeight, true);

            Bitmap generatedbitmap = null;
            // The new ARGB_8888 bitmap starts fully transparent, so the areas outside the scaled
            // image stay transparent in the PNG.
            generatedbitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(generatedbitmap);
            Paint mPaint = new Paint();
            mPaint.setColor(Color.TRANSPARENT);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint);

            float dstAspect = (float) dstWidth / dstHeight;
            float bitmapAspect = (float) scaledImageViewWidth / scaledImageViewHeight;
            float left = 0f;
            float top = 0f;
            // An image wider than the target leaves space above and below, so it is centred
            // vertically; a narrower one is centred horizontally. An exact match gives an offset
            // of zero.
            if (bitmapAspect >= dstAspect) {
                top = (dstHeight - scaledImageViewHeight)/2.0f;
            } else {
                left = (dstWidth - scaledImageViewWidth)/2.0f;
            }
            canvas.drawBitmap(scaledbitmap, left, top, null);
            return generatedbitmap;
        } else {
            return original;
        }


    }

    /**
     * Shows or hides the rendering spinner with the preparing-video message. The dialog is built
     * once and reused while it exists, and the user cannot dismiss it. Hiding cancels it and
     * clears the field; any exception is printed and ignored.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {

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
                        ProgressBar custom_progress = window.findViewById(R.id.custom_progress);
                        custom_progress.setIndeterminateDrawable(new LoadingDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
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
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Shown when the count update cannot be completed. Continue logs a "level" event and opens the
     * video viewer without counting. Retry logs the same event with the other label and calls
     * updateVideoCount again, which can bring this dialog back.
     */
    private void showRetryDialog() {
        AppUtils.showTwoButtonDialog(this, getString(R.string.title_video_count_update_fail),
                getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry),
                () -> {
                    try {
                        if (AppLogger.analyticsEnabled) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.str_continue));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "HappyAnniversary");
                            mFirebaseAnalytics.logEvent("level", bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(this, VideoViewActivity.class);
                    // The viewer gets the output path, the doctor and the isome flag set to true,
                    // the same extras as after a successful count update.
                    intent.putExtra("videoPath", videoFile.getAbsolutePath());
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
                            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "HappyAnniversary");
                            mFirebaseAnalytics.logEvent("level", bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppLogger.log(tag, "updateVideoCount");
                    updateVideoCount();
                });
    }

    /**
     * Same as showProgress but with the count-update message. Because both use progressDialog, a
     * dialog still open from showProgress would keep its rendering message; on success runFfmpeg
     * hides that dialog first, so a new one is built here.
     */
    private void showUpdateProgress(boolean show) {
        try {
            if (show) {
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
                        ProgressBar custom_progress = window.findViewById(R.id.custom_progress);
                        custom_progress.setIndeterminateDrawable(new LoadingDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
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
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Reports one created video for the doctor to the server with the stored auth token, then
     * routes on the reply. Status 1 opens the viewer and status 8 signs the user out. Any other
     * status, a non-200 HTTP code or a network failure shows the retry dialog.
     */
    private void updateVideoCount() {
        showUpdateProgress(true);
        Call<LogoutData> call = ServiceGenerator.createService(ApiService.class,
                AppUtils.getAuthToken(this))
                .updateVideoCount(String.valueOf(doctorData.doctor_id), String.valueOf(1));
        call.enqueue(new Callback<LogoutData>() {
            @Override
            public void onResponse(Call<LogoutData> call, Response<LogoutData> response) {
                showUpdateProgress(false);
                if (response.isSuccessful()) {
                    // isSuccessful accepts any 2xx code; this check narrows it to exactly 200, so
                    // other 2xx replies also lead to the retry dialog.
                    if (response.raw().code() == 200) {
                        AppLogger.log(tag, "UPDATE VIDEO COUNT RESPONSE-" + new Gson().toJson(response.body()));
                        // A null body falls through to the retry dialog; status 8 shows the
                        // server's message, when there is one, before signing out.
                        if (response.body() != null && response.body().statuscode == 8) {
                            if (response.body().msg != null) {
                                AppUtils.showToast(HappyAnniversaryFrameActivity.this, response.body().msg);
                            }
                            logoutUser();
                        } else if (response.body() != null && response.body().statuscode == 1) {
                            Intent intent = new Intent(HappyAnniversaryFrameActivity.this, VideoViewActivity.class);
                            intent.putExtra("videoPath", videoFile.getAbsolutePath());
                            intent.putExtra("doctorData", doctorData);
                            intent.putExtra("isome", true);
                            startActivity(intent);
                        } else {
                            showRetryDialog();
                        }
                    } else {
                        showRetryDialog();
                    }
                } else {
                    showRetryDialog();
                }
            }

            @Override
            public void onFailure(Call<LogoutData> call, Throwable t) {
                t.printStackTrace();
                showUpdateProgress(false);
                showRetryDialog();
            }

            // Clears the saved login and the isLogin flag, then starts the login screen in a fresh
            // task and finishes this activity, so back cannot return to the preview.
            private void logoutUser() {
                AppUtils.saveLoginData(HappyAnniversaryFrameActivity.this, null);
                AppUtils.saveDigiSynBoolean(HappyAnniversaryFrameActivity.this, "isLogin", false);
                Intent intent = new Intent(HappyAnniversaryFrameActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Encodes the bitmap to PNG in memory, makes sure the file exists and writes the bytes over
     * it. The quality value 100 has no effect for PNG, which is lossless. On any exception,
     * including a null bitmap, the error is printed and a non-null bitmap is recycled, so the
     * caller must not use it afterwards.
     */
    public void saveBitmap(Bitmap bitmap, File imgFileSecond) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            if (!imgFileSecond.exists()) {
                boolean delete = imgFileSecond.delete();
                AppLogger.log(tag, "delete::" + delete);
            }
            // createNewFile returns false when the file already exists; its result is only logged,
            // and FileOutputStream truncates the file in either case.
            boolean secondFileNewFile = imgFileSecond.createNewFile();
            AppLogger.log(tag, "secondFileNewFile::" + secondFileNewFile);
            try (FileOutputStream fileOutputStreamSecond = new FileOutputStream(imgFileSecond)) {
                fileOutputStreamSecond.write(byteArrayOutputStream.toByteArray());
                fileOutputStreamSecond.flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
