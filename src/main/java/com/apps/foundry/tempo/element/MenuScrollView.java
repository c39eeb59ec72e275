/*
 * Shows a horizontally scrolling row of menu buttons built from a list of maps, one map per menu,
 * and reports taps to a single listener. setMenus must be called before loadMenus, which rebuilds
 * the buttons and tags each one with its list index. That tag links a tapped or selected button
 * back to its map. Scroll changes from the inner scroll view show or hide left and right arrow
 * images that hint at more content.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.Global;
import com.apps.foundry.tempo.component.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class MenuScrollView extends LinearLayout implements View.OnClickListener, ObservableHorizontalScrollView.ScrollViewListener
{
	private LinearLayout _linearLayout;
	private ArrayList<HashMap<String, Object>> _menus;
	private ImageView _scrollLeftIndicator;
	private ImageView _scrollRightIndicator;
	private ObservableHorizontalScrollView _horizontalScrollView;
	
	private MenuScrollViewListener _listener = null;
	
	public MenuScrollView(Context context)
	{
		super(context);
		
		initialize();
	}

	public MenuScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initialize();
	}
	
	/**
	 * Only children whose class is exactly Button are touched; subclasses and other views are
	 * skipped.
	 */
	private void removeButtonSelection()
	{
		for(Integer i = 0; i < _linearLayout.getChildCount(); ++i)
		{
			if(_linearLayout.getChildAt(i).getClass().getSimpleName().equals("Button"))
			{
				Button menuButton = (Button) _linearLayout.getChildAt(i);
				menuButton.setSelected(false);
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		Button button = (Button) v;
		
		// Clearing every button first leaves exactly one selected.
		this.removeButtonSelection();
		button.setSelected(true);
		
		try
		{
			// Any failure here, such as menus not set or an index past the end of the list, is
			// swallowed, and the listener is simply not called.
			Integer index = (Integer) button.getTag();
			
			if(_listener != null)
			{
				_listener.menuScrollViewDidTap(_menus.get(index), index);
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Returns null instead of throwing when the menus are unset or the index is out of range.
	 */
	public HashMap<String, Object> getMenu(Integer index)
	{
		try
		{
			return _menus.get(index);
		}
		catch(Exception e)
		{
		}
		
		return null;
	}
	
	public void setSelectedMenu(Integer index)
	{
		this.removeButtonSelection();
		
		for(Integer i = 0; i < _linearLayout.getChildCount(); ++i)
		{
			if(_linearLayout.getChildAt(i).getClass().getSimpleName().equals("Button"))
			{
				Button menuButton = (Button) _linearLayout.getChildAt(i);
				
				// Integer.equals compares values, so boxed indexes outside the small-integer cache
				// still match. An index no button carries leaves nothing selected.
				if(((Integer) menuButton.getTag()).equals(index))
				{
					menuButton.setSelected(true);
					break;
				}
			}
		}
	}
	
	public void setMenus(ArrayList<HashMap<String, Object>> menus)
	{
		_menus = menus;
	}
	
	private void initialize()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.inflate_scroll_menu, this, true);

		_horizontalScrollView = (ObservableHorizontalScrollView) findViewById(R.id.scroll_view);
		_horizontalScrollView.setScrollViewListener(this);
		_linearLayout = (LinearLayout) findViewById(R.id.scroll_layout);
		
		_scrollLeftIndicator = (ImageView) findViewById(R.id.scroll_left_indicator);
		// Hidden at first because the row starts scrolled fully to the left.
		_scrollLeftIndicator.setVisibility(View.INVISIBLE);
		_scrollRightIndicator = (ImageView) findViewById(R.id.scroll_right_indicator);
		_horizontalScrollView.setHorizontalScrollBarEnabled(false);
		_horizontalScrollView.setHorizontalFadingEdgeEnabled(true);
	}
	
	public void loadMenus()
	{
		// Removes the old buttons so calling this again does not duplicate the row. Each map must
		// hold a channelName entry.
		_linearLayout.removeAllViews();
		
		for(Integer i = 0; i < _menus.size(); ++i)
		{
			HashMap<String, Object> map = _menus.get(i);
			
			Button button = new Button(getContext());
			
			try 
			{
				XmlResourceParser xpp = getResources().getXml(R.color.menu_button_style_color);
	        	ColorStateList csl = ColorStateList.createFromXml(getResources(), xpp);
	            button.setTextColor(csl);
	        } 
			catch (XmlPullParserException e) 
	        {
				e.printStackTrace();
	        } 
			catch (IOException e) 
	        {
	        	e.printStackTrace();
	        }
			
			// Only the pressed and selected states get the highlight image; the normal state has
			// no matching entry.
			StateListDrawable stateDrawable = new StateListDrawable();
			stateDrawable.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.bar_scroll_selected));
			stateDrawable.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.bar_scroll_selected));
			
			// The height of 40 is in pixels, since layout params take raw pixels.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 40);
			button.setLayoutParams(layout);
			button.setTypeface(Global.MENU_BUTTON_FONT_NAME);
			button.setText(map.get("channelName").toString());
			button.setTextSize(13);
			button.setShadowLayer(0.4f, -0.4f, 0.4f, Util.hexColorToInt("E2E1E1"));
			button.setBackgroundDrawable(stateDrawable);
			button.setPadding(14, 5, 14, 5);
			// The loop index becomes the tag that onClick and setSelectedMenu read back.
			button.setTag(i);
			button.setOnClickListener(this);
			_linearLayout.addView(button);
		}
	}
	
	public void setMenuScrollViewListener(MenuScrollViewListener listener)
	{
		_listener = listener;
	}
	
	public static interface MenuScrollViewListener
	{
		abstract public void menuScrollViewDidTap(HashMap<String, Object> menu, int index);
	}

	@Override
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) 
	{
		// The left arrow shows once the row is scrolled at least 50 pixels: x = 49 hides it and x
		// = 50 shows it.
		int gapLeft = 50;
		if(x < gapLeft)
		{
			_scrollLeftIndicator.setVisibility(View.INVISIBLE);
		}
		else
		{
			_scrollLeftIndicator.setVisibility(View.VISIBLE);
		}
		
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		// This is how much content remains past the visible right edge. For example, a last child
		// whose right edge is at 800, a width of 320 and a scrollX of 450 give 30, which is under
		// 50, so the right arrow hides.
		int diff = (view.getRight() - (scrollView.getWidth() + scrollView.getScrollX()));  
		
		
		int gapRight = 50;
		if(diff < gapRight)
		{
	     _scrollRightIndicator.setVisibility(View.INVISIBLE);
		}
		else
		{
			_scrollRightIndicator.setVisibility(View.VISIBLE);
		}
	}
}
