/*
 * A row for one followed section that holds its JSON data, a title and a delete button shown only
 * in delete mode. In delete mode, each tap on the row or on the button flips a per-row delete mark
 * and swaps the button image. Every tap, in or out of delete mode, reports the data, the mark, the
 * tapped view and the row to one listener.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

import org.json.JSONObject;

public class FollowedSectionView extends LinearLayout implements View.OnClickListener {

    public interface FollowedSectionListener
    {
        void followedSectionButtonDidTap(JSONObject data, boolean isDelete, View v, FollowedSectionView section);
    }

    private LinearLayout _linearLayout;
    private TextView _sectionText;
    private ImageButton _deleteButton;
    private JSONObject _data;

    private FollowedSectionListener _listener = null;

    private boolean _isDelete = false;
    /**
     * Decides whether taps toggle _isDelete; only activateDeleteState sets it.
     */
    private boolean _isActivateDeleteState = false;

    public FollowedSectionView(Context context)
    {
        super(context);
        initialize();
    }

    public FollowedSectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public void setData(JSONObject data)
    {
        _data = data;
    }

    public JSONObject getData()
    {
        return _data;
    }

    public boolean getDeleteState(){
        return _isDelete;
    }

    /**
     * Leaving delete mode hides the button but keeps _isDelete, so a row marked earlier still
     * reports true from getDeleteState.
     */
    public void activateDeleteState(boolean isShow)
    {
        _isActivateDeleteState = isShow;
        if(isShow)
            _deleteButton.setVisibility(View.VISIBLE);
        else
            _deleteButton.setVisibility(View.GONE);
    }

    private void initialize()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.inflate_followed_section, this, true);

        _linearLayout = (LinearLayout) findViewById(R.id.followed_section_layout);
        _linearLayout.setOnClickListener(this);

        _sectionText = (TextView) findViewById(R.id.section_title);

        _deleteButton = (ImageButton) findViewById(R.id.delete_button);
        _deleteButton.setOnClickListener(this);
    }

    public void setSectionText(String text)
    {
        // An empty title falls back to default_topic_title; a null text throws a
        // NullPointerException at equals.
        if(text.equals("")){
            text = getContext().getString(R.string.default_topic_title);
        }
        _sectionText.setText(text);
    }

    @Override
    public void onClick(View v) {

        // The image is picked from the mark before it flips: an unmarked row moves to the selected
        // image and a marked row back to the plain one.
        if (_isActivateDeleteState) {
            if(_isDelete){
                _deleteButton.setImageResource(R.drawable.bar_delete);
            }else{
                _deleteButton.setImageResource(R.drawable.bar_delete_selected);
            }
            _isDelete = !_isDelete;
        }

        // The listener receives the mark after the flip, and v shows whether the row or the delete
        // button was tapped.
        if (_listener != null)
            _listener.followedSectionButtonDidTap(_data, _isDelete, v, this);
    }

    public void addFollowedSectionListener(FollowedSectionListener listener)
    {
        _listener = listener;
    }
}
