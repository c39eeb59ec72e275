/*
 * Keeps a related-news row's root view and finds its title TextView under R.id.txtTitle once, on
 * the first getTitleView call. The stored reference is returned after that.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class NewsDetailRelatedWrapper {
    private View _baseView;
    private TextView _titleView;

    public NewsDetailRelatedWrapper(View baseView) {
        _baseView = baseView;
    }

    public TextView getTitleView() {
        if (_titleView == null) {
            _titleView = (TextView) _baseView.findViewById(R.id.txtTitle);
        }
        return _titleView;
    }
}
