/*
 * Connects a QRCodeFragment to its inflated layout. The constructor looks up each required view
 * under source and stores eight of them in the fragment's fields. It also attaches a debouncing
 * click listener to six views, all routed to the fragment's single onViewClicked(View) handler,
 * which must tell them apart by the view it receives. The six clicked views are also held here so
 * unbind can detach their listeners. unbind nulls the fragment's fields and listeners and can run
 * once per instance; a second call throws IllegalStateException.
 */
package com.evraren.fonego.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evraren.fonego.R;

public class QRCodeFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment; null after unbind, which is how unbind detects that the bindings were
   * already cleared.
   */
  private QRCodeFragment target;

  private View btnTryView;

  /**
   * btn_qr_start, btn_disconnect and the three ll_other views have no fragment field, so these
   * references are the only way unbind reaches them.
   */
  private View btnQrStartView;

  private View btnDisconnectView;

  private View llOtherUsbView;

  private View llOtherCodeView;

  private View llOtherSearchView;

  public QRCodeFragment_ViewBinding(final QRCodeFragment target, View source) {
    this.target = target;

    // Each required lookup throws if the id is missing from source or the view has another type;
    // the quoted text names the field in that error.
    target.scrollStart = Utils.findRequiredViewAsType(source, R.id.scroll_qr_start, "field 'scrollStart'", NestedScrollView.class);
    target.scroll_connect_ing = Utils.findRequiredViewAsType(source, R.id.scroll_state_ing, "field 'scroll_connect_ing'", NestedScrollView.class);
    target.scroll_connect_failure = Utils.findRequiredViewAsType(source, R.id.scroll_state_failure, "field 'scroll_connect_failure'", NestedScrollView.class);
    target.scroll_state_success = Utils.findRequiredViewAsType(source, R.id.scroll_state_success, "field 'scroll_state_success'", NestedScrollView.class);
    View view;
    // btn_try is both a field and a click target, so it is found untyped once, cast for the field,
    // and the same View gets the listener.
    view = Utils.findRequiredView(source, R.id.btn_try, "field 'btnTry' and method 'onViewClicked'");
    target.btnTry = Utils.castView(view, R.id.btn_try, "field 'btnTry'", Button.class);
    btnTryView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.iv_loading = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'iv_loading'", ImageView.class);
    target.ll_recommend = Utils.findRequiredViewAsType(source, R.id.wifi_recommend, "field 'll_recommend'", LinearLayout.class);
    target.llQRRecommend = Utils.findRequiredViewAsType(source, R.id.ll_other_qr, "field 'llQRRecommend'", LinearLayout.class);
    // Views bound only for clicks are not stored on the fragment; the local view variable is
    // reused for each one.
    view = Utils.findRequiredView(source, R.id.btn_qr_start, "method 'onViewClicked'");
    btnQrStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_disconnect, "method 'onViewClicked'");
    btnDisconnectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_other_usb, "method 'onViewClicked'");
    llOtherUsbView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_other_code, "method 'onViewClicked'");
    llOtherCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_other_search, "method 'onViewClicked'");
    llOtherSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    QRCodeFragment target = this.target;
    // A second unbind finds target already null and throws instead of touching stale references.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollStart = null;
    target.scroll_connect_ing = null;
    target.scroll_connect_failure = null;
    target.scroll_state_success = null;
    target.btnTry = null;
    target.iv_loading = null;
    target.ll_recommend = null;
    target.llQRRecommend = null;

    // Removing each listener drops the anonymous class that captured the fragment, so the views no
    // longer keep it reachable.
    btnTryView.setOnClickListener(null);
    btnTryView = null;
    btnQrStartView.setOnClickListener(null);
    btnQrStartView = null;
    btnDisconnectView.setOnClickListener(null);
    btnDisconnectView = null;
    llOtherUsbView.setOnClickListener(null);
    llOtherUsbView = null;
    llOtherCodeView.setOnClickListener(null);
    llOtherCodeView = null;
    llOtherSearchView.setOnClickListener(null);
    llOtherSearchView = null;
  }
}
