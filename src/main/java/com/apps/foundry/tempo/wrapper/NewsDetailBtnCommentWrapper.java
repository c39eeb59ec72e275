/*
 * Keeps a row's root view and finds its comment Button under R.id.btnComment on the first
 * getButtonView call, then reuses that reference. A lookup that finds nothing returns null and is
 * repeated on the next call.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.Button;

import com.apps.foundry.tempo.R;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class NewsDetailBtnCommentWrapper {
    private View _baseView;
    private Button _buttonView;

    public NewsDetailBtnCommentWrapper(View baseView) {
        _baseView = baseView;
    }

    public Button getButtonView() {
        if (_buttonView == null) {
            _buttonView = (Button) _baseView.findViewById(R.id.btnComment);
        }
        return _buttonView;
    }
}
