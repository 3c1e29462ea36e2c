/*
 * Shows a doctor's name and profile photo, lets the user replace the photo from the camera or
 * gallery, and sends taps on the theme tiles to the matching screens with the doctor record
 * attached. A new photo passes through one chain: the storage permission check, then the camera or
 * gallery, then onActivityResult, processCapturedImage, a square uCrop crop, a Glide decode into
 * the view, and finally a multipart upload through Retrofit. A successful server reply replaces
 * doctorData, is merged into a JSON doctor list kept in preferences, and reloads the photo. The
 * fields doctorData, imageFile, profileBitmap and alertDialog are shared by these callbacks, and
 * profileBitmap is also pushed into the Globals application object so later screens can read it.
 * Every tile other than the photo controls stays behind a prompt until profileBitmap is set.
 */
package com.zenrario.videojoiner.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.backgroundservice.ForegroundVideoUploadService;
import com.android.backgroundservice.ForegroundVimeoVideoUploadService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.base.BaseActivity;
import com.zenrario.videojoiner.model.AddDoctorData;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.network.ApiService;
import com.zenrario.videojoiner.network.ServiceGenerator;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.FileUtils;
import com.zenrario.videojoiner.utils.RequestCodes;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.yalantis.ucrop.UCrop;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import loading.view.spinner.drawable.sprite.style.LoadingDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Per-screen state lives in the fields below and is changed from UI callbacks, Retrofit callbacks
 * and Glide targets. None of it is synchronized, so the methods that touch it expect to run on the
 * main thread.
 */
public class ThemeSelectActivity extends BaseActivity {

    /**
     * Fully qualified class name, used as the tag for every AppLogger call in this class.
     */
    private final String logTag = ThemeSelectActivity.class.getName();

