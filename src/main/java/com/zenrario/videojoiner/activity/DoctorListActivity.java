/*
 * Shows the signed-in user's doctors, lets them add a doctor by name, and opens theme selection
 * for a chosen or newly added doctor. The list on screen is loaded from a JSON array cached in
 * preferences under "doctorData": fetchDoctorList replaces that cache from the server,
 * addOrUpdateDoctor merges one doctor into it, and refreshDoctorList copies it into the adapter.
 * The three network calls share one AsyncHttpClient field, and each cancels the previous client's
 * requests before starting, so a new request supersedes a pending one. A server status of 8, or a
 * logout, clears login data and restarts at LoginActivity. An "UPDATE_RESPONSE_DATA" broadcast, or
 * an OK result from theme selection, triggers a fresh fetch.
 */
package com.zenrario.videojoiner.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.adapter.DoctorListAdapter;
import com.zenrario.videojoiner.model.AddDoctorData;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.DoctorDataList;
import com.zenrario.videojoiner.model.LogoutData;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;
import com.zenrario.videojoiner.utils.RequestCodes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.api.constants.ApiUrls;
import app.api.constants.ParamKeys;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DoctorListActivity extends AppCompatActivity {


    /**
     * Tag passed to AppLogger for each request URL, parameter set and response body logged here.
     */
    private String logTag = DoctorListActivity.class.getSimpleName();

    /**
     * Client of the most recent request. Each request method cancels this client's requests for
     * this activity before replacing it, so starting a fetch while an add is pending drops the
     * add's callbacks; onDestroy cancels it too.
     */
    private AsyncHttpClient httpClient;
    private EditText doctorNameInput;
    private RecyclerView doctorList;
    /**
     * Backing list handed to the adapter. refreshDoctorList clears and refills this same object
     * rather than replacing the reference.
     */
    private ArrayList<DoctorData> doctorDataList = new ArrayList<>();
    private DoctorListAdapter adapter;
    /**
     * Set once the FCM lookup callback has run, whether or not a token was stored; it is read only
     * inside that callback.
     */
    boolean tokenRegistered = false;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so refresh broadcasts are
     * handled only while this screen exists.
     */
    private UpdateReceiver responseReceiver;//response receiver


    /**
     * Reacts only to the action added in registerResponseReceiver; the two strings must match for
     * a refresh to fire. Without a network the broadcast is ignored and the list keeps its current
     * contents.
     */
    private class UpdateReceiver extends BroadcastReceiver { //update receiver
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("UPDATE_RESPONSE_DATA")) {
                    // reload the doctor list from the server
                    if (AppUtils.isNetworkAvailable(getSelf())) {
                        fetchDoctorList();
                    }
                }
            }
        }
    }

    /**
     * Wrapped because unregisterReceiver throws IllegalArgumentException when the receiver is not
     * registered, for instance if registration failed and was swallowed in
     * registerResponseReceiver.
     */
    private void unregisterResponseReceiver() { //unregister receiver
        try {
            unregisterReceiver(responseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * To save doctor data to prefs
     */
    private void saveDoctorToPrefs(DoctorData doctorData) {
        // Merges one doctor into the cached list by doctor_id. Example: cache [id 3, id 7] and
        // incoming id 7 replaces index 1 in place, keeping two entries; incoming id 9 is appended,
        // giving three. The loop continues after a match, so every entry with that id is replaced.
        ArrayList<DoctorData> tempDoctorDataList = getSavedDoctors();
        if (tempDoctorDataList.size() > 0) {
            boolean isExist = false;
            for (int docCount = 0; docCount < tempDoctorDataList.size(); docCount++) {
                if (tempDoctorDataList.get(docCount).doctor_id == doctorData.doctor_id) {
                    tempDoctorDataList.set(docCount, doctorData);
                    isExist = true;
                }
            }
            if (!isExist) {
                tempDoctorDataList.add(doctorData);
            }
            AppUtils.saveDigiSynString(getSelf(), "doctorData", new Gson().toJson(tempDoctorDataList));
        } else {
            // getSavedDoctors returns an empty list, never null, when nothing is cached; that case
            // is written as a one-element array.
            ArrayList<DoctorData> dataList = new ArrayList<>();
            dataList.add(doctorData);
            AppUtils.saveDigiSynString(getSelf(), "doctorData", new Gson().toJson(dataList));
        }
    }


    /***
     * add/update doctor
     */
    private void addOrUpdateDoctor() {
        ParamKeys paramKeys = new ParamKeys();
        RequestParams requestParams = new RequestParams();
        String strDoctorName;
        // A blank name sends the request without a name parameter. The button path blocks this
        // through isDoctorNameValid, but the retry dialog calls this method directly with whatever
        // the field holds.
        if (!TextUtils.isEmpty(doctorNameInput.getText().toString().trim())) {
            // A typed "Dr." prefix, in any letter case, is removed before the name goes through
            // the str_dr_name format. Example: "  dr. Smith " trims to "dr. Smith", substring(3)
            // gives " Smith", trimmed to "Smith", then formatted. "Dr Smith" without the dot keeps
            // its prefix.
            if (doctorNameInput.getText().toString().trim().toLowerCase().startsWith("dr.")) {
                strDoctorName = doctorNameInput.getText().toString().trim().substring(3).trim();
                strDoctorName = String.format(getString(R.string.str_dr_name), strDoctorName);
            } else {
                strDoctorName = String.format(getString(R.string.str_dr_name), doctorNameInput.getText().toString().trim());
            }
            requestParams.put(paramKeys.getNameKey(), strDoctorName);
        }

        final String url = (ApiUrls.getBaseUrl() + ApiUrls.getAddDoctorPath());

        AppLogger.log(logTag, "addUpdateDoctorDetails url:" + url);
        AppLogger.log(logTag, "addUpdateDoctorDetails params:" + requestParams.toString());

        // Cancels whatever the previous client still runs for this activity, so only one request's
        // callbacks update the screen at a time.
        if (httpClient != null)
            httpClient.cancelRequests(getSelf(), true);

        // A fresh client per request, on ports 80 and 443, configured by AppUtils before it is
        // used.
        httpClient = new AsyncHttpClient(false, 80, 443);
        AppUtils.configureHttpClient(getSelf(), httpClient);


        httpClient.post(getSelf(), url, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, byte[] response) {
                String responseString = null;

                try {
                    // Decodes the body with the charset named by the lbl_utf8 string resource; an
                    // unsupported name leaves responseString null, which falls through to the
                    // retry dialog.
                    responseString = new String(response, getString(R.string.lbl_utf8)
                    );

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(logTag, "addUpdateDoctorDetails response:" + responseString);
                    Type collectionType = new TypeToken<AddDoctorData>() {
                    }.getType();
                    AddDoctorData resultData = new Gson().fromJson(responseString, collectionType);
                    // Status 8 ends the session: any server message is shown, then navigateToLogin
                    // clears login data.
                    if (resultData != null && resultData.statuscode == 8) {
                        if (resultData.msg != null) {
                            AppUtils.showToast(getSelf(), resultData.msg);
                        }
                        navigateToLogin();
                    } else if (resultData != null && resultData.statuscode == 1 &&
                            resultData.data != null) {
                        // Order matters: the doctor is written to the cache before
                        // refreshDoctorList, which reads only the cache, so the new or updated
                        // doctor is already in the list behind the theme screen.
                        doctorNameInput.setText("");
                        saveDoctorToPrefs(resultData.data);
                        AppLogger.log(logTag, "addUpdateDoctorDetails addDoctorToPref doctorData-" + new Gson().toJson(resultData.data));

                        Intent themeIntent = new Intent(getSelf(), ThemeSelectActivity.class);
                        themeIntent.putExtra("doctorData", resultData.data);
                        // Uses the same request code as a list tap, so onActivityResult reloads
                        // the list when theme selection returns RESULT_OK.
                        startActivityForResult(themeIntent, RequestCodes.REQUEST_THEME_SELECT);
                        refreshDoctorList();
                    } else if (resultData != null && resultData.statuscode == 4) {
                        //statuscode is 1 for success , 4 for failure and 8 for re-login
                        if (resultData.msg != null) {
                            AppUtils.showToast(getSelf(), resultData.msg);
                        }
                    } else {
                        // Any other status, or status 1 without data, and likewise an empty body
                        // below, offers to resend this same request.
                        showRetryDialog();
                    }
                } else {
                    showRetryDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(logTag, "error:" + error.getMessage());
                // Dismissed here as well as in onFinish, so the progress dialog is gone before the
                // retry dialog appears.
                AppUtils.dismissProgressDialog();
                showRetryDialog();
            }

            @Override
            public void onStart() {
                super.onStart();
                // show progress bar
                AppUtils.showProgressDialog(getSelf(), false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                AppUtils.dismissProgressDialog();
            }
        });
    }


    /***
     * To fetch doctor list from prefs
     */
    private ArrayList<DoctorData> getSavedDoctors() {
        // Returns a newly built, non-null list on each call: empty when nothing is stored or the
        // stored array is empty, otherwise the parsed entries. Callers may change it without
        // touching the cached JSON.
        ArrayList<DoctorData> doctorDataList = new ArrayList<>();
        String strDoctorData = AppUtils.getDigiSynString(getSelf(), "doctorData");
        AppLogger.log(logTag, "doctorData-" + strDoctorData);
        if (TextUtils.isEmpty(strDoctorData)) {
        } else {
            Type collectionType = new TypeToken<List<DoctorData>>() {
            }.getType();
            ArrayList<DoctorData> tempList = new Gson().fromJson(strDoctorData, collectionType);
            if (tempList != null && tempList.size() != 0) {
                doctorDataList = tempList;
            }

        }
        return doctorDataList;
    }

    /***
     * To fetch doctor list from server side
     */
    private void fetchDoctorList() {
        // Clears the name field on every fetch, including those started by the broadcast or by a
        // theme result.
        doctorNameInput.setText("");
        ParamKeys paramKeys = new ParamKeys();
        RequestParams requestParams = new RequestParams();
        requestParams.put(paramKeys.getDoctorIdKey(), "-1");
        requestParams.put(paramKeys.clinicIdKey(), "-1");

        final String url = (ApiUrls.getBaseUrl() + ApiUrls.doctorListUrl());

        AppLogger.log(logTag, "getDoctorList url:" + url);
        AppLogger.log(logTag, "getDoctorList params:" + requestParams.toString());

        if (httpClient != null)
            httpClient.cancelRequests(getSelf(), true);

        httpClient = new AsyncHttpClient(false, 80, 443);
        AppUtils.configureHttpClient(getSelf(), httpClient);

        httpClient.post(getSelf(), url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, byte[] response) {
                String responseString = null;
                try {
                    responseString = new String(response, getString(R.string.lbl_utf8)
                    );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(logTag, "getDoctorList response:" + responseString);

                    Type collectionType = new TypeToken<DoctorDataList>() {
                    }.getType();
                    DoctorDataList resultData = new Gson().fromJson(responseString, collectionType);
                    if (resultData != null && resultData.statuscode == 8) {
                        if (resultData.msg != null) {
                            AppUtils.showToast(getSelf(), resultData.msg);
                        }
                        navigateToLogin();
                    } else if (resultData != null && resultData.statuscode == 1) {
                        //statuscode is 1 for success , 4 for failure and 8 for re-login
                        if (resultData.doctorDataArrayList != null && resultData.doctorDataArrayList.size() != 0) {

                            // Only a non-empty server list overwrites the cache, so an empty list
                            // from the server leaves the previously cached doctors on screen.
                            AppUtils.saveDigiSynString(getSelf(), "doctorData", new Gson().toJson(resultData.doctorDataArrayList));
                        }
                        // Each successful fetch overwrites the stored token and project id with
                        // this response's values.
                        AppUtils.saveDigiSynString(getSelf(),
                                RequestCodes.AUTH_TOKEN_KEY, resultData.bearer_token);
                        AppUtils.saveDigiSynString(getSelf(),
                                RequestCodes.PROJECT_ID_KEY, resultData.project_id);

                        // save the settings into prefs
                        AppUtils.saveDigiSynBoolean(getSelf(), "is_server_upload_video", resultData.is_server_upload_video);
                        // These flags are saved on every status-1 response, whether or not the
                        // doctor list was non-empty.
                        AppUtils.saveDigiSynBoolean(getSelf(), "is_compress_format", resultData.is_compress_format);
                        AppUtils.saveDigiSynBoolean(getSelf(), "is_universal_format", resultData.is_universal_format);
                        AppUtils.saveDigiSynBoolean(getSelf(), "is_universal_format_delete", resultData.is_universal_format_delete);

                        // Redraws from the cache just written.
                        refreshDoctorList();

                    } else if (resultData != null && resultData.statuscode == 4) {
                        // Status 4 shows the server's message, or a generic one when it sent none;
                        // the list is left as it was.
                        if (resultData.msg != null) {
                            AppUtils.showToast(getSelf(), resultData.msg);
                        } else {
                            AppUtils.showToast(getSelf(), getString(R.string.something_went_wrong));
                        }
                    } else {
                        // Unknown status: the cached list is shown with a generic error.
                        refreshDoctorList();
                        AppUtils.showToast(getSelf(), getString(R.string.something_went_wrong));
                    }
                } else {
                    // Empty or undecodable body: same fallback to the cached list.
                    refreshDoctorList();
                    AppUtils.showToast(getSelf(), getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(logTag, "error:" + error.getMessage());
                AppUtils.dismissProgressDialog();
                // A network failure still shows the cached doctors, with the no-internet message.
                refreshDoctorList();
                AppUtils.showToast(getSelf(), getString(R.string.no_internet));
            }

            @Override
            public void onStart() {
                super.onStart();
                // show progress bar
                AppUtils.showProgressDialog(getSelf(), false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                AppUtils.dismissProgressDialog();
            }
        });
    }

    /***
     * To logout current logged in user
     */
    private void requestLogout() {
        // Logs out on the server with a GET. Every outcome, success with or without a message,
        // empty body or failure, ends in navigateToLogin, so the local session is cleared even
        // when the server call fails.
        final String url = (ApiUrls.getBaseUrl() + ApiUrls.logoutUrl());

        AppLogger.log(logTag, "getLoggedOut url:" + url);

        if (httpClient != null)
            httpClient.cancelRequests(getSelf(), true);

        httpClient = new AsyncHttpClient(false, 80, 443);
        AppUtils.configureHttpClient(getSelf(), httpClient);

        httpClient.get(getSelf(), url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, byte[] response) {
                String responseString = null;
                try {
                    responseString = new String(response, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(logTag, "getLoggedOut response:" + responseString);
                    Type collectionType = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData resultData = new Gson().fromJson(responseString, collectionType);
                    if (resultData != null && resultData.msg != null) {
                        AppUtils.showToast(getSelf(), resultData.msg);
                    }
                    navigateToLogin();
                } else {
                    navigateToLogin();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(logTag, "error:" + error.getMessage());
                AppUtils.dismissProgressDialog();
                navigateToLogin();
            }

            @Override
            public void onStart() {
                super.onStart();
                // show progress bar
                AppUtils.showProgressDialog(getSelf(), false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                AppUtils.dismissProgressDialog();
            }
        });

    }

    /***
     * To navigate to login screen
     */
    private void navigateToLogin() {
        // Clears stored login data and the isLogin flag before starting LoginActivity, so the
        // stored state shows the user as logged out.
        AppUtils.saveLoginData(getSelf(), null);
        AppUtils.saveDigiSynBoolean(getSelf(), "isLogin", false);
        Intent loginIntent = new Intent(getSelf(), LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this activity and the rest of its task, so
        // back cannot return to the list.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    /***
     * To check validation
     */
    private boolean isDoctorNameValid() {
        // Checks only that the trimmed text is not empty. Example: "Dr." passes, then
        // addOrUpdateDoctor strips it to an empty name before formatting.
        if (TextUtils.isEmpty(doctorNameInput.getText().toString().trim())) {
            AppUtils.showToast(getSelf(), getString(R.string.val_doctor_name));
            return false;
        }
        return true;
    }

    /**
     * Dispatches by view id; onCreate attaches this listener to both the logout icon and the next
     * button.
     */
    private View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            case R.id.iv_right:
                // Logout asks for confirmation first. Offline, the server call is skipped and only
                // the local logout runs; choosing no has no callback.
                AppUtils.showTwoButtonDialog(getSelf(), "", getString(R.string.str_alert_logout),
                        getString(R.string.str_yes_sure), getString(R.string.str_no), () -> {
                            if (!AppUtils.isNetworkAvailable(getSelf())) {
                                navigateToLogin();
                            } else {
                                requestLogout();
                            }
                        },
                        null);
                break;
            case R.id.btn_next:
                if (isDoctorNameValid()) {
                    addOrUpdateDoctor();
                }
                break;
        }
    };

    /***
     * This is used to register response receiver
     */
    private void registerResponseReceiver() {
        try {
            // A new receiver object is created for each registration and kept in the field, which
            // unregisterResponseReceiver later uses.
            responseReceiver = new UpdateReceiver();
            //intent filter to filter the broadcast message
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UPDATE_RESPONSE_DATA");
            registerReceiver(responseReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * To get the FCM token for push notification
     */
    private void registerFcmToken() {
        try {
            // Asynchronous: the listener runs after onCreate has returned. Only a non-empty token
            // is saved to package preferences, which makes onCreate skip this lookup on later
            // launches.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {

                if (!task.isSuccessful()) {

                    if (task.getException() != null) {
                        task.getException().printStackTrace();
                    }

                    AppLogger.log(logTag, "getInstanceId failed");
                } else if (task.getResult() != null) {
                    String fcmToken = task.getResult().getToken();
                    if (fcmToken.length() != 0) {
                        AppUtils.savePackageString(getSelf(), RequestCodes.fcmTokenKey, fcmToken);
                        AppLogger.log(logTag, "FCM PackageName: " + getPackageName() + "\nToken : " +
                                AppUtils.getPackageString(getSelf(), RequestCodes.fcmTokenKey, ""));
                        tokenRegistered = true;
                    }
                }

                try {
                    // tokenRegistered ends true on every path through the listener; the two log
                    // lines only tell whether a token was stored before this point.
                    if (!tokenRegistered) {
                        Log.e(logTag, "RegID not find.");
                        tokenRegistered = true;
                    } else {
                        Log.e(logTag, "RegID try completed.");
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * To load the doctor list
     */
    private void refreshDoctorList() {
        // Refilled in place because the adapter was given this same list object.
        doctorDataList.clear();
        doctorDataList.addAll(getSavedDoctors());
        if (doctorDataList != null && doctorDataList.size() > 0) {
            for (int dataCount = 0; dataCount < doctorDataList.size(); dataCount++) {
                // A null entry is removed, the cleaned list is written back, and the method
                // restarts from the cache, so each pass drops one null. Example: cached [A, null,
                // B, null] takes two rewrites, then [A, B] reaches the adapter.
                if (doctorDataList.get(dataCount) == null) {
                    doctorDataList.remove(dataCount);
                    AppUtils.saveDigiSynString(getSelf(), "doctorData", new Gson().toJson(doctorDataList));
                    refreshDoctorList();
                    return;
                }
            }
            adapter.replaceDoctors(doctorDataList);
        } else {
            // The empty list is handed over too, so an empty cache clears the rows on screen.
            adapter.replaceDoctors(doctorDataList);
        }
    }

    /***
     * To show count update retry dialog
     */
    private void showRetryDialog() {
        // Called only from addOrUpdateDoctor, when the reply is empty, has an unexpected status,
        // or the request fails. Retry logs a SELECT_CONTENT analytics event with the typed name
        // and user id, skipped when AppLogger.DEBUG_ENABLED, then resends. Cancel logs the same
        // event with the cancel label and does nothing else.
        AppUtils.showTwoButtonDialog(getSelf(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail),
                getString(R.string.str_retry),
                getString(R.string.btn_cancel), () -> {
                    try {
                        if (!AppLogger.DEBUG_ENABLED) {
                            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getSelf());
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, doctorNameInput.getText().toString().trim());
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "DoctorList" + getString(R.string.str_retry));
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(AppUtils.getUid(getSelf())));
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reads the field again, so edits made since the failure are what gets sent.
                    addOrUpdateDoctor();
                },  () -> {
                    try {
                        if (!AppLogger.DEBUG_ENABLED) {
                            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getSelf());
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, doctorNameInput.getText().toString().trim());
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "DoctorList" + getString(R.string.btn_cancel));
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(AppUtils.getUid(getSelf())));
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the new-doctor path and list taps start theme selection with this code; any other
        // result code, such as leaving with back, leaves the list unchanged.
        if (requestCode == RequestCodes.REQUEST_THEME_SELECT) {
            if (resultCode == Activity.RESULT_OK) {

                if (AppUtils.isNetworkAvailable(getSelf())) {
                    fetchDoctorList();
                } else {
                    refreshDoctorList();
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_doctor_list);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        try {
            // Tags crash reports with the user id; a failure here is printed and the screen still
            // opens.
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(AppUtils.getUid(getSelf())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView title = findViewById(R.id.tv_title);
        title.setText(getString(R.string.doctor_name));

        doctorNameInput = findViewById(R.id.et_doctor_name);

        ImageView ivRight = findViewById(R.id.iv_right);
        ivRight.setImageResource(R.drawable.ic_logout);
        ivRight.setOnClickListener(clickListener);
        ivRight.setVisibility(View.VISIBLE);

        Button btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(clickListener);

        doctorList = findViewById(R.id.list_doctors);
        doctorList.setLayoutManager(new LinearLayoutManager(getSelf(), RecyclerView.VERTICAL, false));
        doctorList.setItemAnimator(new DefaultItemAnimator());
        // The adapter must exist before fetchDoctorList below, because every outcome of that
        // request can reach refreshDoctorList, which calls the adapter.
        adapter = new DoctorListAdapter(getSelf());
        doctorList.setAdapter(adapter);
        adapter.setOnItemClickListener((position, view) -> {
            // The doctor comes from the row view's tag; when the tag is null the tap does nothing.
            DoctorData doctorData = (DoctorData) view.getTag();
            if (doctorData != null) {
                AppLogger.log(logTag, "doctorData:" + doctorData.name);
                Intent themeIntent = new Intent(getSelf(), ThemeSelectActivity.class);
                themeIntent.putExtra("doctorData", doctorData);
                startActivityForResult(themeIntent, RequestCodes.REQUEST_THEME_SELECT);

            }
        });

        // Fetched on each creation; offline, the failure path still shows the cached list.
        fetchDoctorList();

        // The FCM lookup runs only while no token is stored in package preferences.
        if (AppUtils.getPackageString(getSelf(), RequestCodes.fcmTokenKey, "").length() == 0) {
            registerFcmToken();
        }

        // Registered last, after the views and adapter exist, since a received broadcast calls
        // fetchDoctorList.
        registerResponseReceiver();

    }

    @Override
    public void onDestroy() {
        // Cleanup is wrapped so that super.onDestroy always runs, even if a step throws. A request
        // still running is cancelled, so its callbacks don't reach this closed screen.
        try {
            if (httpClient != null)
                httpClient.cancelRequests(getSelf(), true);
            unregisterResponseReceiver();
            doctorDataList.clear();
            adapter.clearDoctors();
            doctorList.removeAllViewsInLayout();
            doctorList.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clears the listener held by the Globals application object each time this screen comes
        // to the front.
        try {
            ((Globals) getSelf().getApplicationContext()).setListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the activity as a Context; inside the anonymous response handler classes, this would
     * refer to the handler instead.
     */
    public AppCompatActivity getSelf() {
        return this;
    }

}
