/*
 * Reads a user name and password, checks them locally and sends them to the login endpoint only
 * while a network is available. The enqueued callback decides the outcome. A successful body with
 * statuscode 1 saves the login data and the isLogin flag, then opens DoctorListActivity in a
 * cleared task, so Back cannot return here. Any other answer, an empty body, an HTTP error or a
 * transport failure shows a message and leaves the form open for another try.
 */
package com.zenrario.videojoiner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.base.BaseActivity;
import com.zenrario.videojoiner.model.LoginData;
import com.zenrario.videojoiner.network.ApiService;
import com.zenrario.videojoiner.network.ServiceGenerator;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Logs the user in with user name and password. On success the login data and the "isLogin" flag
 * are saved and DoctorListActivity replaces this screen as the root of the task.
 */
public class LoginActivity extends BaseActivity {

    private String logTag = LoginActivity.class.getSimpleName();
    private EditText userNameInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature request fails once content has been added, so this has to come before
        // setContentView.
        initActivity();
        setContentView(R.layout.activity_login);

        userNameInput = findViewById(R.id.et_user_name);
        passwordInput = findViewById(R.id.et_password);
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(v -> {
            if (isLoginValid()) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    // Only the user name is trimmed; the password goes out exactly as typed,
                    // leading or trailing spaces included.
                    login(userNameInput.getText().toString().trim(), passwordInput.getText().toString());
                } else {
                    AppUtils.showToast(getActivity(), getString(R.string.no_internet));
                }
            }
        });
    }

    /***
     * To check validation
     */
    private boolean isLoginValid() {
        // The fields are checked in order and the method stops at the first empty one, so only one
        // toast shows; a name made only of spaces counts as empty.
        if (TextUtils.isEmpty(userNameInput.getText().toString().trim())) {
            AppUtils.showToast(getActivity(), getString(R.string.val_user_name));
            return false;
        }
        if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            AppUtils.showToast(getActivity(), getString(R.string.val_password));
            return false;
        }
        return true;
    }

    /***
     * To log in; statuscode 1 is success, any other shows the server's message
     */
    private void login(String userName, String password) {
        AppUtils.showProgressDialog(getActivity(), false);
        ApiService apiService = ServiceGenerator.createService(ApiService.class, null);
        apiService.login(userName, password).enqueue(new Callback<LoginData>() {
            @Override
            public void onResponse(Call<LoginData> call, Response<LoginData> response) {
                LoginData loginData = response.body();
                // A non-2xx answer and a 2xx answer without a body both fall to the connection
                // message in the else branch, the same text onFailure shows.
                if (response.isSuccessful() && loginData != null) {
                    AppLogger.log(logTag, "LOGIN RESPONSE-" + new Gson().toJson(loginData));
                    if (loginData.statuscode == 1) {
                        AppUtils.dismissProgressDialog();
                        AppUtils.saveLoginData(getActivity(), loginData);
                        AppUtils.saveDigiSynBoolean(getActivity(), "isLogin", true);
                        Intent intent = new Intent(getActivity(), DoctorListActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this screen and everything
                        // beneath it, so the doctor list becomes the root of the task; finish()
                        // also ends this instance.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // For any statuscode other than 1 the server's own msg text is shown, and
                        // the user stays on the form.
                        AppUtils.showMessage(getActivity(), loginData.msg);
                    }
                } else {
                    AppUtils.showMessage(getActivity(), getString(R.string.msg_connection_not_available));
                }
            }

            @Override
            public void onFailure(Call<LoginData> call, Throwable t) {
                AppLogger.log(logTag, "error:" + t.getMessage());
                AppUtils.showMessage(getActivity(), getString(R.string.msg_connection_not_available));
            }
        });
    }
}
