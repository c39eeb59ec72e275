/*
 * Wraps an inflated banner layout that holds one image. The image setters forward to the inner
 * ImageView, and the inner RelativeLayout's visibility and height follow the outer view's. Each
 * constructor runs initialize before any other method can be called, because the setters use the
 * fields it fills.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.apps.foundry.tempo.R;

public class BannerView extends RelativeLayout {

    private RelativeLayout _relativeLayout;
    private ImageView _imageView;

    public BannerView(Context context)
    {
        super(context);
        initialize();
    }

    public BannerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    /**
     * The inner layout follows this view's visibility. GONE shrinks it to wrap its content, while
     * VISIBLE or INVISIBLE fix its height at 88, in the raw pixels that LayoutParams takes.
     */
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        RelativeLayout.LayoutParams layout;

        if (visibility == View.GONE)
            layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        else
            layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 88);

        _relativeLayout.setLayoutParams(layout);
        _relativeLayout.setVisibility(visibility);
    }

    public ImageView getImageView()
    {
        return _imageView;
    }

    public void setImageDrawable(Drawable drawable)
    {
        _imageView.setImageDrawable(drawable);
    }

    public void setImageBitmap(Bitmap bm)
    {
        _imageView.setImageBitmap(bm);
    }

    private void initialize()
    {
        // Passing true attaches the inflated root as a child of this view, so the findViewById
        // calls below can find the banner layout and image.
        LayoutInflater.from(getContext()).inflate(R.layout.inflate_banner, this, true);

        _relativeLayout = (RelativeLayout) findViewById(R.id.banner_relative_layout);
        _imageView = (ImageView) findViewById(R.id.banner_image);
    }
}
