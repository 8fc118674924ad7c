/*
 * A base fragment that inflates the subclass layout, binds views with ButterKnife and hands the
 * view to bindView. isAlive is true from onCreate until onDestroyView, onDestroy or onDetach. When
 * isUseEventBus returns true, it registers with EventBusUtil in onCreateView, unregisters while
 * hidden and again in onDestroy.
 */
package com.mobie.lib_tool.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mobie.lib_tool.util.EventBusUtil;

public abstract class BaseFragment extends Fragment {
    private Unbinder unbinder;
    protected boolean isAlive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlive = true;
        // create runs after isAlive is set but before any view exists, so it must not touch views.
        create();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentView(), container, false);
        // The unbinder stays null until this runs, and onDestroyView relies on it being set.
        unbinder = ButterKnife.bind(this, view);
        if (isUseEventBus()) {
            EventBusUtil.register(this);
        }
        isAlive = true;
        bindView(view);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Registration follows hidden state, so a hidden fragment stops receiving events and a
        // shown one resumes.
        if (isUseEventBus())
            if (hidden)
                EventBusUtil.unregister(this);
            else
                EventBusUtil.register(this);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isUseEventBus()) {
            EventBusUtil.unregister(this);
        }
        isAlive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases ButterKnife's view references when the view goes away, since the fragment
        // object may outlive it.
        unbinder.unbind();
        isAlive = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAlive = false;
    }

    /**
     * 是否启用EventBus
     */
    protected boolean isUseEventBus() {
        return false;
    }

    /**
     * 返回布局文件
     */
    protected abstract int getContentView();

    /**
     * 在此方法初始化，不要在onCreate()中初始化
     */
    protected abstract void bindView(View view);

    protected abstract void create();

}
