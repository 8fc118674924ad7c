/*
 * Connects AppStart to its layout: it finds tvName and the two entry tiles, sends their clicks to
 * onViewClicked, and undoes all of this in unbind.
 */
package com.evraren.fonego;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AppStart_ViewBinding implements Unbinder {
  private AppStart target;

  private View llUsbView;

  private View llWifiView;

  public AppStart_ViewBinding(AppStart target) {
    // Without an explicit root view, lookups run against the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public AppStart_ViewBinding(final AppStart target, View source) {
    this.target = target;

    // The findRequired lookups throw if an id is absent from the layout, so a renamed id fails at
    // bind time.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.ll_usb, "method 'onViewClicked'");
    llUsbView = view;
    // The debouncing listener drops repeat taps that arrive before it re-enables clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_wifi, "method 'onViewClicked'");
    llWifiView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AppStart target = this.target;
    // A second unbind throws; otherwise the listeners and references are cleared so the views stop
    // reaching the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;

    llUsbView.setOnClickListener(null);
    llUsbView = null;
    llWifiView.setOnClickListener(null);
    llWifiView = null;
  }
}
