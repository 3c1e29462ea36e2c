/*
 * Uploads one local video to Vimeo in three chained asynchronous steps and then reports the result
 * to the app backend. onStartCommand reads the doctor record and the file path from the intent and
 * calls requestVimeoUploadTicket. That method's success callback calls uploadVideoFile. On HTTP
 * 200, uploadVideoFile either calls addVideoToProject, when a project id is stored, or calls
 * addDoctorVideoDetails directly; addVideoToProject calls addDoctorVideoDetails only on 204. The
 * doctorData, videoFile and notificationBuilder fields are shared by all steps, so onStartCommand
 * must set them before the chain starts. The foreground notification uses id 100, while results go
 * through showNotification under id 0, usually followed by stopSelf().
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
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.activity.SplashActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.LogoutData;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.RequestCodes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import app.api.constants.ParamKeys;
import app.api.constants.ApiUrls;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that uploads one local video in a chain of callbacks: ticket from Vimeo, file
 * upload, optional project move, then doctor details to the app backend. Every outcome, online or
 * not, ends in a result notification and stopSelf().
 */
public class ForegroundVimeoVideoUploadService extends Service {

    private static final String TAG = ForegroundVimeoVideoUploadService.class.getName();

    /**
     * Set from the "doctorData" extra in onStartCommand and read by every step to build the
     * display name and the backend parameters. A later start command without that extra keeps the
     * earlier value.
     */
    private DoctorData doctorData;
    /**
     * Absolute path of the video to upload. It starts empty, so a start command without the
     * "video_list_data" extra stops the service. It is kept across start commands.
     */
    private String videoListData= "";
    /**
     * Built from videoListData just before step 1. Its length becomes the ticket's "size", and the
     * file itself is sent as the multipart part in step 2.
     */
    private File videoFile;
    /**
     * Builder of the foreground notification (id 100), rebuilt on every onCreate and
     * onStartCommand. The offline branches reuse it to swap in the connection message; the local
     * of the same name in showNotification shadows it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Final step: posts the doctor's details and the video link as form parameters to the app
     * backend. The reply is read as LogoutData, and only its statuscode picks the outcome: 8 logs
     * out, 1 succeeds, 4 fails, and anything else gives the generic failure message.
     */
    private void addDoctorVideoDetails(final String videoUrl){
        ParamKeys paramKeys = new ParamKeys();
        RequestParams params = new RequestParams();
        String doctorName="";
        // Name normalisation, repeated in every callback: "Dr. Jane Roe" lowercases to start with
        // "dr.", substring(3) gives " Jane Roe", trim gives "Jane Roe", and that is formatted
        // through str_dr_name. A name without the prefix is formatted as it stands.
        if(!TextUtils.isEmpty(doctorData.name)){
            if(doctorData.name.toLowerCase().startsWith("dr.")){
                doctorName = doctorData.name.substring(3).trim();
                doctorName = String.format(getString(R.string.str_dr_name), doctorName);
            }else {
                doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
            }
            params.put(paramKeys.getNameKey(), doctorName);
        }

        // Each optional field is put only when non-empty, so blank fields send no key at all
        // rather than an empty value.
        if(!TextUtils.isEmpty(doctorData.speciality)){
            params.put(paramKeys.getSpecialityKey(), doctorData.speciality);
        }
        if(!TextUtils.isEmpty(doctorData.mobile)){
            params.put(paramKeys.getMobileKey(), doctorData.mobile);
        }
        if(!TextUtils.isEmpty(doctorData.hospital)){
            params.put(paramKeys.getHospitalKey(), doctorData.hospital);
        }
        if(!TextUtils.isEmpty(doctorData.address)){
            params.put(paramKeys.getAddressKey(), doctorData.address);
        }
        if(!TextUtils.isEmpty(doctorData.city)){
            params.put(paramKeys.getCityKey(), doctorData.city);
        }
        if(!TextUtils.isEmpty(doctorData.pincode)){
            params.put(paramKeys.getPinCodeKey(), doctorData.pincode);
        }
        // The link goes under the literal key "vemio_url", not a ParamKeys key. The doctor id is
        // put unconditionally.
        params.put("vemio_url", videoUrl);
        params.put(paramKeys.getDoctorIdKey(), doctorData.doctor_id);

        String url = ApiUrls.getBaseUrl() + ApiUrls.getAddDoctorVideoDetailsUrl();
        AppLogger.log(TAG, "addDoctorVideoDetails url:" + url);
        AppLogger.log(TAG, "addDoctorVideoDetails params:" + params.toString());
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            final AsyncHttpClient client = new AsyncHttpClient();
            AppUtils.configureHttpClient(getApplicationContext(), client);
            client.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The charset name comes from a string resource. If it is not supported,
                    // response stays null and the generic update-failure branch runs.
                    String response = null;
                    try {
                        response = new String(responseBody, getString(R.string.lbl_utf8));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (response != null && response.length() > 0) {
                        AppLogger.log(TAG, "addDoctorVideoDetails response:" + response);
                        // The reply is mapped onto LogoutData only to read its statuscode; no
                        // other field is used here.
                        Type logoutType = new TypeToken<LogoutData>() {
                        }.getType();
                        LogoutData logoutData = new Gson().fromJson(response, logoutType);

                        String doctorName = "";
                        if(logoutData!=null){
                            // Status 8 shows the failure message with the doctor's name and also
                            // wipes the stored login through clearLoginSession before stopping.
                            if (logoutData.statuscode == 8) {//Logout
                                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                                    doctorName = doctorData.name.substring(3).trim();
                                    doctorName = String.format(getString(R.string.str_dr_name), doctorName);
                                } else {
                                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                                }

                                //update failed, clear the login session
                                showNotification(String.format(getString(R.string.video_upload_fail), doctorName));
                                clearLoginSession();
                                stopSelf();
                            }
                            else if (logoutData.statuscode == 1) {//Success
                                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                                    doctorName = doctorData.name.substring(3).trim();
                                    doctorName = String.format(getString(R.string.str_dr_name), doctorName);
                                } else {
                                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                                }

                                //successfully video upload,update on server
                                showNotification(String.format(getString(R.string.video_upload_successfully), doctorName));
                                //update ui after success video upload
                                Intent broadcastIntent = new Intent("UPDATE_RESPONSE_DATA");
                                // Receivers of the "UPDATE_RESPONSE_DATA" action are told that the
                                // upload finished; the intent carries no extras.
                                sendBroadcast(broadcastIntent);
                                stopSelf();
                            }
                            else if (logoutData.statuscode == 4) {//Error
                                // Status 4 shows the same message as status 8 but leaves the login
                                // session in place.
                                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                                    doctorName = doctorData.name.substring(3).trim();
                                    doctorName = String.format(getString(R.string.str_dr_name), doctorName);
                                } else {
                                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                                }

                                //error while uploading video
                                showNotification(String.format(getString(R.string.video_upload_fail), doctorName));
                                stopSelf();
                            } else {
                                //error while uploading video
                                showNotification(getString(R.string.msg_video_upload_update_fail));
                                stopSelf();
                            }
                        }else {
                            //error while uploading video
                            showNotification(getString(R.string.msg_video_upload_update_fail));
                            stopSelf();
                        }
                    }else {
                        //error while uploading video
                        showNotification(getString(R.string.msg_video_upload_update_fail));
                        stopSelf();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Reached for a non-2xx status or a transport error; the result is the named
                    // failure notification, not the generic one.
                    AppLogger.log(TAG, "error:" +  e.getMessage());

                    String doctorName = "";
                    if (doctorData.name.toLowerCase().startsWith("dr.")) {
                        doctorName = doctorData.name.substring(3).trim();
                        doctorName = String.format(getString(R.string.str_dr_name), doctorName);
                    } else {
                        doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                    }

                    //error while uploading video
                    showNotification(String.format(getString(R.string.video_upload_fail), doctorName));
                    stopSelf();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {

                    // Progress is only logged. For example, 512 of 2048 bytes gives 512 * 1.0 /
                    // 2048 * 100 = 25.0, printed as "Progress 512 from 2048 (25%)". An unknown
                    // total (0 or less) prints -1.
                    super.onProgress(bytesWritten, totalSize);
                    double progressPercentage;
                    if (totalSize > 0) {
                        progressPercentage = bytesWritten * 1.0 / totalSize * 100;
                    } else {
                        progressPercentage = -1;
                    }

                    AppLogger.log(TAG, String.format(Locale.US, "Progress %d from %d (%2.0f%%)", bytesWritten, totalSize, progressPercentage));
                }
            });
        } else {
            // Offline: the notification is rewritten under id 100 with the connection message, the
            // same message is shown as the result and the service stops.
            if (notificationBuilder != null) {
                // Only the title and text change; the other builder settings from
                // showForegroundNotification stay as they were.
                notificationBuilder.setContentTitle(getString(R.string.title_connection));
                notificationBuilder.setContentText(getString(R.string.msg_connection_not_available));
                startForeground(100, notificationBuilder.build());
            }
            showNotification(getString(R.string.msg_connection_not_available));
            stopSelf();
        }
    }

    /**
     * Puts the service in the foreground under id 100 with the "uploading in progress" text. On
     * API 26 and later it first creates the low-importance channel "BackgroundServiceChannel".
     * Because this runs on every start command, it also resets any connection message left by an
     * earlier offline branch.
     */
    private void showForegroundNotification(){
        String NOTIFICATION_CHANNEL_ID = "BackgroundServiceChannel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "BackgroundSMSChannel";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            // Vibration is off both on the channel and on the builder, since setVibrate(null) is
            // set below even though DEFAULT_SOUND and DEFAULT_LIGHTS are requested.
            chan.enableVibration(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        // Tapping the ongoing notification opens SplashActivity; the pending intent uses request
        // code 0 and no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.uploading_video_in_progress));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification);
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        notificationBuilder.setVibrate(null);
        notificationBuilder.setContentIntent(pendingIntent);

        if (notificationBuilder != null) {
            startForeground(100, notificationBuilder.build());
        }
    }

    /**
     * Used only for backend status 8: it saves null login data and sets the "isLogin" flag to
     * false.
     */
    private void clearLoginSession() {
        AppUtils.saveLoginData(getApplicationContext(), null);
        AppUtils.saveDigiSynBoolean(getApplicationContext(), "isLogin", false);
    }

    /**
     * Step 1 posts JSON to /me/videos in the form {"name": ..., "description": ..., "upload":
     * {"approach": "post", "size": ...}}. For example, a 1048576-byte file sends "size":"1048576".
     * The reply must contain "uri", "link" and "upload.upload_link" before step 2 runs.
     */
    private void requestVimeoUploadTicket() {
        try {
            // File.length() gives 0 when the file does not exist, and that 0 is then sent as the
            // size.
            long lengthVideo = videoFile.length();

            String doctorName = "";
            if (doctorData.name.toLowerCase().startsWith("dr.")) {
                doctorName = doctorData.name.substring(3).trim();
                doctorName = String.format(getString(R.string.str_dr_name), doctorName);
            } else {
                doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
            }

            //Step 1 - Get an upload ticket from the Vimeo API
            JsonObject jsonPayload = new JsonObject();
            // Name and description get the same formatted text, built from the normalised doctor
            // name.
            jsonPayload.addProperty("name", String.format(getString(R.string.str_dr_heart_day_message), doctorName));
            jsonPayload.addProperty("description", String.format(getString(R.string.str_dr_heart_day_message), doctorName));

            JsonObject uploadPayload = new JsonObject();
            uploadPayload.addProperty("approach", "post");
            uploadPayload.addProperty("size", String.valueOf(Math.round(lengthVideo)));
            jsonPayload.add("upload", uploadPayload);

            AppLogger.log(TAG, "getVimeoVideoPath url:" + ApiUrls.getVimeoApiUrl() + "/me/videos");
            AppLogger.log(TAG, "getVimeoVideoPath params:" + jsonPayload.toString());

            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                final AsyncHttpClient client = new AsyncHttpClient();
                client.setEnableRedirects(true);
                // 20 * 60 * 1000 ms is 20 minutes. It is used for the socket timeout, the connect
                // timeout and the retry setting, which allows up to 10 retries.
                client.setTimeout(20 * 60 * 1000);
                client.setConnectTimeout(20 * 60 * 1000);
                client.setMaxRetriesAndTimeout(10, 20 * 60 * 1000);
                //"Vimeo Authorization: bearer 'token_string'"
                client.addHeader("Authorization", "bearer " + AppUtils.getDigiSynString(getApplicationContext(), RequestCodes.AUTH_TOKEN_KEY));
                // This Accept value selects version 3.4 of the Vimeo API response format.
                client.addHeader("Accept", "application/vnd.vimeo.*+json;version=3.4");
                if(AppLogger.DEBUG_ENABLED){
                    client.setLoggingEnabled(true);
                }
                // This constructor is the only source of the UnsupportedEncodingException caught
                // at the end of the method. That catch only prints the stack trace.
                StringEntity strEntity = new StringEntity(jsonPayload.toString());
                client.post(getApplicationContext(), ApiUrls.getVimeoApiUrl() + "/me/videos", strEntity, "application/json", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = null;
                        try {
                            response = new String(responseBody, getString(R.string.lbl_utf8));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (response != null && response.length() > 0) {
                            AppLogger.log(TAG, "getVimeoVideoPath response:" + response);
                            // The project id is read from preferences here and carried through
                            // step 2. An empty value later means step 3 is skipped.
                            String videoJsonUri = AppUtils.getDigiSynString(getApplicationContext(), RequestCodes.PROJECT_ID_KEY);
                            String videoLinkJson = null;
                            String videoUploadUri = null;
                            String videoUri = null;

                            try {
                                // Each key is read only if present. A JSONException leaves the
                                // keys not yet read as null, which the check below treats as a
                                // failure.
                                JSONObject jsonObject = new JSONObject(response);
                                if(jsonObject.has("uri")){
                                    videoUri = jsonObject.getString("uri");
                                }
                                if(jsonObject.has("link")){
                                    videoLinkJson = jsonObject.getString("link");
                                }

                                if(jsonObject.has("upload")){
                                    JSONObject uploadObject = jsonObject.getJSONObject("upload");
                                    if(uploadObject.has("upload_link")){
                                        videoUploadUri = uploadObject.getString("upload_link");
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // All three values must be non-empty: upload_link is where step 2
                            // posts, link is what the backend finally stores, and uri is what step
                            // 3 appends to the project path.
                            if (videoUploadUri != null && videoUploadUri.length() > 0 && videoLinkJson != null && videoLinkJson.length() > 0 && videoUri != null && videoUri.length() > 0) {
                                uploadVideoFile(videoUploadUri, videoLinkJson, videoUri, videoJsonUri);
                            }else {
                                //eror in upload video file
                                showNotification(getString(R.string.msg_video_upload_update_fail));
                                stopSelf();
                            }
                        }else {
                            //eror in upload video file
                            showNotification(getString(R.string.msg_video_upload_update_fail));
                            stopSelf();
                        }
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        double progressPercentage;
                        if (totalSize > 0) {
                            progressPercentage = bytesWritten * 1.0 / totalSize * 100;
                        } else {
                            progressPercentage = -1;
                        }
                        AppLogger.log(TAG, String.format(Locale.US, "Progress %d from %d (%2.0f%%)", bytesWritten, totalSize, progressPercentage));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                        AppLogger.log(TAG, "error:" +  throwable.getMessage());
                        String doctorName = "";
                        if (doctorData.name.toLowerCase().startsWith("dr.")) {
                            doctorName = doctorData.name.substring(3).trim();
                            doctorName = String.format(getString(R.string.str_dr_name), doctorName);
                        } else {
                            doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                        }
                        //eror in upload video file
                        showNotification(String.format(getString(R.string.video_upload_fail), doctorName));
                        stopSelf();
                    }
                });
            } else {
                // Offline: the ticket request is never sent; the connection message is shown and the
                // service stops.
                if (notificationBuilder != null) {
                    notificationBuilder.setContentTitle(getString(R.string.title_connection));
                    notificationBuilder.setContentText(getString(R.string.msg_connection_not_available));
                    startForeground(100, notificationBuilder.build());
                }
                showNotification(getString(R.string.msg_connection_not_available));
                stopSelf();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Step 3 sends a PUT with no body to move the uploaded video into a project. With projectId
     * "123" and videoUri "/videos/456", the URL ends in "/me/projects/123/videos/456". videoUrl is
     * only passed on to addDoctorVideoDetails.
     */
    private void addVideoToProject(final String videoUri, final String projectId, final String videoUrl) {

        //Step 3 - Add the video to a project in the user account

        /*Send a PUT request to the following endpoint:
        PUT https://api.vimeo.com/me/projects/{project_id}{video uri}

        Now replace the variables in the URI with:

        The project_id
        The uri of the video, starting with /videos*/
        String currentVideoUrl = ApiUrls.getVimeoApiUrl() + "/me/projects/" + projectId + videoUri;
        AppLogger.log(TAG, "getVimeoVideoToFolder url:" + currentVideoUrl);

        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            final AsyncHttpClient client = new AsyncHttpClient();
            client.setEnableRedirects(true);
            client.setTimeout(20 * 60 * 1000);
            client.setConnectTimeout(20 * 60 * 1000);
            client.setMaxRetriesAndTimeout(10, 20 * 60 * 1000);
            client.addHeader("Authorization", "bearer " + AppUtils.getDigiSynString(getApplicationContext(), RequestCodes.AUTH_TOKEN_KEY));
            client.addHeader("Accept", "application/vnd.vimeo.*+json;version=3.4");
            if(AppLogger.DEBUG_ENABLED){
                client.setLoggingEnabled(true);
            }
            client.put(currentVideoUrl, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, final Throwable e) {
                    AppLogger.log(TAG, "getVimeoVideoPath error statusCode:" + statusCode);
                    AppLogger.log(TAG, "getVimeoVideoPath error:" +  e.getMessage());

                    String doctorName = "";
                    if (doctorData.name.toLowerCase().startsWith("dr.")) {
                        doctorName = doctorData.name.substring(3).trim();
                        doctorName = String.format(getString(R.string.str_dr_name), doctorName);
                    } else {
                        doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                    }
                    //eror in upload video file
                    showNotification(String.format(getString(R.string.video_upload_fail), doctorName));
                    stopSelf();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    double progressPercentage;
                    if (totalSize > 0) {
                        progressPercentage = bytesWritten * 1.0 / totalSize * 100;
                    } else {
                        progressPercentage = -1;
                    }
                    AppLogger.log(TAG, String.format(Locale.US, "Progress %d from %d (%2.0f%%)", bytesWritten, totalSize, progressPercentage));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    AppLogger.log(TAG, "getVimeoVideoToFolder statusCode:" + statusCode);
                    //The endpoint will return an empty 204 response.
                    if(statusCode==204) {

                        //update doctor details
                        addDoctorVideoDetails(videoUrl);

                    }else {
                        //eror in upload video file
                        showNotification(getString(R.string.msg_video_upload_update_fail));
                        stopSelf();
                    }
                }
            });
        } else {
            // Offline before step 3: the video is already uploaded but not moved or reported; the
            // connection message is shown and the service stops.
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
     * Step 2 posts the file as multipart data to the ticket's upload_link. Only HTTP 200
     * continues; the other three arguments are passed through to step 3 or to
     * addDoctorVideoDetails.
     */
    private void uploadVideoFile(String videoUploadUri, final String videoLinkJson, final String videoUri, final String videoJsonUri) {

        //Step 2 - Upload the video to the upload_link of the ticket

        RequestParams params = new RequestParams();
        //first param is the field name
        try {
            // Part name "file_data"; file name is the text after the last "/" and the type is
            // "video/" plus the text after the last ".": "/x/clip.mp4" gives "clip.mp4" and
            // "video/mp4". The file is opened only while the request is sent, and closed after it.
            params.put("file_data", videoFile,
                    "video/"+videoFile.getAbsolutePath().substring(videoFile.getAbsolutePath().lastIndexOf(".")+1),
                    videoFile.getAbsolutePath().substring(videoFile.getAbsolutePath().lastIndexOf("/")+1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Forces the body to be sent as a multipart entity.
        params.setForceMultipartEntityContentType(true);

        AppLogger.log(TAG, "getVimeoVideoUpload url:" + videoUploadUri);
        AppLogger.log(TAG, "getVimeoVideoUpload params:" + params.toString());

        // Unlike steps 1 and 3, this client sets no Authorization or Accept header; the request is
        // addressed only by the upload_link taken from the ticket.
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            final AsyncHttpClient client = new AsyncHttpClient();
            client.setEnableRedirects(true);
            client.setTimeout(20 * 60 * 1000);
            client.setConnectTimeout(20 * 60 * 1000);
            client.setMaxRetriesAndTimeout(10, 20 * 60 * 1000);
            if(AppLogger.DEBUG_ENABLED){
                client.setLoggingEnabled(true);
            }
            client.post(videoUploadUri, params, new AsyncHttpResponseHandler() {

                @Override
                public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, final Throwable e) {
                    AppLogger.log(TAG, "getVimeoVideoPath error statusCode:" + statusCode);
                    AppLogger.log(TAG, "getVimeoVideoPath error:" +  e.getMessage());

                    String doctorName = "";
                    if (doctorData.name.toLowerCase().startsWith("dr.")) {
                        doctorName = doctorData.name.substring(3).trim();
                        doctorName = String.format(getString(R.string.str_dr_name), doctorName);
                    } else {
                        doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                    }
                    //eror in upload video file
                    showNotification(String.format(getString(R.string.video_upload_fail), doctorName));
                    stopSelf();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    double progressPercentage;
                    if (totalSize > 0) {
                        progressPercentage = bytesWritten * 1.0 / totalSize * 100;
                    } else {
                        progressPercentage = -1;
                    }
                    AppLogger.log(TAG, String.format(Locale.US, "Progress %d from %d (%2.0f%%)", bytesWritten, totalSize, progressPercentage));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    AppLogger.log(TAG, "getVimeoVideoPath statusCode:" + statusCode);
                    // The decoded reply is only logged; the decision below uses the status code
                    // alone.
                    String response;
                    try {
                        response = new String(responseBody, getString(R.string.lbl_utf8));
                        AppLogger.log(TAG, "getVimeoVideoPath response:" + response);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if(statusCode==200) {
                        // With a stored project id, the link travels into step 3 as videoUrl.
                        // Without one, the link goes straight to the backend.
                        if (videoJsonUri != null && videoJsonUri.length() > 0) {
                            //Step 3 - Add the video to the project
                            addVideoToProject(videoUri, videoJsonUri, videoLinkJson);
                        } else {
                            addDoctorVideoDetails(videoLinkJson);
                        }
                    } else {
                        //eror in upload video file
                        showNotification(getString(R.string.msg_video_upload_update_fail));
                        stopSelf();
                    }
                }

            });
        } else {
            // Offline before step 2: the ticket already exists on Vimeo but no file is sent; the
            // connection message is shown and the service stops.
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
     * Posts the result notification on the default_notification_channel_id channel under id 0. A
     * later result therefore replaces an earlier one, and it never touches the foreground
     * notification with id 100. The notification auto-cancels and opens SplashActivity with
     * CLEAR_TOP through a one-shot pending intent.
     */
    private void showNotification(String message) {

        Intent intent;

        intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance; on later
            // calls only the name is reapplied.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.log(TAG, "onBind");
        return null;
    }

    /**
     * The foreground notification is posted as soon as the service is created, before any start
     * command is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        AppLogger.log(TAG, "onCreate");
        showForegroundNotification();
    }

    /**
     * Only logs; nothing here cancels the HTTP clients, so callbacks already running are not
     * stopped by this method.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLogger.log(TAG, "onDestroy");

    }

    // Invokes each time the services has been called by an activity (multiple times)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each call reposts the foreground notification. When both extras are usable, it also
        // starts a new upload chain that overwrites the shared fields. stopSelf() is called
        // without a start id, so it stops the service regardless of later start commands.
        AppLogger.log(TAG, "onStartCommand");
        showForegroundNotification();

        // A null intent or a missing extra leaves the field unchanged rather than clearing it.
        if (intent != null && intent.hasExtra("doctorData")) {
            doctorData = (DoctorData) intent.getSerializableExtra("doctorData");
            AppLogger.log(TAG, "doctorDataIntent-" + new Gson().toJson(doctorData));

        }

        if (intent != null && intent.hasExtra("video_list_data")) {
            videoListData = intent.getStringExtra("video_list_data");
        }

        // Without a doctor record or a non-empty path, the service stops immediately and shows no
        // result notification.
        if (doctorData != null && videoListData != null && videoListData.length() != 0) {
            videoFile = new File(videoListData);
            requestVimeoUploadTicket();
        }else {
            stopSelf();
        }

        // Not restarted by the system if it is killed; an interrupted upload is not resumed.
        return START_NOT_STICKY;
    }
}
