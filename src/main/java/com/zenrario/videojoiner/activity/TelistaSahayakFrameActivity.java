/*
 * Builds a doctor's intro video and joins it to a bundled clip. The screen first shows a preview
 * with the doctor's photo, name, speciality and city placed on a 612x1080 frame. Create renders
 * that layout to a PNG and has FFmpeg turn it, with a bundled audio track, into a short video. On
 * success that video is concatenated with an asset video, the creation is reported to the server,
 * and the result is opened. The steps chain through FFmpeg and Retrofit callbacks and share the
 * file fields, doctorData and a single progressDialog field.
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
import android.view.ViewGroup;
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

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TelistaSahayakFrameActivity extends BaseActivity
{

    /**
     * Widgets are bound by ButterKnife.bind in onCreate, so these fields stay null until that call
     * has run.
     */
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.img_frm)
    ImageView img_frm;
    @BindView(R.id.img_main_fg)
    ImageView img_main_fg;
    /**
     * The layout that createInitialVideo draws into a bitmap, which becomes the still picture of
     * the intro video.
     */
    @BindView(R.id.view_initial)
    LinearLayout viewInitial;
    @BindView(R.id.tv_doctor_name)
    TextView tvDoctorName;
    @BindView(R.id.tv_city_name)
    TextView tvCityName;
    @BindView(R.id.tv_speciality_name)
    TextView tvSpecialityName;
    private String logTag = TelistaSahayakFrameActivity.class.getName();
    private DoctorData doctorData;
    private Dialog progressDialog;
    /**
     * sourceVideoFile is set in onCreate, initialImageFile and initialVideoFile in
     * createInitialVideo, and mergedVideoFile in mergeVideos. The later callbacks and the failure
     * dialog read them, so they must be set in that order.
     */
    private File initialImageFile, initialVideoFile, sourceVideoFile, mergedVideoFile;
    private Bitmap initialBitmap;
    /**
     * Holds whichever FFmpeg command was built last; the merge step overwrites the intro command
     * once the intro video is done.
     */
    private String[] ffmpegCommand;


    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initActivity();
        setContentView(R.layout.activity_telista_sahayak);
        ButterKnife.bind(this);
        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.title_page_preview));
        // Every output path and label below reads doctorData.name and doctor_id, so this extra is
        // required for the screen to work.
        if(getIntent()!=null&&getIntent().hasExtra("doctorData"))
        {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
        }

        // Intermediate files go in a dot-prefixed folder named by name and id joined with no
        // separator, e.g. name "Dr. A" and id 42 give ".../.DigiSYN/Dr. A42". The merged result
        // goes in "/DigiSYN", without the dot.
        String VIDEO_OUTPUT_PATH = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name+doctorData.doctor_id;
        sourceVideoFile = new File(VIDEO_OUTPUT_PATH, "Convert_Sahayak Bot_final" + ".mp4");
        if (!sourceVideoFile.getParentFile().exists())
        {
            boolean mkdirs = sourceVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }
        // Any earlier copy is removed, so each launch copies the asset afresh; if the delete
        // fails, the old file is kept and the copy below is skipped.
        if (sourceVideoFile.exists())
        {

            boolean delete = sourceVideoFile.delete();
            AppLogger.log(logTag, "mkdirs:" + delete);
        }
        if (!sourceVideoFile.exists())
        {
            // copyStream reads until end of stream but does not close either stream; the try
            // closes both. A failed copy is removed, so the merge fails and says so.
            try (InputStream is = getAssets().open("Convert_Sahayak Bot_final.mp4");
                 FileOutputStream fos = new FileOutputStream(sourceVideoFile))
            {
                copyStream(is, fos);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                sourceVideoFile.delete();
            }
        }

        try
        {
            // The photo is held on the Globals application object. Any failure while fetching it
            // is printed, and the photo view is left as it was.
            Bitmap capturedBitmap= ((Globals)getActivity().getApplicationContext()).getProfileBitmap();
            img_main_fg.setImageBitmap(capturedBitmap);
        }
        catch (Exception e){e.printStackTrace();}

        // Needs the views bound above and doctorData loaded, because the layout listener reads
        // both.
        positionOverlayViews();
    }

    @OnClick({R.id.iv_back, R.id.btn_create_video})
    public void onViewClicked(View view)
    {
        switch (view.getId())
        {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_create_video:
                // The dialog appears before createInitialVideo, which draws and saves the PNG
                // synchronously inside this click handler before it starts FFmpeg.
                setPreparingProgressVisible(true);
                createInitialVideo();
                break;
        }
    }

    private void positionOverlayViews()
    {
        // The frame is laid out in 612x1080 design units and fills the screen width. For a 1080 px
        // wide screen the height is 1080*1080/612 = 1905.88, truncated to 1905.
        int device_width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int image_height = (int) (device_width * 1080f / 612);
        AppLogger.log(logTag, "Height image_height: " + image_height);
        AppLogger.log(logTag, "Width device_width: " + device_width);
        img_frm.setLayoutParams(new FrameLayout.LayoutParams(device_width, image_height));

        // getWidth and getHeight are 0 until layout has run, so the positioning waits for the
        // first global layout pass.
        img_frm.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removing the listener first makes the positioning run once, not again on every
                // later layout pass.
                img_frm.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Now img_frm is measured and its dimensions are available
                int actualHeight = img_frm.getHeight(); // Get the actual height
                int actualWidth = img_frm.getWidth(); // Get the actual width
                // Now you can use these values to set positions and sizes
                img_main_fg.setX(actualWidth * 80f / 612);
                img_main_fg.setY(actualHeight * 600f / 1080);
                // The photo is square, 200 design units wide; on a 1080 px frame that is
                // 1080*200/612 = 352.9, truncated to 352 px per side.
                int doctor_image_height = (int) ((float) actualWidth * 200.0f / 612);
                img_main_fg.setLayoutParams(new FrameLayout.LayoutParams(doctor_image_height, doctor_image_height));
                float childX = (float) actualWidth * 280 / 612;
                tvDoctorName.setX(childX);
                tvDoctorName.setY((float) actualHeight * 640.0f / 1080);
                String dr_name=doctorData.name;
                // A leading "Dr." is matched in any case, then cut and trimmed before str_dr_name
                // adds its own wording, so "dr.  X" becomes "X" before formatting and the prefix
                // is not doubled.
                if(doctorData.name.toLowerCase().startsWith("dr."))
                {
                    dr_name=doctorData.name.substring(3).trim();
                    dr_name=String.format(getString(R.string.str_dr_name),dr_name);
                }
                else{
                    dr_name=String.format(getString(R.string.str_dr_name),doctorData.name);
                }
                tvDoctorName.setText(dr_name);
                tvDoctorName.setTypeface(AppUtils.loadUbuntuMediumFont(TelistaSahayakFrameActivity.this));
                tvSpecialityName.setX(childX);
                tvSpecialityName.setY((float) actualHeight * 680 / 1080);
                // When speciality or city is null, the view keeps whatever text the layout gave
                // it.
                if(doctorData.speciality!=null)
                {
                    tvSpecialityName.setText(doctorData.speciality);
                }
                tvSpecialityName.setTypeface(AppUtils.loadUbuntuRegularFont(TelistaSahayakFrameActivity.this));

                // The city label starts at design x 320, further right than the 280 used by the
                // name and speciality labels.
                tvCityName.setX(actualWidth * 320f / 612);
                tvCityName.setY((float) actualHeight * 720 / 1080);
                if(doctorData.city!=null)
                {
                    tvCityName.setText(doctorData.city);
                }
                tvCityName.setTypeface(AppUtils.loadUbuntuRegularFont(TelistaSahayakFrameActivity.this));
            }
        });
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Only count bytes are written, because read may
     * fill less than the buffer. Neither stream is closed here; the callers' try-with-resources
     * does that.
     */
    private void copyStream(InputStream is, OutputStream fos) throws IOException
    {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        for (; ; )
        {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1) break;
            fos.write(bytes, 0, count);
        }
    }

    @SuppressLint("DefaultLocale")
    private void executeInitialVideoCommand(String[] command)
    {
        // These callbacks are global to mobile-ffmpeg and are set again on each call; they only
        // forward FFmpeg's log lines and frame/time statistics to AppLogger.
        Config.enableLogCallback(log ->
        {
            AppLogger.log("mobile-ffmpeg", log.getText());
        });
        Config.enableStatisticsCallback(statistics ->
        {
            AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime()));
        });

        setPreparingProgressVisible(true);
        // executeAsync returns at once with an execution id, and the lambda runs when FFmpeg
        // finishes with its return code.
        long executionId = FFmpeg.executeAsync(command, (id1, returnCode) ->
        {
            // Return code 0 chains straight into the merge, because the merge concatenates
            // initialVideoFile. Both other outcomes hide the dialog; a failure also says so.
            if (returnCode == Config.RETURN_CODE_SUCCESS)
            {
                AppLogger.log(logTag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
                mergeVideos();
            }
            else if (returnCode == Config.RETURN_CODE_CANCEL)
            {
                AppLogger.log(logTag, "Async command execution cancelled by user.");
                setPreparingProgressVisible(false);
            }
            else
            {
                AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
                setPreparingProgressVisible(false);
                AppUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
            }
        });
        AppLogger.log(logTag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    private void executeMergeCommand(String[] command)
    {

        // The preparing dialog is normally still showing from the click; the isShowing check
        // inside keeps it from being shown twice.
        setPreparingProgressVisible(true);
        long executionId = FFmpeg.executeAsync(command, (id1, returnCode) ->
        {

            if (returnCode == Config.RETURN_CODE_SUCCESS)
            {
                // The preparing dialog must be hidden and nulled here. setUpdateProgressVisible
                // reuses any existing progressDialog, and without this the count update would keep
                // the "preparing" message.
                setPreparingProgressVisible(false);
                try
                {
                    if (AppLogger.analyticsEnabled)
                    {
                        Bundle bundle = new Bundle();
                        // ITEM_ID 15 is the same constant that updateVideoCount sends to the
                        // server, and ITEM_NAME carries the doctor id.
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(15));
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(doctorData.doctor_id));
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(AppUtils.getUid(getActivity())));
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Intermediate files are deleted only when the network is up and the count update
                // is about to run. Offline, they stay and the failure dialog appears at once.
                if (AppUtils.isNetworkAvailable(getActivity()))
                {
                    if (initialVideoFile != null && initialVideoFile.exists())
                    {
                        AppUtils.deleteDownloadedFile(getActivity(), initialVideoFile.getAbsoluteFile());
                    }
                    if (initialImageFile != null && initialImageFile.exists())
                    {
                        AppUtils.deleteDownloadedFile(getActivity(), initialImageFile.getAbsoluteFile());
                    }

                    updateVideoCount();
                }
                else
                {
                    showUpdateFailureDialog();
                }
            }
            else if (returnCode == Config.RETURN_CODE_CANCEL)
            {
                AppLogger.log(logTag, "Async command execution cancelled by user.");
                setPreparingProgressVisible(false);
            }
            else
            {
                AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
                setPreparingProgressVisible(false);
                AppUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
                // The empty placeholder made for the merge is not left behind as a video.
                mergedVideoFile.delete();
            }
        });
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }


    private void createInitialVideo()
    {
        String VIDEO_OUTPUT_PATH = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name + doctorData.doctor_id;
        // The PNG and the intro video share the hidden per-doctor folder built as in onCreate; a
        // stale file from an earlier run is deleted first.
        initialImageFile = new File(VIDEO_OUTPUT_PATH, "InitialImage" + ".png");
        boolean mkdirs1 = false;
        if (!initialImageFile.getParentFile().exists())
        {
            mkdirs1 = initialImageFile.getParentFile().mkdirs();
        }
        if (initialImageFile.exists())
        {
            mkdirs1 = initialImageFile.delete();
        }

        String VIDEO_OUTPUT = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name + doctorData.doctor_id;
        initialVideoFile = new File(VIDEO_OUTPUT, "InitialVideo" + ".mp4");
        if (!initialVideoFile.getParentFile().exists())
        {
            mkdirs1 = initialVideoFile.getParentFile().mkdirs();
        }
        if (initialVideoFile.exists())
        {

            mkdirs1 = initialVideoFile.delete();
        }
        // mkdirs1 is overwritten by each mkdirs or delete call above, so the log shows only the
        // last result.
        AppLogger.log(logTag, "mkdirs:" + mkdirs1);

        if (viewInitial != null)
        {
            // When viewInitial has not been measured, it is measured and laid out at 0,0 so it has
            // a size to draw at. Otherwise it is drawn at its current measured size and bounds.
            if (viewInitial.getMeasuredHeight() <= 0)
            {
                viewInitial.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(viewInitial.getMeasuredWidth(), viewInitial.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                viewInitial.layout(0, 0, viewInitial.getMeasuredWidth(), viewInitial.getMeasuredHeight());
                viewInitial.draw(c);
            }
            else
            {
                initialBitmap = Bitmap.createBitmap(viewInitial.getMeasuredWidth(), viewInitial.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                viewInitial.layout(viewInitial.getLeft(), viewInitial.getTop(), viewInitial.getRight(), viewInitial.getBottom());
                viewInitial.draw(c);
            }
        }
        // Scales the capture to exactly 612x1080, matching the "-s 612x1080" output size below,
        // with transparent padding where the aspect ratios differ.
        Bitmap img_frame = fitBitmap(initialBitmap, 612, 1080);
        saveBitmapToFile(img_frame, initialImageFile);
        // fitBitmap draws into a new bitmap, so the raw capture can be recycled once the PNG is
        // written.
        if (initialBitmap != null)
        {
            initialBitmap.recycle();
            initialBitmap = null;
        }
        ParamKeys paramKeys = new ParamKeys();
        // Input order matters: the PNG is the first input and the audio the second. The other
        // flags come from ParamKeys, and "-y" lets FFmpeg overwrite the output path.
        ffmpegCommand = new String[]{"-y",
                paramKeys.getOption7(), paramKeys.getOption8(),
                "-i", initialImageFile.getAbsolutePath(),
                "-i", getOrCopyAudioFile().getAbsolutePath(),
                paramKeys.getOption7(), paramKeys.getOption8(),
                paramKeys.getOption9(), paramKeys.getOption10(),
                paramKeys.getOption11(),
                paramKeys.getOption12(), paramKeys.getOption13(),
                paramKeys.getOption14(), paramKeys.getOption15(),
                paramKeys.getOption16(), paramKeys.getOption17(),
                paramKeys.getOption18(), paramKeys.getOption19(),
                paramKeys.getOption20(), paramKeys.getOption21(),
                paramKeys.getOption22(), paramKeys.getOption23(),
                paramKeys.getOption24(),
                "-s", "612x1080",
                initialVideoFile.getAbsolutePath()};
        // Runs asynchronously; the intro video's success callback starts mergeVideos.
        executeInitialVideoCommand(ffmpegCommand);
    }

    /**
     * The audio is copied from assets only when it is not already present. A failed copy is
     * removed, so FFmpeg fails on the missing file and its failure branch tells the user.
     */
    private File getOrCopyAudioFile()
    {
        // Uses the per-doctor folder, which createInitialVideo has already created before it calls
        // this method. Unlike the asset video, the audio is kept between runs.
        String VIDEO_OUTPUT_PATH = Environment.getExternalStorageDirectory() + "/.DigiSYN" + File.separator + doctorData.name + doctorData.doctor_id;
        File audioFile = new File(VIDEO_OUTPUT_PATH, "Sahayak_Bot_Final.mp3");
        if (!audioFile.exists())
        {
            try (InputStream is = getAssets().open("Sahayak_Bot_Final.mp3");
                 FileOutputStream fos = new FileOutputStream(audioFile))
            {
                copyStream(is, fos);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                audioFile.delete();
            }
        }
        return audioFile;
    }

    private void mergeVideos()
    {
        // sourceVideoFile is assigned in onCreate, which always runs before this callback.
        if (sourceVideoFile != null)
        {
            try
            {
                // A second-resolution timestamp in the name makes each merge write a new file
                // rather than replace an earlier result.
                String DATE_TIME_FORMAT = "yyyyMMdd_HHmmss";
                SimpleDateFormat mDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
                String fileName = "Merge_No_Captions" + mDateFormat.format(new Date());
                String VIDEO_OUTPUT_PATH = Environment.getExternalStorageDirectory() + "/DigiSYN" + File.separator + doctorData.name + doctorData.doctor_id;
                boolean mkdirs1 = false;
                mergedVideoFile = new File(VIDEO_OUTPUT_PATH, fileName + ".mp4");
                if (!mergedVideoFile.getParentFile().exists())
                {
                    mkdirs1 = mergedVideoFile.getParentFile().mkdirs();
                }
                try
                {
                    // createNewFile leaves an empty file at the output path; the "-y" flag lets
                    // FFmpeg overwrite it.
                    mkdirs1 = mergedVideoFile.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + mkdirs1);

                AppLogger.log(logTag, "Selected Video Path:" + sourceVideoFile.getAbsolutePath());
                // Concatenation order follows this array: the generated intro first, then the
                // bundled video.
                String[] paths = new String[]{
                        initialVideoFile.getAbsolutePath(),
                        sourceVideoFile.getAbsolutePath()
                };
                // On a write error this returns "/", which FFmpeg cannot read as a list, so the
                // merge ends in the failure branch of its callback.
                String filePath = createConcatListFile(paths);
                ParamKeys paramKeys = new ParamKeys();
                ffmpegCommand = new String[]{"-y",
                        paramKeys.getOption1(), paramKeys.getOption2(),
                        paramKeys.getOption3(), paramKeys.getOption4(),
                        "-i", filePath,
                        paramKeys.getOption5(), paramKeys.getOption6(),
                        mergedVideoFile.getAbsolutePath()};
                executeMergeCommand(ffmpegCommand);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            setPreparingProgressVisible(false);
        }
    }

    private String createConcatListFile(String[] paths)
    {
        File listFile;
        Writer writer = null;

        try
        {
            // Write the ffmpeg concat list to a new temp file
            listFile = File.createTempFile("ffmpeg-list", ".txt");
            // The list is written in the platform default charset through a buffered writer, so
            // nothing reaches the file until the writer is closed.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));
            for (String filePath : paths)
            {
                // One "file '<path>'" line is written per input, the list format FFmpeg's concat
                // input reads. A quote in the path (from the doctor's name) is written as '\''.
                writer.write("file '" + filePath.replace("'", "'\\''") + "'\n");
                AppLogger.logInfo(logTag, "Writing to list file: file '" + filePath + "'");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The finally block still runs before this return and closes the writer.
            return "/";
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    // Closing flushes the buffered lines; the list is only complete after this
                    // call.
                    writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        AppLogger.logInfo(logTag, "Wrote list file to " + listFile.getAbsolutePath());
        return listFile.getAbsolutePath();
    }

    /**
     * Scales the bitmap to fit inside newWidth x newHeight, keeping its aspect ratio, and centres
     * it on a transparent canvas of exactly that size. It returns the input unchanged when a
     * target size is not positive or the bitmap is null.
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int newWidth, int newHeight)
    {

        boolean isSizeValid = newHeight > 0 && newWidth > 0;
        if (!isSizeValid)
        {
            return bitmap;
        }

        if (bitmap == null)
        {
            return bitmap;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // The width-fit scale sx is tried first; if it makes either side too large, the height-fit
        // scale sy is used. E.g. 600x900 into 612x1080: sx = 1.02 gives 612x918, which fits.
        float sx = newWidth / (float) bitmapWidth;
        float sy = newHeight / (float) bitmapHeight;

        int scaledWidth = (int) Math.floor(bitmapWidth * sx);
        int scaledHeight = (int) Math.floor(bitmapHeight * sx);

        if (scaledWidth > newWidth || scaledHeight > newHeight)
        {
            // E.g. 600x1200 into 612x1080: sx gives 612x1224, too tall, so sy = 0.9 gives
            // 540x1080.
            scaledWidth = (int) Math.floor(bitmapWidth * sy);
            scaledHeight = (int) Math.floor(bitmapHeight * sy);
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        Bitmap finalBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        // Clear the canvas with a transparent color
        Paint clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), clearPaint);

        // Comparing the ratios picks the padded axis. 612x918 (0.667 >= 0.567) gets top =
        // (1080-918)/2 = 81. 540x1080 (0.5 < 0.567) gets left = (612-540)/2 = 36.
        float ratioScaled = scaledWidth / (float) scaledHeight;
        float ratioNew = newWidth / (float) newHeight;

        float left = 0.0f;
        float top = 0.0f;

        if (ratioScaled >= ratioNew)
        {
            top = (newHeight - scaledHeight) / 2f;
        }
        else if (ratioScaled < ratioNew)
        {
            left = (newWidth - scaledWidth) / 2f;
        }

        // Draw the scaled bitmap on the canvas
        canvas.drawBitmap(scaledBitmap, left, top, null);

        return finalBitmap;
    }

    /**
     * Builds the dialog lazily and reuses it while the field is non-null; hiding also nulls it.
     * The next show then builds a fresh dialog with the "preparing" message, unless another dialog
     * is still held.
     */
    private void setPreparingProgressVisible(boolean isVisible)
    {
        try
        {
            if (isVisible)
            {
                if (progressDialog == null)
                {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    // Not cancelable, so the back key cannot dismiss the dialog while FFmpeg is
                    // running.
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null)
                    {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtMessage = window.findViewById(R.id.txt_message);
                        txtMessage.setText(getString(R.string.preparing_video_msg));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        LoadingDrawable doubleBounce = new LoadingDrawable();
                        progressBar.setIndeterminateDrawable(doubleBounce);
                    }
                }

                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
            else
            {
                if (progressDialog != null)
                {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while showing or hiding, for example when the window is no longer
            // available, is only printed.
            try
            {
                e.printStackTrace();
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
            }
        }
    }


    private void updateVideoCount()
    {

        setUpdateProgressVisible(true);
        // Sends the doctor id and the fixed value 15, authorised with the saved auth token; the
        // reply arrives in the callback below.
        ApiService apiService = ServiceGenerator.createService(ApiService.class, AppUtils.getAuthToken(TelistaSahayakFrameActivity.this));
        apiService.updateVideoCount(String.valueOf(doctorData.doctor_id), String.valueOf(15)).enqueue(new Callback<LogoutData>()
        {
            @Override
            public void onResponse(Call<LogoutData> call, Response<LogoutData> response)
            {
                // The progress dialog is hidden before any branch, so every outcome leaves the
                // screen free of it.
                setUpdateProgressVisible(false);
                if (response.isSuccessful())
                {
                    // Only HTTP 200 goes on; another 2xx code, like any non-success, leads to the
                    // failure dialog.
                    if (response.raw().code() == 200)
                    {
                        AppLogger.log(logTag, "UPDATE VIDEO COUNT RESPONSE-" + new Gson().toJson(response.body()));
                        // statuscode 8 logs the user out, showing the server's msg when present.
                        // statuscode 1 opens the merged video. Any other value, or a null body,
                        // shows the failure dialog.
                        if (response.body() != null && response.body().statuscode == 8)
                        {
                            if (response.body().msg != null)
                            {
                                AppUtils.showToast(getActivity(), response.body().msg);
                            }
                            navigateToLogin();
                        }
                        else if (response.body() != null && response.body().statuscode == 1)
                        {
                            Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                            intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
                            intent.putExtra("doctorData", doctorData);
                            // The same three extras are passed when the user continues from the
                            // failure dialog.
                            intent.putExtra("isome", true);
                            startActivity(intent);
                        }
                        else
                        {
                            showUpdateFailureDialog();
                        }
                    }
                    else
                    {
                        showUpdateFailureDialog();
                    }
                }
                else
                {
                    showUpdateFailureDialog();
                }

            }

            /**
             * Clears the saved login and returns to the login screen
             * */
            private void navigateToLogin()
            {
                AppUtils.saveLoginData(getActivity(), null);
                AppUtils.saveDigiSynBoolean(getActivity(), "isLogin", false);
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // The flags clear the task, so back from the login screen cannot return here;
                // finish also ends this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call<LogoutData> call, Throwable t)
            {
                // Network or parse errors offer the same Continue/Retry dialog as a refused
                // update.
                t.printStackTrace();
                setUpdateProgressVisible(false);
                showUpdateFailureDialog();
            }
        });
    }

    public void saveBitmapToFile(Bitmap bm, File imageFile)
    {
        // The whole PNG is compressed into memory first and written in one go; PNG is lossless, so
        // the quality value 100 has no effect.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);

            if (!imageFile.exists())
            {
                boolean delete = imageFile.delete();
                AppLogger.log(logTag, "delete::" + delete);
            }

            // The createNewFile result is only logged; FileOutputStream creates or truncates the
            // file either way.
            boolean newFile = imageFile.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + newFile);
            try (FileOutputStream fos = new FileOutputStream(imageFile))
            {
                fos.write(bos.toByteArray());
                fos.flush();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On any failure the given bitmap is recycled, so the caller must not use it after
            // this method returns.
            if (bm != null)
            {
                bm.recycle();
            }
        }
    }

    /**
     * Shares progressDialog with setPreparingProgressVisible. It only builds a new dialog with the
     * update message when none is held, which is why the merge callback hides the preparing dialog
     * first.
     */
    private void setUpdateProgressVisible(boolean isVisible)
    {
        try
        {
            if (isVisible)
            {
                if (progressDialog == null)
                {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null)
                    {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtMessage = window.findViewById(R.id.txt_message);
                        txtMessage.setText(getString(R.string.please_wait_update_count));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        LoadingDrawable doubleBounce = new LoadingDrawable();
                        progressBar.setIndeterminateDrawable(doubleBounce);
                    }
                }

                if (!progressDialog.isShowing())
                {

                    progressDialog.show();
                }

            }
            else
            {

                if (progressDialog != null)
                {

                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }

            }
        }
        catch (Exception e)
        {
            try
            {
                e.printStackTrace();
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
            }

        }
    }

    /**
     * The first action, Continue, opens the merged video without a successful count update. The
     * second, Retry, calls updateVideoCount again, with no limit on the number of retries.
     */
    private void showUpdateFailureDialog()
    {
        AppUtils.showTwoButtonDialog(getActivity(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> {

                    try
                    {
                        // Each button logs a "level" event whose ITEM_NAME is the button label and
                        // whose variant is "TelistaSahayak"; analytics errors are printed and do
                        // not stop the action.
                        if (AppLogger.analyticsEnabled)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.str_continue));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "TelistaSahayak");
                            FirebaseAnalytics.getInstance(getActivity()).logEvent("level", bundle);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                Intent intent = new Intent(getActivity(), VideoViewActivity.class);
                // mergedVideoFile was set by mergeVideos, and this dialog is only reached after
                // that merge succeeded.
                intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
                intent.putExtra("doctorData", doctorData);
                intent.putExtra("isome", true);
                startActivity(intent);
            }, () ->
                {

                    try
                    {
                        if (AppLogger.analyticsEnabled)
                        {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,
                                    getString(R.string.str_retry));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "TelistaSahayak");
                            FirebaseAnalytics.getInstance(getActivity()).logEvent("level", bundle);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    AppLogger.log(logTag, "updateVideoCount");
                    // Retry re-enters updateVideoCount, which shows its own progress dialog and
                    // can lead back to this dialog.
                    updateVideoCount();
                });

    }
}
