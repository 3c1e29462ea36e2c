/*
 * Connects MergedVideoListActivity's view fields and back-icon click to the inflated layout, and
 * later undoes that. The constructor finds each view by id, assigns it to the target's fields, and
 * wraps the back icon's click in a debouncing listener that calls onViewClicked. unbind clears
 * those fields and the listener and may run only once.
 */
package com.zenrario.videojoiner.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenrario.digisyn.R;

public class MergedVideoListActivity_ViewBinding implements Unbinder {
  private MergedVideoListActivity target;

  /**
   * The back view is kept so unbind can remove its click listener.
   */
  private View viewIvBack;

  public MergedVideoListActivity_ViewBinding(final MergedVideoListActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    viewIvBack = view;
    // The debouncing listener passes clicks through to onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.rvMergedVideo = Utils.findRequiredViewAsType(source, R.id.rv_merged_video, "field 'rvMergedVideo'", RecyclerView.class);
    target.tvNoVideos = Utils.findRequiredViewAsType(source, R.id.tv_no_videos, "field 'tvNoVideos'", TextView.class);
  }

  @Override
  public void unbind() {
    MergedVideoListActivity target = this.target;
    // The target is cleared first, so a second unbind call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.tvTitle = null;
    target.rvMergedVideo = null;
    target.tvNoVideos = null;

    viewIvBack.setOnClickListener(null);
    viewIvBack = null;
  }
}
