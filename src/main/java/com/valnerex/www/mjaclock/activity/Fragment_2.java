/*
 * Inflates its layout once and keeps it. It starts webBroserActivity with CLEAR_TOP on every
 * onCreateView call, so each view creation opens the browser screen.
 */
package com.valnerex.www.mjaclock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnerex.www.mjaclock.AppContext;
import com.valnerex.www.mjaclock.R;

public class Fragment_2 extends Fragment {
    private View mView = null;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_fragment_2, container, false);
        }
        ShowWebView();
        return mView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void ShowWebView() {
        Intent intent = new Intent(AppContext.getContext(), webBroserActivity.class);
        intent.setFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Always returns false, so back presses are not handled here.
     */
    public boolean clickBack(int keyCode,KeyEvent event) {
        return false;
    }
}
