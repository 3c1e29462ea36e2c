/*
 * Wires HappyBirthdayFrameActivity's view fields and tap handlers. The constructor looks up each
 * view in the given root and assigns it to the activity, and unbind reverses that. The back arrow
 * and the create-video button both send taps to the activity's single onViewClicked, which has to
 * tell them apart by the clicked view's id. The target field doubles as the marker that the
 * binding is still live, so unbind may run only once.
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

/**
 * Binds the views and click handlers of HappyBirthdayFrameActivity from the given root view;
 * every view it looks up must exist in the layout, or the lookup throws.
 */
public class HappyBirthdayFrameActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind finds it null and throws.
   */
  private HappyBirthdayFrameActivity target;

  private View ivBackView;

  private View btnCreateVideoView;

  public HappyBirthdayFrameActivity_ViewBinding(final HappyBirthdayFrameActivity target,
      View source) {
    this.target = target;

    View view;
    // The view is also kept in ivBackView, because unbind clears target.ivBack before it detaches
    // the listener and still needs the view then.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    ivBackView = view;
    // DebouncingOnClickListener drops further taps until the main looper runs the frame it posts,
    // so a quick double tap calls onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvDoctorName = Utils.findRequiredViewAsType(source, R.id.tv_doctor_name, "field 'tvDoctorName'", TextView.class);
    target.viewInitial = Utils.findRequiredViewAsType(source, R.id.view_initial, "field 'viewInitial'", LinearLayout.class);
    target.viewEnd = Utils.findRequiredViewAsType(source, R.id.viewEnd, "field 'viewEnd'", LinearLayout.class);
    target.img_frm = Utils.findRequiredViewAsType(source, R.id.img_frm, "field 'img_frm'", ImageView.class);
    target.img_main_fg = Utils.findRequiredViewAsType(source, R.id.img_main_fg, "field 'img_main_fg'", ImageView.class);
    // The create-video button has no field on the activity; the view is kept only so unbind can
    // detach its listener.
    view = Utils.findRequiredView(source, R.id.btn_create_video, "method 'onViewClicked'");
    btnCreateVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    HappyBirthdayFrameActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the views, so a repeated unbind stops at the check above instead of touching
    // the fields and listeners again.
    this.target = null;

    target.ivBack = null;
    target.tvTitle = null;
    target.tvDoctorName = null;
    target.viewInitial = null;
    target.viewEnd = null;
    target.img_frm = null;
    target.img_main_fg = null;

    // Detaching the listeners stops the views from holding the activity through the anonymous
    // listeners after unbinding.
    ivBackView.setOnClickListener(null);
    ivBackView = null;
    btnCreateVideoView.setOnClickListener(null);
    btnCreateVideoView = null;
  }
}
