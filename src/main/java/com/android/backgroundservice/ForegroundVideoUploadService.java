/*
 * Runs one video upload as a foreground service: onStartCommand reads the doctor and video path
 * from the intent, then either transcodes the video with FFmpeg into a new file (compressVideo,
 * executeFFmpeg) or goes straight to uploadVideoDetails. The FFmpeg callback always continues into
 * uploadVideoDetails, with the transcoded file on success and the original path otherwise. The
 * upload response handler picks a result notification from the decoded status code. doctorData,
 * selectedVideoPath and outputFile are fields because the asynchronous FFmpeg and HTTP callbacks
 * read them after onStartCommand has returned. The foreground notification uses id 100 and result
 * notifications use id 0, so the two coexist.
 */
package com.android.backgroundservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.activity.SplashActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.LogoutData;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.AppLogger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.api.constants.ParamKeys;
import app.api.constants.ApiUrls;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Foreground service that may re-encode one chosen video with FFmpeg and then posts it, along with
 * the doctor's details, as a multipart request. Every path that reaches a server response, a
 * failure or no network ends with a result notification and stopSelf.
 */
public class ForegroundVideoUploadService extends Service {
    private static final String TAG = ForegroundVideoUploadService.class.getName();
    /**
     * Set only by compressVideo and read in the FFmpeg callback, so it holds the path of the most
     * recent transcode.
     */
    private File outputFile;
    /**
     * Starts empty so that a start without a video extra fails the length check in onStartCommand
     * and stops the service.
     */
    private String selectedVideoPath = "";
    private DoctorData doctorData;
    /**
     * Kept so the offline branch of uploadVideoDetails can rewrite the foreground notification's
     * text before stopping.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.log(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.log(TAG, "onCreate");
        // Entering the foreground here, before any start command is handled, keeps the service
        // visible from its first moment.
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.log(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.log(TAG, "onStartCommand");
        // Called again on each start, so the builder field is replaced with a fresh one showing
        // the in-progress text.
        startForegroundNotification();
        // Values persist in the fields, so a later start intent missing an extra reuses the doctor
        // or path from an earlier start.
        if (intent != null && intent.hasExtra("doctorData")) {
            doctorData = (DoctorData) intent.getSerializableExtra("doctorData");
            AppLogger.log(TAG, "doctorDataIntent-" + new Gson().toJson(doctorData));
        }
        if (intent != null && intent.hasExtra("video_list_data")) {
            // getStringExtra can give null, which the null check below treats the same as an empty
            // path.
            selectedVideoPath = intent.getStringExtra("video_list_data");
        }
        // The service needs both a doctor and a path; if either is missing it stops at once
        // without any notification.
        if (doctorData != null && selectedVideoPath != null && selectedVideoPath.length() != 0) {
            // Transcoding runs only when the stored flag is false; when it is true, the selected
            // file is uploaded unchanged.
            if (!AppUtils.getDigiSynBoolean(getApplicationContext(), "is_compress_format")) {
                compressVideo();
            } else {
                uploadVideoDetails(selectedVideoPath);
            }
        } else {
            stopSelf();
        }
        // With START_NOT_STICKY, a service killed by the system is not restarted unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Builds a multipart request with only the non-empty doctor fields plus the doctor id and the
     * video file, then posts it. Each server, failure or offline outcome posts a notification and
     * calls stopSelf.
     */
    private void uploadVideoDetails(String outputFilePath) {
        ParamKeys urlParms = new ParamKeys();
        RequestParams param = new RequestParams();
        if (!TextUtils.isEmpty(doctorData.name)) {
            String finalName;
            // The prefix test ignores case, and the rest is trimmed before formatting, so "Dr.
            // Name" and "dr.Name" both become "Name" inside str_dr_name and the title is not
            // doubled. The same rule is repeated in every callback that names the doctor.
            if (doctorData.name.toLowerCase().startsWith("dr.")) {
                String name = doctorData.name.substring(3).trim();
                finalName = String.format(getString(R.string.str_dr_name), name);
            } else {
                finalName = String.format(getString(R.string.str_dr_name), doctorData.name);
            }
            param.put(urlParms.getNameKey(), finalName);
        }
        if (!TextUtils.isEmpty(doctorData.speciality)) {
            param.put(urlParms.getSpecialityKey(), doctorData.speciality);
        }
        if (!TextUtils.isEmpty(doctorData.mobile)) {
            param.put(urlParms.getMobileKey(), doctorData.mobile);
        }
        if (!TextUtils.isEmpty(doctorData.hospital)) {
            param.put(urlParms.getHospitalKey(), doctorData.hospital);
        }
        if (!TextUtils.isEmpty(doctorData.address)) {
            param.put(urlParms.getAddressKey(), doctorData.address);
        }
        if (!TextUtils.isEmpty(doctorData.city)) {
            param.put(urlParms.getCityKey(), doctorData.city);
        }
        if (!TextUtils.isEmpty(doctorData.pincode)) {
            param.put(urlParms.getPinCodeKey(), doctorData.pincode);
        }
        try {
            if (!TextUtils.isEmpty(outputFilePath)) {
                File mainImageFile = new File(outputFilePath);
                // The part name is the text after the last '/'. For example, "/a/b/Compress_x.mp4"
                // gives "Compress_x.mp4". The file is opened only while the request is sent, and
                // closed after it.
                String fileName = mainImageFile.getAbsolutePath().substring(mainImageFile.getAbsolutePath().lastIndexOf('/') + 1);
                param.put(urlParms.getFileKey(), mainImageFile, "video/mp4", fileName);
            }
        } catch (Exception ignored) {
            // If attaching the file throws, the stack trace is printed and the request still goes
            // out, carrying the doctor fields but no video part.
            ignored.printStackTrace();
        }
        // Unlike the other fields, doctor_id is added without an emptiness check.
        param.put(urlParms.getDoctorIdKey(), doctorData.doctor_id);

        String url = ApiUrls.getBaseUrl() + ApiUrls.getAddDoctorVideoDetailsUrl();
        AppLogger.log(TAG, "addDoctorVideoDetails url:" + url);
        AppLogger.log(TAG, "addDoctorVideoDetails params:" + param.toString());
        // When offline, nothing is sent: the connection message is shown and the service stops.
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            // The shared helper applies the app's client settings before the post is started.
            AppUtils.configureHttpClient(getApplicationContext(), asyncHttpClient);
            asyncHttpClient.post(url, param, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The body is decoded with the charset name taken from the lbl_utf8 string
                    // resource.
                    String responseString = null;
                    try {
                        // If decoding fails, responseString stays null and the response falls into
                        // the generic failure notification.
                        responseString = new String(responseBody, getString(R.string.lbl_utf8));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // An empty or undecodable body is not parsed and falls through to the generic
                    // failure notification.
                    if (responseString != null && responseString.length() > 0) {
                        AppLogger.log(TAG, "addDoctorVideoDetails response:" + responseString);
                        Type typeOfResultData = new TypeToken<LogoutData>() {
                        }.getType();
                        // Only the statuscode field of the parsed response is read below.
                        LogoutData result = new Gson().fromJson(responseString, typeOfResultData);
                        if (result != null) {
                            // Status 8 gives the named failure message and, unlike the other
                            // codes, also wipes the stored login before stopping.
                            if (result.statuscode == 8) {
                                String finalName;
                                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                                    String name = doctorData.name.substring(3).trim();
                                    finalName = String.format(getString(R.string.str_dr_name), name);
                                } else {
                                    finalName = String.format(getString(R.string.str_dr_name), doctorData.name);
                                }
                                showNotification(String.format(getString(R.string.video_upload_fail), finalName));

                                clearLoginData();
                                stopSelf();
                            } else if (result.statuscode == 1) {
                                //videodata successfully updated

                                String finalName;
                                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                                    String name = doctorData.name.substring(3).trim();
                                    finalName = String.format(getString(R.string.str_dr_name), name);
                                } else {
                                    finalName = String.format(getString(R.string.str_dr_name), doctorData.name);
                                }
                                // The success message names the doctor using the same "dr."
                                // stripping as above.
                                showNotification(String.format(getString(R.string.video_upload_successfully), finalName));

                                // The broadcast carries no extras, so receivers only learn that
                                // the data changed and must reload it themselves.
                                Intent intentReportSend = new Intent("UPDATE_RESPONSE_DATA");
                                sendBroadcast(intentReportSend);

                                stopSelf();
                            } else if (result.statuscode == 4) {//videodata updation fail

                                String finalName;
                                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                                    String name = doctorData.name.substring(3).trim();
                                    finalName = String.format(getString(R.string.str_dr_name), name);
                                } else {
                                    finalName = String.format(getString(R.string.str_dr_name), doctorData.name);
                                }

                                showNotification(String.format(getString(R.string.video_upload_fail), finalName));
                                stopSelf();
                            } else {
                                showNotification(getString(R.string.msg_video_upload_update_fail));
                                stopSelf();
                            }
                        } else {
                            showNotification(getString(R.string.msg_video_upload_update_fail));
                            stopSelf();
                        }
                    } else {
                        showNotification(getString(R.string.msg_video_upload_update_fail));
                        stopSelf();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // HTTP errors and transport exceptions both arrive here and are reported the
                    // same way, whatever the status code.
                    AppLogger.log(TAG, "error:" + error.getMessage());
                    String finalName;
                    if (doctorData.name.toLowerCase().startsWith("dr.")) {
                        String name = doctorData.name.substring(3).trim();
                        finalName = String.format(getString(R.string.str_dr_name), name);
                    } else {
                        finalName = String.format(getString(R.string.str_dr_name), doctorData.name);
                    }
                    showNotification(String.format(getString(R.string.video_upload_fail), finalName));
                    stopSelf();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    // The percentage is printed only when totalSize is positive; otherwise -1 is
                    // printed. For example, 512 of 2048 bytes gives (512 * 1.0 / 2048) * 100 = 25,
                    // printed as "25%".
                    AppLogger.log(TAG, String.format(Locale.US, "Progress %d from %d (%2.0f%%)", bytesWritten, totalSize, (totalSize > 0) ? (bytesWritten * 1.0 / totalSize) * 100 : -1));

                }
            });
        } else {
            // Before stopping, the foreground notification is switched to the connection title and
            // text so it does not still claim an upload is running.
            if (notificationBuilder != null) {
                notificationBuilder.setContentTitle(getString(R.string.title_connection));
                notificationBuilder.setContentText(getString(R.string.msg_connection_not_available));
                startForeground(100, notificationBuilder.build());
            }
            showNotification(getString(R.string.msg_connection_not_available));
            stopSelf();
        }
    }

    /**
     * Creates an empty output file under external storage at
     * .DigiSYN/<name><doctor_id>/Compress_<timestamp>.mp4, then starts an asynchronous FFmpeg
     * transcode from selectedVideoPath into it. It returns before the transcode ends;
     * executeFFmpeg's callback continues the upload.
     */
    private void compressVideo() {


        try {
            File file = new File(selectedVideoPath);
            // The size is logged only. Integer division truncates at each step, so 1,500,000 bytes
            // becomes 1464 KB and then 1 MB.
            long fileSizeInBytes = file.length();
            long fileSizeInKB = fileSizeInBytes / 1024;
            long fileSizeInMB = fileSizeInKB / 1024;
            AppLogger.log(TAG, "selectedVideo fileSizeInMB : " + fileSizeInMB);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Creating a blank mp4 file to store compress video
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The timestamp is taken to the second, so two transcodes started in the same second for
        // the same doctor target the same file name.
        final String imageFileName = "Compress_" + timeStamp;

        final String appName = ".DigiSYN";
        // The folder name joins the doctor's name and id with no separator, so it depends on both
        // values from the intent.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + appName + File.separator + doctorData.name + doctorData.doctor_id);

        outputFile = new File(dir, imageFileName + ".mp4");

        boolean isSuccess = false;
        if (!Objects.requireNonNull(outputFile.getParentFile()).exists())
            isSuccess = outputFile.getParentFile().mkdirs();
        try {
            // createNewFile returns false if the file already exists; the "-y" option below lets
            // FFmpeg overwrite it anyway.
            isSuccess = outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppLogger.log(TAG, "mkdirs:" + isSuccess);

        AppLogger.log(TAG, "Selected Video Path selectedVideo:" + selectedVideoPath);
        AppLogger.log(TAG, "Selected Video Path outputFile3gp:" + outputFile.getAbsolutePath());
        //ffmpeg command arrays
        String[] ffmpegCommandArray = {"-y", "-i", selectedVideoPath, "-c:v", "libx264", "-b:v", "1.5M", "-c:a", "aac", "-b:a", "128k", "-crf", "23", "-preset", "medium", "-max_muxing_queue_size", "1024", outputFile.getAbsolutePath()};
        //execute ffmpeg command arrays
        executeFFmpeg(ffmpegCommandArray);

    }

    /**
     * Creates the low-importance channel on Android O and later, builds the in-progress
     * notification that opens SplashActivity when tapped, stores the builder in the field and
     * enters the foreground with id 100.
     */
    private void startForegroundNotification() {

        String NOTIFICATION_CHANNEL_ID = "BackgroundServiceChannel";
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "BackgroundSMSChannel", NotificationManager.IMPORTANCE_LOW);
            // Vibration is turned off both on the channel and on the builder, while the builder's
            // defaults still ask for sound and lights.
            notificationChannel.enableVibration(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent pushIntent = new Intent(this, SplashActivity.class);

        PendingIntent ids = PendingIntent
                .getActivity(this, 0, pushIntent, 0);


        // The local builder shadows the field of the same name; the assignment below is what
        // publishes it for the offline branch of uploadVideoDetails.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.uploading_video_in_progress));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification);
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        notificationBuilder.setVibrate(null);
        notificationBuilder.setContentIntent(ids);
        this.notificationBuilder = notificationBuilder;
        if (notificationBuilder != null) {
            Notification notification = notificationBuilder.build();
            startForeground(100, notification);
        }
    }

    /**
     * Starts FFmpeg without blocking and routes its return code. On success the transcoded
     * outputFile is uploaded; on cancel or any other failure the original selectedVideoPath is
     * uploaded, so an upload is attempted in every case.
     */
    private void executeFFmpeg(String[] ffmpegCommandArray) {
        long executionId = FFmpeg.executeAsync(ffmpegCommandArray, (callbackExecutionId, returnCode) -> {
            if (returnCode == Config.RETURN_CODE_SUCCESS) {

                try {
                    File file = outputFile;
                    long fileSizeInBytes = file.length();
                    long fileSizeInKB = fileSizeInBytes / 1024;
                    long fileSizeInMB = fileSizeInKB / 1024;
                    // Logs the transcoded size with the same truncating KB and MB steps as
                    // compressVideo.
                    AppLogger.log(TAG, "outputFile3gp fileSizeInMB : " + fileSizeInMB);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                uploadVideoDetails(outputFile.getAbsolutePath());

            } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                AppLogger.log(TAG, "Async command execution cancelled by user.");
                uploadVideoDetails(selectedVideoPath);
            } else {
                AppLogger.log(TAG, String.format("Async command execution failed with returnCode=%d.", returnCode));
                uploadVideoDetails(selectedVideoPath);
            }
        });
        // The execution id is only logged and is not kept, so this code offers no way to cancel
        // the running command.
        AppLogger.log(TAG, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * Stores null login data and sets "isLogin" to false through AppUtils; this is reached only
     * from the status 8 branch.
     */
    private void clearLoginData() {
        AppUtils.saveLoginData(getApplicationContext(), null);
        AppUtils.saveDigiSynBoolean(getApplicationContext(), "isLogin", false);
    }

    /**
     * Posts a dismissible result notification with the default sound that opens SplashActivity,
     * clearing activities above it, when tapped.
     */
    private void showNotification(String content) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap intent fire only once, and the fixed request code 0 is reused
        // for every result.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call; creating a channel whose id already exists
            // does not add a second one. It uses default importance, unlike the low-importance
            // foreground channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new result replaces the previous result notification instead
        // of stacking, and it stays separate from the foreground notification with id 100.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
