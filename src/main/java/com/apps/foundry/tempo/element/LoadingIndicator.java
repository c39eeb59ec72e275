/*
 * Builds a horizontal box holding a small indeterminate spinner next to a loading message, drawn
 * on a rounded, translucent gray panel with a white outline. init prepares the two paints before
 * the child views are added. dispatchDraw then uses those paints each time the box is drawn,
 * underneath its children.
 */
package com.apps.foundry.tempo.element;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.foundry.tempo.R;

public class LoadingIndicator extends LinearLayout
{
	ImageView img;
	ProgressBar progressBar;
	int frame = 1;
	boolean animate = false;
	TextView txtLoading;
	Context _context;
	Activity activity;

	public LoadingIndicator(Context context)
	{
		super(context);
		_context = context;
		init();
	}

	public LoadingIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
		setOrientation(HORIZONTAL);
		init();
	}

	private void init()
	{
		// An alpha of 225 out of 255 leaves the fill slightly see-through.
		innerPaint = new Paint();
		innerPaint.setARGB(225, 75, 75, 75); // gray
		innerPaint.setAntiAlias(true);

		borderPaint = new Paint();
		borderPaint.setARGB(255, 255, 255, 255);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);

		addImage();
	}

	private Paint innerPaint, borderPaint;

	/**
	 * The new paint is used from the next draw onward; nothing here asks for a redraw.
	 */
	public void setInnerPaint(Paint innerPaint)
	{
		this.innerPaint = innerPaint;
	}

	public void setBorderPaint(Paint borderPaint)
	{
		this.borderPaint = borderPaint;
	}

	/**
	 * Both rounded rectangles (corner radius 5) cover the full measured size and are drawn before
	 * super.dispatchDraw, so the spinner and text sit on top of the fill and the border.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		RectF drawRect = new RectF();
		drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
		canvas.drawRoundRect(drawRect, 5, 5, borderPaint);
		super.dispatchDraw(canvas);
	}

	public void setShow(int visibility)
	{
		setVisibility(visibility);
	}

	public void setText(String text)
	{
		txtLoading.setText(text);
	}

	/**
	 * This method is public, so each extra call appends another spinner and label and points
	 * txtLoading at the newest label.
	 */
	public void addImage()
	{
		LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		progressBar = new ProgressBar(_context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(true);
		progressBar.setLayoutParams(lp);
		progressBar.setPadding(10, 20, 10, 20);
		addView(progressBar);

		txtLoading = new TextView(_context);
		// The label fills the parent's height with centered gravity, so its text lines up
		// vertically with the spinner.
		txtLoading.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
		txtLoading.setText(R.string.msg_loading_news);
		txtLoading.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		txtLoading.setPadding(10, 10, 10, 10);
		addView(txtLoading);
	}
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}
}
