/*
 * An image button with a text label. Its image depends on a stored type, "fb" or "twit", and on
 * whether the label reads exactly "Login". setText reapplies the image for the stored type, so the
 * image keeps matching the label.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

public class FBButtonView extends RelativeLayout {

    ImageButton buttonView;
    TextView txtView;
    /**
     * Starts empty, so calling setText before setButtonView leaves the image unset.
     */
    String type = "";

    public FBButtonView(Context context)
    {
        super(context);
        initialize();
    }

    public FBButtonView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    private void initialize()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.inflate_fb_button, this, true);
        buttonView = (ImageButton) findViewById(R.id.buttonView);
        txtView = (TextView) findViewById(R.id.txtView);

    }

    public void setText(String text){
        txtView.setText(text);
        setButtonView(type);
    }

    /**
     * The type is stored for later setText calls. The normal image is used when the label equals
     * "Login" (case-sensitive) and the off image otherwise. An unknown type leaves the current
     * image unchanged.
     */
    public void setButtonView(String type){
        this.type = type;
        if(type.equals("fb")){
            if(txtView.getText().equals("Login"))
                buttonView.setImageResource(R.drawable.button_fb_background);
            else
                buttonView.setImageResource(R.drawable.button_fb_off_background);
        }else if(type.equals("twit")){
            if(txtView.getText().equals("Login"))
                buttonView.setImageResource(R.drawable.button_twit_background);
            else
                buttonView.setImageResource(R.drawable.button_twit_off_background);
        }

    }

    public ImageButton getButtonView(){
        return buttonView;
    }
}
