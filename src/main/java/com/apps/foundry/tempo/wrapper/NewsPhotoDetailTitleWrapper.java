/*
 * Keeps a photo-detail title row's root view and finds its date and title TextViews under
 * R.id.txtDate and R.id.txtTitle on first request, each cached in its own field. A view that is
 * not found is searched for again on the next call.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class NewsPhotoDetailTitleWrapper {
    private View _baseView;
    private TextView _txtDate;
    private TextView _txtTitle;

    public NewsPhotoDetailTitleWrapper(View baseView) {
        _baseView = baseView;
    }

    public TextView getTxtDate() {
        if (_txtDate == null) {
            _txtDate = (TextView) _baseView.findViewById(R.id.txtDate);
        }
        return _txtDate;
    }

    public TextView getTxtTitle() {
        if (_txtTitle == null) {
            _txtTitle = (TextView) _baseView.findViewById(R.id.txtTitle);
        }
        return _txtTitle;
    }
}
