/*
 * Gives cached access to the child views of a single news row: title, subtitle and distance text,
 * an image, a read indicator, a delete button with its layout, and content and main layouts. Each
 * getter finds its view by id under the base view on first call and returns the stored field
 * afterwards, so a recycled row is rebound without searching the tree again.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

public class NewsWrapper {
    /**
     * All lookups run within this view; the cached fields belong to it and are not refreshed if
     * the row's content is swapped for a different hierarchy.
     */
    private View _baseView;
    private TextView _titleView, _subtitleView, _distanceView;
    private ImageView _imageView, _readIndicatorImageView, _deleteButton;
    private RelativeLayout _deleteLayout;
    private LinearLayout _contentLayout, _mainNewsLayout;

    public NewsWrapper(View baseView) {
        _baseView = baseView;
    }

    public TextView getTitleView() {
        // A null field means either not yet looked up or the id is absent, and in the latter case
        // findViewById is called again each time.
        if (_titleView == null) {
            _titleView = (TextView) _baseView.findViewById(R.id.title);
        }
        return _titleView;
    }

    public TextView getSubtitleView() {
        if (_subtitleView == null) {
            _subtitleView = (TextView) _baseView.findViewById(R.id.subtitle);
        }
        return _subtitleView;
    }

    public TextView getDistanceView() {
        if (_distanceView == null) {
            _distanceView = (TextView) _baseView.findViewById(R.id.distance);
        }
        return _distanceView;
    }

    public ImageView getImageView() {
        if (_imageView == null) {
            _imageView = (ImageView) _baseView.findViewById(R.id.image);
        }
        return _imageView;
    }

    public ImageView getReadIndicatorImageView() {
        if (_readIndicatorImageView == null) {
            _readIndicatorImageView = (ImageView) _baseView.findViewById(R.id.read_indicator);
        }
        return _readIndicatorImageView;
    }

    public RelativeLayout getDeleteLayout() {
        if (_deleteLayout == null) {
            _deleteLayout = (RelativeLayout) _baseView.findViewById(R.id.delete_layout);
        }
        return _deleteLayout;
    }

    public LinearLayout getContentLayout() {
        if (_contentLayout == null) {
            _contentLayout = (LinearLayout) _baseView.findViewById(R.id.content_layout);
        }
        return _contentLayout;
    }

    public LinearLayout getMainNewsLayout() {
        if (_mainNewsLayout == null) {
            _mainNewsLayout = (LinearLayout) _baseView.findViewById(R.id.main_news_layout);
        }
        return _mainNewsLayout;
    }

    public ImageView getDeleteButton() {
        if (_deleteButton == null) {
            // The view under R.id.delete_button must be an ImageView or a subclass, otherwise this
            // cast throws ClassCastException.
            _deleteButton = (ImageView) _baseView.findViewById(R.id.delete_button);
        }
        return _deleteButton;
    }

}
