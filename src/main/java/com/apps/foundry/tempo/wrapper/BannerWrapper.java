/*
 * Keeps one row's root view and finds its BannerView under R.id.banner on the first getBannerView
 * call. A null result is not kept, so the search runs again on each call until the view turns up.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.element.BannerView;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class BannerWrapper {
    private View _baseView;
    private BannerView _bannerView;

    public BannerWrapper(View baseView) {
        _baseView = baseView;
    }

    public BannerView getBannerView() {
        if (_bannerView == null) {
            _bannerView = (BannerView) _baseView.findViewById(R.id.banner);
        }
        return _bannerView;
    }
}
