/*
 * Connects TelistaSahayakFrameActivity to its inflated layout. The constructor finds each required
 * view in source, stores the typed views in the activity's fields, and routes clicks on the back
 * icon and the create-video button to the activity's onViewClicked. unbind later reverses all of
 * it. The constructor needs a layout that holds every id used here, and unbind may run only once
 * per binding.
 */
package com.zenrario.videojoiner.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrario.digisyn.R;

public class TelistaSahayakFrameActivity_ViewBinding implements Unbinder {
    /**
     * The activity whose fields are filled. unbind sets it to null, which is how a second unbind
     * call is detected.
     */
    private TelistaSahayakFrameActivity target;

    /**
     * Kept only so unbind can remove the click listener from the same view it was attached to.
     */
    private View viewIvBack;

    private View viewBtnCreateVideo;

    public TelistaSahayakFrameActivity_ViewBinding(final TelistaSahayakFrameActivity target, View source) {
        this.target = target;

        View view;
        // Throws if source has no view with this id, so a layout without the back icon fails at
        // bind time instead of later with a null field.
        view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
        // castView also fails if the view found is not an ImageView.
        target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
        viewIvBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvDoctorName = Utils.findRequiredViewAsType(source, R.id.tv_doctor_name, "field 'tvDoctorName'", TextView.class);
        target.tvSpecialityName = Utils.findRequiredViewAsType(source, R.id.tv_speciality_name, "field 'tvSpecialityName'", TextView.class);
        target.tvCityName = Utils.findRequiredViewAsType(source, R.id.tv_city_name, "field 'tvCityName'", TextView.class);
        target.viewInitial = Utils.findRequiredViewAsType(source, R.id.view_initial, "field 'viewInitial'", LinearLayout.class);
        target.img_frm = Utils.findRequiredViewAsType(source, R.id.img_frm, "field 'img_frm'", ImageView.class);

        target.img_main_fg = Utils.findRequiredViewAsType(source, R.id.img_main_fg, "field 'img_main_fg'", ImageView.class);


        // The create-video button gets no activity field, so this View reference is its only
        // handle for unbind.
        view = Utils.findRequiredView(source, R.id.btn_create_video, "method 'onViewClicked'");
        viewBtnCreateVideo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied to a local and the field cleared before anything else, so a
        // repeated unbind hits the check and fails loudly.
        TelistaSahayakFrameActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivBack = null;
        target.tvTitle = null;
        target.tvDoctorName = null;
        target.tvSpecialityName = null;
        target.tvCityName = null;
        target.viewInitial = null;
        target.img_frm = null ;
        target.img_main_fg = null ;

        // Removing the listeners drops the anonymous listeners' hold on the activity, so these
        // views no longer keep it reachable.
        viewIvBack.setOnClickListener(null);
        viewIvBack = null;
        viewBtnCreateVideo.setOnClickListener(null);
        viewBtnCreateVideo = null;
    }
}
