/*
 * ButterKnife binding for DoctorDayFrameActivity: the constructor looks up the back icon, the
 * title text and the create-video button in the given source view, stores the first two in the
 * activity's fields, and routes clicks on the icon and the button through debounced listeners to
 * the activity's single onViewClicked. unbind undoes this once.
 */
package com.zenrario.videojoiner.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrario.digisyn.R;

public class DoctorDayFrameActivity_ViewBinding implements Unbinder {
  private DoctorDayFrameActivity target;

  /**
   * Kept only so unbind can detach the click listener; the button itself has no field in the
   * activity.
   */
  private View ivBackView;

  private View btnCreateVideoView;

  public DoctorDayFrameActivity_ViewBinding(final DoctorDayFrameActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    ivBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_create_video, "method 'onViewClicked'");
    btnCreateVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    DoctorDayFrameActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared exactly
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.tvTitle = null;

    ivBackView.setOnClickListener(null);
    ivBackView = null;
    btnCreateVideoView.setOnClickListener(null);
    btnCreateVideoView = null;
  }
}
