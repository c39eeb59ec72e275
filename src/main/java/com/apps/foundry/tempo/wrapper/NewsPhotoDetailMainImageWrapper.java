/*
 * Keeps the root view of a photo detail's main image row and resolves its progress bar, image and
 * enclosing frame on demand. It looks them up under the same ids NewsDetailWrapper uses for its
 * own image section, so any layout meant for either wrapper has to use those ids.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.apps.foundry.tempo.R;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class NewsPhotoDetailMainImageWrapper {
    private View _baseView;
    private ProgressBar _progressView;
    private ImageView _imageView;
    private FrameLayout _imageLayout;

    public NewsPhotoDetailMainImageWrapper(View baseView) {
        _baseView = baseView;
    }

    /**
     * Each getter stores only a view it found, so the three fields fill independently, in whatever
     * order they are first requested.
     */
    public ProgressBar getProgressView() {
        if (_progressView == null) {
            _progressView = (ProgressBar) _baseView.findViewById(R.id.progressBar);
        }
        return _progressView;
    }

    public ImageView getImageView() {
        if (_imageView == null) {
            _imageView = (ImageView) _baseView.findViewById(R.id.image);
        }
        return _imageView;
    }

    public FrameLayout getImageLayout() {
        if (_imageLayout == null) {
            _imageLayout = (FrameLayout) _baseView.findViewById(R.id.imageLayout);
        }
        return _imageLayout;
    }
}
