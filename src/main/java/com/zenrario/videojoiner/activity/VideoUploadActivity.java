/*
 * Lets the user pick one MP4 video for a doctor and hand it to a background upload service.
 * Tapping the upload area checks storage permissions, asking for them or pointing to app settings,
 * then opens the system content picker. onActivityResult turns the returned URI into a file path,
 * copying the content into app storage when no path exists, and shows a thumbnail. The create
 * button starts one of two upload services, chosen by a stored flag, only when a path is set and
 * that service is not running. videoPath and doctorData carry state between these steps.
 */
package com.zenrario.videojoiner.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.backgroundservice.ForegroundVideoUploadService;
import com.android.backgroundservice.ForegroundVimeoVideoUploadService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.base.BaseActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.RequestCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class VideoUploadActivity extends BaseActivity {

    /**
     * Tag passed to AppLogger for every log line written here.
     */
    private String logTag = VideoUploadActivity.class.getName();
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.iv_selected_video)
    ImageView iv_selected_video;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.ic_cancel)
    ImageView ic_cancel;
    /**
     * Absolute path of the chosen video. The empty string means nothing is selected, which the
     * create button and the cancel icon both rely on.
     */
    private String videoPath = "";
    /**
     * Doctor read from the launching intent in onCreate; it stays null when the "doctorData" extra
     * is absent. It names the copy folder and is passed to the upload service.
     */
    private DoctorData doctorData = null;

    /**
     * Asks the content resolver for the MediaStore DATA column of uri and returns its first row.
     * It returns "" when the query gives no cursor or throws, and may return null if the column
     * holds null, so the caller checks both. The cursor is closed in the finally block on every
     * path.
     */
    private String getRealPathFromUri(final Context context, final Uri uri) {
        Cursor cursor = null;

        try {
            String[] proj = {MediaStore.Video.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return "";
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            AppLogger.log(logTag, "getRealPathFromURI Exception : " + e.toString());
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Scans the running services and returns true at the first one whose class name matches the
     * upload service picked by the "is_server_upload_video" flag, the same flag startUploadService
     * uses. An empty list gives false.
     */
    private boolean isUploadServiceRunning() {
        boolean isRun = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppUtils.getDigiSynBoolean(getApplicationContext(), "is_server_upload_video")) {
                if (ForegroundVideoUploadService.class.getName().equals(service.service.getClassName())) {
                    isRun = true;
                    break;
                }
            } else {
                if (ForegroundVimeoVideoUploadService.class.getName().equals(service.service.getClassName())) {
                    isRun = true;
                    break;
                }
            }

        }
        return isRun;
    }

    /**
     * Builds a non-cancelable alert: back and outside taps do not close it, so the user must press
     * one of the two buttons, whose listeners the caller supplies.
     */
    private void showPermissionDialog(String title,
                                      String message,
                                      String positiveBtnName,
                                      DialogInterface.OnClickListener permissionClick,
                                      String negativeBtnName,
                                      DialogInterface.OnClickListener dialogClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoUploadActivity.this);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(positiveBtnName, permissionClick);
        builder.setNegativeButton(negativeBtnName, dialogClick);
        builder.create().show();
    }

    /**
     * Launches the system picker for content typed video/mp4. The chosen item comes back in
     * onActivityResult under PICK_VIDEO_REQUEST; a failure to launch is only printed.
     */
    public void openVideoPicker() {

        try {
            Intent intent = new Intent();
            intent.setType("video/mp4");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Keeps the launched picker out of the recent tasks list.
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, RequestCodes.PICK_VIDEO_REQUEST);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when both write and read external storage are granted; the pick flow and the
     * permission result handler both gate on it.
     */
    public boolean hasStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        } else {
            // Permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, a cancelled pick or an intent without a URI leave the current
        // selection untouched.
        if (requestCode == RequestCodes.PICK_VIDEO_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    //the selected video uri
                    Uri fileUri;

                    fileUri = data.getData();
                    AppLogger.log(logTag, "fileUri Temp : " + fileUri.getPath());

                    // A blank or null path means the provider exposes no file, so the content is
                    // streamed into a new file instead.
                    String path = this.getRealPathFromUri(this, fileUri);
                    if (path == null || path.length() == 0) {
                        // No file path for this uri, so its content is copied into the doctor's folder
                        Uri myUri = data.getData();
                        try (InputStream inputStream = this.getContentResolver().openInputStream(myUri)) {
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                                    Locale.getDefault()).format(new Date());
                            final String tempImgFileName = "Merge_" + timeStamp;

                            // The folder is .DigiSYN under external storage, with a subfolder made
                            // by joining the doctor's name and doctor_id with no separator: name
                            // "X" and id "7" give ".DigiSYN/X7". The file inside is "Merge_" plus
                            // the local time as yyyyMMdd_HHmmss, ending in ".mov".
                            String mSaveTempImagePath = Environment.getExternalStorageDirectory() + "/.DigiSYN"
                                    + File.separator + doctorData.name +
                                    doctorData.doctor_id;

                            File newFile = new File(mSaveTempImagePath, tempImgFileName + ".mov");
                            // The parent folder is created with any missing ancestors before the
                            // file; the mkdirs result is only logged.
                            if (!Objects.requireNonNull(newFile.getParentFile()).exists()) {
                                boolean mkDir = newFile.getParentFile().mkdirs();
                                AppLogger.log(logTag, "mkdirs::" + mkDir);

                            }

                            // createNewFile returns false when the name already exists, but the
                            // output stream below still opens and overwrites it.
                            boolean isCreatedF = newFile.createNewFile();
                            AppLogger.log(logTag, "newFile::" + isCreatedF);

                            // Both streams are closed when the copy ends or fails.
                            try (OutputStream outputStream = new FileOutputStream(newFile)) {
                                // Copies in chunks of up to 1024 bytes until read returns -1; a
                                // 2500-byte stream is written as 1024, 1024 and 452 bytes.
                                byte[] buffer = new byte[1024];
                                int length;
                                if (inputStream != null) {
                                    while ((length = inputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, length);
                                    }
                                }
                                outputStream.flush();
                            }
                            String  videoFilePath = newFile.getAbsolutePath();
                            // videoPath changes only after the copy finished without an
                            // IOException.
                            videoPath = videoFilePath;

                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a failed copy the method returns before the preview code, so the
                            // previous videoPath and thumbnail stay as they were.
                            return;
                        }

                    } else {
                        File file = new File(path);
                        AppLogger.log(logTag, "fileUri : " + file.getAbsolutePath());

                        videoPath = file.getAbsolutePath();
                    }


                    // Clearing both bitmap and resource removes the previous preview before Glide
                    // loads the new one.
                    iv_selected_video.setImageBitmap(null);
                    iv_selected_video.setImageResource(0);
                    ic_cancel.setVisibility(View.VISIBLE);
                    // Glide decodes a bitmap from the file at videoPath into the preview. The
                    // cancel icon shown just above lets the choice be undone.
                    RequestBuilder<Bitmap> glideRequestManager = Glide.with(VideoUploadActivity
                            .this).asBitmap();
                    glideRequestManager.load(videoPath);
                    glideRequestManager.into(iv_selected_video);
                }
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();
        // ButterKnife.bind must follow setContentView: binding looks up required views in the
        // inflated layout and throws if any are missing.
        setContentView(R.layout.activity_video_upload);
        ButterKnife.bind(this);
        ivBack.setVisibility(View.VISIBLE);
        // Hidden at start because no video is chosen yet; onActivityResult shows it once a video
        // is loaded.
        ic_cancel.setVisibility(View.INVISIBLE);
        tvTitle.setText(getString(R.string.upload_videos));

        if (getIntent() != null) {
            // The extra is read as a Serializable and cast, so the launcher must put a DoctorData
            // under this key.
            if (getIntent().hasExtra("doctorData")) {
                doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            }

        }
    }


    /**
     * Grants are re-checked from the system rather than read from grantResults. When both are
     * held, only a PICK_VIDEO_PERMISSION_REQUEST goes on, by re-entering the pick flow, which now
     * opens the picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Check if all permissions are granted

        if (hasStoragePermissions()) {

            if (requestCode == RequestCodes.PICK_VIDEO_PERMISSION_REQUEST)
                checkPermissionsAndPickVideo();


        } else {
            // Both codes handled here come from requestStoragePermissions; denials under any other
            // code get no dialog.
            if (requestCode == RequestCodes.PICK_VIDEO_PERMISSION_REQUEST || requestCode == RequestCodes.STORAGE_PERMISSION_REQUEST) {
                // Permission names pair with grantResults by index. With permissions [WRITE, READ]
                // and results [DENIED, GRANTED], only WRITE is collected and denied is 1.
                Map<String, Integer> perm = new HashMap<>();
                int denied = 0;
                // Collect the denied permissions
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                        perm.put(permissions[i], grantResults[i]);
                        denied++;
                    }
                }
                if (denied > 0) {
                    for (Map.Entry<String, Integer> entry : perm.entrySet()) {
                        String permName = entry.getKey();
                        // permission is denied (this is the first time, when "never ask again" is not checked)
                        // so ask again explaining the usage of permission
                        // shouldShowRequestPermissionRationale will return true
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permName)) {

                            // The yes button re-requests with the same requestCode, so the answer
                            // returns to this method, and a granted pick request goes on to the
                            // picker.
                            showPermissionDialog(getString(R.string.permission_alert),
                                    getString(R.string.app_needs_permission),
                                    getString(R.string.yes_grant_permission),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        requestStoragePermissions(requestCode);
                                    }, getString(R.string.no)
                                    , (dialog, which) -> {
                                        dialog.dismiss();
                                    });

                        } else {
                            // permission is denied (and never ask again is checked)
                            // shouldShowRequestPermissionRationale will return false
                            // Show dialog explaining app can not work without permission.
                            showPermissionDialog(getString(R.string.permission_alert),
                                    getString(R.string.apply_permission_setting),
                                    getString(R.string.goto_setting),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        // Opens this app's details screen in system settings,
                                        // where the user can grant the permission by hand.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, RequestCodes.APP_SETTINGS_REQUEST);
                                    }, getString(R.string.no)
                                    , (dialog, which) -> {
                                        dialog.dismiss();
                                    });

                            // Leaves the loop after the settings dialog, so later entries in perm
                            // get no dialog of their own.
                            break;
                        }
                    }

                }
            }
        }


    }

    @OnClick({R.id.iv_back, R.id.ic_cancel, R.id.iv_uplpad_video, R.id.btn_create_video})
    public void onViewClicked(View view) {
        // Every bound click arrives here and is told apart by view id.
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.ic_cancel:
                // Cancel clears the preview and resets videoPath to empty, so the create button
                // shows the error toast until a new video is picked.
                iv_selected_video.setImageBitmap(null);
                iv_selected_video.setImageResource(0);
                videoPath = "";
                ic_cancel.setVisibility(View.INVISIBLE);
                break;
            case R.id.iv_uplpad_video:

                checkPermissionsAndPickVideo();
                break;
            case R.id.btn_create_video:

                if (videoPath != null && videoPath.length() > 0) {


                    // Only one upload runs at a time. When the selected service is already
                    // running, the user gets a notice and no new service starts.
                    if (!isUploadServiceRunning()) {
                        // Continue runs startUploadService; the cancel action is empty, leaving
                        // the selection in place.
                        AppUtils.showTwoButtonDialog(getActivity(), getString(R.string.upload_videos), getString(R.string.uploading_video_in_progress), getString(R.string
                                        .str_continue), getString(R.string.btn_cancel),
                                this::startUploadService,
                                () -> {

                                });
                    } else {
                        AppUtils.showSingleButtonDialog(getActivity(), getString(R.string.upload_videos), getString(R.string.please_wait_uploading_video_in_progress), getString(R.string.btn_cancel), () -> {

                        });
                    }


                } else {

                    Toast.makeText(VideoUploadActivity.this, getString(R.string.error_select_video), Toast.LENGTH_SHORT)
                            .show();

                }

                break;
        }
    }


    /**
     * Entry to the pick flow. Without both storage permissions it requests them under
     * PICK_VIDEO_PERMISSION_REQUEST, whose result handler calls back here; with them it opens the
     * picker.
     */
    public void checkPermissionsAndPickVideo() {
        if (!hasStoragePermissions()) {
            requestStoragePermissions(RequestCodes.PICK_VIDEO_PERMISSION_REQUEST);
        } else {
            openVideoPicker();
        }
    }

    /**
     * If the system would show a rationale for write, or failing that for read, only that one
     * permission is requested. Otherwise the first call, tracked by "firstTimePermission" (default
     * true), requests both and clears the flag. Any later call with no rationale is treated as a
     * permanent denial and offers the app settings screen instead.
     */
    public void requestStoragePermissions(int requestCode) {
        final boolean isFirstTime = AppUtils.getPackageBoolean(getActivity(), "firstTimePermission", true);
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else if (isFirstTime) {

            // The flag is cleared before the request, so this branch is not taken again even if
            // the system dialog is dismissed.
            AppUtils.savePackageBoolean(getActivity(), "firstTimePermission", false);

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest
                    .permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else {

            showPermissionDialog(getString(R.string.permission_alert),
                    getString(R.string.apply_permission_setting),
                    getString(R.string.goto_setting),
                    (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, RequestCodes.APP_SETTINGS_REQUEST);
                    }, getString(R.string.no)
                    , (dialog, which) -> {
                        dialog.dismiss();
                    });


        }

    }

    /**
     * Chooses the service by the same flag isUploadServiceRunning checks. It passes the single
     * selected path under "video_list_data" and the doctor under "doctorData", then starts the
     * service.
     */
    public void startUploadService() {
        Intent serviceIntent;
        if (AppUtils.getDigiSynBoolean(getApplicationContext(), "is_server_upload_video")) {
            serviceIntent = new Intent(this, ForegroundVideoUploadService.class);
        } else {
            serviceIntent = new Intent(this, ForegroundVimeoVideoUploadService.class);
        }
        serviceIntent.putExtra("video_list_data", videoPath);
        serviceIntent.putExtra("doctorData", doctorData);
        // From Android 8.0, startForegroundService is used, after which the service must call
        // startForeground within a short time; older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
        Intent videoIntent = new Intent(this, DoctorListActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task, so DoctorListActivity becomes its only
        // activity and back does not return here.
        videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(videoIntent);
        // Sets RESULT_OK for any caller waiting on a result, then closes this screen.
        this.setResult(Activity.RESULT_OK);
        finish();
    }
}
