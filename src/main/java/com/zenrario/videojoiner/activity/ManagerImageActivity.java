/*
 * Lets the user enter a name and pick a square-cropped image, then stores both and opens
 * DoctorDayFrameActivity. One click listener handles the back, camera, gallery and next views.
 * Every tap except back first checks storage permissions and asks for them when they are missing.
 * A camera or gallery result arrives in onActivityResult, which resolves a file into imageFile.
 * handleSelectedImage media-scans that file and passes it to startCrop for UCrop, and the crop
 * result is loaded with Glide into bitmap and imagePath. The next button needs a non-blank name
 * plus both of those, and saves name and path so restoreSavedManager can refill them on a later
 * onCreate.
 */
package com.zenrario.videojoiner.activity;

import android.Manifest;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.FileUtils;
import com.zenrario.videojoiner.utils.RequestCodes;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.yalantis.ucrop.UCrop;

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

public class ManagerImageActivity extends AppCompatActivity {


    private final String logTag = ManagerImageActivity.class.getSimpleName();

    private CircularImageView profileImage;
    private ProgressBar progressBar;
    /**
     * Set only when Glide delivers an image, either the stored path in restoreSavedManager or the
     * crop output; the next button requires it together with imagePath.
     */
    private Bitmap bitmap;
    /**
     * Path of the cropped image, or the stored one restored on start; it is persisted under the
     * managerImagePath key on a valid next press. The locals named imagePath in onActivityResult
     * shadow this field and never change it.
     */
    private String imagePath;
    private EditText nameInput;
    /**
     * On start it holds the stored value; it is rewritten from the input only on a valid next
     * press.
     */
    private String managerName;

