/*
 * Wires CodeFragment's annotated fields and click handler to its layout, and unwires them again.
 * The constructor looks up each required view in source and casts it to the field's type. It
 * stores the result in the target's package-visible field. For the six clickable views it installs
 * a DebouncingOnClickListener that forwards to onViewClicked, and keeps each view so that unbind
 * can clear those listeners. unbind nulls every field and listener and may run only once.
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
import com.mobie.lib_tool.widget.PhoneCode;

public class CodeFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null afterwards marks the bindings as already released.
   */
  private CodeFragment target;

  /**
   * Kept only so unbind can remove the click listener; btn_try is both a bound field and a click
   * target.
   */
  private View viewBtnTry;
  private View viewBtnCodeStart;
  private View viewBtnDisconnect;
  private View viewOtherUsb;
  private View viewOtherQr;
  private View viewOtherSearch;

  public CodeFragment_ViewBinding(CodeFragment target, View source) {
    this.target = target;

    View view;
    target.scrollCodeStart = Utils.findRequiredViewAsType(source, R.id.scroll_code_start, "field 'scrollCodeStart'", NestedScrollView.class);
    target.scroll_connect_ing = Utils.findRequiredViewAsType(source, R.id.scroll_state_ing, "field 'scroll_connect_ing'", NestedScrollView.class);
    target.scroll_connect_failure = Utils.findRequiredViewAsType(source, R.id.scroll_state_failure, "field 'scroll_connect_failure'", NestedScrollView.class);
    target.scroll_connect_success = Utils.findRequiredViewAsType(source, R.id.scroll_state_success, "field 'scroll_connect_success'", NestedScrollView.class);
    // A view that is both a field and a click target is looked up once, cast, stored and then
    // given the listener.
    view = Utils.findRequiredView(source, R.id.btn_try, "field 'btnTry' and method 'onViewClicked'");
    target.btnTry = Utils.castView(view, R.id.btn_try, "field 'btnTry'", Button.class);
    viewBtnTry = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.iv_loading = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'iv_loading'", ImageView.class);
    target.ll_recommend = Utils.findRequiredViewAsType(source, R.id.wifi_recommend, "field 'll_recommend'", LinearLayout.class);
    target.llCodeRecommend = Utils.findRequiredViewAsType(source, R.id.ll_other_code, "field 'llCodeRecommend'", LinearLayout.class);
    target.etCode = Utils.findRequiredViewAsType(source, R.id.view_code, "field 'etCode'", PhoneCode.class);
    target.llRoot = Utils.findRequiredViewAsType(source, R.id.ll_root, "field 'llRoot'", LinearLayout.class);
    // viewPerch is a plain View, so it is assigned without a type cast.
    target.viewPerch = Utils.findRequiredView(source, R.id.view_perch, "field 'viewPerch'");
    // The remaining click targets have no field; only the local reference kept here lets unbind
    // detach them.
    view = Utils.findRequiredView(source, R.id.btn_code_start, "method 'onViewClicked'");
    viewBtnCodeStart = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_disconnect, "method 'onViewClicked'");
    viewBtnDisconnect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_other_usb, "method 'onViewClicked'");
    viewOtherUsb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_other_qr, "method 'onViewClicked'");
    viewOtherQr = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_other_search, "method 'onViewClicked'");
    viewOtherSearch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    CodeFragment target = this.target;
    // A second call throws instead of silently passing, because the target reference is already
    // gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollCodeStart = null;
    target.scroll_connect_ing = null;
    target.scroll_connect_failure = null;
    target.scroll_connect_success = null;
    target.btnTry = null;
    target.iv_loading = null;
    target.ll_recommend = null;
    target.llCodeRecommend = null;
    target.etCode = null;
    target.llRoot = null;
    target.viewPerch = null;

    // Listeners are set to null so the click targets no longer reference the fragment through
    // their callbacks.
    viewBtnTry.setOnClickListener(null);
    viewBtnTry = null;
    viewBtnCodeStart.setOnClickListener(null);
    viewBtnCodeStart = null;
    viewBtnDisconnect.setOnClickListener(null);
    viewBtnDisconnect = null;
    viewOtherUsb.setOnClickListener(null);
    viewOtherUsb = null;
    viewOtherQr.setOnClickListener(null);
    viewOtherQr = null;
    viewOtherSearch.setOnClickListener(null);
    viewOtherSearch = null;
  }
}
