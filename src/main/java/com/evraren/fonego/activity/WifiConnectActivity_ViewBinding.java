/*
 * Connects WifiConnectActivity to its layout with ButterKnife. It finds each annotated view,
 * writes it into the activity's fields, and sends clicks from the three mode tabs and the back
 * button to onViewClicked through debouncing listeners. unbind reverses this: it clears the
 * activity's fields, removes the four click listeners and drops the target, so a second call
 * throws.
 */
package com.evraren.fonego.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evraren.fonego.R;

public class WifiConnectActivity_ViewBinding implements Unbinder {
  /**
   * This is null after unbind, and unbind uses that to detect a second call.
   */
  private WifiConnectActivity target;

  private View nearbyView;

  private View codeView;

  private View qrView;

  private View backView;

  /**
   * Without a source view, the lookup starts from the window's decor view, so any view in the
   * activity layout can be found.
   */
  public WifiConnectActivity_ViewBinding(WifiConnectActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WifiConnectActivity_ViewBinding(WifiConnectActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if the id is missing or the
    // view has the wrong type, so layout changes show up when the binding is created.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.cardNearby = Utils.findRequiredViewAsType(source, R.id.card_nearby, "field 'cardNearby'", CardView.class);
    target.cardCode = Utils.findRequiredViewAsType(source, R.id.card_code, "field 'cardCode'", CardView.class);
    target.cardQR = Utils.findRequiredViewAsType(source, R.id.card_qr, "field 'cardQR'", CardView.class);
    View view;
    // The view for tv_nearby is both a field and a click source. Its View reference is kept
    // separately so unbind can remove the listener after the field is cleared.
    view = Utils.findRequiredView(source, R.id.tv_nearby, "field 'tvNearby' and method 'onViewClicked'");
    target.tvNearby = Utils.castView(view, R.id.tv_nearby, "field 'tvNearby'", TextView.class);
    nearbyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_code, "field 'tvCode' and method 'onViewClicked'");
    target.tvCode = Utils.castView(view, R.id.tv_code, "field 'tvCode'", TextView.class);
    codeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_qr, "field 'tvQR' and method 'onViewClicked'");
    target.tvQR = Utils.castView(view, R.id.tv_qr, "field 'tvQR'", TextView.class);
    qrView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvType = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'tvType'", TextView.class);
    target.llType = Utils.findRequiredViewAsType(source, R.id.ll_type, "field 'llType'", LinearLayout.class);
    target.flContainer = Utils.findRequiredViewAsType(source, R.id.fl_contanier, "field 'flContainer'", FrameLayout.class);
    // fl_back has no field in the activity; it is looked up only to attach the click handler, and
    // backView keeps it for unbind.
    view = Utils.findRequiredView(source, R.id.fl_back, "method 'onViewClicked'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    WifiConnectActivity target = this.target;
    // A second unbind fails here instead of dereferencing views that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.cardNearby = null;
    target.cardCode = null;
    target.cardQR = null;
    target.tvNearby = null;
    target.tvCode = null;
    target.tvQR = null;
    target.tvType = null;
    target.llType = null;
    target.flContainer = null;

    // Removing the listeners stops the views from holding references to the activity through the
    // anonymous listener classes.
    nearbyView.setOnClickListener(null);
    nearbyView = null;
    codeView.setOnClickListener(null);
    codeView = null;
    qrView.setOnClickListener(null);
    qrView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
