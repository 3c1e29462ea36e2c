/*
 * Wires the anniversary screen's views to its activity. The constructor looks up each required
 * view in source, casts it and stores it in a target field, and gives the back and create-video
 * views debounced listeners that both call target.onViewClicked. unbind reverses this: it clears
 * the target's fields, then removes both listeners. Construct first and call unbind once, because
 * a second call finds target null and throws.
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

public class HappyAnniversaryFrameActivity_ViewBinding implements Unbinder {
  private HappyAnniversaryFrameActivity target;

  /**
   * Kept only so unbind can remove this view's listener, since the create-video view has no field
   * on the target.
   */
  private View ivBackView;

  private View btnCreateVideoView;

  public HappyAnniversaryFrameActivity_ViewBinding(HappyAnniversaryFrameActivity target,
      View source) {
    this.target = target;

    View view;
    // The description text is used only in the error that a missing view raises.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    ivBackView = view;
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
    // The create-video button is looked up only for its click listener and is never stored on the
    // target.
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
    HappyAnniversaryFrameActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail fast instead of nulling the fields
    // again.
    this.target = null;

    target.ivBack = null;
    target.tvTitle = null;
    target.tvDoctorName = null;
    target.viewInitial = null;
    target.viewEnd = null;
    target.img_frm = null;
    target.img_main_fg = null;

    ivBackView.setOnClickListener(null);
    ivBackView = null;
    btnCreateVideoView.setOnClickListener(null);
    btnCreateVideoView = null;
  }
}
