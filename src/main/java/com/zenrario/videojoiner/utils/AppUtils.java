/*
 * Static helpers for an Android app that read and write three preference stores, show dialogs and
 * toasts, set up the HTTP client, check connectivity, format playback times and delete tracked
 * files. The stores are a file named after the package, a file named "DigiSYN Pref", and the
 * default preferences, which hold the login data as JSON. The login accessors re-read and re-parse
 * that JSON on every call. One progress dialog is kept in a static field: showProgressDialog
 * replaces it, and dismissProgressDialog and showMessage close it. The dialog helpers cast the
 * context to Activity, so callers must pass an Activity.
 */
package com.zenrario.videojoiner.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.callback.ActionCallback;
import com.zenrario.videojoiner.callback.Listener;
import com.zenrario.videojoiner.model.LoginData;
import com.loopj.android.http.AsyncHttpClient;
import com.pnikosis.materialishprogress.ProgressWheel;

import app.api.constants.ApiUrls;

import java.io.File;
import java.util.Formatter;
import java.util.Objects;

public class AppUtils {

    /**
     * The one progress dialog this class tracks. It is replaced by each showProgressDialog call
     * and set to null only when dismissProgressDialog finds it showing.
     */
    private static Dialog progressDialog;

    /**
     * Writes to the preferences file named after the package with apply, which saves in the
     * background. A null Boolean fails when unboxed, and that exception is caught and printed
     * along with any other.
     */
    public static void savePackageBoolean(Context context, String key, Boolean value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void savePackageString(Context context, String key, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a full-screen translucent dialog that neither the back key nor an outside touch can
     * close, so the OK view is the only way out. A null or empty title hides the title view, while
     * the message and button text are set as given.
     */
    public static void showSingleButtonDialog(Context context, String title, String msg, String okTxt, Listener listener) {
        final Dialog singleBtnDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        // requireNonNull throws here if the dialog has no window, before any layout is applied.
        Objects.requireNonNull(singleBtnDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        singleBtnDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        singleBtnDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        singleBtnDialog.setContentView(R.layout.alert_dialog_with_single_btn);
        TextView tvTitle = singleBtnDialog.findViewById(R.id.tv_title);
        TextView tvMessage = singleBtnDialog.findViewById(R.id.tv_msg);
        TextView tvOk = singleBtnDialog.findViewById(R.id.tv_ok);
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
        }
        tvTitle.setText(title);
        tvMessage.setText(msg);
        singleBtnDialog.setCancelable(false);
        singleBtnDialog.setCanceledOnTouchOutside(false);
        tvOk.setText(okTxt);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional, and it runs before the dialog is dismissed.
                if (null != listener)
                    listener.onDone();
                singleBtnDialog.dismiss();
            }
        });
        // The cast throws ClassCastException for a non-Activity context. When the activity is
        // finishing, the dialog is built but never shown.
        if(!((Activity) context).isFinishing()) {
            singleBtnDialog.show();
        }
    }

    /**
     * Same layout rules as the single-button dialog. Cancel calls the ActionCallback, OK calls the
     * Listener, either may be null, and each press dismisses the dialog after its callback. Only
     * the back key is explicitly blocked from closing it.
     */
    public static void showTwoButtonDialog(Context context, String title, String msg,
                                           String okTxt, String cancelTxt, Listener okListener, ActionCallback cancelListener) {
        final Dialog twoBtnDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        Objects.requireNonNull(twoBtnDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        twoBtnDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        twoBtnDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        twoBtnDialog.setContentView(R.layout.alert_dialog_with_two_btn);
        TextView tvTitle = twoBtnDialog.findViewById(R.id.tv_title);
        TextView tvCancel = twoBtnDialog.findViewById(R.id.tv_cancel);
        TextView tvMessage = twoBtnDialog.findViewById(R.id.tv_msg);
        TextView tvOk = twoBtnDialog.findViewById(R.id.tv_ok);

        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
        }
        tvTitle.setText(title);
        tvMessage.setText(msg);
        twoBtnDialog.setCancelable(false);
        tvCancel.setText(cancelTxt);
        tvOk.setText(okTxt);

        tvCancel.setOnClickListener(view -> {
            if (null != cancelListener)
                cancelListener.onAction();
            twoBtnDialog.dismiss();
        });
        tvOk.setOnClickListener(view -> {
            if (null != okListener)
                okListener.onDone();
            twoBtnDialog.dismiss();
        });
        if(!((Activity) context).isFinishing()) {
            twoBtnDialog.show();
        }
    }

    /**
     * Any showing progress dialog is dismissed first, so the static field refers to at most one
     * live dialog. isPrepareView decides whether the "preparing" text view is visible.
     */
    public static void showProgressDialog(Context context, boolean isPrepareView) {
        dismissProgressDialog();
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.layout_progress_dialog);
        TextView tvPreparing = progressDialog.findViewById(R.id.tv_video_prepare);
        if (!isPrepareView) {
            hideViews(tvPreparing);
        } else {
            showViews(tvPreparing);
        }
        ProgressWheel progressWheel = progressDialog.findViewById(R.id.progress_wheel);
        progressWheel.spin();
        // Context.getColor exists only from API 23, so older devices keep the wheel's default bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            progressWheel.setBarColor(context.getColor(R.color.colorAccent));
        }
        // If the activity is finishing, the new dialog stays in the field unshown.
        // dismissProgressDialog then leaves it there, because it only clears a dialog that is
        // showing.
        if(!((Activity) context).isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * A toast appears only when the context is an Activity that is not finishing; any other
     * context does nothing. The keyboard is hidden first, and runOnUiThread lets this be called
     * from a background thread.
     */
    public static void showToast(Context context, String msg) {
        try {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
                hideKeyboard(activity);
            }
            if (null != activity) {
                if(!activity.isFinishing()) {
                    activity.runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 20 * 60 * 1000 = 1,200,000 ms, which is twenty minutes, used for the socket timeout, the
     * connect timeout and the retry timeout, with up to 10 retries. Any exception while
     * configuring is printed and the client is left partly set up.
     */
    public static void configureHttpClient(Context context, AsyncHttpClient client) {
        try {
            client.setTimeout(20 * 60 * 1000);
            client.setConnectTimeout(20 * 60 * 1000);
            client.setMaxRetriesAndTimeout(10, 20 * 60 * 1000);
            client.setEnableRedirects(true);
            // The Auth-Token header is added only when stored login data holds a non-empty token.
            // getAuthToken runs twice here, parsing the stored JSON each time.
            if (!TextUtils.isEmpty(getAuthToken(context)))
                client.addHeader("Auth-Token", getAuthToken(context));

            // Request-Token is added on every call, whether or not a user is logged in.
            client.addHeader("Request-Token", ApiUrls.getRequestToken());
            if (AppLogger.DEBUG_ENABLED) {
                client.setLoggingEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file if it exists and logs the outcome. unregisterFile runs whether the file was
     * missing, deleted or not deleted, so the application's record of it is dropped in every case
     * that reaches it.
     */
    public static void deleteDownloadedFile(Context context, File fileToDelete) {

            try {
                if (fileToDelete.exists()) {
                    AppLogger.log("removeFromDownload","exists");
                    boolean isDeleted = fileToDelete.delete();
                    if (isDeleted) {
                        AppLogger.log("removeFromDownload"," deleted from download folder");
                    }
                }else {
                    AppLogger.log("removeFromDownload"," file not exist to delete from download folder");
                }

                unregisterFile(context, fileToDelete);
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Closes the progress dialog before the toast so the message is not left behind it. A null or
     * empty message only dismisses the dialog.
     */
    public static void showMessage(Context context, String msg) {
        dismissProgressDialog();
        if (!TextUtils.isEmpty(msg)) {
            showToast(context, msg);
        }
    }

    /**
     * Each getLoginData call re-reads and re-parses the stored JSON, up to four times here. The
     * result is null when the login data, its data object or the token is missing.
     */
    public static String getAuthToken(Context context) {
        return null != getLoginData(context) &&
                null != getLoginData(context).data &&
                null != getLoginData(context).data.auth_token ?
                getLoginData(context).data.auth_token :
                null;
    }

    /**
     * A null context or an absent key gives false.
     */
    public static Boolean getDigiSynBoolean(Context context, String key) {
        if (context == null) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences("DigiSYN Pref", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    /**
     * Returns null when the asset is missing or fails to load, so callers must handle a null
     * Typeface.
     */
    public static Typeface loadMyriadFont(Context context) {
        Typeface myriadFont = null;
        try {
            myriadFont = Typeface.createFromAsset(context.getAssets(), "fonts/MYRIADPRO-REGULAR.OTF");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myriadFont;
    }

    public static Typeface loadUbuntuMediumFont(Context context) {
        Typeface mediumFont = null;
        try {
            mediumFont = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Medium.ttf");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediumFont;
    }

    /**
     * A null context or an absent key gives an empty string.
     */
    public static String getDigiSynString(Context context, String key) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences("DigiSYN Pref", Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * Builds a path under the app-specific external ".DigiSYN" directory. If getExternalFilesDir
     * returns null, string concatenation yields a path starting with "null".
     */
    public static String getFilePath(Context context, String fileName) {
        return context.getExternalFilesDir("/.DigiSYN") + File.separator + fileName;
    }

    /**
     * With nothing stored, getString returns null and Gson's fromJson returns null for a null
     * string, so callers get null rather than an empty LoginData.
     */
    public static LoginData getLoginData(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String loginDataStr = sharedPreferences.getString("loginData", null);
        return new Gson().fromJson(loginDataStr, LoginData.class);
    }


    /**
     * Unlike getAuthToken and getUid, this falls back to an empty string rather than null.
     */
    public static String getManagerName(Context context) {
        return null != getLoginData(context)
                && null != getLoginData(context).data
                && null != getLoginData(context).data.manager_name ?
                getLoginData(context).data.manager_name : "";
    }

    public static Typeface loadUbuntuRegularFont(Context context) {
        Typeface regularFont = null;
        try {
            regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Regular.ttf");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return regularFont;
    }

    /**
     * value is the default returned when the key is absent.
     */
    public static String getPackageString(Context context, String key, String value) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, value);
    }

    public static boolean getPackageBoolean(Context context, String key, Boolean value) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(key, value);
    }

    /**
     * Rounds to the nearest second and drops the hours field under one hour. mFormatter must write
     * into mFormatBuilder, or the clearing step has no effect and the output grows with every
     * call.
     */
    public static String formatTime(StringBuilder mFormatBuilder, Formatter mFormatter, long timeMs) {
        // Unset time marker is shown as zero
        if (timeMs == -9223372036854775807L) {
            timeMs = 0;
        }
        // Adding 500 rounds half-seconds up. 3,725,600 ms gives 3,726 s, so hours 1, minutes 2,
        // seconds 6, shown as "1:02:06". 65,499 ms gives 65 s, shown as "01:05".
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // Formatter appends to its buffer, so the buffer is emptied first, leaving only this
        // call's text in the returned string.
        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns null when the login data, its data object or the uid is missing.
     */
    public static String getUid(Context context) {
        return null != getLoginData(context) &&
                null != getLoginData(context).data &&
                null != getLoginData(context).data.uid ?
                getLoginData(context).data.uid :
                null;
    }

    public static String getUserName(Context context) {
        return null != getLoginData(context)
                && null != getLoginData(context).data
                && null != getLoginData(context).data.name ?
                getLoginData(context).data.name
                : "";
    }

    /**
     * Does nothing when no view in the activity has focus, since there is no window token to hide
     * the keyboard from.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A dialog that exists but is not showing stays referenced. Exceptions from dismiss are
     * printed and swallowed.
     */
    public static void dismissProgressDialog() {
        try {
            if (null != progressDialog && (progressDialog.isShowing())) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideViews(View... views) {
        for (View view : views)
            view.setVisibility(View.GONE);
    }

    /**
     * Counts only Wi-Fi and cellular links as available. Ethernet and other transports return
     * false, and whether the link actually reaches the internet is not checked.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Before API 23 the older NetworkInfo API is used, requiring the connected state
                // and a Wi-Fi or mobile type.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    NetworkInfo nwInfo = cm.getActiveNetworkInfo();
                    if (nwInfo != null) {
                        return nwInfo.isConnected() &&
                                (nwInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                                        nwInfo.getType() == ConnectivityManager.TYPE_MOBILE);
                    }
                } else {
                    Network nw = cm.getActiveNetwork();
                    if (nw == null) return false;
                    // A null capabilities object makes the next line throw. The catch below turns
                    // that into false.
                    NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                    return actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void unregisterFile(Context context, File path) {
        try {
            // The application context must be the Globals subclass; otherwise the cast fails and
            // the exception is printed and swallowed.
            Globals application = (Globals) context.getApplicationContext();
            application.removeFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null context is ignored silently, matching the null handling of the DigiSYN getters.
     */
    public static void saveDigiSynBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("DigiSYN Pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveDigiSynString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("DigiSYN Pref", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stores the login data as JSON under "loginData", the key getLoginData reads. A null
     * loginData serialises to "null", which getLoginData then parses back to null.
     */
    public static void saveLoginData(Context context, LoginData loginData) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String loginDataStr = new Gson().toJson(loginData);
        editor.putString("loginData", loginDataStr);
        editor.apply();
    }

}
