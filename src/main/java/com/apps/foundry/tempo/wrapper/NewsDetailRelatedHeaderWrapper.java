/*
 * Keeps the related-news header row's root view and finds its TextView under R.id.title on first
 * request. A found view is reused; a null result leads to a fresh search on every call.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class NewsDetailRelatedHeaderWrapper {
    private View _baseView;
    private TextView _headerView;

    public NewsDetailRelatedHeaderWrapper(View baseView) {
        _baseView = baseView;
    }

    public TextView getHeaderView() {
        if (_headerView == null) {
            _headerView = (TextView) _baseView.findViewById(R.id.title);
        }
        return _headerView;
    }
}
