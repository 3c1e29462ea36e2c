/*
 * Shows a splash screen. On Android O and later it also creates the default notification channel
 * and logs any extras the launch intent carries. After a delay it routes to DoctorListActivity if
 * the "isLogin" preference is true, otherwise to LoginActivity, and finishes itself. The delayed
 * navigateRunnable is removed on back and on destroy, so leaving early cancels navigation.
 */
package com.zenrario.videojoiner.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.base.BaseActivity;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppUtils;

public class SplashActivity extends BaseActivity {

    /**
     * Created while the activity is constructed, so it posts to the main thread.
     */
    public Handler handler = new Handler();
    private String logTag = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists doesn't add a duplicate, so running this
            // on every launch is harmless.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                AppLogger.logInfo(logTag, "Key: " + key + " Value: " + value);
            }
        }

        // Removing before posting keeps at most one navigation pending.
        handler.removeCallbacks(navigateRunnable);
        handler.postDelayed(navigateRunnable, 2000);
    }

    @Override
    public void onBackPressed() {
        handler.removeCallbacks(navigateRunnable);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(navigateRunnable);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handler.removeCallbacks(navigateRunnable);
        // A new intent restarts the countdown with a shorter 1000 ms delay.
        handler.postDelayed(navigateRunnable, 1000);
    }

    Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(navigateRunnable);
            if (AppUtils.getDigiSynBoolean(SplashActivity.this, "isLogin")) {
                Intent intent = new Intent(SplashActivity.this, DoctorListActivity.class);
                // Clearing the task makes the doctor list the root, so back from it doesn't return
                // to the splash.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
            }
        }
    };
}
