/*
 * Stand-in for firebase-iid's FirebaseInstanceId (com.google.firebase.iid), which stays out of the
 * build because Firebase's token service cannot be reached here. getInstanceId() hands out a token
 * made on the device: a random one, made once and then kept in a private preferences file of the
 * default FirebaseApp's application context; where no default FirebaseApp has been initialised,
 * it is kept for the life of the process only.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "device_instance_id";

    private static final String TOKEN_KEY = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private String token;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            Context context = null;
            try {
                context = FirebaseApp.getInstance().getApplicationContext();
            } catch (IllegalStateException e) {
                // No default FirebaseApp: the token is then kept in memory only.
            }
            instance = new FirebaseInstanceId(context);
        }
        return instance;
    }

    /** A task already completed with this device's token. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(getToken()));
    }

    private synchronized String getToken() {
        if (token == null) {
            SharedPreferences prefs = context == null ? null
                    : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                token = prefs.getString(TOKEN_KEY, null);
            }
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "")
                        + ":" + UUID.randomUUID().toString().replace("-", "");
                if (prefs != null) {
                    prefs.edit().putString(TOKEN_KEY, token).apply();
                }
            }
        }
        return token;
    }
}