    //region Binding
    @BindView(R.id.profile_image)
    CircularImageView profile_image;
    /**
     * Made visible when a Glide load of the profile picture starts and hidden again in each
     * callback of that load.
     */
    @BindView(R.id.progress_bar_profile_image)
    ProgressBar progress_bar_profile_image;
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_doctor_name)
    TextView tvDoctorName;


    //endregion Binding
    private Bitmap profileBitmap;
    /**
     * Built lazily on first use by showProgressDialog and then reused. It is a separate dialog
     * from the one AppUtils.showProgressDialog controls.
     */
    private Dialog progressDialog;
    /**
     * The picker or doctor-info dialog currently on screen. dismissDialog closes it before a new
     * one is built, so at most one of these is tracked at a time; confirm dialogs are never stored
     * here.
     */
    private AlertDialog alertDialog;
    /**
     * Either the file the camera is asked to write into or a local copy of a picked image. It must
     * be set before processCapturedImage runs and is kept across activity recreation.
     */
    private File imageFile;
    /**
     * Taken from the launching intent, replaced by the server's copy after each successful update,
     * and passed on to every theme screen as the "doctorData" extra.
     */
    private DoctorData doctorData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's setup runs first; initActivity belongs to it and is called before the
        // layout is set.
        super.onCreate(savedInstanceState);
        initActivity();
        setContentView(R.layout.activity_theme_select);
        // Binding has to follow setContentView, because ButterKnife looks the bound views up in
        // the inflated layout; before this line every bound field is still null.
        ButterKnife.bind(this);

        ivBack.setVisibility(View.VISIBLE);
        tvTitle.setText(getActivity().getString(R.string.video));
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            // The extra is deserialized as a DoctorData copy, so edits made here do not reach the
            // caller's object.
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
        }
        // doctorData is read here without a null check, so this screen expects the launching
        // intent to carry the "doctorData" extra.
        if (!TextUtils.isEmpty(doctorData.name)) {
            String doctorName;
            // The prefix test is case-insensitive and cuts three characters. For "Dr. Alpha" or
            // "DR.Alpha", substring(3).trim() yields "Alpha", which then goes into str_dr_name; a
            // name without the prefix goes in unchanged.
            if (doctorData.name.toLowerCase().startsWith("dr.")) {
                String name = doctorData.name.substring(3).trim();
                doctorName = String.format(getString(R.string.str_dr_name), name);
            } else {
                doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
            }
            // The formatted doctor name is wrapped a second time, in str_video_associate, to build
            // the header line.
            String video = String.format(getString(R.string.str_video_associate), doctorName);
            tvDoctorName.setText(video);
        }
        // Either downloads doctorData.photo or reuses the bitmap already held by Globals when no
        // photo URL is set.
        loadProfileImage();
    }

    //region Dialogs
    private void showDoctorInfoDialog(final int nextStep) {
        // Collects city and speciality, prefilled from doctorData. nextStep 2 opens
        // TelistaSahayakFrameActivity after OK; any other value only sends the update. The only
        // caller passes 2.
        try {
            // Closes any tracked dialog first, so the alertDialog field ends up pointing at this
            // new dialog.
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_enter_dr_details);
            // Back and outside taps cannot close it; the user has to press OK or Cancel.
            builder.setCancelable(false);
            @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_comment, null);
            builder.setView(dialogView);
            final EditText edtCity, edtSpeciality;
            edtCity = dialogView.findViewById(R.id.edt_city);
            edtCity.setHint(R.string.hint_enter_city_text);
            // A null field leaves the box empty, so only the hint shows.
            if (doctorData.city != null) {
                edtCity.append(doctorData.city);
            }
            edtSpeciality = dialogView.findViewById(R.id.edt_speciality);
            edtSpeciality.setHint(R.string.hint_enter_speciality_text);
            if (doctorData.speciality != null) {
                edtSpeciality.append(doctorData.speciality);
            }
            builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                try {
                    if (dialog != null) dialog.dismiss();
                    try {
                        // Blank or whitespace-only input keeps the old value rather than clearing
                        // it: typing "   " into the city box leaves doctorData.city unchanged.
                        if (edtCity.getText().toString().trim().length() > 0) {
                            doctorData.city = edtCity.getText().toString().trim();
                        }
                        if (edtSpeciality.getText().toString().trim().length() > 0) {
                            doctorData.speciality = edtSpeciality.getText().toString().trim();
                        }
                        // The update is sent even when neither field changed. updateDoctorCity
                        // returns at once when there is no network, and the edited values then
                        // stay only in memory.
                        updateDoctorCity(String.valueOf(doctorData.doctor_id), doctorData.city, doctorData.speciality);
                        if (nextStep == 2) {
                            // The request is asynchronous, so this screen opens right away,
                            // without waiting for the server, and receives the locally edited
                            // doctorData.
                            Intent intent = new Intent(getActivity(), TelistaSahayakFrameActivity.class);
                            intent.putExtra("doctorData", doctorData);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Cancel only closes the dialog; nothing typed is copied into doctorData.
            builder.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPhotoPickerDialog() {
        try {
            // Tapping either option closes this dialog before starting the camera or gallery path,
            // and each path may first stop to ask for storage permission.
            dismissDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Unlike the other dialogs here, this one can be closed with back or an outside tap.
            builder.setCancelable(true);
            @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.dialog_photo_picker, null);
            builder.setView(dialogView);
            LinearLayout lnrcamera = dialogView.findViewById(R.id.lnrcamera);
            lnrcamera.setOnClickListener(v -> {
                dismissDialog();
                openCamera();
            });

            LinearLayout lnrgallery = dialogView.findViewById(R.id.lnrgallery);
            lnrgallery.setOnClickListener(v -> {
                dismissDialog();
                openGallery();
            });
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showConfirmDialog(String title, String message, String positiveString, DialogInterface.OnClickListener positiveListener, String negativeString, DialogInterface.OnClickListener negativeListener) {
        // Generic two-button confirm that cannot be cancelled. It is not stored in alertDialog, so
        // dismissDialog does not close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(positiveString, positiveListener);
        builder.setNegativeButton(negativeString, negativeListener);
        builder.create().show();
    }

    /**
     * With true, the dialog is built once with a transparent window, the please_wait text and a
     * LoadingDrawable spinner, and is shown only when it is not already showing, so repeated true
     * calls do not stack.
     */
    private void showProgressDialog(boolean visible) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    // When the window is null the dialog is still shown, just without this
                    // styling.
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView textView = window.findViewById(R.id.txt_message);
                        textView.setText(getString(R.string.please_wait));

                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        LoadingDrawable wrappedDrawable = new LoadingDrawable();
                        progressBar.setIndeterminateDrawable(wrappedDrawable);
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // With false before any true call, progressDialog is still null and nothing
                // happens; otherwise the object is kept for the next true call.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Continue keeps the new photo only on screen. Retry resends the same file. The analytics
     * event is sent only while AppLogger.analyticsEnabled, and a failure there doesn't block the retry.
     */
    private void showUploadFailedDialog(final String doctorId, final String imagePath) {
        AppUtils.showTwoButtonDialog(getActivity(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> {
            try {
                // The analytics event is sent only while AppLogger.analyticsEnabled is set; any
                // exception it throws is caught here, so the log line below still runs.
                if (AppLogger.analyticsEnabled) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", getString(R.string.str_continue));
                    bundle.putString("item_variant", "ThemeSelection");
                    firebaseAnalytics.logEvent("level", bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLogger.log(logTag, "Continue Offline");
        }, () -> {
            try {
                if (AppLogger.analyticsEnabled) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", getString(R.string.str_retry));
                    bundle.putString("item_variant", "ThemeSelection");
                    firebaseAnalytics.logEvent("level", bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppLogger.log(logTag, "updateDoctorPhoto");
            // Retry reuses the same cropped file path, so each further failure shows this dialog
            // again for that same image until Continue is chosen.
            updateDoctorPhoto(doctorId, imagePath);
        });
    }
    //endregion Dialogs

    //region API Call
    private void updateDoctorCity(String doctorId, String city, String doctorSpeciality) {
        // Without network the call is skipped and no message is shown.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            return;
        }
        // A new service is built for every call with the current auth token from AppUtils.
        ApiService apiService = ServiceGenerator.createService(ApiService.class, AppUtils.getAuthToken(getActivity()));
        Call<AddDoctorData> call = apiService.updateDoctorCity(doctorId, city, doctorSpeciality);
        call.enqueue(new Callback<AddDoctorData>() {
            @Override
            public void onFailure(Call<AddDoctorData> call, Throwable t) {
                // Hides this activity's own progress dialog, then shows a generic error message.
                showProgressDialog(false);
                t.printStackTrace();
                AppUtils.showMessage(getActivity(), getString(R.string.something_went_wrong));
            }

            @Override
            public void onResponse(Call<AddDoctorData> call, Response<AddDoctorData> response) {
                // Only a successful response with raw code 200 is inspected; other responses end
                // here with no further action.
                if (response.isSuccessful()) {
                    if (response.raw().code() == 200) {
                        AppLogger.log(logTag, "UPDATE DOCTOR RESPONSE-" + new Gson().toJson(response.body()));
                        // statuscode 8 logs the user out; statuscode 1 with non-null data stores
                        // and applies the record; any other status is dropped silently in this
                        // method.
                        if (response.body() != null && response.body().statuscode == 8) {
                            logout();
                        } else if (response.body() != null && response.body().statuscode == 1 && response.body().data != null) {
                            // The order is: store in preferences, mark the result OK so a caller
                            // that started this screen for a result sees a change, replace
                            // doctorData, then reload the photo from the returned record.
                            saveDoctorData(response.body().data);
                            setResult(RESULT_OK);
                            doctorData = response.body().data;
                            loadProfileImage();
                        }
                    }
                }
            }
        });
    }

    private void updateDoctorPhoto(final String doctorId, String imagePath) {
        // The request carries two multipart parts: the file under the field name "photo", with its
        // own file name, and the doctor id as a text part. Both are typed multipart/form-data.
        File file = new File(imagePath);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("photo", file.getName(), requestFile);
        RequestBody doctor_Id = RequestBody.create(MediaType.parse("multipart/form-data"), doctorId);
        // Shows the progress dialog managed by AppUtils; every callback below dismisses it before
        // doing anything else.
        AppUtils.showProgressDialog(getActivity(), false);

        ApiService apiService = ServiceGenerator.createService(ApiService.class, AppUtils.getAuthToken(getActivity()));
        Call<AddDoctorData> call = apiService.updateDoctor(doctor_Id, body);
        call.enqueue(new Callback<AddDoctorData>() {
            @Override
            public void onFailure(Call<AddDoctorData> call, Throwable t) {
                AppUtils.dismissProgressDialog();
                t.printStackTrace();
                // A network or conversion failure offers Continue or Retry with the same id and
                // path.
                showUploadFailedDialog(doctorId, imagePath);
            }

            @Override
            public void onResponse(Call<AddDoctorData> call, Response<AddDoctorData> response) {
                AppUtils.dismissProgressDialog();
                // Every other outcome, such as a non-2xx response, a code other than 200, a
                // missing body, or a statuscode other than 1 or 8, ends in the same Continue/Retry
                // dialog.
                if (response.isSuccessful()) {
                    if (response.raw().code() == 200) {
                        AppLogger.log(logTag, "UPDATE DOCTOR RESPONSE-" + new Gson().toJson(response.body()));
                        if (response.body() != null && response.body().statuscode == 8) {
                            // On statuscode 8 the server's msg, when present, is toasted before
                            // the logout.
                            if (response.body().msg != null)
                                AppUtils.showToast(getActivity(), response.body().msg);
                            logout();
                        } else if (response.body() != null && response.body().statuscode == 1 && response.body().data != null) {
                            // Same store-and-refresh order as in updateDoctorCity;
                            // loadProfileImage then loads the photo URL the server returned.
                            saveDoctorData(response.body().data);
                            setResult(RESULT_OK);
                            doctorData = response.body().data;
                            loadProfileImage();
                        } else {
                            showUploadFailedDialog(doctorId, imagePath);
                        }
                    } else {
                        showUploadFailedDialog(doctorId, imagePath);
                    }
                } else {
                    showUploadFailedDialog(doctorId, imagePath);
                }
            }
        });
    }
    //endregion API Call

    //region SharedPref
    // Replaces the stored entry with the same doctor_id, or appends the doctor if none matches
    private void saveDoctorData(DoctorData doctorData) {
        // A null or empty stored list starts a new list holding only this doctor. Otherwise every
        // entry with a matching doctor_id is overwritten, because the loop does not stop at the
        // first match. For a stored list with ids 5 and 7, saving id 7 replaces index 1, while
        // saving id 9 appends and leaves three entries.
        ArrayList<DoctorData> savedDoctors = loadSavedDoctors();
        if (savedDoctors == null || savedDoctors.size() <= 0) {
            ArrayList<DoctorData> doctorList = new ArrayList<>();
            doctorList.add(doctorData);
            // The whole list is written back as one Gson JSON string under the "doctorData" key;
            // loadSavedDoctors reads the same key.
            AppUtils.saveDigiSynString(getActivity(), "doctorData", new Gson().toJson(doctorList));
            return;
        }
        boolean isExist = false;
        for (int i = 0; i < savedDoctors.size(); i++) {
            if (savedDoctors.get(i).doctor_id == doctorData.doctor_id) {
                savedDoctors.set(i, doctorData);
                isExist = true;
            }
        }
        if (!isExist)
            savedDoctors.add(doctorData);
        AppUtils.saveDigiSynString(getActivity(), "doctorData", new Gson().toJson(savedDoctors));
    }
    //endregion SharedPref

    //region On Activity Result
    private void startCrop(Uri sourceUri) {
        // The crop output goes to the app cache directory under the source's display name as
        // FileUtils.getFileName gives it, so cropping another image with the same name writes to
        // the same path.
        File cacheDir = getCacheDir();
        String outputFileName = FileUtils.getFileName(getActivity(), sourceUri);
        Uri destinationUri = Uri.fromFile(new File(cacheDir, outputFileName));
        AppLogger.log(logTag, "cropImage sourceUri>>" + sourceUri);
        AppLogger.log(logTag, "cropImage destinationUri>>" + destinationUri);
        UCrop.Options options = new UCrop.Options();
        // The cropped image is saved at compression quality 80 out of 100.
        options.setCompressionQuality(80);
        options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        options.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        options.setActiveWidgetColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        float aspectRatioX = 1;
        float aspectRatioY = 1;
        // The 1:1 ratio locks the crop box to a square.
        options.withAspectRatio(aspectRatioX, aspectRatioY);
        int maxWidth = 1000;
        int maxHeight = 1000;
        // The result is scaled down to fit within 1000×1000; for example, a 2000×2000 square crop
        // comes out at 1000×1000.
        options.withMaxResultSize(maxWidth, maxHeight);

        // Started from this activity, so the result arrives in onActivityResult with
        // UCrop.REQUEST_CROP.
        UCrop.of(sourceUri, destinationUri).withOptions(options).start(ThemeSelectActivity.this);
    }
    //endregion On Activity Result

    //region Others
    private void dismissDialog() {
        // Dismisses the dialog if it is showing, cancels it and drops the reference, so a later
        // call does nothing. Any exception thrown while closing is only printed.
        try {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog.cancel();
                alertDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadProfileImage() {
        // With a photo URL, both the small spinner and the AppUtils dialog are shown, and Glide
        // decodes the image as a Bitmap using full disk caching. Glide delivers the target
        // callbacks on the main thread, so they update views directly.
        if (doctorData == null) return;
        if (!TextUtils.isEmpty(doctorData.photo)) {
            AppLogger.log(logTag, "photo : " + doctorData.photo);
            progress_bar_profile_image.setVisibility(View.VISIBLE);
            AppUtils.showProgressDialog(getActivity(), false);
            RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap();
            builder.load(doctorData.photo);
            builder.diskCacheStrategy(DiskCacheStrategy.ALL).into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    progress_bar_profile_image.setVisibility(View.GONE);
                    AppUtils.dismissProgressDialog();
                    // A failed load is reported as a no-internet toast; profileBitmap keeps its
                    // previous value.
                    AppUtils.showToast(getActivity(), getString(R.string.no_internet));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    // Called when Glide releases the bitmap, for example when the request is
                    // cleared along with this activity's lifecycle. The view falls back to the
                    // placeholder so it stops drawing a bitmap Glide may reuse.
                    progress_bar_profile_image.setVisibility(View.GONE);
                    AppUtils.dismissProgressDialog();
                    profile_image.setImageResource(R.drawable.profile_photo);
                }

                @Override
                public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                    progress_bar_profile_image.setVisibility(View.GONE);
                    AppUtils.dismissProgressDialog();
                    profile_image.setImageBitmap(bitmap);
                    // Setting profileBitmap is what unlocks the theme tiles in onViewClicked.
                    profileBitmap = bitmap;
                    // The cast assumes the application object is Globals; any failure is caught so
                    // the image stays on screen.
                    try {
                        ((Globals) getApplicationContext()).setProfileBitmap(profileBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            try {
                // Without a photo URL, the bitmap is taken from Globals, which another screen may
                // already have filled. When it is null the view keeps whatever it was showing.
                profileBitmap = ((Globals) getApplicationContext()).getProfileBitmap();
                if (profileBitmap != null) {
                    profile_image.setImageBitmap(profileBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ArrayList<DoctorData> loadSavedDoctors() {
        // Returns null, not an empty list, when nothing is stored; saveDoctorData handles both
        // null and empty.
        if (TextUtils.isEmpty(AppUtils.getDigiSynString(getActivity(), "doctorData"))) {
            return null;
        }
        String doctorsString = AppUtils.getDigiSynString(getActivity(), "doctorData");
        // The TypeToken keeps the List element type at runtime, so Gson builds DoctorData objects
        // rather than maps.
        Type type = new TypeToken<List<DoctorData>>() {
        }.getType();
        return new Gson().fromJson(doctorsString, type);
    }

    private void logout() {
        // Clears the saved login data and the isLogin flag before opening the login screen.
        AppUtils.saveLoginData(getActivity(), null);
        AppUtils.saveDigiSynBoolean(getActivity(), "isLogin", false);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the current task, so back from the login
        // screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private File createImageFile(String fileName) {
        // Makes sure the app folder exists under external storage, then a subfolder named fileName
        // inside it. Callers pass doctor name plus id, so for name "Alpha" and id 12 the subfolder
        // is "Alpha12".
        File folder = new File(Environment.getExternalStorageDirectory(), "/" + "DigiSYN");
        String folderName = Environment.getExternalStorageDirectory() + "/" + "DigiSYN" + File.separator + fileName;
        File rootFolder = null;
        if (folder.exists()) {
            rootFolder = new File(folderName);
            if (rootFolder.exists()) {
                AppLogger.log(logTag, "Directory already exist");
            } else {
                // The result of mkdir is only logged, so the returned path can point into a
                // subfolder that does not exist.
                boolean rootSuccess = rootFolder.mkdir();
                AppLogger.log(logTag, "Directory created:" + rootSuccess);
            }
        } else {
            // When the app folder is missing it is created, and the subfolder is made only if that
            // succeeded; otherwise rootFolder stays null and null is returned.
            boolean folderSuccess = folder.mkdir();
            AppLogger.log(logTag, "Directory created:" + folderSuccess);
            if (folder.exists()) {
                rootFolder = new File(folderName);
                if (rootFolder.exists()) {
                    AppLogger.log(logTag, "Directory already exist");
                } else {
                    boolean rootSuccess = rootFolder.mkdir();
                    AppLogger.log(logTag, "Directory created:" + rootSuccess);
                }
            }
        }

        Date date = new Date();
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault());
        // Second resolution: two calls within the same second produce the same file name.
        String timeStamp = timeStampFormat.format(date.getTime());

        File imageFile = null;
        if (rootFolder != null) {
            // Only a path is built, as Record_<yyyyMMdd_HHmmss>.jpg inside the subfolder; nothing
            // is created on disk here.
            imageFile = new File(rootFolder.getPath()
                    + File.separator
                    + "Record_"
                    + timeStamp
                    + ".jpg");
        }
        return imageFile;
    }

    private boolean isUploadServiceRunning() {
        // Looks through the running services for one upload service class. The
        // "is_server_upload_video" preference picks which class counts:
        // ForegroundVideoUploadService when true, ForegroundVimeoVideoUploadService otherwise.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppUtils.getDigiSynBoolean(getApplicationContext(), "is_server_upload_video")) {
                if (ForegroundVideoUploadService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            } else {
                if (ForegroundVimeoVideoUploadService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }

        }
        // Also reached when the service list is empty.
        return false;
    }
    //endregion Others

    //region Permissions
    public void openCamera() {
        // Each action asks with its own request code, so onRequestPermissionsResult can reopen the
        // camera or gallery once access is granted.
        if (hasStoragePermissions()) {
            launchCamera();
        } else {
            requestStoragePermission(RequestCodes.CAMERA_PERMISSION_REQUEST);
        }
    }

    public void openGallery() {
        if (hasStoragePermissions()) {
            pickImageFromGallery();
        } else {
            requestStoragePermission(RequestCodes.GALLERY_PERMISSION_REQUEST);
        }
    }

    public void requestStoragePermission(int pRequestCode) {
        // "firstTimePermission" defaults to true and is cleared the first time both permissions
        // are requested together.
        boolean firstTime = AppUtils.getPackageBoolean(getActivity(), "firstTimePermission", true);
        // When a rationale is due for write access, only write is requested; the next branch does
        // the same for read.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pRequestCode);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, pRequestCode);
        } else if (firstTime) {
            AppUtils.savePackageBoolean(getActivity(), "firstTimePermission", false);
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, pRequestCode);
        } else {
            showConfirmDialog(getString(R.string.permission_alert),
                    getString(R.string.apply_permission_setting),
                    getString(R.string.goto_setting),
                    (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, RequestCodes.APP_SETTINGS_REQUEST);
                    },
                    getString(R.string.no),
                    (dialog, which) -> dialog.dismiss());
        }
    }

    public String saveBitmapToFile(Bitmap bitmap) {
        // The bitmap is compressed in memory to JPEG at quality 90 before any file exists.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        try {
            // The copy goes into the same per-doctor folder that createImageFile uses for camera
            // shots.
            File f = createImageFile(doctorData.name + doctorData.doctor_id);
            if (f == null) {
                // An empty string, never null, signals failure here; the gallery path in
                // onActivityResult checks for it.
                return "";
            }
            // try-with-resources closes the stream even when the write throws; the IOException is
            // then caught below and "" is returned.
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }
            if (f != null) {
                // The media scan makes the saved copy visible to other apps; the path is returned
                // without waiting for the scan.
                MediaScannerConnection.scanFile(this, new String[]{f.getPath()},
                        new String[]{"image/jpeg"}, null);
                AppLogger.log(logTag, "File Saved::--->" + f.getAbsolutePath());
            }
            if (f != null) {
                return f.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void launchCamera() {
        try {
            // The camera app is asked to write the full-size photo into imageFile through
            // EXTRA_OUTPUT instead of returning a thumbnail.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            // If createImageFile returns null, building the URI below throws, and the catch shows
            // the generic error.
            imageFile = createImageFile(doctorData.name + doctorData.doctor_id);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppLogger.log(logTag, "SDK >= N 24");
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        getPackageName() + ".provider",
                        imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            } else {
                AppLogger.log(logTag, "SDK: " + Build.VERSION.SDK_INT);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            }
            // Request code 222 is the one onActivityResult treats as a camera result.
            startActivityForResult(intent, 222);
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showMessage(getActivity(), getString(R.string.something_went_wrong));
        }
    }

    public void pickImageFromGallery() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivityForResult(intent, 333);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void processCapturedImage() {
        // A missing or null imageFile, for example after the camera was closed without saving,
        // ends with the no-images message.
        if (imageFile == null || !imageFile.exists()) {
            showProgressDialog(false);
            AppUtils.showMessage(getActivity(), getString(R.string.msg_no_images_found));
            return;
        }
        AppLogger.log(logTag, "image_path::" + imageFile.getAbsolutePath());
        // A path that exists but is a directory does nothing at all.
        if (imageFile.isFile()) {
            showProgressDialog(true);
            // The scan completion callback runs on a worker thread, which is why the crop is
            // started through runOnUiThread below.
            MediaScannerConnection.scanFile(getActivity(), new String[]{imageFile.getAbsolutePath()},
                    null, (path, uri) -> {
                        try {
                            // When the scanner returns no URI, the crop uses the FileProvider URI
                            // on API 24 and above and a file URI below that.
                            if (uri == null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(getActivity(),
                                            getPackageName() + ".provider",
                                            imageFile);
                                } else {
                                    uri = Uri.fromFile(imageFile);
                                }
                            }
                            AppLogger.log(logTag, "Start_Crop_Image imagePath:" + path);
                            AppLogger.log(logTag, "Start_Crop_Image imageUri:" + uri);
                            Uri finalUri = uri;
                            runOnUiThread(() -> {
                                try {
                                    // The progress dialog shown before the scan is hidden before
                                    // uCrop opens.
                                    showProgressDialog(false);
                                    startCrop(finalUri);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            showProgressDialog(false);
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
        // getSerializable returns null when the key is absent, and processCapturedImage then
        // treats the image as missing.
        imageFile = (File) savedInstanceState.getSerializable("imageFile");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera result. Some camera apps also return a data URI; when it resolves to a path, that
        // path replaces imageFile before processing. A cancelled capture is ignored.
        if (requestCode == 222) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri fileUriTemp = data.getData();
                    AppLogger.log(logTag, "fileUri Temp : " + fileUriTemp.getPath());

                    String path = FileUtils.getPath(getActivity(), fileUriTemp);
                    if (path != null && path.length() != 0) {
                        // When the path cannot be resolved, imageFile stays the file handed to the
                        // camera.
                        imageFile = new File(path);
                        AppLogger.log(logTag, "fileUri : " + imageFile.getAbsolutePath());
                    }
                    processCapturedImage();
                } else {
                    // No data URI is the usual case with EXTRA_OUTPUT: the photo is already in
                    // imageFile, so it goes straight to the crop without a media scan.
                    Uri fileUriTemp;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        fileUriTemp = FileProvider.getUriForFile(getActivity(),
                                getPackageName() + ".provider",
                                imageFile);
                    } else {
                        fileUriTemp = Uri.fromFile(imageFile);
                    }
                    startCrop(fileUriTemp);
                }
            }
        } else if (requestCode == 333) {
            // Gallery result. A URI that resolves to a file path is used directly; otherwise the
            // image is decoded from the content stream and saved as a local copy first, because
            // the crop and the upload both work on a file path.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri fileUriTemp = data.getData();
                    AppLogger.log(logTag, "fileUri Temp : " + fileUriTemp.getPath());

                    String path = FileUtils.getPath(getActivity(), fileUriTemp);
                    if (path == null || path.length() == 0) {
                        try (InputStream stream = getContentResolver().openInputStream(fileUriTemp)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            if (bitmap != null) {
                                String filePath = saveBitmapToFile(bitmap);
                                // An empty path from saveBitmapToFile means the copy could not be
                                // written.
                                if (filePath == null || filePath.length() == 0) {
                                    AppUtils.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                                } else {
                                    imageFile = new File(filePath);
                                    AppLogger.log(logTag, "fileUri : " + imageFile.getAbsolutePath());
                                    processCapturedImage();
                                }
                            } else {
                                // Reached when the stream cannot be decoded as an image.
                                AppUtils.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            AppUtils.showMessage(getActivity(), getString(R.string.msg_no_images_found));
                        }
                    } else {
                        imageFile = new File(path);
                        AppLogger.log(logTag, "fileUri : " + imageFile.getAbsolutePath());
                        processCapturedImage();
                    }
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // Crop result; any other result code, or a missing output URI, is ignored.
            if (resultCode == RESULT_OK && data != null && UCrop.getOutput(data) != null) {
                try {
                    // This file path, not the URI, is what the upload reads.
                    final String saveImagePath = Objects.requireNonNull(UCrop.getOutput(data)).getPath();
                    progress_bar_profile_image.setVisibility(View.VISIBLE);
                    RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap();
                    builder.load(UCrop.getOutput(data));
                    // Both caches are skipped because crops of same-named images reuse one cache
                    // path, so a cached copy could show an earlier crop.
                    builder.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            progress_bar_profile_image.setVisibility(View.GONE);
                            profile_image.setImageResource(R.drawable.profile_photo);
                        }

                        @Override
                        public void onResourceReady(final Bitmap bitmap,
                                      Transition<? super Bitmap> transition) {
                            progress_bar_profile_image.setVisibility(View.GONE);
                            profile_image.setImageBitmap(bitmap);
                            profileBitmap = bitmap;
                            // The cropped image is already on screen at this point; it is uploaded
                            // when there is network, and otherwise the Continue/Retry dialog
                            // appears straight away.
                            if (AppUtils.isNetworkAvailable(getActivity())) {
                                updateDoctorPhoto(String.valueOf(doctorData.doctor_id), saveImagePath);
                            } else {
                                showUploadFailedDialog(String.valueOf(doctorData.doctor_id), saveImagePath);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the current permission state rather than grantResults. A grant reopens the camera
        // or gallery by request code; a grant for STORAGE_PERMISSION_REQUEST does nothing further,
        // so the user taps the tile again.
        if (hasStoragePermissions()) {
            if (requestCode == RequestCodes.GALLERY_PERMISSION_REQUEST) {
                openGallery();
            } else if (requestCode == RequestCodes.CAMERA_PERMISSION_REQUEST) {
                openCamera();
            }
        } else {
            // Denials are handled only for the camera and gallery codes.
            if (requestCode == RequestCodes.GALLERY_PERMISSION_REQUEST || requestCode == RequestCodes.CAMERA_PERMISSION_REQUEST) {
                HashMap<String, Integer> denied = new HashMap<>();
                int permissionCount = 0;
                // Collects each permission whose result is PERMISSION_DENIED, keyed by name.
                for (int j = 0; j < grantResults.length; j++) {
                    if (grantResults[j] == PackageManager.PERMISSION_DENIED) {
                        denied.put(permissions[j], grantResults[j]);
                        permissionCount++;
                    }
                }
                if (permissionCount > 0) {
                    for (Map.Entry<String, Integer> entry : denied.entrySet()) {
                        String permName = entry.getKey();
                        // A permission that still has a rationale gets an offer to ask again, and
                        // the loop goes on; the first one without a rationale shows the settings
                        // dialog and ends the loop through the break.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permName)) {
                            showConfirmDialog(getString(R.string.permission_alert),
                                    getString(R.string.app_needs_permission),
                                    getString(R.string.yes_grant_permission),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        requestStoragePermission(requestCode);
                                    },
                                    getString(R.string.no),
                                    (dialog, which) -> dialog.dismiss());
                        } else {
                            showConfirmDialog(getString(R.string.permission_alert),
                                    getString(R.string.apply_permission_setting),
                                    getString(R.string.goto_setting),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, RequestCodes.APP_SETTINGS_REQUEST);
                                    },
                                    getString(R.string.no),
                                    (dialog, which) -> dialog.dismiss());
                            break;
                        }
                    }
                }
            }
        }
    }

    @OnClick({R.id.view_theme_awareness, R.id.view_theme_happy_anniversary, R.id.view_theme_happy_birthday,
            R.id.view_theme_doctor_day, R.id.view_theme_telista_sahayak, R.id.view_theme_world_heart_day,
            R.id.view_share, R.id.profile_image, R.id.btn_camera, R.id.iv_back})
    public void onViewClicked(View view) {
        // Back is handled before the permission check, so it works without storage access.
        if (view.getId() == R.id.iv_back) {
            onBackPressed();
            return;
        }
        // Any other tap first needs both storage permissions; when they are missing, the request
        // is sent and this tap is not acted on.
        if (!hasStoragePermissions()) {
            requestStoragePermission(RequestCodes.STORAGE_PERMISSION_REQUEST);
        } else {
            if (hasStoragePermissions()) {
                boolean initialFolder = AppUtils.getPackageBoolean(getActivity(), "initialFolder", true);
                // On first use, clear the files left in the hidden .DigiSYN folder
                if (initialFolder) {
                    try {
                        String uploadFolderPath = Environment.getExternalStorageDirectory() + "/" + ".DigiSYN";
                        File uploadFolder = new File(uploadFolderPath);
                        AppLogger.log(logTag, "initialFolder:" + uploadFolder.getAbsolutePath());

                        boolean pareantSuccess;
                        // The parent is the external storage root; it is created only when
                        // missing.
                        if (!uploadFolder.getParentFile().exists()) {
                            pareantSuccess = uploadFolder.getParentFile().mkdirs();
                            AppLogger.log(logTag, "initialFolder.getParentFile().mkdirs():" + pareantSuccess);
                        }
                        if (uploadFolder.exists() && uploadFolder.isDirectory()) {
                            // If list() returns null, the exception lands in the catch below.
                            for (final String fileName : uploadFolder.list()) {
                                File childFile = new File(uploadFolder, fileName);
                                // Only plain files directly inside the folder are deleted;
                                // subfolders and their contents stay.
                                if (!childFile.isDirectory()) {
                                    pareantSuccess = childFile.delete();
                                    AppLogger.log(logTag, "childFile.delete():" + pareantSuccess);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The flag is cleared even when the cleanup threw, so the cleanup runs at most
                    // once while the stored flag stays false.
                    AppUtils.savePackageBoolean(getActivity(), "initialFolder", false);
                }
            }

            // Tapping the profile picture or the camera button opens the photo picker.
            if (view.getId() == R.id.profile_image || view.getId() == R.id.btn_camera) {
                showPhotoPickerDialog();
            } else {
                // Each theme tile and the share view need a photo first; without one, OK goes to
                // the picker.
                if (profileBitmap == null) {
                    showConfirmDialog(getString(R.string.image_alert),
                            getString(R.string.select_doctor_image),
                            getString(R.string.btn_ok),
                            (dialog, which) -> {
                                dialog.dismiss();
                                showPhotoPickerDialog();
                            },
                            getString(R.string.btn_cancel),
                            (dialog, which) -> dialog.dismiss());
                } else {
                    // The current bitmap is stored in Globals before navigating, so the next
                    // screen can read it.
                    try {
                        ((Globals) getApplicationContext()).setProfileBitmap(profileBitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    switch (view.getId()) {
                        case R.id.view_theme_world_heart_day:
                            // This tile opens DoctorDetailsActivity only when no upload service is
                            // running; otherwise a wait message with a no-op button is shown.
                            if (!isUploadServiceRunning()) {
                                Intent intent = new Intent(getActivity(), DoctorDetailsActivity.class);
                                intent.putExtra("doctorData", doctorData);
                                startActivity(intent);
                            } else {
                                AppUtils.showSingleButtonDialog(getActivity(),
                                        getString(R.string.upload_videos),
                                        getString(R.string.please_wait_uploading_video_in_progress),
                                        getString(R.string.btn_cancel),
                                        () -> {
                                        });
                            }
                            break;

                        case R.id.view_share:
                            Intent intent = new Intent(getActivity(), MergedVideoListActivity.class);
                            intent.putExtra("doctorData", doctorData);
                            startActivity(intent);
                            break;

                        case R.id.view_theme_doctor_day:
                            intent = new Intent(getActivity(), MrImageActivity.class);
                            intent.putExtra("doctorData", doctorData);
                            startActivity(intent);
                            break;

                        case R.id.view_theme_telista_sahayak:
                            // If city or speciality is missing, the info dialog is shown first,
                            // and its OK button opens this same screen.
                            if (TextUtils.isEmpty(doctorData.city) || TextUtils.isEmpty(doctorData.speciality)) {
                                showDoctorInfoDialog(2);
                            } else {
                                intent = new Intent(getActivity(), TelistaSahayakFrameActivity.class);
                                intent.putExtra("doctorData", doctorData);
                                startActivity(intent);
                            }
                            break;
                        case R.id.view_theme_happy_anniversary:
                            intent = new Intent(getActivity(), HappyAnniversaryFrameActivity.class);
                            intent.putExtra("doctorData", doctorData);
                            startActivity(intent);
                            break;
                        case R.id.view_theme_happy_birthday:
                            intent = new Intent(getActivity(), HappyBirthdayFrameActivity.class);
                            intent.putExtra("doctorData", doctorData);
                            startActivity(intent);
                            break;
                    }
                }
            }
        }
    }

    public boolean hasStoragePermissions() {
        // Below API 23 these permissions are granted at install time, so the method returns true;
        // from API 23 on, both read and write must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            return writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
    //endregion Permissions
}
