/*
 * Keeps terminal markers on an osmdroid map together with their ids and an E6 bounding box, and
 * shows a single HintView for the tapped marker. addOverlay() adds an item and its id, widens the
 * box and repopulates the overlay. clear() empties both lists and resets the box. A confirmed
 * single tap is hit-tested against each marker, and a hit goes to onTap(). onTap() creates the
 * hint or reuses it, hides the hints of other instances on the map, and anchors the hint at the
 * marker. Lifting a touch on the hint's click region starts a view intent built from the item's
 * id.
 */
package ru.mw.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * osmdroid overlay of terminal markers with one reusable tap hint. mItemList (the base class's,
 * one per instance) and mIds are parallel lists: index i in one matches index i in the other.
 */
public class OSMTerminalsOverlay 
	extends ItemizedIconOverlay<OverlayItem> 
		implements ITerminalsOverlay
{
	/**
	 * These four bounds hold latitude and longitude in E6 units. They are 0 when there are no
	 * items.
	 */
	public int mMaxLat;
	public int mMaxLng;

	public int mMinLat;
	public int mMinLng; 
	
	private Context mContext;
	private View mClickRegion;
	private HintView mHintView;
	private MapView mMapView;
	/**
	 * addOverlay() and clear() change this list together with mItemList. onHintTap() reads it by
	 * item index.
	 */
	private ArrayList<Integer> mIds = new ArrayList<Integer>();
	/**
	 * Read only when the hint is first created, so calling setHintBottomOffset() later does not
	 * move a hint that already exists.
	 */
	private int mOffset;
	final MapController mMapController;
	
	public final static String HINT_ID = "id";
	public final static String HINT_TEXT = "text";
	public final static String HINT_LNG = "lng";
	public final static String HINT_LAT = "lat";
	
	public OSMTerminalsOverlay(
			Drawable defaultDrawable, 
			Context context,
			MapView mapView,
			ResourceProxy resProxy) 
	{
		// No gesture listener is passed, because single taps are handled in onSingleTapConfirmed()
		// below.
		super(new ArrayList<OverlayItem>(), defaultDrawable, null, resProxy);
		
		mContext = context;
		mMapView = mapView;
		mMapController = mMapView.getController();
	}

	@Override
	public int getCount() 
	{
		return mItemList.size();
	}
	
	@Override
	public void setHintBottomOffset(int offset) 
	{
		mOffset = offset;
	}
	
	@Override
	public void clear() 
	{
		mItemList.clear();
		mIds.clear();
		
		// populate() makes the base overlay rebuild its cached items from size() and createItem().
		populate();
		
		mMinLat = 0; 
		mMaxLat = 0;
		
		mMinLng = 0;
		mMaxLng = 0;
	}
	
	public void addOverlay(
			OverlayItem overlay, 
			int id) 
	{
		// Anchors the marker at its bottom centre, so the tip of the pin sits on the coordinate.
		Drawable marker = overlay.getMarker(0);
		overlay.setMarker(
				boundToHotspot(
						marker, 
						OverlayItem.HotspotPlace.BOTTOM_CENTER));
		mItemList.add(overlay);
		mIds.add(id);
		
		// The first item sets all four bounds, and later items only widen them. For example,
		// latitudes 55,700,000 and then 55,800,000 give mMinLat 55,700,000 and mMaxLat 55,800,000.
		if (mItemList.size() == 1) 
		{
			mMinLat = overlay.getPoint().getLatitudeE6();
			mMaxLat = overlay.getPoint().getLatitudeE6();
			
			mMinLng = overlay.getPoint().getLongitudeE6();
			mMaxLng = overlay.getPoint().getLongitudeE6();
		} 
		else 
		{
			if (mMinLat > overlay.getPoint().getLatitudeE6())
			{
				mMinLat = overlay.getPoint().getLatitudeE6();
			}
			if (mMaxLat < overlay.getPoint().getLatitudeE6())
			{
				mMaxLat = overlay.getPoint().getLatitudeE6();
			}
			
			if (mMinLng > overlay.getPoint().getLongitudeE6())
			{
				mMinLng = overlay.getPoint().getLongitudeE6();
			}
			if (mMaxLng < overlay.getPoint().getLongitudeE6())
			{
				mMaxLng = overlay.getPoint().getLongitudeE6();
			}
		}
		
		populate();
	}

	@Override
	public OverlayItem createItem(int i) {
		return mItemList.get(i);
	}
	
	@Override
	public int getWidth()
	{
		// Latitude span in E6 units, the same value that getLatSpanE6() returns. With the bounds
		// in the example above it is 100,000, which is 0.1 degree.
		return mMaxLat - mMinLat;
	}
	
	@Override
	public int getHeight()
	{
		return mMaxLng - mMinLng;
	}
	
	@Override
	public boolean onTap(int index) 
	{
		Log.d("QIWI","OnTap");
		
		OverlayItem item = createItem(index);
		
		GeoPoint pos = new GeoPoint(
				item.getPoint().getLatitudeE6(),
				item.getPoint().getLongitudeE6());

		// Records whether the hint is already a child of the map. A new hint is added with
		// addView(), while a reused one only gets new layout params.
		boolean isRecycled = false;

		if (mHintView == null) 
		{
			mHintView = new HintView(mContext, mOffset);

			// The click region is looked up once and kept for as long as the hint exists.
			mClickRegion = mHintView.findViewById(R.id.hint_click_region);
		} 
		else 
		{
			isRecycled = true;
		}

		// Hidden while its data and touch listener are replaced, then shown again below.
		mHintView.setVisibility(View.GONE);

		List<Overlay> overlays = mMapView.getOverlays();
		// Only other OSMTerminalsOverlay instances on this map have their hints hidden.
		if (overlays.size() > 1) 
		{
			hideOtherHints(overlays);
		}

		mHintView.setData(item);

		// Pins the bottom centre of the hint to the marker's coordinate, which matches the
		// marker's bottom-centre hotspot.
		MapView.LayoutParams params =
		    new MapView.LayoutParams(
		    		MapView.LayoutParams.WRAP_CONTENT, 
		    		MapView.LayoutParams.WRAP_CONTENT, 
		    		pos, 
		    		MapView.LayoutParams.BOTTOM_CENTER, 
		    		0, 
		    		0);
		
		setHintTouchListener(index);
		mHintView.setVisibility(View.VISIBLE);

		if (isRecycled) 
		{
			mHintView.setLayoutParams(params);
		} 
		else 
		{
			mMapView.addView(mHintView, params);
		}

		return true;
	}
	
	@Override
	public void hideHint()
	{
		if (mHintView != null) mHintView.setVisibility(View.GONE);
	}
	
	public void hideOtherHints(
			List<Overlay> overlays) 
	{
		for (Overlay o : overlays) {
	      if ((o instanceof OSMTerminalsOverlay) && (o != this)) 
	      {
	         ( (OSMTerminalsOverlay) o).hideHint();
	      }
	    }
	}

	@Override
	public boolean onHintTap(int index) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(
        		Uri.parse("qiwi_locator_point://" + mIds.get(index)));
        intent.putExtra("show_password", false);
        mContext.startActivity(intent);
        return true;
	}
	
	@Override
	public void setHintTouchListener(final int index) 
	{
		try
		{
			// getDeclaredMethod finds onHintTap(int) only if the runtime class declares it itself.
			// In a subclass that does not redeclare it, the caught NoSuchMethodException means no
			// listener is set.
			getClass().getDeclaredMethod("onHintTap", Integer.TYPE);
			
			Log.d("QIWI","hindTouchListener");
			
			// The listener captures index, so each call to onTap() replaces it with one for the
			// newly tapped item.
			mClickRegion
				.setOnTouchListener(
					new View.OnTouchListener() 
					{
						@Override
						public boolean onTouch(View v, MotionEvent event) 
						{
							View parent = (View) v.getParent();
							View clickRegion = 
			                		parent.findViewById(R.id.hint_click_region);
			                Drawable d = clickRegion.getBackground();
			                
			                // Returning true on the down event is what lets the view receive the
			                // later up event. On up, the pressed look is cleared and the point is
			                // opened.
			                if (event.getAction() == MotionEvent.ACTION_DOWN) 
			                {
			                	int[] states = { android.R.attr.state_pressed };
			                	// setState() reports whether the drawable's state changed, and the
			                	// drawable is redrawn only when it did.
			                	if (d.setState(states)) d.invalidateSelf();
			                	return true;
			                } 
			                else if (event.getAction() == MotionEvent.ACTION_UP)
			                {
			                	int[] states = {};
			                	if (d.setState(states)) d.invalidateSelf();
			                	onHintTap(index);
			                	return true;
			                }
			                
			                return false;
						}
		            });
		} 
		catch (SecurityException e)
		{
		} 
		catch (NoSuchMethodException e)
		{
		}
	}

	@Override
	public int size() {
		return mItemList.size();
	}
	
	@Override
	public boolean onSnapToItem(
			int x, 
			int y, 
			Point snapPoint, 
			org.osmdroid.api.IMapView mapView) 
	{
        // Returning false turns off snapping to items.
        return false;
	}
	
	
	@Override
	public boolean onSingleTapConfirmed(
			MotionEvent event, 
			MapView mapView) 
	{
		// Converts the screen tap into the same projected pixel space that toPixels() gives for
		// each item, so the difference is the tap's offset from the marker's hotspot.
		MapView.Projection pj = mapView.getProjection();
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();
		Point eventPoint = new Point();
		pj.fromMapPixels(eventX, eventY, eventPoint);

		for (int i = 0; i < mItemList.size(); i++) 
		{
			OverlayItem item = getItem(i);
			// Items without their own marker are hit-tested against the overlay's default marker.
			Drawable marker = 
				item.getMarker(0) == null ?
						mDefaultMarker :
						item.getMarker(0);
			Point point = new Point();
			pj.toPixels(item.getPoint(), point);

			if (hitTest(
						item, 
						marker, 
						eventPoint.x - point.x,
						eventPoint.y - point.y)) 
			{
				// The first item hit, in list order, takes the tap. onTap() here always returns
				// true, so later items are not checked.
				if(onTap(i)) return true;
			}
		}

		// A tap that hits no marker hides this overlay's hint and returns false, leaving the event
		// to other handlers.
		hideHint();

		return false;
	}
	
	public int getLatSpanE6() {
		return mMaxLat - mMinLat;
	}

	public int getLonSpanE6() {
		return mMaxLng - mMinLng;
	}
}
