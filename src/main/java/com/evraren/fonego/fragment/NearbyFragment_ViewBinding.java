/*
 * Connects NearbyFragment to its layout: the constructor looks up each view by resource id in the
 * given root, stores the typed views in the fragment's fields, and routes clicks on ten views to
 * the fragment's single onViewClicked handler through debouncing listeners. unbind reverses that
 * work by clearing the fragment's fields and detaching every listener. It may run only once, and a
 * second call throws. Views that only receive clicks are held in this object's own fields, so
 * unbind can still reach them after the fragment's references are gone.
 */
package com.evraren.fonego.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evraren.fonego.R;

public class NearbyFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value here marks the binding as already
   * released.
   */
  private NearbyFragment target;

  /**
   * Views that carry click listeners are kept here as well, since most of them have no field on
   * the target and unbind must still remove their listeners.
   */
  private View btnTryView;

  private View btnNearbyStartView;

  private View llQrView;

  private View llCodeView;

  private View llUsbView;

  private View llOtherQrView;

  private View llOtherCodeView;

  private View llOtherUsbView;

  private View btnDisconnectView;

  private View tvScanView;

  /**
   * source must be the root of the inflated layout, and every id used below must exist inside it.
   */
  public NearbyFragment_ViewBinding(final NearbyFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws at once if an id is missing from the layout or has the wrong
    // type. A layout change that drops any of these ids therefore breaks binding when the fragment
    // is created, not later.
    target.scroll_search = Utils.findRequiredViewAsType(source, R.id.scroll_nearby_start, "field 'scroll_search'", NestedScrollView.class);
    target.scroll_connect_ing = Utils.findRequiredViewAsType(source, R.id.scroll_state_ing, "field 'scroll_connect_ing'", NestedScrollView.class);
    target.scroll_connect_failure = Utils.findRequiredViewAsType(source, R.id.scroll_state_failure, "field 'scroll_connect_failure'", NestedScrollView.class);
    target.scroll_connect_success = Utils.findRequiredViewAsType(source, R.id.scroll_state_success, "field 'scroll_connect_success'", NestedScrollView.class);
    View view;
    // btn_try is both a field and a click target, so it is looked up once as a plain View. It is
    // then cast to Button for the fragment's field and kept as a View for listener removal.
    view = Utils.findRequiredView(source, R.id.btn_try, "field 'btnTry' and method 'onViewClicked'");
    target.btnTry = Utils.castView(view, R.id.btn_try, "field 'btnTry'", Button.class);
    btnTryView = view;
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so a rapid double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.iv_loading = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'iv_loading'", ImageView.class);
    target.ll_recommend = Utils.findRequiredViewAsType(source, R.id.wifi_recommend, "field 'll_recommend'", LinearLayout.class);
    target.llScanRecommend = Utils.findRequiredViewAsType(source, R.id.ll_other_search, "field 'llScanRecommend'", LinearLayout.class);
    target.ll_start = Utils.findRequiredViewAsType(source, R.id.ll_start, "field 'll_start'", LinearLayout.class);
    target.ll_scan_failure = Utils.findRequiredViewAsType(source, R.id.ll_scan_failure, "field 'll_scan_failure'", LinearLayout.class);
    target.ll_result = Utils.findRequiredViewAsType(source, R.id.ll_result, "field 'll_result'", LinearLayout.class);
    target.fl_scaning = Utils.findRequiredViewAsType(source, R.id.fl_scaning, "field 'fl_scaning'", FrameLayout.class);
    target.iv_scaning_bg = Utils.findRequiredViewAsType(source, R.id.iv_scaning_bg, "field 'iv_scaning_bg'", ImageView.class);
    target.iv_scaning = Utils.findRequiredViewAsType(source, R.id.iv_scaning, "field 'iv_scaning'", ImageView.class);
    target.iv_scan_top = Utils.findRequiredViewAsType(source, R.id.iv_scan_top, "field 'iv_scan_top'", ImageView.class);
    target.tv_scaning_hint = Utils.findRequiredViewAsType(source, R.id.tv_scaning_hint, "field 'tv_scaning_hint'", TextView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.layout_refresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.rlvDevice = Utils.findRequiredViewAsType(source, R.id.rlv_device, "field 'rlvDevice'", RecyclerView.class);
    // From here on the views only forward clicks: the fragment gets no field for them, and all of
    // them call the same onViewClicked with the clicked view.
    view = Utils.findRequiredView(source, R.id.btn_nearby_start, "method 'onViewClicked'");
    btnNearbyStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_qr, "method 'onViewClicked'");
    llQrView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_code, "method 'onViewClicked'");
    llCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_usb, "method 'onViewClicked'");
    llUsbView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_other_qr, "method 'onViewClicked'");
    llOtherQrView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_other_code, "method 'onViewClicked'");
    llOtherCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_other_usb, "method 'onViewClicked'");
    llOtherUsbView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_disconnect, "method 'onViewClicked'");
    btnDisconnectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_scan, "method 'onViewClicked'");
    tvScanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Copying to a local lets the field be nulled first. The null check makes a second unbind fail
    // loudly instead of touching views that were already cleared.
    NearbyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields drops the fragment's references into the view tree, so the destroyed
    // views can be collected while the fragment object lives on.
    target.scroll_search = null;
    target.scroll_connect_ing = null;
    target.scroll_connect_failure = null;
    target.scroll_connect_success = null;
    target.btnTry = null;
    target.iv_loading = null;
    target.ll_recommend = null;
    target.llScanRecommend = null;
    target.ll_start = null;
    target.ll_scan_failure = null;
    target.ll_result = null;
    target.fl_scaning = null;
    target.iv_scaning_bg = null;
    target.iv_scaning = null;
    target.iv_scan_top = null;
    target.tv_scaning_hint = null;
    target.refreshLayout = null;
    target.rlvDevice = null;

    // Each listener captured target, so clearing it removes the path from a view back to the
    // fragment; the saved view field is then dropped too.
    btnTryView.setOnClickListener(null);
    btnTryView = null;
    btnNearbyStartView.setOnClickListener(null);
    btnNearbyStartView = null;
    llQrView.setOnClickListener(null);
    llQrView = null;
    llCodeView.setOnClickListener(null);
    llCodeView = null;
    llUsbView.setOnClickListener(null);
    llUsbView = null;
    llOtherQrView.setOnClickListener(null);
    llOtherQrView = null;
    llOtherCodeView.setOnClickListener(null);
    llOtherCodeView = null;
    llOtherUsbView.setOnClickListener(null);
    llOtherUsbView = null;
    btnDisconnectView.setOnClickListener(null);
    btnDisconnectView = null;
    tvScanView.setOnClickListener(null);
    tvScanView = null;
  }
}
