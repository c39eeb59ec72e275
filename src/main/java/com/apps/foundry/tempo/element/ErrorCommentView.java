/*
 * Shows an error message in the comment area from an inflated layout. The text comes either from a
 * numeric code or from a caller-supplied string. The inner layout mirrors this view's visibility.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

public class ErrorCommentView extends LinearLayout {

    private LinearLayout _linearLayout;
    private TextView _textView;

    public ErrorCommentView(Context context)
    {
        super(context);
        initialize();
    }

    public ErrorCommentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    /**
     * The inflated inner layout is kept in step, so hiding this view also hides its content.
     */
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        _linearLayout.setVisibility(visibility);
    }

    private void initialize()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.inflate_comment_error, this, true);

        _linearLayout = (LinearLayout) findViewById(R.id.layoutCommentError);
        _textView = (TextView) findViewById(R.id.error_text);
    }

    /**
     * Code 300 maps to the error_300 string. Every other code, including 0 or a negative one,
     * falls back to error_999.
     */
    public void setCode(int code)
    {
        if (code == 300)
            _textView.setText(getContext().getString(R.string.error_300));
        else
            _textView.setText(getContext().getString(R.string.error_999));
    }

    public void setErrorMessage(String message)
    {
        _textView.setText(message);
    }
}
