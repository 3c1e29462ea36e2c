/*
 * Lets the user fill in or correct one doctor's details, received as a serializable "doctorData"
 * extra, and sends them to the server to add or update that doctor. Typing a well-formed pin code
 * triggers a debounced lookup that fills the city from the server's first match. On Next the form
 * is validated, copied into doctorData and confirmed in a dialog, and then submitDoctorDetails
 * posts it. A successful reply is merged into the locally stored doctor list and
 * VideoUploadActivity opens with it. Both network calls share one AsyncHttpClient field, so
 * starting either one cancels any request still running on it.
 */
package com.zenrario.videojoiner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.constants.ApiUrls;
import app.api.constants.ParamKeys;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.model.AddDoctorData;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.PinCodeDataList;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.RequestCodes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DoctorDetailsActivity extends AppCompatActivity {

    private String tag = DoctorDetailsActivity.class.getSimpleName();
    private DoctorData doctorData;
    private EditText nameInput;
    private EditText specialityInput;
    private EditText contactInput;
    private EditText clinicInput;
    private EditText addressInput;
    private EditText cityInput;
    /**
     * Created while the activity is constructed, so its posted runnables run on the main thread,
     * where touching the EditText views is allowed.
     */
    public Handler handler = new Handler();
    private EditText pinCodeInput;
    /**
     * Replaced on every request; the previous client is cancelled first, so at most one pin-code
     * lookup or submit is in flight.
     */
    private AsyncHttpClient httpClient;

    /**
     * Passes an OK result from the upload screen back to whoever opened this one and closes, so
     * the caller sees the flow as completed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.VIDEO_UPLOAD_REQUEST && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_details);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(tag, "doctorDataIntent-" + new Gson().toJson(doctorData));
        }

        // Everything below assumes doctorData is non-null, so the screen closes straight away
        // without it. A doctor without a name stays: the name is entered below.
        if (doctorData == null) {
            finish();
            return;
        }

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(clickListener);
        iv_back.setVisibility(View.VISIBLE);
        Button btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(clickListener);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.str_enter_doctor_details));

        nameInput = findViewById(R.id.et_doctor_name);
        specialityInput = findViewById(R.id.et_speciality);
        contactInput = findViewById(R.id.et_contact_no);
        clinicInput = findViewById(R.id.et_clinic_name);
        addressInput = findViewById(R.id.et_clinic_address);
        cityInput = findViewById(R.id.et_city);
        pinCodeInput = findViewById(R.id.et_pin_code);

        // Only non-empty values are prefilled, so the layout's hints stay visible for missing
        // fields.
        if (!TextUtils.isEmpty(doctorData.name)){
            nameInput.setText(doctorData.name);
        }
        if (!TextUtils.isEmpty(doctorData.speciality)){
            specialityInput.setText(doctorData.speciality);
        }
        if (!TextUtils.isEmpty(doctorData.mobile)) {
            contactInput.setText(doctorData.mobile);
        }
        if (!TextUtils.isEmpty(doctorData.hospital)) {
            clinicInput.setText(doctorData.hospital);
        }
        if (!TextUtils.isEmpty(doctorData.address)){
            addressInput.setText(doctorData.address);
        }
        if (!TextUtils.isEmpty(doctorData.city)){
            cityInput.setText(doctorData.city);
        }
        if (!TextUtils.isEmpty(doctorData.pincode)){
            pinCodeInput.setText(doctorData.pincode);
        }

        // Debounced city lookup once a valid pin code has been typed
        pinCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit cancels a lookup already queued, even when the new text is not a valid
                // pin code, so a stale code is never looked up.
                handler.removeCallbacks(pinCodeCheckRunnable);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a complete six-digit code schedules a lookup, 100 ms later; a new keystroke
                // within that window cancels it through onTextChanged.
                if (isValidPinCode(s.toString())) {
                    handler.removeCallbacks(pinCodeCheckRunnable);
                    handler.postDelayed(pinCodeCheckRunnable,100);
                }
            }
        });
    }

    /**
     * Reads the field when it runs rather than when it was posted, so the lookup always uses the
     * latest text.
     */
    Runnable pinCodeCheckRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(pinCodeCheckRunnable);
            checkPinCodeDetails(pinCodeInput.getText().toString().trim());
        }
    };

    /**
     * One listener serves both the back icon and the Next button and tells them apart by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.iv_back) {
                onBackPressed();
            } else if (id == R.id.btn_next) {
                if (validateInputs()) {
                    // The trimmed form values overwrite doctorData before the confirmation dialog,
                    // so it already holds the edits even if the user picks Edit; clicking Next
                    // again overwrites them once more.
                    doctorData.name = nameInput.getText().toString().trim();
                    doctorData.speciality = specialityInput.getText().toString().trim();
                    doctorData.mobile = contactInput.getText().toString().trim();
                    doctorData.hospital = clinicInput.getText().toString().trim();
                    doctorData.address = addressInput.getText().toString().trim();
                    doctorData.city = cityInput.getText().toString().trim();
                    doctorData.pincode = pinCodeInput.getText().toString().trim();
                    // Approve starts the network submit; the Edit choice runs an empty action and
                    // leaves the form as it is.
                    AppUtils.showTwoButtonDialog(getActivity(), getString(R.string.title_enter_dr_details), getString(R.string.msg_verify_pincode_city_name), getString(R.string.str_i_approve), getString(R.string.str_edit),
                            () -> submitDoctorDetails(),
                            () -> {});
                }
            }
        }
    };

    /**
     * Checks fields in a fixed order and shows a toast for the first one that fails only. Contact
     * number and city are not required. The pin code must also match isValidPinCode, and the same
     * message is used for an empty or a malformed code.
     */
    private boolean validateInputs() {
        if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            AppUtils.showToast(getActivity(), getString(R.string.msg_enter_doctor_name));
            return false;
        } else if (TextUtils.isEmpty(specialityInput.getText().toString().trim())) {
            AppUtils.showToast(getActivity(), getString(R.string.msg_enter_doctor_speciality));
            return false;
        } else if (TextUtils.isEmpty(clinicInput.getText().toString().trim())) {
            AppUtils.showToast(getActivity(), getString(R.string.msg_enter_clinic_name));
            return false;
        } else if (TextUtils.isEmpty(addressInput.getText().toString().trim())) {
            AppUtils.showToast(getActivity(), getString(R.string.msg_enter_clinic_address));
            return false;
        } else if (TextUtils.isEmpty(pinCodeInput.getText().toString().trim())) {
            AppUtils.showToast(getActivity(), getString(R.string.msg_enter_pin_code));
            return false;
        } else if (!isValidPinCode(pinCodeInput.getText().toString().trim())) {
            AppUtils.showToast(getActivity(), getString(R.string.msg_enter_pin_code));
            return false;
        }
        return true;
    }

    /**
     * Sends only the non-empty fields of doctorData as form parameters. The add path is used when
     * doctor_id is 0 and the update path otherwise, with the id added as a parameter. This method
     * also serves the Retry button of the error dialog.
     */
    private void submitDoctorDetails() {
        ParamKeys paramKeys = new ParamKeys();
        RequestParams params = new RequestParams();

        if (!TextUtils.isEmpty(doctorData.name)) {
            String drName = doctorData.name;
            // Strip a typed "dr." prefix so the formatted name does not repeat it
            if (doctorData.name.toLowerCase().startsWith("dr.")){
                // Example: "dr. abc" lower-cases to start with "dr.", so substring(3) gives "
                // abc", which trims to "abc" before formatting; a name without the prefix is
                // formatted as typed.
                drName = drName.substring(3).trim();
                drName = String.format(getString(R.string.str_dr_name), drName);
            } else {
                drName = String.format(getString(R.string.str_dr_name), drName);
            }
            params.put(paramKeys.getNameKey(), drName);
        }
        if (!TextUtils.isEmpty(doctorData.speciality)) {
            params.put(paramKeys.getSpecialityKey(), doctorData.speciality);
        }

        if (!TextUtils.isEmpty(doctorData.mobile)) {
            params.put(paramKeys.getMobileKey(), doctorData.mobile);
        }

        if (!TextUtils.isEmpty(doctorData.hospital)) {
            params.put(paramKeys.getHospitalKey(), doctorData.hospital);
        }

        if (!TextUtils.isEmpty(doctorData.address)) {
            params.put(paramKeys.getAddressKey(), doctorData.address);
        }

        if (!TextUtils.isEmpty(doctorData.city)) {
            params.put(paramKeys.getCityKey(), doctorData.city);
        }

        if (!TextUtils.isEmpty(doctorData.pincode)) {
            params.put(paramKeys.getPinCodeKey(), doctorData.pincode);
        }

        // New doctors are added, existing ones (with an id) are updated
        String url;
        if (doctorData.doctor_id == 0) {
            url = ApiUrls.getBaseUrl() + ApiUrls.getAddDoctorPath();
        } else {
            params.put(paramKeys.getDoctorIdKey(), doctorData.doctor_id);
            url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateDoctorPath();
        }

        AppLogger.log(tag, "addUpdateDoctorDetails url:" + url);
        AppLogger.log(tag, "addUpdateDoctorDetails params:" + params.toString());

        // Cancelling with mayInterrupt true stops a pin-code lookup or an earlier submit that is
        // still running, so its callbacks cannot fire after this request starts.
        if (this.httpClient != null) {
            this.httpClient.cancelRequests(getActivity(), true);
        }

        // false leaves the no-response fix of loopj off, and 80 and 443 are the HTTP and HTTPS
        // ports.
        this.httpClient = new AsyncHttpClient(false, 80, 443);
        AppUtils.configureHttpClient(getActivity(), this.httpClient);
        this.httpClient.post(getActivity(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                AppUtils.showProgressDialog(getActivity(), false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                AppUtils.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = null;
                try {
                    // If decoding fails, responseString stays null and the error dialog is shown
                    // below.
                    responseString = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(tag, "addUpdateDoctorDetails response:" + responseString);
                    Type type = new TypeToken<AddDoctorData>() {
                    }.getType();
                    AddDoctorData addDoctorData = new Gson().fromJson(responseString, type);
                    // Status 8 shows the server's message, if any, and sends the user back to
                    // login with the saved session cleared.
                    if (addDoctorData != null && addDoctorData.statuscode == 8) {
                        if (addDoctorData.msg != null) {
                            AppUtils.showToast(getActivity(), addDoctorData.msg);
                        }
                        logoutAndOpenLogin();
                    } else if (addDoctorData != null && addDoctorData.statuscode == 1 && addDoctorData.data != null) {
                        saveDoctorToPref(addDoctorData.data);
                        AppLogger.log(tag, "addUpdateDoctorDetails addDoctorToPref doctorData-" + new Gson().toJson(addDoctorData.data));

                        Intent intent = new Intent(getActivity(), VideoUploadActivity.class);
                        intent.putExtra("doctorData", addDoctorData.data);
                        startActivityForResult(intent, RequestCodes.VIDEO_UPLOAD_REQUEST);
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (addDoctorData != null && addDoctorData.statuscode == 4) {
                        if (addDoctorData.msg != null) {
                            AppUtils.showToast(getActivity(), addDoctorData.msg);
                        }
                    } else {
                        showSaveErrorDialog();
                    }
                } else {
                    showSaveErrorDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(tag, "error:" + error.getMessage());
                AppUtils.dismissProgressDialog();
                showSaveErrorDialog();
            }
        });
    }

    /**
     * Accepts exactly six digits with a non-zero first digit: "560001" passes, while "056001" and
     * "56001" fail. The pattern is compiled again on every call.
     */
    public boolean isValidPinCode(String edt) {
        Pattern p = Pattern.compile("^[1-9][0-9]{5}$");
        Matcher m = p.matcher(edt);
        return m.matches();
    }

    /**
     * Upserts by doctor_id into the stored JSON list. Every entry with a matching id is replaced,
     * since the loop does not stop at the first match, and the doctor is appended only if none
     * matched. For example, stored ids [3, 7] with id 7 keep two entries, and with id 9 they
     * become [3, 7, 9].
     */
    private void saveDoctorToPref(DoctorData doctorData) {
        ArrayList<DoctorData> doctorDataList = loadSavedDoctors();
        if (doctorDataList.size() > 0) {
            boolean isFound = false;
            for (int i = 0; i < doctorDataList.size(); i++) {
                if (doctorDataList.get(i).doctor_id == doctorData.doctor_id) {
                    doctorDataList.set(i, doctorData);
                    isFound = true;
                }
            }
            if (!isFound) {
                doctorDataList.add(doctorData);
            }
            // The whole list is written back as one JSON string under the "doctorData" key that
            // loadSavedDoctors reads.
            AppUtils.saveDigiSynString(getActivity(), "doctorData", new Gson().toJson(doctorDataList));
        } else {
            ArrayList<DoctorData> doctorDataArrayList = new ArrayList<>();
            doctorDataArrayList.add(doctorData);
            AppUtils.saveDigiSynString(getActivity(), "doctorData", new Gson().toJson(doctorDataArrayList));
        }
    }

    /**
     * Shown after a failed or unrecognised submit. Continue moves on to the upload screen with the
     * local doctorData, which has not been saved to the server or to the stored list, while Retry
     * runs the same submit again.
     */
    private void showSaveErrorDialog() {
        AppUtils.showTwoButtonDialog(getActivity(), getString(R.string.title_video_count_update_fail),
                getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry),
                () -> {
                    // The analytics event is sent only when debug logging is off, and any
                    // exception from it is caught so the navigation below still happens.
                    try {
                        if (!AppLogger.DEBUG_ENABLED) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

                            Bundle bundle = new Bundle();
                            // ITEM_ID carries the doctor id, which is 0 for a doctor not yet
                            // added, and CONTENT_TYPE carries the user id from AppUtils.
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SpecialitySelection" + getString(R.string.str_continue));
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(AppUtils.getUid(getActivity())));
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AppLogger.log(tag, "addDoctorToPref doctorData-" + new Gson().toJson(doctorData));
                    // Opens the upload screen for a result so that its OK can be passed back
                    // through onActivityResult.
                    Intent intent = new Intent(getActivity(), VideoUploadActivity.class);
                    intent.putExtra("doctorData", doctorData);
                    startActivityForResult(intent, RequestCodes.VIDEO_UPLOAD_REQUEST);
                    setResult(Activity.RESULT_OK);
                    finish();
                },
                () -> {
                    try {
                        if (!AppLogger.DEBUG_ENABLED) {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SpecialitySelection" + getString(R.string.str_retry));
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(AppUtils.getUid(getActivity())));
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Retry reposts from the current doctorData, so values copied from the form on
                    // Next are sent again.
                    submitDoctorDetails();
                }
        );
    }

    /**
     * Called from pinCodeCheckRunnable with a code that already passed isValidPinCode, so the
     * parameter is normally present.
     */
    private void checkPinCodeDetails(String pinCode) {
        ParamKeys paramKeys = new ParamKeys();
        RequestParams params = new RequestParams();

        if (!TextUtils.isEmpty(pinCode)) {
            params.put(paramKeys.getPinCodeKey(), pinCode);
        }

        String url = ApiUrls.getBaseUrl() + ApiUrls.getCheckPinCodePath();

        AppLogger.log(tag, "checkPinCodeDetails url:" + url);
        AppLogger.log(tag, "checkPinCodeDetails params:" + params.toString());

        // Sharing httpClient means a lookup started while a submit is pending cancels that submit.
        if (this.httpClient != null) {
            this.httpClient.cancelRequests(getActivity(), true);
        }

        this.httpClient = new AsyncHttpClient(false, 80, 443);
        AppUtils.configureHttpClient(getActivity(), this.httpClient);
        this.httpClient.post(getActivity(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                AppUtils.showProgressDialog(getActivity(), false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                AppUtils.dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = null;
                try {
                    responseString = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(tag, "checkPinCodeDetails response:" + responseString);
                    Type type = new TypeToken<PinCodeDataList>() {
                    }.getType();
                    PinCodeDataList pinCodeDataList = new Gson().fromJson(responseString, type);
                    if (pinCodeDataList != null && pinCodeDataList.statuscode == 8) {
                        if (pinCodeDataList.msg != null) {
                            AppUtils.showToast(getActivity(), pinCodeDataList.msg);
                        }
                        logoutAndOpenLogin();
                    } else if (pinCodeDataList != null && pinCodeDataList.statuscode == 1 && pinCodeDataList.pinCodeDataArrayList != null) {
                        if (pinCodeDataList.pinCodeDataArrayList.size() > 0) {
                            if (!TextUtils.isEmpty(pinCodeDataList.pinCodeDataArrayList.get(0).city)) {
                                cityInput.setText(pinCodeDataList.pinCodeDataArrayList.get(0).city);
                            }
                        } else {
                            // An empty list is treated like an invalid code and reuses the
                            // pin-code prompt.
                            AppUtils.showToast(getActivity(), getString(R.string.msg_enter_pin_code));
                        }
                    } else if (pinCodeDataList != null && pinCodeDataList.statuscode == 4) {
                        if (pinCodeDataList.msg != null) {
                            AppUtils.showToast(getActivity(), pinCodeDataList.msg);
                        }
                    } else {
                        // Unlike a failed submit, a failed lookup shows only a toast and leaves
                        // the form usable, with the city entered by hand.
                        AppUtils.showToast(getActivity(), getString(R.string.msg_connection_not_available));
                    }

                } else {
                    AppUtils.showToast(getActivity(), getString(R.string.msg_connection_not_available));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(tag, "error:" + error.getMessage());
                AppUtils.dismissProgressDialog();
                AppUtils.showToast(getActivity(), getString(R.string.msg_connection_not_available));
            }
        });
    }

    /**
     * Always returns a non-null, mutable list: it is empty when nothing is stored, or when the
     * stored JSON parses to null or to no entries.
     */
    private ArrayList<DoctorData> loadSavedDoctors() {
        ArrayList<DoctorData> doctorDataList = new ArrayList<>();
        String doctorDataStr = AppUtils.getDigiSynString(getActivity(), "doctorData");
        AppLogger.log(tag, "doctorData-" + doctorDataStr);
        if (TextUtils.isEmpty(doctorDataStr)) {
            return doctorDataList;
        }
        Type type = new TypeToken<List<DoctorData>>() {
        }.getType();
        doctorDataList = new Gson().fromJson(doctorDataStr, type);
        if (doctorDataList != null && doctorDataList.size() != 0) {
            return doctorDataList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Clears the stored login data and the isLogin flag before opening LoginActivity. CLEAR_TASK
     * with NEW_TASK empties the task, so this screen and the ones under it are removed and Back
     * cannot return to them.
     */
    private void logoutAndOpenLogin() {
        AppUtils.saveLoginData(getActivity(), null);
        AppUtils.saveDigiSynBoolean(getActivity(), "isLogin", false);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Gives the anonymous listeners and HTTP handlers, where this means the handler, a way to
     * reach the activity as a Context.
     */
    public AppCompatActivity getActivity() {
        return this;
    }
}
