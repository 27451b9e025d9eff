/*
 * Holds map markers, each paired by list index with an integer id, and keeps their bounding box in
 * microdegrees up to date as markers are added. addOverlay and clear call populate() after each
 * list change, so ItemizedOverlay reads size() and createItem() again. onTap creates one hint view
 * or reuses it, hides the hints of other TerminalsOverlay instances on the same map, and wires the
 * hint's click region through setHintTouchListener. A released touch on that region calls
 * onHintTap, which starts a view intent built from the tapped item's id.
 */
package ru.mw.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class TerminalsOverlay extends ItemizedOverlay<OverlayItem> implements ITerminalsOverlay {

	public static final String HINT_ID = "id";
	public static final String HINT_LAT = "lat";
	public static final String HINT_LNG = "lng";
	public static final String HINT_TEXT = "text";

	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();
	/**
	 * Runs parallel to mItems: the id at index i belongs to the item at index i, and onHintTap
	 * looks ids up by that index.
	 */
	private ArrayList<Integer> mIds = new ArrayList<Integer>();
	private MapView mMapView;
	private Context mContext;
	private View mClickRegion;

	final MapController mMapController;
	private HintView mHintView;
	/**
	 * Read only when the hint view is first created in onTap, so a later setHintBottomOffset call
	 * does not change a hint that already exists.
	 */
	private int mOffset;

	/**
	 * The items' bounds, in microdegrees.
	 */
	public int mMinLat;
	public int mMaxLat;

	public int mMaxLng;
	public int mMinLng;

	public TerminalsOverlay(Drawable defaultMarker, Context context,
			MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
		mMapView = mapView;
		mMapController = mMapView.getController();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public void setHintBottomOffset(int offset) {
		mOffset = offset;
	}
	
	@Override
	public void clear() {
		mItems.clear();
		mIds.clear();
		// populate() must follow every change to mItems so that ItemizedOverlay re-reads size()
		// and createItem(). The focus is dropped first, as its index may be past the new end.
		setLastFocusedIndex(-1);
		populate();

		mMinLat = 0;
		mMaxLat = 0;
		mMinLng = 0;
		mMaxLng = 0;
	}
	
	/**
	 * The marker is re-bounded so that its bottom centre sits on the point. The first item sets
	 * all four bounds, because they hold 0 after construction or clear(); later items only widen
	 * them, e.g. latitudes 55000000 then 54000000 give min 54000000 and max 55000000.
	 */
	public void addOverlay(OverlayItem overlay, int id) {
		Drawable marker = overlay.getMarker(0);
		overlay.setMarker(boundCenterBottom(marker));

		mItems.add(overlay);
		mIds.add(id);
		
		if(mItems.size() == 1) {
			mMinLat = overlay.getPoint().getLatitudeE6();
			mMaxLat = overlay.getPoint().getLatitudeE6();
			mMinLng = overlay.getPoint().getLongitudeE6();
			mMaxLng = overlay.getPoint().getLongitudeE6();
		} else {
			if(mMinLat > overlay.getPoint().getLatitudeE6())
				mMinLat = overlay.getPoint().getLatitudeE6();
			if(mMaxLat < overlay.getPoint().getLatitudeE6())
				mMaxLat = overlay.getPoint().getLatitudeE6();
			if(mMinLng > overlay.getPoint().getLongitudeE6())
				mMinLng = overlay.getPoint().getLongitudeE6();
			if(mMaxLng < overlay.getPoint().getLongitudeE6())
				mMaxLng = overlay.getPoint().getLongitudeE6();
		}
		
		populate();
	}

	@Override
	public OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}

	@Override
	public int getWidth() {
		// Span of latitudes in microdegrees, e.g. 55000000 - 54000000 = 1000000; it is 0 with one
		// item or none.
		return mMaxLat - mMinLat;
	}
	
	@Override
	public int getHeight(){
		return mMaxLng - mMinLng;
	}
	
	@Override
	public boolean onTap(int i) {
		OverlayItem item = createItem(i);

		GeoPoint point = item.getPoint();
		// The hint is added to the map once; later taps only give it new layout params.
		boolean reuse = true;
		if (mHintView == null) {
			mHintView = new HintView(mContext, mOffset);
			mClickRegion = mHintView.findViewById(R.id.hint_click_region);

			reuse = false;

		}
		// Kept hidden while its data and touch listener are replaced, then made visible before it
		// is placed.
		mHintView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mMapView.getOverlays();
		//hide other hint
		if (mapOverlays.size() > 1)
			hideOtherHints(mapOverlays);
		mHintView.setData(item);

		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point,
				MapView.LayoutParams.BOTTOM_CENTER);
		// MODE_MAP anchors the hint to the GeoPoint, so it moves with the map when the map pans.
		params.mode = MapView.LayoutParams.MODE_MAP;

		setHintTouchListener(i);

		mHintView.setVisibility(View.VISIBLE);

		if (reuse) {
			mHintView.setLayoutParams(params);
		} else {
			mMapView.addView(mHintView, params);
		}

		return true;
	}

	@Override
	public void hideHint() {
		if (mHintView != null) {
			mHintView.setVisibility(View.GONE);
		}
	}

	public void hideOtherHints(List<Overlay> mapOverlays) {
		for (Overlay ov : mapOverlays) {
			if (ov instanceof TerminalsOverlay && ov != this) {
				((TerminalsOverlay) ov).hideHint();
			}
		}
	}

	@Override
	public boolean onHintTap(int i) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The index must still match mIds, since the touch listener captured it when the hint was
		// shown.
		intent.setData(Uri.parse("qiwi_locator_point://" + mIds.get(i)));
		intent.putExtra("show_password", false);
		mContext.startActivity(intent);
		return true;
	}

	@Override
	public void setHintTouchListener(final int i) {
		try {
			// The listener is installed only if the runtime class itself declares onHintTap(int);
			// otherwise the exception is swallowed and the click region keeps its previous
			// listener.
			getClass().getDeclaredMethod("onHintTap", int.class);
			mClickRegion.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;

					View parent = (View) v.getParent();
					View hintClickRegion = parent
							.findViewById(R.id.hint_click_region);
					Drawable background = hintClickRegion.getBackground();
					// DOWN shows the pressed state and returns true, so the view goes on to
					// receive the UP. UP clears that state and fires onHintTap. Every other action
					// returns false.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (background.setState(new int[] { android.R.attr.state_pressed }))
							background.invalidateSelf();
						result = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (background.setState(new int[] {}))
							background.invalidateSelf();
						onHintTap(i);
						result = true;
					}

					return result;

				}
			});
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}

	}

}
