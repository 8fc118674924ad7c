/*
 * Wires the views of a USBConnectActivity into its fields with Butter Knife and sends clicks on
 * five views to its onViewClicked, then undoes that wiring in unbind. The constructor looks up
 * each id in the source view, casts it to the field's type and assigns it. Views that get click
 * listeners are also kept in private fields so unbind can detach them later. unbind works once and
 * throws on a second call.
 */
package com.evraren.fonego.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evraren.fonego.R;

public class USBConnectActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; a null value marks the bindings as already cleared.
   */
  private USBConnectActivity target;

  /**
   * References to the five clickable views, kept only so unbind can remove their listeners; three
   * of them have no field on the activity.
   */
  private View btnTryView;
  private View flBackView;
  private View tvUsb2WifiView;
  private View tvUsbToWifiView;
  private View btnDisconnectView;

  public USBConnectActivity_ViewBinding(USBConnectActivity target) {
    // Uses the window's decor view as the search root, so every bound id must be present in the
    // activity's content when this runs.
    this(target, target.getWindow().getDecorView());
  }

  public USBConnectActivity_ViewBinding(final USBConnectActivity target, View source) {
    this.target = target;

    target.scrollGuidance = Utils.findRequiredViewAsType(source, R.id.scroll_guidance, "field 'scrollGuidance'", NestedScrollView.class);
    target.scroll_connect_ing = Utils.findRequiredViewAsType(source, R.id.scroll_state_ing, "field 'scroll_connect_ing'", NestedScrollView.class);
    target.scroll_connect_failure = Utils.findRequiredViewAsType(source, R.id.scroll_state_failure, "field 'scroll_connect_failure'", NestedScrollView.class);
    target.scroll_state_success = Utils.findRequiredViewAsType(source, R.id.scroll_state_success, "field 'scroll_state_success'", NestedScrollView.class);
    View view;
    // The same view serves as the btnTry field and as a click source; the required lookup throws
    // if the id is missing from the layout.
    view = Utils.findRequiredView(source, R.id.btn_try, "field 'btnTry' and method 'onViewClicked'");
    target.btnTry = Utils.castView(view, R.id.btn_try, "field 'btnTry'", Button.class);
    btnTryView = view;
    // The debouncing listener drops rapid repeat clicks, so onViewClicked is not run twice for one
    // double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.iv_loading = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'iv_loading'", ImageView.class);
    target.ll_recommend = Utils.findRequiredViewAsType(source, R.id.usb_recommend, "field 'll_recommend'", LinearLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvGuidance1 = Utils.findRequiredViewAsType(source, R.id.tv_guidance_1, "field 'tvGuidance1'", TextView.class);
    target.tvGuidance2 = Utils.findRequiredViewAsType(source, R.id.tv_guidance_2, "field 'tvGuidance2'", TextView.class);
    target.ivConnect = Utils.findRequiredViewAsType(source, R.id.iv_connect, "field 'ivConnect'", ImageView.class);
    target.tvConnect = Utils.findRequiredViewAsType(source, R.id.tv_connect, "field 'tvConnect'", TextView.class);
    // Bound only for clicks, with no activity field, so onViewClicked has to tell these views
    // apart by id.
    view = Utils.findRequiredView(source, R.id.fl_back, "method 'onViewClicked'");
    flBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_usb_2_wifi, "method 'onViewClicked'");
    tvUsb2WifiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_usb_to_wifi, "method 'onViewClicked'");
    tvUsbToWifiView = view;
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
  }

  @Override
  public void unbind() {
    USBConnectActivity target = this.target;
    // Guards against a second unbind, which would otherwise null fields the activity may have
    // reused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollGuidance = null;
    target.scroll_connect_ing = null;
    target.scroll_connect_failure = null;
    target.scroll_state_success = null;
    target.btnTry = null;
    target.iv_loading = null;
    target.ll_recommend = null;
    target.tvTitle = null;
    target.tvGuidance1 = null;
    target.tvGuidance2 = null;
    target.ivConnect = null;
    target.tvConnect = null;

    // Removing listeners drops the anonymous listeners' references to the activity, so the views
    // no longer keep it reachable.
    btnTryView.setOnClickListener(null);
    btnTryView = null;
    flBackView.setOnClickListener(null);
    flBackView = null;
    tvUsb2WifiView.setOnClickListener(null);
    tvUsb2WifiView = null;
    tvUsbToWifiView.setOnClickListener(null);
    tvUsbToWifiView = null;
    btnDisconnectView.setOnClickListener(null);
    btnDisconnectView = null;
  }
}
