/*
 * Gives lazy, cached access to the child views of one row layout that shows two photo items, each
 * with an image, a read indicator, a title, a total and an enclosing layout. Each getter searches
 * the base view by id only on its first call and keeps the result in a field, so a recycled row
 * can be rebound without searching the view tree again.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

public class NewsPhotoWrapper {
    /**
     * Root of the row; every lookup searches only this view and its descendants, so the cached
     * fields are valid only for this view.
     */
    private View _baseView;
    private ImageView _imageView1, _readIndicatorImageView1,
            _imageView2, _readIndicatorImageView2;

    private TextView _titleView1, _titleView2;
    private TextView _totalView1, _totalView2;
    private LinearLayout _photoLayout1, _photoLayout2;

    public NewsPhotoWrapper(View baseView) {
        _baseView = baseView;
    }

    /**
     * The first item's image comes from R.id.image, the id without a numeric suffix, while
     * getImageView2 reads R.id.image2.
     */
    public ImageView getImageView() {
        // If findViewById finds no view with this id it returns null, the field stays null, and
        // the search repeats on every call.
        if (_imageView1 == null) {
            // The cast is checked at runtime, so a view of another type under this id throws
            // ClassCastException.
            _imageView1 = (ImageView) _baseView.findViewById(R.id.image);
        }
        return _imageView1;
    }

    public ImageView getImageView2() {
        if (_imageView2 == null) {
            _imageView2 = (ImageView) _baseView.findViewById(R.id.image2);
        }
        return _imageView2;
    }

    public TextView getTitleView1() {
        if (_titleView1 == null) {
            _titleView1 = (TextView) _baseView.findViewById(R.id.title1);
        }
        return _titleView1;
    }

    public TextView getTotalView1() {
        if (_totalView1 == null) {
            _totalView1 = (TextView) _baseView.findViewById(R.id.total1);
        }
        return _totalView1;
    }

    public TextView getTitleView2() {
        if (_titleView2 == null) {
            _titleView2 = (TextView) _baseView.findViewById(R.id.title2);
        }
        return _titleView2;
    }

    public TextView getTotalView2() {
        if (_totalView2 == null) {
            _totalView2 = (TextView) _baseView.findViewById(R.id.total2);
        }
        return _totalView2;
    }

    public LinearLayout getPhotoLayout1() {
        if (_photoLayout1 == null) {
            _photoLayout1 = (LinearLayout) _baseView.findViewById(R.id.photoLayout1);
        }
        return _photoLayout1;
    }

    public LinearLayout getPhotoLayout2() {
        if (_photoLayout2 == null) {
            _photoLayout2 = (LinearLayout) _baseView.findViewById(R.id.photoLayout2);
        }
        return _photoLayout2;
    }

    /**
     * The first indicator uses the unsuffixed R.id.read_indicator, paired with
     * R.id.read_indicator2 for the second item.
     */
    public ImageView getReadIndicatorImageView1() {
        if (_readIndicatorImageView1 == null) {
            _readIndicatorImageView1 = (ImageView) _baseView.findViewById(R.id.read_indicator);
        }
        return _readIndicatorImageView1;
    }

    public ImageView getReadIndicatorImageView2() {
        if (_readIndicatorImageView2 == null) {
            _readIndicatorImageView2 = (ImageView) _baseView.findViewById(R.id.read_indicator2);
        }
        return _readIndicatorImageView2;
    }

}
