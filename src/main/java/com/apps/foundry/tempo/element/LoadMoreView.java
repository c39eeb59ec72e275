/*
 * A footer row for loading more items, with a text label and a progress spinner. The caller sets
 * the text, its colour and whether the spinner shows. The inner layout mirrors this view's
 * visibility.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.Util;

public class LoadMoreView extends LinearLayout {

    private LinearLayout _linearLayout;
    private TextView _loadMoreText;
    private ProgressBar _loadingProgress;

    /**
     * Only a Context constructor exists, so this view is created in code; XML inflation would need
     * a (Context, AttributeSet) constructor.
     */
    public LoadMoreView(Context context)
    {
        super(context);
        initialize();
    }

    /**
     * The inner layout takes the same visibility, so hiding the footer hides its content too.
     */
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        _linearLayout.setVisibility(visibility);
    }

    private void initialize()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.inflate_load_more, this, true);

        _linearLayout = (LinearLayout) findViewById(R.id.load_more_linear_layout);
        _loadMoreText = (TextView) findViewById(R.id.load_more_text);
        _loadingProgress = (ProgressBar) findViewById(R.id.load_more_progress);
    }

    public void setLoadingText(String text) {
        _loadMoreText.setText(text);
    }

    /**
     * The string is converted by Util.hexColorToInt, which defines the colour formats it accepts.
     */
    public void setLoadingTextColor(String color) {
        _loadMoreText.setTextColor(Util.hexColorToInt(color));
    }

    /**
     * GONE frees the spinner's space in the row. A null Boolean throws a NullPointerException when
     * it is unboxed in the if test.
     */
    public void showLoadMoreProgress(Boolean isShow){
        if(isShow){
            _loadingProgress.setVisibility(View.VISIBLE);
        }else{
            _loadingProgress.setVisibility(View.GONE);
        }
    }

}
