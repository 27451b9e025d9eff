/*
 * Shows a small bubble containing an indeterminate spinner and a text label, which fades in
 * through show() and fades out through dismiss(). The isDismissing flag links the two calls, so
 * show() can interrupt a fade-out that is still running. Touching the bubble dismisses it.
 */
package ru.mw.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Notification extends LinearLayout
{
	public final static int TYPE_LOAD_PROVIDERS = 1;
	public final static int TYPE_LOAD_POINTS = 2;
	public final static int TYPE_CURRENT_POSITION = 3;
	
	private TextView text;
	private ProgressBar progress;
	
	private Animation mAppearAnimation;
	private Animation mDisappearAnimation;
	
	private LayoutParams mParams;
	
	/**
	 * True from the moment dismiss() starts until its fade-out ends or show() is called. During
	 * that time isShowing() reports the bubble as hidden.
	 */
	private boolean isDismissing = false;
	
	public Notification(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public Notification(Context context)
	{
		super(context);
		init(context);
	}

	public void init(Context context) 
	{
		
        mAppearAnimation = 
        	AnimationUtils.loadAnimation(
        			context, 
        			android.R.anim.fade_in);
        mAppearAnimation.setInterpolator(
        		AnimationUtils.loadInterpolator(
        				context, 
        				android.R.anim.accelerate_interpolator));
        mDisappearAnimation = 
        	AnimationUtils.loadAnimation(
        			context, 
        			android.R.anim.fade_out);
        mDisappearAnimation.setInterpolator(
        		AnimationUtils.loadInterpolator(
        				context, 
        				android.R.anim.accelerate_interpolator));
        
        mParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setOrientation(LinearLayout.HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		text = new TextView(context);
		progress = 
			new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		
		setBackgroundResource(R.drawable.bubble_top_right);
		mParams.gravity = Gravity.TOP | Gravity.RIGHT;
		text.setTypeface(
				Typeface.createFromAsset(context.getAssets(), "helvetica.ttf"));
		text.setPadding(0, 5, 5, 5);
		text.setTextSize(16);
		text.setTextColor(Color.BLACK);
		
		progress.setIndeterminate(true);
		progress.setPadding(5, 5, 5, 5);
		
		addView(progress, 
				new LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT));
		addView(text, 
				new LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Takes a string resource id, not a literal string.
	 */
	public void setText(int text)
	{
		this.text.setText(text);
	}
	
	/**
	 * Calling this while already showing does nothing, so the fade-in does not restart. A running
	 * fade-out is called off.
	 */
	public void show()
	{
		if (getVisibility() != VISIBLE || isDismissing)
		{
			isDismissing = false;
			// Removes the dismiss listener, so a fade-out that this call interrupts cannot set the
			// view to GONE afterwards.
			mDisappearAnimation.setAnimationListener(null);
			setVisibility(VISIBLE);
			startAnimation(mAppearAnimation);
		}
	}
	
	public boolean isShowing()
	{
		return getVisibility() == VISIBLE && !isDismissing;
	}
	
	public void onAnimationFinished()
	{
		setVisibility(GONE);
	}
	
	public void dismiss()
	{
		// Further calls during one fade-out are ignored, so neither the listener nor the animation
		// is restarted.
		if (!isDismissing)
		{
			isDismissing = true;
			mDisappearAnimation.setAnimationListener(
					new Animation.AnimationListener()
					{
						@Override
						public void onAnimationEnd(Animation animation)
						{
							// Clears the flag before hiding, so show() called afterwards runs the
							// fade-in again.
							isDismissing = false;
							onAnimationFinished();
						}
	
						@Override
						public void onAnimationRepeat(Animation animation)
						{
							
						}
	
						@Override
						public void onAnimationStart(Animation animation)
						{
							
						}
					});
			startAnimation(mDisappearAnimation);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch event, including the down event of a tap, starts the fade-out. The event is
		// still passed on to LinearLayout.
		dismiss();
		
		return super.onTouchEvent(event);
	}

}
