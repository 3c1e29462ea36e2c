package com.zenrario.videojoiner.base;

import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrario.videojoiner.utils.AppUtils;

/**
 * Base of the screens that draw their own title bar (iv_back, tv_title) in their layout.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Must run before setContentView: removes the window's action bar, since the layout has its
     * own title bar.
     */
    protected void initActivity() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Hides the soft keyboard before another screen is opened.
     */
    protected void prepareForNavigation() {
        AppUtils.hideKeyboard(this);
    }

    public AppCompatActivity getActivity() {
        return this;
    }
}
