/*
 * Builds the hint bubble shown above a tapped map marker: a vertical LinearLayout, filled from the
 * info_overlay layout, inside a FrameLayout whose bottom padding is set by the caller. It shows a
 * bold title and a regular-weight comment, using fonts loaded from assets. The two setData
 * overloads fill the bubble the same way, one from a Google Maps item and one from an osmdroid
 * item. The comment is shown only when the title is non-empty.
 */
package ru.mw.maps;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

public class HintView extends FrameLayout 
{
	public HintView(Context context, int bottomOffset) 
	{
        super(context);

        // Gives 10 px of padding on each side, and a bottom padding equal to the caller's offset,
        // so the content sits that many pixels above the view's bottom edge.
        setPadding(10, 0, 10, bottomOffset);

        mLayout = new LinearLayout(context);
        mLayout.setVisibility(View.VISIBLE);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        // Because mLayout is passed as the root, the inflated views are attached to it and the
        // call returns mLayout, so the lookups below search its children.
        View v = 
        	LayoutInflater.
        		from(context).
        			inflate(R.layout.info_overlay, mLayout);

        mTitle = (TextView) v.findViewById(R.id.point_title);
        mComment = (TextView) v.findViewById(R.id.point_comment);
        
        mTitle.setTypeface(Typeface.
        		createFromAsset(context.getAssets(), "helvetica_bold.ttf"));
        mComment.setTypeface(Typeface.
        		createFromAsset(context.getAssets(), "helvetica.ttf"));

        FrameLayout.LayoutParams params = 
        		new FrameLayout.LayoutParams(
        				LayoutParams.WRAP_CONTENT, 
        				LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(mLayout, params);
	}

	public void setData(OverlayItem item) 
	{
		mLayout.setVisibility(VISIBLE);

		// An empty or null title hides only the title. The comment keeps the text and visibility
		// that the previous call gave it.
		if (!TextUtils.isEmpty(item.getTitle())) 
		{

			mTitle.setVisibility(VISIBLE);
			mTitle.setText(item.getTitle());
			if (!TextUtils.isEmpty(item.getSnippet())) 
			{
 
				mComment.setText(item.getSnippet());
				mComment.setVisibility(VISIBLE);
			} 
			else 
			{
				mComment.setVisibility(GONE);
			}
		} 
		else 
		{
			mTitle.setVisibility(GONE);
		}
	}
	
	/**
	 * Same logic as the other overload, for the osmdroid items that OSMTerminalsOverlay.onTap()
	 * passes in.
	 */
	public void setData(org.osmdroid.views.overlay.OverlayItem item) 
	{
		mLayout.setVisibility(VISIBLE);

		if (!TextUtils.isEmpty(item.getTitle())) 
		{
			mTitle.setVisibility(VISIBLE);
			mTitle.setText(item.getTitle());
			if (!TextUtils.isEmpty(item.getSnippet())) 
			{ 
				mComment.setText(item.getSnippet());
				mComment.setVisibility(VISIBLE);
			} 
			else 
			{
				mComment.setVisibility(GONE);
			}
		} 
		else 
		{
			mTitle.setVisibility(GONE);
		}
	}

	private TextView mTitle;
	private TextView mComment;

	private LinearLayout mLayout;

}
