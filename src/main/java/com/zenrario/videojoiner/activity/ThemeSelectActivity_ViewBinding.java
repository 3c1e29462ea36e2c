/*
 * Connects ThemeSelectActivity to its layout. The constructor fills five activity fields: title,
 * back icon, doctor name, profile image and its progress bar. It attaches a debouncing click
 * listener to ten views (the back icon, the profile image, six theme tiles, share and camera),
 * each forwarding to the one onViewClicked. unbind clears the fields first, then removes every
 * listener, and throws if called again.
 */
package com.zenrario.videojoiner.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrario.digisyn.R;
import com.mikhaellopez.circularimageview.CircularImageView;

public class ThemeSelectActivity_ViewBinding implements Unbinder {
    /**
     * Null after unbind; the check at the start of unbind relies on this.
     */
    private ThemeSelectActivity target;

    /**
     * View references kept only for unbind, one per listener attached below. The theme tiles,
     * share and camera have no activity field, so these are their only handles.
     */
    private View viewIvBack;

    private View viewProfileImage;

    private View viewThemeAwareness;

    private View viewThemeHappyAnniversary;

    private View viewThemeHappyBirthday;

    private View viewThemeDoctorDay;

    private View viewThemeTelistaSahayak;

    private View viewThemeWorldHeartDay;

    private View viewShare;

    private View viewBtnCamera;

    /**
     * source is the root of the activity's inflated layout. Every lookup below is required and
     * throws IllegalStateException when its id is absent.
     */
    public ThemeSelectActivity_ViewBinding(final ThemeSelectActivity target, View source) {
        this.target = target;

        View view;
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        // For views that are both fields and click targets, the raw View is found once, cast for
        // the field and reused for the listener.
        view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
        // castView fails if the view is not an ImageView, so a type change in the layout surfaces
        // here.
        target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
        viewIvBack = view;
        // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself on the
        // main thread, so two clicks within that window reach onViewClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.tvDoctorName = Utils.findRequiredViewAsType(source, R.id.tv_doctor_name, "field 'tvDoctorName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.profile_image, "field 'profile_image' and method 'onViewClicked'");
        // profile_image is cast to CircularImageView, so the layout must use that class at this
        // id.
        target.profile_image = Utils.castView(view, R.id.profile_image, "field 'profile_image'", CircularImageView.class);
        viewProfileImage = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The progress bar is bound as a field only and gets no listener.
        target.progress_bar_profile_image = Utils.findRequiredViewAsType(source, R.id.progress_bar_profile_image, "field 'progress_bar_profile_image'", ProgressBar.class);
        // Every theme tile sends the same callback, so onViewClicked has to tell them apart by
        // view id.
        view = Utils.findRequiredView(source, R.id.view_theme_awareness, "method 'onViewClicked'");
        viewThemeAwareness = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.view_theme_happy_anniversary, "method 'onViewClicked'");
        viewThemeHappyAnniversary = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.view_theme_happy_birthday, "method 'onViewClicked'");
        viewThemeHappyBirthday = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.view_theme_doctor_day, "method 'onViewClicked'");
        viewThemeDoctorDay = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.view_theme_telista_sahayak, "method 'onViewClicked'");
        viewThemeTelistaSahayak = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.view_theme_world_heart_day, "method 'onViewClicked'");
        viewThemeWorldHeartDay = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // Share and camera follow the same pattern: a listener only, with no activity field.
        view = Utils.findRequiredView(source, R.id.view_share, "method 'onViewClicked'");
        viewShare = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_camera, "method 'onViewClicked'");
        viewBtnCamera = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        // Reads target into a local and nulls the field before any other work, so a second call
        // throws at the check below.
        ThemeSelectActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the five activity fields are cleared; the tiles, share and camera were never stored
        // on the activity.
        target.tvTitle = null;
        target.ivBack = null;
        target.tvDoctorName = null;
        target.profile_image = null;
        target.progress_bar_profile_image = null;

        // Each listener is removed from the exact view it was set on and the reference dropped, so
        // the views stop holding the activity through the anonymous listeners.
        viewIvBack.setOnClickListener(null);
        viewIvBack = null;
        viewProfileImage.setOnClickListener(null);
        viewProfileImage = null;
        viewThemeAwareness.setOnClickListener(null);
        viewThemeAwareness = null;
        viewThemeHappyAnniversary.setOnClickListener(null);
        viewThemeHappyAnniversary = null;
        viewThemeHappyBirthday.setOnClickListener(null);
        viewThemeHappyBirthday = null;
        viewThemeDoctorDay.setOnClickListener(null);
        viewThemeDoctorDay = null;
        viewThemeTelistaSahayak.setOnClickListener(null);
        viewThemeTelistaSahayak = null;
        viewThemeWorldHeartDay.setOnClickListener(null);
        viewThemeWorldHeartDay = null;
        viewShare.setOnClickListener(null);
        viewShare = null;
        viewBtnCamera.setOnClickListener(null);
        viewBtnCamera = null;
    }
}
