/*
 * Keeps a comment row's root view and finds its date, user-name and content TextViews by id on
 * first request. Each view is stored in its own field, independent of the other two.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class CommentWrapper {
    private View _baseView;
    private TextView _dateView;
    private TextView _userView;
    private TextView _contentView;

    public CommentWrapper(View baseView) {
        _baseView = baseView;
    }

    /**
     * Only a view that was found is stored, so if the layout lacks an id, every call searches
     * again and returns null. A view of another type fails the cast.
     */
    public TextView getDateView() {
        if (_dateView == null) {
            _dateView = (TextView) _baseView.findViewById(R.id.txtDate);
        }
        return _dateView;
    }

    public TextView getUserView() {
        if (_userView == null) {
            _userView = (TextView) _baseView.findViewById(R.id.txtUserName);
        }
        return _userView;
    }

    public TextView getContentView() {
        if (_contentView == null) {
            _contentView = (TextView) _baseView.findViewById(R.id.txtContent);
        }
        return _contentView;
    }
}
