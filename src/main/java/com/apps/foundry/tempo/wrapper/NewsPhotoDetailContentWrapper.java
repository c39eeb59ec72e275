/*
 * Keeps a photo-detail content row's root view and finds its TextView under R.id.txtContent on
 * first request, keeping the reference it finds. A null lookup is repeated on each later call.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class NewsPhotoDetailContentWrapper {
    private View _baseView;
    private TextView _contentView;

    public NewsPhotoDetailContentWrapper(View baseView) {
        _baseView = baseView;
    }

    public TextView getContentView() {
        if (_contentView == null) {
            _contentView = (TextView) _baseView.findViewById(R.id.txtContent);
        }
        return _contentView;
    }
}
