/*
 * Keeps the article body row's root view and resolves nine child views on demand: the date, title,
 * content and caption texts, a progress bar, the image and the frame around it, and the caption
 * layout with its button. Each getter searches once and stores its result in a separate field. The
 * getters can therefore be called in any order, and a view that is never asked for is never
 * searched. Only a non-null result is stored, so a view the layout lacks is searched for on every
 * call.
 */
package com.apps.foundry.tempo.wrapper;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

/**
 * Caches the child views of one row; each view is looked up on first use.
 */
public class NewsDetailWrapper {
    private View _baseView;
    private TextView _dateView;
    private TextView _titleView;
    private ProgressBar _progressView;
    private FrameLayout _imageLayout;
    private ImageView _imageView;
    private TextView _contentView;
    private LinearLayout _captionLayout;
    private ImageButton _captionButton;
    private TextView _captionText;

    public NewsDetailWrapper(View baseView) {
        _baseView = baseView;
    }

    public TextView getDateView() {
        if (_dateView == null) {
            _dateView = (TextView) _baseView.findViewById(R.id.txtDate);
        }
        return _dateView;
    }

    /**
     * The title is looked up under R.id.title, not txtTitle as in the sibling wrappers, so this
     * row's layout must give its title that id.
     */
    public TextView getTitleView() {
        if (_titleView == null) {
            _titleView = (TextView) _baseView.findViewById(R.id.title);
        }
        return _titleView;
    }

    public ProgressBar getProgressView() {
        if (_progressView == null) {
            _progressView = (ProgressBar) _baseView.findViewById(R.id.progressBar);
        }
        return _progressView;
    }

    public FrameLayout getImageLayout() {
        if (_imageLayout == null) {
            _imageLayout = (FrameLayout) _baseView.findViewById(R.id.imageLayout);
        }
        return _imageLayout;
    }

    public ImageView getImageView() {
        if (_imageView == null) {
            _imageView = (ImageView) _baseView.findViewById(R.id.image);
        }
        return _imageView;
    }

    public TextView getContentView() {
        if (_contentView == null) {
            _contentView = (TextView) _baseView.findViewById(R.id.txtContent);
        }
        return _contentView;
    }

    public LinearLayout getCaptionLayout() {
        if (_captionLayout == null) {
            _captionLayout = (LinearLayout) _baseView.findViewById(R.id.layoutCaption);
        }
        return _captionLayout;
    }

    /**
     * The caption button, text and layout come from three separate ids, and nothing here links
     * their states. A caller that changes the caption must update each of the three views itself.
     */
    public ImageButton getCaptionButton() {
        if (_captionButton == null) {
            _captionButton = (ImageButton) _baseView.findViewById(R.id.btnCaption);
        }
        return _captionButton;
    }

    public TextView getCaptionText() {
        if (_captionText == null) {
            _captionText = (TextView) _baseView.findViewById(R.id.textCaption);
        }
        return _captionText;
    }
}
