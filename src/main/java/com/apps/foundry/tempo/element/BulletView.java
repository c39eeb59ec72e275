/*
 * A selectable bullet whose state is kept only as the visibility of one inflated ImageView: a
 * shown mark means selected and a hidden mark means not.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.apps.foundry.tempo.R;

public class BulletView extends FrameLayout{

    ImageView buttonSelect;

    public BulletView(Context context)
    {
        super(context);
        initialize();
    }

    public BulletView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    private void initialize()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.inflate_bullet_view, this, true);
        buttonSelect = (ImageView) findViewById(R.id.button_select);
    }

    public void setSelect(boolean select){
        if(select){
            buttonSelect.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE keeps the mark's space in the layout, so selecting and deselecting never
            // shifts the bullet's content.
            buttonSelect.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The state is read back from visibility, so a GONE set from elsewhere also reads as
     * unselected.
     */
    public boolean isSelect(){
        return (buttonSelect.getVisibility() == View.VISIBLE) ? true : false;
    }

}
