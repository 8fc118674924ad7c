/*
 * Binds the views of MTPGuidanceActivity and wires its click handling. The constructor looks up
 * each view by id in the source view, stores fl_back, tv_title and tv_guidance in the activity's
 * fields, and sends clicks on fl_back and tv_back to onViewClicked through debouncing listeners.
 * unbind reverses this once, clearing the fields and detaching both listeners.
 */
package com.evraren.fonego.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evraren.fonego.R;

public class MTPGuidanceActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which marks the binding as cleared.
     */
    private MTPGuidanceActivity target;

    private View flBackView;
    /**
     * tv_back has no field in the activity, so its view is kept only here, so that unbind can
     * detach its listener.
     */
    private View tvBackView;

    /**
     * Uses the window's decor view as the source, so ids are looked up across the activity's whole
     * content.
     */
    public MTPGuidanceActivity_ViewBinding(MTPGuidanceActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MTPGuidanceActivity_ViewBinding(final MTPGuidanceActivity target, View source) {
        this.target = target;

        View view;
        // The description string is used only in the error raised when the id is missing from the
        // layout.
        view = Utils.findRequiredView(source, R.id.fl_back, "field 'flBack' and method 'onViewClicked'");
        target.flBack = Utils.castView(view, R.id.fl_back, "field 'flBack'", FrameLayout.class);
        flBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvGuidance = Utils.findRequiredViewAsType(source, R.id.tv_guidance, "field 'tvGuidance'", TextView.class);
        view = Utils.findRequiredView(source, R.id.tv_back, "method 'onViewClicked'");
        tvBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        MTPGuidanceActivity target = this.target;
        // A second unbind call fails here instead of calling setOnClickListener on the
        // already-nulled views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.flBack = null;
        target.tvTitle = null;
        target.tvGuidance = null;

        flBackView.setOnClickListener(null);
        flBackView = null;
        tvBackView.setOnClickListener(null);
        tvBackView = null;
    }
}
