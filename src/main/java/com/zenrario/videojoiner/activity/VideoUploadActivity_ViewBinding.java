/*
 * Connects VideoUploadActivity to its layout. The constructor finds the required views and fills
 * ivBack, iv_selected_video, tvTitle and ic_cancel. It sends clicks on the back icon, cancel icon,
 * upload area and create button to the single onViewClicked. unbind clears those fields and
 * listeners, and may run only once.
 */
package com.zenrario.videojoiner.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrario.digisyn.R;

public class VideoUploadActivity_ViewBinding implements Unbinder {
    private VideoUploadActivity target;

    /**
     * Each of these four references mirrors a view that received a listener, kept so unbind can
     * remove it from that same view.
     */
    private View viewIvBack;

    private View viewIcCancel;

    private View viewIvUploadVideo;

    private View viewBtnCreateVideo;

    public VideoUploadActivity_ViewBinding(final VideoUploadActivity target, View source) {
        this.target = target;

        View view;
        // A missing id throws here with a message naming the field and method, so layout changes
        // surface at bind time rather than as a null field later.
        view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
        target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
        viewIvBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // Fields without a listener are found and cast in one step; a view of another type fails
        // the cast.
        target.iv_selected_video = Utils.findRequiredViewAsType(source, R.id.iv_selected_video, "field 'iv_selected_video'", ImageView.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        view = Utils.findRequiredView(source, R.id.ic_cancel, "field 'ic_cancel' and method 'onViewClicked'");
        target.ic_cancel = Utils.castView(view, R.id.ic_cancel, "field 'ic_cancel'", ImageView.class);
        viewIcCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The upload area is bound only for clicks; the activity has no field for it, so this
        // reference is its only handle.
        view = Utils.findRequiredView(source, R.id.iv_uplpad_video, "method 'onViewClicked'");
        viewIvUploadVideo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The create button likewise gets a listener but no field.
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
        // The target is copied and the field nulled first, so a second unbind finds null and
        // throws.
        VideoUploadActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivBack = null;
        target.iv_selected_video = null;
        target.tvTitle = null;
        target.ic_cancel = null;

        // Removing the listeners lets the views drop the activity that the anonymous listeners
        // hold.
        viewIvBack.setOnClickListener(null);
        viewIvBack = null;
        viewIcCancel.setOnClickListener(null);
        viewIcCancel = null;
        viewIvUploadVideo.setOnClickListener(null);
        viewIvUploadVideo = null;
        viewBtnCreateVideo.setOnClickListener(null);
        viewBtnCreateVideo = null;
    }
}
