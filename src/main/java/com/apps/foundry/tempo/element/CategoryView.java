/*
 * A bar of four category buttons that slides in from, or out to, the bottom of its parent and
 * reports taps to one listener. Each button carries a Global.CATEGORY_TYPE tag, so the listener
 * can tell them apart from the button alone. setVisibilityWithAnimation stores the target in
 * _visibility, and the animation callbacks apply it. A show is applied at the start of the slide
 * and a hide at its end, so the bar stays on screen while it moves.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.Global;

public class CategoryView extends RelativeLayout implements Animation.AnimationListener, View.OnClickListener {

    public interface CategoryViewListener
    {
        void categoryButtonDidTap(ImageButton button);
    }

    private ImageButton _newsButton;
    private ImageButton _newsPhotoButton;
    private ImageButton _citizenButton;
    private ImageButton _settingsButton;

    /**
     * Target visibility of the running slide; animateBottomToTop and both animation callbacks read
     * it.
     */
    private int _visibility;

    /**
     * Only one listener is held; addCategoryViewListener replaces any earlier one rather than
     * adding to it.
     */
    private CategoryViewListener _listener = null;

    public CategoryView(Context context) {
        super(context);
        initialize();
    }

    public CategoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    /**
     * The view is forced VISIBLE first so the slide can be drawn even when hiding. Only the
     * VISIBLE and GONE targets are applied afterwards by the callbacks, so an INVISIBLE target
     * leaves the view VISIBLE after it slides off.
     */
    public void setVisibilityWithAnimation(int visibility)
    {
        super.setVisibility(View.VISIBLE);
        _visibility = visibility;
        this.startAnimation(animateBottomToTop());
    }

    /**
     * Offsets are fractions of the parent's height. Showing slides from 1, one full parent height
     * down, to 0, in place. Any other target slides from 0 to 1. Each slide lasts 500 ms and
     * speeds up as it goes.
     */
    private Animation animateBottomToTop()
    {
        float yStart;
        float yEnd;

        if (_visibility == View.VISIBLE) {
            yStart = 1f;
            yEnd = 0f;
        }
        else {
            yStart = 0f;
            yEnd = 1f;
        }

        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, yStart, Animation.RELATIVE_TO_PARENT, yEnd);

        animation.setStartTime(Animation.START_ON_FIRST_FRAME);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(this);

        return animation;
    }

    private void initialize()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.inflate_category, this, true);

        _newsButton = (ImageButton) findViewById(R.id.category_news);
        _newsButton.setTag(Global.CATEGORY_TYPE.NEWS);
        _newsButton.setOnClickListener(this);

        _newsPhotoButton = (ImageButton) findViewById(R.id.category_news_photo);
        _newsPhotoButton.setTag(Global.CATEGORY_TYPE.NEWS_PHOTO);
        _newsPhotoButton.setOnClickListener(this);

        _citizenButton = (ImageButton) findViewById(R.id.category_citizen);
        _citizenButton.setTag(Global.CATEGORY_TYPE.CITIZEN);
        _citizenButton.setOnClickListener(this);

        _settingsButton = (ImageButton) findViewById(R.id.category_settings);
        _settingsButton.setTag(Global.CATEGORY_TYPE.SETTINGS);
        _settingsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The cast holds because this listener is registered only on the four ImageButtons in
        // initialize.
        ImageButton button = (ImageButton) v;

        if (_listener != null)
            _listener.categoryButtonDidTap(button);
    }

    public void addCategoryViewListener(CategoryViewListener listener)
    {
        _listener = listener;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (_visibility == View.GONE)
            super.setVisibility(_visibility);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (_visibility == View.VISIBLE)
            super.setVisibility(_visibility);

    }
}