    /**
     * Required extra: onCreate finishes without it, createImageFile builds its folder name from
     * name plus doctor_id, and it is forwarded to the next screen.
     */
    private DoctorData doctorData;
    /**
     * Built once by setProgressVisible and then reused for every later show and hide.
     */
    private Dialog progressDialog;
    /**
     * Target of the current camera capture or the resolved picked image; kept across recreation
     * through the saved state so the camera result can still find it.
     */
    private File imageFile;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Back is tested before the permission check, so leaving the screen never needs
            // permissions.
            if (view.getId() == R.id.iv_back) {
                onBackPressed();
            } else if (!hasStoragePermissions()) {
                // Asked with STORAGE_PERMISSION_REQUEST, which onRequestPermissionsResult does not
                // resume on a grant, so the tap has to be repeated once permission is given.
                requestStoragePermission(RequestCodes.STORAGE_PERMISSION_REQUEST);
            } else if (view.getId() == R.id.lnr_camera) {
                openCamera();
            } else if (view.getId() == R.id.lnr_gallery) {
                openGallery();
            } else if (view.getId() == R.id.btn_next) {

                // The name is validated before the image, so a blank name shows this toast even
                // when an image is ready; a name of only spaces counts as blank because of trim.
                if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                    AppUtils.showToast(asActivity(), getString(R.string.val_manager_name));
                }else if ((bitmap != null) && !TextUtils.isEmpty(imagePath)) {
                    managerName = nameInput.getText().toString().trim();
                    // Stored before navigating so restoreSavedManager can refill the screen on a
                    // later start.
                    AppUtils.saveDigiSynString(asActivity(),"managerName",managerName);
                    AppUtils.saveDigiSynString(asActivity(),"managerImagePath",imagePath);
                    Intent intent = new Intent(asActivity(), DoctorDayFrameActivity.class);
                    intent.putExtra("doctorData", doctorData);
                    // Started for a result so that an OK from that screen also closes this one, as
                    // handled in onActivityResult.
                    startActivityForResult(intent, RequestCodes.DOCTOR_DAY_FRAME_REQUEST);
                } else {
                    showAlertDialog(getString(R.string.image_alert), getString(R.string.select_manager_image), getString(R.string.btn_ok),
                            (dialogInterface, i) -> dialogInterface.dismiss(), null, null);
                }
            }

        }
    };

    /**
     * A button is added only when both its label and listener are non-null; passing nulls for the
     * negative pair, as the next-button alert does, gives a one-button dialog. It is not
     * cancelable, so only a button closes it.
     */
    private void showAlertDialog(String title, String msg, String positive, DialogInterface.OnClickListener positiveListener, String negative, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(msg);

        if ((positive != null) && (positiveListener != null)) {
            builder.setPositiveButton(positive, positiveListener);
        }
        if ((negative != null) && (negativeListener != null)) {
            builder.setNegativeButton(negative, negativeListener);
        }

        builder.create().show();
    }

    /**
     * Builds the dialog on the first true call and keeps it; later calls only show it or cancel
     * and hide it. Any exception is caught and printed, so callers on the scan path need no
     * handling of their own.
     */
    private void setProgressVisible(boolean value) {
        try {
            if (value) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(asActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // The message and spinner are found through the window after
                        // setContentView, because they exist only once the layout is inflated.
                        TextView txt_message = window.findViewById(R.id.txt_message);
                        txt_message.setText(getString(R.string.please_wait));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new LoadingDrawable());
                    }
                }
                // Prevents a second show when true is passed repeatedly.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // Nothing to hide when no dialog has been built yet.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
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

    private void startCrop(Uri sourceUri) {
        // The destination is the cache directory under the source's file name, so cropping a file
        // with the same name reuses the same destination path.
        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), FileUtils.getFileName(asActivity(), sourceUri)));
        AppLogger.log(logTag, "cropImage sourceUri>>" + sourceUri);
        AppLogger.log(logTag, "cropImage destinationUri>>" + destinationUri);
        UCrop.Options options = new UCrop.Options();
        // Square crop saved at quality 80 and capped at 1024 by 1024; for example a 2000 by 2000
        // selection from a larger photo comes back scaled to 1024 by 1024.
        options.setCompressionQuality(80);
        options.setToolbarColor(ContextCompat.getColor(asActivity(), R.color.colorPrimaryDark));
        options.setStatusBarColor(ContextCompat.getColor(asActivity(), R.color.colorPrimary));
        options.setActiveWidgetColor(ContextCompat.getColor(asActivity(), R.color.colorPrimary));
        options.withAspectRatio(1, 1);
        options.withMaxResultSize(1024, 1024);
        // UCrop reports back to onActivityResult with UCrop.REQUEST_CROP.
        UCrop.of(sourceUri, destinationUri).withOptions(options).start(asActivity());
    }

    /**
     * Prefers the name saved by an earlier next press and falls back to AppUtils.getManagerName
     * when none was saved.
     */
    private void restoreSavedManager() {
        managerName = AppUtils.getDigiSynString(asActivity(),"managerName");
        if(!TextUtils.isEmpty(managerName)){
            nameInput.setText(managerName);
        }else {
            nameInput.setText(AppUtils.getManagerName(asActivity()));
        }
        imagePath = AppUtils.getDigiSynString(asActivity(),"managerImagePath");
        if (!TextUtils.isEmpty(imagePath)) {
            AppLogger.log(logTag, "mrImagePath : " + imagePath);
            progressBar.setVisibility(View.VISIBLE);
            RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap().load(imagePath);
            // On failure the spinner is hidden and a toast shown, leaving bitmap null while
            // imagePath keeps the stored value.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.ALL).into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showToast(asActivity(), getString(R.string.msg_no_images_found));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    progressBar.setVisibility(View.GONE);
                    profileImage.setImageResource(R.drawable.profile_photo);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    progressBar.setVisibility(View.GONE);
                    profileImage.setImageBitmap(resource);
                    bitmap = resource;
                }
            });
        }
    }

    /**
     * Returns a new jpg path in a folder named from doctorData.name followed by doctor_id; mkdir
     * creates only that last level, so the parent from AppUtils.getFilePath must already exist.
     * The name is ImagePicked_ plus a yyyyMMdd_HHmmss stamp, so two calls within the same second
     * give the same path.
     */
    private File createImageFile() {
        String filePath = AppUtils.getFilePath(asActivity(), doctorData.name + doctorData.doctor_id);
        File monitorDir = new File(filePath);
        if (monitorDir.exists()) {
            AppLogger.log(logTag, "Directory already exist");
        } else {
            boolean result = monitorDir.mkdir();
            AppLogger.log(logTag, "Directory created:" + result);
        }
        Date date = new Date();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(date.getTime());

        return new File(monitorDir.getPath() + File.separator + "ImagePicked_" + timeStamp + ".jpg");
    }

    /**
     * Checks permissions again because onRequestPermissionsResult calls this after a grant; the
     * camera request code is what routes that callback back here.
     */
    public void openCamera(){
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.CAMERA_PERMISSION_REQUEST);
        } else {
            launchCameraIntent();
        }
    }

    /**
     * Same pattern as openCamera, using the gallery request code so a grant resumes the gallery.
     */
    public void openGallery(){
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.GALLERY_PERMISSION_REQUEST);
        } else {
            launchGalleryIntent();
        }
    }

    /**
     * If the system would show a rationale for write, or else for read, only that one permission
     * is requested. On the first call both are requested. Otherwise, with no rationale due and the
     * first request already recorded, a dialog offers to open the app's settings page.
     */
    public void requestStoragePermission(int requestCode) {
        boolean firstTimePermission = AppUtils.getPackageBoolean(asActivity(), "firstTimePermission", true);
        if (ActivityCompat.shouldShowRequestPermissionRationale(asActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(asActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(asActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(asActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else if (firstTimePermission) {
            // The flag is cleared before asking, so even if the system prompt is dismissed, later
            // calls take the rationale or settings path.
            AppUtils.savePackageBoolean(asActivity(), "firstTimePermission", false);
            ActivityCompat.requestPermissions(asActivity(), new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        } else {
            showAlertDialog(getString(R.string.permission_alert), getString(R.string.apply_permission_setting), getString(R.string.goto_setting),
                    (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Builds this app's details page in system settings from its package name.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, RequestCodes.APP_SETTINGS_REQUEST);
                    }, getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
        }
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 90 into a new file from createImageFile, registers
     * it with the media scanner and returns its absolute path. On an IOException it returns an
     * empty string, which the gallery branch treats as failure.
     */
    public String saveBitmapToFile(Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        try {
            File f = createImageFile();
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }
            // The scan runs asynchronously; the path is returned without waiting for it.
            MediaScannerConnection.scanFile(asActivity(), new String[]{f.getPath()}, new String[]{"image/jpeg"}, null);
            AppLogger.logInfo(logTag, "File Saved::--->" + f.getAbsolutePath());
            return f.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Creates the target file first and passes it as EXTRA_OUTPUT so the camera writes the full
     * image there. From Android N the file is shared through the FileProvider authority
     * packageName.provider, because plain file URIs may not be passed to other apps there.
     */
    public void launchCameraIntent() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Asks the camera app to finish after one capture instead of staying open.
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            imageFile = createImageFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppLogger.log(logTag, "SDK >= N 24");
                Uri photoURI = FileProvider.getUriForFile(asActivity(), asActivity().getPackageName() + ".provider", imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                AppLogger.log(logTag, "SDK: " + Build.VERSION.SDK_INT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }
            // 222: camera capture request
            startActivityForResult(intent, 222);
        } catch (Exception e) {
            // Any failure, such as no app handling the intent, is only printed; the user sees no
            // message.
            e.printStackTrace();
        }
    }

    public void launchGalleryIntent() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // 333: gallery pick request
            startActivityForResult(intent, 333);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects imageFile to name an existing regular file. It is scanned first, and the scan
     * callback supplies the URI used as the crop source. A null or missing file hides the progress
     * and shows a no-images message; an existing directory does nothing.
     */
    public void handleSelectedImage() {
        if ((imageFile != null) && imageFile.exists()) {
            AppLogger.log(logTag, "image_path::" + imageFile.getAbsolutePath());
            if (imageFile.isFile()) {
                setProgressVisible(true);
                // The scan callback is not on the main thread, so hiding the dialog and starting
                // the crop are posted through runOnUiThread.
                MediaScannerConnection.scanFile(asActivity(), new String[]{imageFile.getAbsolutePath()}, null, (imageFilePath, imageUri) -> {
                    try {
                        // When the scanner reports no URI, one is built from the file the same way
                        // launchCameraIntent does.
                        if (imageUri == null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                imageUri = FileProvider.getUriForFile(asActivity(), asActivity().getPackageName() + ".provider", imageFile);
                            } else {
                                imageUri = Uri.fromFile(imageFile);
                            }
                        }
                        AppLogger.log(logTag, "Start_Crop_Image imagePath:" + imageFilePath);
                        AppLogger.log(logTag, "Start_Crop_Image imageUri:" + imageUri);
                        // A copy is needed because imageUri is reassigned above and a lambda can
                        // only capture effectively final locals.
                        Uri finalImageUri = imageUri;
                        runOnUiThread(() -> {
                            try {
                                setProgressVisible(false);
                                startCrop(finalImageUri);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        setProgressVisible(false);
                    }
                });
            }
        } else {
            setProgressVisible(false);
            AppUtils.showMessage(asActivity(), getString(R.string.msg_no_images_found));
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
        // Null when nothing was saved, for example before any capture started.
        imageFile = (File) savedInstanceState.getSerializable("imageFile");
    }

    /**
     * Dispatches on request code. An OK from the next screen closes this one with OK as well.
     * Camera and gallery results resolve a file for handleSelectedImage, or the camera file is
     * cropped directly. The crop result is loaded into the preview. Every non-OK result and every
     * other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.DOCTOR_DAY_FRAME_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Passes success on so this activity's caller also receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 222) {
            if (resultCode == RESULT_OK) {
                Uri imageUri;
                // When the camera result carries a data URI, its resolved path, if any, replaces
                // imageFile before scanning; with no data URI the file given as EXTRA_OUTPUT is
                // cropped at once, skipping the scan.
                if((data != null) && (data.getData() != null)) {
                    imageUri = data.getData();
                    AppLogger.log(logTag, "fileUri Temp : " + imageUri.getPath());
                    String imagePath = FileUtils.getPath(asActivity(), imageUri);
                    if ((imagePath != null) && (imagePath.length() != 0)) {
                        imageFile = new File(imagePath);
                        AppLogger.log(logTag, "fileUri : " + imageFile.getAbsolutePath());
                    }
                    // Also called when no path resolved, in which case the file from
                    // launchCameraIntent is still used.
                    handleSelectedImage();
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(asActivity(), asActivity().getPackageName() + ".provider", imageFile);
                    } else {
                        imageUri = Uri.fromFile(imageFile);
                    }
                    startCrop(imageUri);
                }
            }

        } else if (requestCode == 333) {
            if (resultCode == RESULT_OK) {
                // A gallery result without a data URI does nothing.
                if ((data != null) && (data.getData() != null)) {
                    Uri imageUri = data.getData();
                    AppLogger.log(logTag, "fileUri Temp : " + imageUri.getPath());
                    // A URI that maps to a real path is used in place. Otherwise the image is
                    // decoded from the stream and copied to a new file by saveBitmapToFile, so
                    // handleSelectedImage gets a plain file in both cases.
                    String imagePath = FileUtils.getPath(asActivity(), imageUri);
                    if ((imagePath != null) && (imagePath.length() != 0)) {
                        imageFile = new File(imagePath);
                        AppLogger.log(logTag, "fileUri : " + imageFile.getAbsolutePath());
                        handleSelectedImage();
                    } else {
                        try (InputStream stream = getContentResolver().openInputStream(imageUri)) {
                            imageUri = data.getData();
                            // Decodes the whole image into memory; null means the stream held no
                            // decodable image.
                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            if (bitmap != null) {
                                String imgPath = saveBitmapToFile(bitmap);
                                if ((imgPath != null) && (imgPath.length() != 0)) {
                                    imageFile = new File(imgPath);
                                    AppLogger.log(logTag, "fileUri : " + imageFile.getAbsolutePath());
                                    handleSelectedImage();
                                } else {
                                    AppUtils.showMessage(asActivity(), getString(R.string.msg_no_images_found));
                                }
                            } else {
                                AppUtils.showMessage(asActivity(), getString(R.string.msg_no_images_found));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failure to open or read the stream ends like a failed decode.
                            AppUtils.showMessage(asActivity(), getString(R.string.msg_no_images_found));
                        }
                    }
                }
            }

        } else if (requestCode == UCrop.REQUEST_CROP) {
            // Loaded without disk or memory cache so that a crop written to a reused file name is
            // read fresh, not served from an older copy.
            if ((resultCode == RESULT_OK) && (data != null) && (UCrop.getOutput(data) != null)) {
                try {
                    progressBar.setVisibility(View.VISIBLE);
                    RequestBuilder<Bitmap> requestBuilder = Glide.with(this).asBitmap().load(UCrop.getOutput(data));
                    requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            progressBar.setVisibility(View.GONE);
                            profileImage.setImageResource(R.drawable.profile_photo);
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            progressBar.setVisibility(View.GONE);
                            profileImage.setImageBitmap(resource);
                            bitmap = resource;
                            // Set only after the bitmap arrives, so bitmap and imagePath change
                            // together; UCrop returns a file URI, so getPath gives the path inside
                            // the cache directory.
                            imagePath = Objects.requireNonNull(UCrop.getOutput(data)).getPath();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_image);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // A missing or null DoctorData extra finishes the activity before any view is bound.
        if ((getIntent() != null) && (getIntent().hasExtra("doctorData"))) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorData-" + new Gson().toJson(doctorData));
        }

        if (doctorData == null) {
            finish();
            return;
        }

        nameInput = findViewById(R.id.et_manager_name);

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(clickListener);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.str_upload_manager_details));

        LinearLayout tab_camera = findViewById(R.id.lnr_camera);
        tab_camera.setOnClickListener(clickListener);
        LinearLayout tab_gallery = findViewById(R.id.lnr_gallery);
        tab_gallery.setOnClickListener(clickListener);

        profileImage = findViewById(R.id.profile_image);
        progressBar = findViewById(R.id.progress_bar_profile_image);

        Button btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(clickListener);

        // Runs last because it writes into nameInput, profileImage and progressBar, which must
        // already be bound.
        restoreSavedManager();
    }

    /**
     * On a grant, resumes the camera or gallery action that asked; other codes are not resumed. On
     * a denial for those two codes, a dialog offering to ask again appears for each denied
     * permission that still has a rationale. The loop stops at the first one without a rationale,
     * after showing the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Tests the live permission state rather than grantResults, so only holding both
        // permissions counts as a grant.
        if (hasStoragePermissions()) {
            if (requestCode == RequestCodes.GALLERY_PERMISSION_REQUEST) {
                openGallery();
            } else if (requestCode == RequestCodes.CAMERA_PERMISSION_REQUEST) {
                openCamera();
            }
        } else {
            if ((requestCode == RequestCodes.GALLERY_PERMISSION_REQUEST) || (requestCode == RequestCodes.CAMERA_PERMISSION_REQUEST)) {
                Map<String, Integer> permissionsMap = new HashMap<>();
                int deniedCount = 0;

                // Keeps only denied entries; an empty grantResults, as from an interrupted
                // request, leaves deniedCount at 0 and shows nothing.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionsMap.put(permissions[i], grantResults[i]);
                        deniedCount++;
                    }
                }
                if (deniedCount > 0) {
                    for (Map.Entry<String, Integer> entry : permissionsMap.entrySet()) {
                        String permName = entry.getKey();
                        if (ActivityCompat.shouldShowRequestPermissionRationale(asActivity(), permName)) {
                            showAlertDialog(getString(R.string.permission_alert), getString(R.string.app_needs_permission), getString(R.string.yes_grant_permission),
                                    (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        // Reuses the original request code so a later grant
                                        // resumes the same action.
                                        requestStoragePermission(requestCode);
                                    }, getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
                        } else {
                            showAlertDialog(getString(R.string.permission_alert), getString(R.string.apply_permission_setting), getString(R.string.goto_setting),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, RequestCodes.APP_SETTINGS_REQUEST);
                                    }, getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Below Android M permissions are granted at install, so this returns true there; from M on
     * both read and write must be granted.
     */
    public boolean hasStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(asActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(asActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Gives the activity as a context, including inside anonymous classes where this would mean
     * the inner object.
     */
    public AppCompatActivity asActivity() {
        return this;
    }
}
