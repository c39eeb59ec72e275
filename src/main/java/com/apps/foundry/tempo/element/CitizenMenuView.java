/*
 * A menu row of two text buttons, recent and nearby, that act as a selectable pair, plus two image
 * buttons for map and add. Each button is tagged with an Integer from 1 to 4, and onClick passes
 * that tag to the single listener. Only the text buttons change the selection.
 * setDefaultButtonSelection lets the caller preselect one of them without a tap.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.apps.foundry.tempo.R;

public class CitizenMenuView extends LinearLayout implements View.OnClickListener {

    public interface CitizenMenuViewListener
    {
        void citizenMenuButtonDidTap(Integer tag);
    }

    private final static Integer RECENT_TAG = 1;
    private final static Integer NEARBY_TAG = 2;
    private final static Integer SHOW_MAP_TAG = 3;
    private final static Integer ADD_NEWS_TAG = 4;

    Button _recentButton;
    Button _nearbyButton;
    ImageButton _mapButton;
    ImageButton _addButton;

    private CitizenMenuViewListener _listener = null;

    public CitizenMenuView(Context context)
    {
        super(context);
        initialize();
    }

    public CitizenMenuView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    private void initialize()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.inflate_citizen_menu, this, true);

        _recentButton = (Button) findViewById(R.id.recent_button);
        _recentButton.setTag(RECENT_TAG);
        _recentButton.setOnClickListener(this);

        _nearbyButton = (Button) findViewById(R.id.nearby_button);
        _nearbyButton.setTag(NEARBY_TAG);
        _nearbyButton.setOnClickListener(this);

        _mapButton = (ImageButton) findViewById(R.id.map_button);
        _mapButton.setTag(SHOW_MAP_TAG);
        _mapButton.setOnClickListener(this);

        _addButton = (ImageButton) findViewById(R.id.add_button);
        _addButton.setTag(ADD_NEWS_TAG);
        _addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tag is rebuilt from its string form, giving the value 1 to 4 set in initialize.
        Integer tag = Integer.valueOf(v.getTag().toString());

        // Exact class names are compared, so only a view whose runtime class is exactly Button
        // moves the selection. The image buttons just report their tag.
        if (v.getClass().getName().equals(Button.class.getName())) {
            Button button = ((Button)v);

            // Both text buttons are cleared before the tapped one is selected, so only one of the
            // pair stays selected.
            _recentButton.setSelected(false);
            _nearbyButton.setSelected(false);
            button.setSelected(true);
        }

        if (_listener != null)
            _listener.citizenMenuButtonDidTap(tag);
    }

    /**
     * Tag 1 selects recent and tag 2 selects nearby; any other tag leaves the selection as it is.
     * The == test compares Integer identity, and autoboxed 1 or 2 match the constants because Java
     * caches small Integer values.
     */
    public void setDefaultButtonSelection(Integer tag)
    {
        if (tag == RECENT_TAG) {
            _nearbyButton.setSelected(false);
            _recentButton.setSelected(true);
        }
        else if (tag == NEARBY_TAG) {
            _nearbyButton.setSelected(true);
            _recentButton.setSelected(false);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setCitizenMenuViewListener(CitizenMenuViewListener listener)
    {
        _listener = listener;
    }
}
