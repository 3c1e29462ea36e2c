/*
 * Collects a representative's name and a square-cropped photo, stores both in app preferences
 * under "mrName" and "mrImagePath", and then opens ManagerImageActivity with the same doctorData
 * extra. A photo comes from the camera (request 222) or from a content picker (request 333). The
 * result handler turns it into a File in imageFile and passes it through scanAndCrop or startCrop
 * to UCrop. The crop result is then loaded with Glide into profileImage, which sets bitmap and
 * imagePath. Every camera, gallery or Next action first passes the storage-permission gate.
 * imageFile is the state shared between launching the camera and handling its result, so it is
 * also kept in the saved-instance Bundle.
 */
package com.zenrario.videojoiner.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.FileUtils;
import com.zenrario.videojoiner.utils.RequestCodes;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.yalantis.ucrop.UCrop;

import com.google.gson.Gson;

import loading.view.spinner.drawable.sprite.style.LoadingDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class MrImageActivity extends AppCompatActivity {

    private final String logTag = MrImageActivity.class.getSimpleName();
    private EditText mrNameInput;
    private DoctorData doctorData;
    private CircularImageView profileImage;
    private ProgressBar progressBar;
    /**
     * The capture target set by launchCamera, or the local file resolved from a picked image. It
     * is read by scanAndCrop and by the camera result handler, and it survives recreation through
     * onSaveInstanceState.
     */
    private File imageFile;
    /**
     * Both bitmap and imagePath must be set before Next proceeds. The crop result sets them
     * together, but restoreSavedData sets imagePath at once and sets bitmap only after Glide
     * finishes loading.
     */
    private Bitmap bitmap;
    private String mrName, imagePath;
    /**
     * Built lazily on the first showProgress(true) and then reused; hiding it keeps the instance.
     */
    private Dialog progressDialog;


    /**
     * A button is added only when both its text and its listener are non-null, so passing null,
     * null leaves out the negative button. The dialog can't be dismissed with back or an outside
     * tap.
     */
    private void showAlertDialog(String title, String message, String positiveBtnText, DialogInterface.OnClickListener positiveBtnListener, String negativeBtnText, DialogInterface.OnClickListener negativeBtnListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        if (positiveBtnText != null && positiveBtnListener != null) {
            builder.setPositiveButton(positiveBtnText, positiveBtnListener);
        }
        if (negativeBtnText != null && negativeBtnListener != null) {
            builder.setNegativeButton(negativeBtnText, negativeBtnListener);
        }
        builder.create().show();
    }

    /**
     * Any exception from building or showing the dialog is caught and printed, so a failed
     * progress dialog never interrupts the caller.
     */
    private void showProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(asActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window dialogWindow = progressDialog.getWindow();
                    if (dialogWindow != null) {
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtMessage = dialogWindow.findViewById(R.id.txt_message);
                        txtMessage.setText(getString(R.string.please_wait));
                        ProgressBar progressBar = dialogWindow.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new LoadingDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The back button is handled before the permission check, so it works without storage
     * permission. Camera, gallery and Next all need the permission first.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_back) {
                onBackPressed();
                return;
            }
            if (!hasStoragePermissions()) {
                requestStoragePermission(RequestCodes.STORAGE_PERMISSION_REQUEST);
                return;
            }
            if (v.getId() == R.id.lnr_camera) {
                openCamera();
                return;
            }
            if (v.getId() == R.id.lnr_gallery) {
                openGallery();
                return;
            }
            if (v.getId() == R.id.btn_next) {
                // The name is trimmed before the check, so input of only spaces counts as empty
                // and shows a toast.
                if (TextUtils.isEmpty(mrNameInput.getText().toString().trim())) {
                    AppUtils.showToast(asActivity(), getString(R.string.val_mr_name));
                    return;
                }

                // After a restore whose Glide load failed, imagePath is set but bitmap is null, so
                // this alert still appears.
                if (bitmap == null || TextUtils.isEmpty(imagePath)) {
                    showAlertDialog(getString(R.string.image_alert), getString(R.string.select_mr_image), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), null, null);
                } else {
                    mrName = mrNameInput.getText().toString().trim();

                    // Saving before navigating lets restoreSavedData pre-fill both values on the
                    // next visit.
                    AppUtils.saveDigiSynString(asActivity(), "mrName", mrName);
                    AppUtils.saveDigiSynString(asActivity(), "mrImagePath", imagePath);

                    Intent intent = new Intent(asActivity(), ManagerImageActivity.class);
                    intent.putExtra("doctorData", doctorData);
                    // An OK result from ManagerImageActivity makes this activity finish with
                    // RESULT_OK as well (see onActivityResult).
                    startActivityForResult(intent, RequestCodes.MANAGER_IMAGE);
                }
            }
        }
    };

    /**
     * Launches UCrop on the source and writes the output to the app cache directory. The result
     * comes back through onActivityResult with UCrop.REQUEST_CROP.
     */
    private void startCrop(Uri sourceUri) {
        File cache = getCacheDir();
        String MEDIA_FILE_NAME = FileUtils.getFileName(asActivity(), sourceUri);
        // The destination depends only on the source's file name, so two sources with the same
        // name map to the same cache file.
        Uri destinationUri = Uri.fromFile(new File(cache, MEDIA_FILE_NAME));

        AppLogger.log(logTag, "cropImage sourceUri>>" + sourceUri);
        AppLogger.log(logTag, "cropImage destinationUri>>" + destinationUri);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(80);
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // A 1:1 ratio forces a square crop. The output is limited to 1024 by 1024 pixels and
        // compressed at quality 80.
        float ratio = 1;
        options.withAspectRatio(ratio, ratio);
        options.withMaxResultSize(1024, 1024);
        UCrop.of(sourceUri, destinationUri)
                .withOptions(options)
                .start(asActivity());
    }

    /**
     * Must run after the views are bound, because it writes to mrNameInput, progressBar and
     * profileImage.
     */
    private void restoreSavedData() {
        mrName = AppUtils.getDigiSynString(asActivity(), "mrName");
        // An empty stored name falls back to the user name from AppUtils.
        if (!TextUtils.isEmpty(mrName)) {
            mrNameInput.setText(mrName);
        } else {
            mrNameInput.setText(AppUtils.getUserName(asActivity()));
        }
        // The stored path is assigned at once, but the image loads asynchronously and the progress
        // bar stays visible until a callback hides it.
        imagePath = AppUtils.getDigiSynString(asActivity(), "mrImagePath");
        if (!TextUtils.isEmpty(imagePath)) {
            AppLogger.log(logTag, "mrImagePath : " + imagePath);
            progressBar.setVisibility(View.VISIBLE);
            RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();
            requestBuilder.load(imagePath);
            // Unlike the crop-result load, which skips both caches, this load allows Glide's disk
            // cache.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            progressBar.setVisibility(View.GONE);
                            AppUtils.showToast(asActivity(), getString(R.string.msg_no_images_found));
                        }

                        // When the request is cleared the placeholder photo is shown.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            progressBar.setVisibility(View.GONE);
                            profileImage.setImageResource(R.drawable.profile_photo);
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            progressBar.setVisibility(View.GONE);
                            profileImage.setImageBitmap(resource);
                            // bitmap is set only here, so the Next check passes only after a
                            // successful load.
                            bitmap = resource;
                        }
                    });
        }

    }

    /**
     * Builds a timestamped JPEG path inside a per-doctor directory named from doctorData.name
     * followed by doctor_id. Only the path is returned; no file is created here.
     */
    private File createImageFile() {
        String outputFilePath = AppUtils.getFilePath(asActivity(), doctorData.name + doctorData.doctor_id);
        File mediaFileBaseDir = new File(outputFilePath);
        String fileName = "ImagePicked_";
        if (mediaFileBaseDir.exists()) {
            AppLogger.log(logTag, "Directory already exist");
        } else {
            // File.mkdir creates only the last directory level and fails if its parent is missing;
            // the result is only logged.
            boolean isDirectoryCreated = mediaFileBaseDir.mkdir();
            AppLogger.log(logTag, "Directory created:" + isDirectoryCreated);
        }
        Date date = new Date();
        // The timestamp has one-second resolution, so two calls within the same second return the
        // same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(date.getTime());
        return new File(mediaFileBaseDir.getPath() + File.separator + fileName + timeStamp + ".jpg");
    }

    /**
     * Uses CAMERA_PERMISSION_REQUEST so that onRequestPermissionsResult can call this again once
     * access is granted.
     */
    public void openCamera() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.CAMERA_PERMISSION_REQUEST);
        } else {
            launchCamera();
        }
    }

    public void openGallery() {
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.GALLERY_PERMISSION_REQUEST);
        } else {
            pickFromGallery();
        }
    }

    /**
     * Requests whichever permission still has a rationale pending. On the very first call it asks
     * for both and clears the flag. Otherwise, when no rationale is pending after the first time,
     * it offers a dialog that opens the app's system settings page.
     */
    public void requestStoragePermission(final int requestCode) {
        // The flag defaults to true and is written false only in the first-request branch below.
        boolean isFirstTime = AppUtils.getPackageBoolean(asActivity(), "firstTimePermission", true);

        if (ActivityCompat.shouldShowRequestPermissionRationale(asActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //No Explanation needed here just ask for permission
            ActivityCompat.requestPermissions(asActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(asActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //No Explanation needed here just ask for permission
            ActivityCompat.requestPermissions(asActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else if (isFirstTime) {
            AppUtils.savePackageBoolean(asActivity(), "firstTimePermission", false);
            //First request: ask for both permissions directly.
            ActivityCompat.requestPermissions(asActivity()
                    , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                    , requestCode);
        } else {
            showAlertDialog(getString(R.string.permission_alert), getString(R.string.apply_permission_setting),
                    getString(R.string.goto_setting),
                    (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, RequestCodes.APP_SETTINGS_REQUEST);
                    }, getString(R.string.no), (dialog, which) -> dialog.dismiss());
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 90 in memory, writes it to a new createImageFile path
     * and registers it with the media scanner. It returns the absolute path, or an empty string on
     * IOException, and callers treat an empty string as failure.
     */
    public String saveBitmapToFile(@NonNull Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File f = null;
        try {
            f = createImageFile();
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }
            // registering the photo in system gallery
            MediaScannerConnection.scanFile(asActivity(),
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            AppLogger.logInfo(logTag, "File Saved::--->" + f.getAbsolutePath());
            return f.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * imageFile is assigned before the camera starts, so the result handler can crop it even when
     * the camera returns no data.
     */
    public void launchCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            imageFile = createImageFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppLogger.log(logTag, "SDK >= N 24");
                Uri photoUri = FileProvider.getUriForFile(asActivity(), getPackageName() + ".provider", imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            } else {
                AppLogger.log(logTag, "SDK: " + Build.VERSION.SDK_INT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }
            // The literal 222 must match the camera branch in onActivityResult. A missing camera
            // app or other failure is only printed.
            startActivityForResult(intent, 222);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void pickFromGallery() {
        try {
            Intent photoPickerIntent = new Intent();
            photoPickerIntent.setType("image/*");
            photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The literal 333 must match the gallery branch in onActivityResult.
            startActivityForResult(photoPickerIntent, 333);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs imageFile to point to an existing file. Otherwise it hides progress and shows a
     * message. If imageFile exists but is not a regular file, neither branch runs and nothing is
     * shown.
     */
    public void scanAndCrop() {
        if (imageFile == null || !imageFile.exists()) {
            showProgress(false);
            AppUtils.showMessage(asActivity(), getString(R.string.msg_no_images_found));
            return;
        }
        AppLogger.log(logTag, "image_path::" + imageFile.getAbsolutePath());

        if (imageFile.isFile()) {
            showProgress(true);
            MediaScannerConnection.scanFile(asActivity(),
                    new String[]{imageFile.getAbsolutePath()},
                    null,
                    (path, uri) -> {
                        // A null URI from the scanner falls back to a FileProvider URI on API 24
                        // and above, or to a plain file URI below that.
                        try {
                            Uri imageUri = uri;
                            if (imageUri == null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    imageUri = FileProvider.getUriForFile(asActivity(),
                                            getPackageName() + ".provider",
                                            imageFile);
                                } else {
                                    imageUri = Uri.fromFile(imageFile);
                                }
                            }
                            AppLogger.log(logTag, "Start_Crop_Image imagePath:" + path);
                            AppLogger.log(logTag, "Start_Crop_Image imageUri:" + imageUri);
                            Uri cropUri = imageUri;
                            // The scan-completed callback may run off the main thread, so hiding
                            // the dialog and launching UCrop are posted to the UI thread.
                            runOnUiThread(() -> {
                                try {
                                    showProgress(false);
                                    startCrop(cropUri);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            showProgress(false);
                        }
                    });
        }
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes into imageFile, so it is kept if the screen is recreated meanwhile.
        outState.putSerializable("imageFile", imageFile);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs before the pending camera result is delivered, so the 222 branch can still
        // find the capture file after recreation.
        imageFile = (File) savedInstanceState.getSerializable("imageFile");
    }

    /**
     * Dispatches on the request code: the manager screen result, the camera (222), the picker
     * (333) and UCrop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A resultCode of -1 is RESULT_OK.
        if (requestCode == RequestCodes.MANAGER_IMAGE) {
            if (resultCode == -1) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 222) {

            if (resultCode == Activity.RESULT_OK) {
                // When the camera returns a content URI that resolves to a path, that path
                // replaces imageFile. If it doesn't resolve, imageFile keeps the capture file and
                // scanAndCrop still runs.
                if (data != null && data.getData() != null) {
                    Uri returnUri = data.getData();
                    AppLogger.log(logTag, "fileUri Temp : " + returnUri.getPath());
                    String path = FileUtils.getPath(asActivity(), returnUri);
                    if (null != path && path.length() != 0) {
                        imageFile = new File(path);
                        AppLogger.log(logTag, "fileUri : " + imageFile.getAbsolutePath());
                    }

                    scanAndCrop();
                } else {
                    // With EXTRA_OUTPUT the camera usually returns no data, so the pre-created
                    // imageFile is cropped directly, without a media scan.
                    Uri photoUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoUri = FileProvider.getUriForFile(asActivity(),
                                getPackageName() + ".provider", imageFile);
                    } else {
                        photoUri = Uri.fromFile(imageFile);
                    }
                    startCrop(photoUri);
                }
            }
        } else if (requestCode == 333) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri returnUri = data.getData();
                    AppLogger.log(logTag, "fileUri Temp : " + returnUri.getPath());

                    // A resolvable path is cropped in place. Otherwise the content is decoded and
                    // copied to local storage first.
                    String path = FileUtils.getPath(asActivity(), returnUri);
                    if (null != path && path.length() != 0) {
                        imageFile = new File(path);
                        AppLogger.log(logTag, "fileUri : " + imageFile.getAbsolutePath());
                        scanAndCrop();
                    } else {
                        // No file path for the picked content: decode it and save a local copy.
                        try (InputStream stream = getContentResolver().openInputStream(returnUri)) {
                            Bitmap btp;
                            btp = BitmapFactory.decodeStream(stream);

                            // decodeStream returns null for content it can't decode, which leads
                            // to the same "no images" message as a failed save.
                            if (btp != null) {
                                path = saveBitmapToFile(btp);
                                if (null != path && path.length() != 0) {
                                    imageFile = new File(path);
                                    AppLogger.log(logTag, "fileUri : " + imageFile.getAbsolutePath());
                                    scanAndCrop();
                                } else {
                                    AppUtils.showMessage(asActivity(), getString(R.string.msg_no_images_found));
                                }

                            } else {
                                AppUtils.showMessage(asActivity(), getString(R.string.msg_no_images_found));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            AppUtils.showMessage(asActivity(), getString(R.string.msg_no_images_found));
                        }
                    }
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // A cancelled crop leaves bitmap and imagePath unchanged.
            if (resultCode == RESULT_OK) {
                if (data != null && UCrop.getOutput(data) != null) {
                    try {
                        progressBar.setVisibility(View.VISIBLE);
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap();
                        requestBuilder.load(UCrop.getOutput(data));
                        // Both caches are skipped because the crop output path is reused for
                        // sources with the same file name, so a cached copy could be stale.
                        requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                                .into(new CustomTarget<Bitmap>() {

                                    @Override
                                    public void onLoadCleared(Drawable placeholder) {
                                        progressBar.setVisibility(View.GONE);
                                        profileImage.setImageResource(R.drawable.profile_photo);
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        progressBar.setVisibility(View.GONE);
                                        profileImage.setImageBitmap(resource);
                                        bitmap = resource;
                                        // imagePath becomes the cache-file path chosen in
                                        // startCrop, and Next persists it.
                                        imagePath = Objects.requireNonNull(UCrop.getOutput(data)).getPath();
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * doctorData is mandatory. Without it the activity finishes before any view or listener is set
     * up. restoreSavedData runs last because it needs the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mr_image);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorData-" + new Gson().toJson(doctorData));
        }
        if (doctorData == null) {
            finish();
            return;
        }

        mrNameInput = findViewById(R.id.et_mr_name);

        ImageView backButton = findViewById(R.id.iv_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(clickListener);
        TextView tvHeaderTitle = findViewById(R.id.tv_title);
        tvHeaderTitle.setText(getString(R.string.str_upload_me_details));

        LinearLayout lnrCamera = findViewById(R.id.lnr_camera);
        lnrCamera.setOnClickListener(clickListener);

        LinearLayout lnrGallery = findViewById(R.id.lnr_gallery);
        lnrGallery.setOnClickListener(clickListener);

        profileImage = findViewById(R.id.profile_image);
        progressBar = findViewById(R.id.progress_bar_profile_image);

        Button btnNext = findViewById(R.id.btn_next);

        btnNext.setOnClickListener(clickListener);
        restoreSavedData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // After a grant, only the camera and gallery codes resume their action.
        // STORAGE_PERMISSION_REQUEST from the click listener just returns, and the user taps
        // again.
        if (hasStoragePermissions()) {
            if (requestCode == RequestCodes.GALLERY_PERMISSION_REQUEST) {
                openGallery();
            } else if (requestCode == RequestCodes.CAMERA_PERMISSION_REQUEST) {
                openCamera();
            }
        } else if (requestCode == RequestCodes.GALLERY_PERMISSION_REQUEST || requestCode == RequestCodes.CAMERA_PERMISSION_REQUEST) {
            // Collects each denied permission from the parallel permissions and grantResults
            // arrays.
            HashMap<String, Integer> permissionsDictionary = new HashMap<>();
            int countDeny = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionsDictionary.put(permissions[i], grantResults[i]);
                    countDeny++;
                }
            }
            if (countDeny > 0) {

                for (Map.Entry<String, Integer> entry : permissionsDictionary.entrySet()) {
                    // A denial that still allows a rationale offers to ask again with the same
                    // request code.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(asActivity(), entry.getKey())) {
                        showAlertDialog(getString(R.string.permission_alert), getString(R.string.app_needs_permission),
                                getString(R.string.yes_grant_permission),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    requestStoragePermission(requestCode);
                                }, getString(R.string.no), (dialog, which) -> dialog.dismiss());
                    } else {
                        // A denial without a rationale can't be requested again in-app, so the
                        // only path left is the app's settings page.
                        showAlertDialog(getString(R.string.permission_alert), getString(R.string.apply_permission_setting),
                                getString(R.string.goto_setting),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, RequestCodes.APP_SETTINGS_REQUEST);
                                }, getString(R.string.no), (dialog, which) -> dialog.dismiss());
                        // The loop stops after the first settings dialog, so at most one settings
                        // prompt is shown.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Below API 23, permissions are granted at install, so this is always true there. From API 23
     * on, both READ and WRITE external storage must be granted.
     */
    public boolean hasStoragePermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || (ContextCompat.checkSelfPermission(asActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(asActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns this; every Context and Activity argument in the class goes through it.
     */
    public AppCompatActivity asActivity() {
        return this;
    }
}
