/*
 * Stand-in for the Google Maps add-on's MapView. It draws no map: it keeps the centre, the zoom
 * level, the satellite flag and the overlays, lays out its children by one plain projection
 * around the centre, pans on a drag and hands a tap to the overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private boolean mSatellite;
	private ZoomControls mZoomControls;
	private float mLastX;
	private float mLastY;
	private boolean mMoved;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8E4D8);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public boolean canCoverCenter() {
		return true;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public ZoomControls getZoomControls() {
		if (mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					setZoom(mZoom + 1);
				}
			});
			mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					setZoom(mZoom - 1);
				}
			});
		}
		return mZoomControls;
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		requestLayout();
	}

	void setZoom(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		requestLayout();
	}

	/**
	 * Microdegrees a pixel spans: the world's 360 degrees over 256 pixels, doubled at each level.
	 */
	static double e6PerPixel(int zoom) {
		return 360e6 / (256L << zoom);
	}

	Point toPixels(GeoPoint p) {
		double scale = e6PerPixel(mZoom);
		return new Point(
				getWidth() / 2 + (int) Math.round((p.getLongitudeE6() - mCenter.getLongitudeE6()) / scale),
				getHeight() / 2 - (int) Math.round((p.getLatitudeE6() - mCenter.getLatitudeE6()) / scale));
	}

	GeoPoint fromPixels(float x, float y) {
		double scale = e6PerPixel(mZoom);
		return new GeoPoint(
				mCenter.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) * scale),
				mCenter.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) * scale));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * A child with MapView.LayoutParams sits at its point, aligned by its alignment; others fill the
	 * view.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Rect frame = new Rect(0, 0, getWidth(), getHeight());
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				Point p = toPixels(params.point);
				Gravity.apply(params.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
						new Rect(p.x, p.y, p.x, p.y), frame);
			}
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	/**
	 * A drag past the touch slop moves the centre with the finger; a touch that ends without one is
	 * a tap, handed to the overlays, the last added first, until one takes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - mLastX;
		float dy = event.getY() - mLastY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mMoved && Math.hypot(dx, dy) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				return true;
			}
			mMoved = true;
			setCenter(fromPixels(getWidth() / 2 - dx, getHeight() / 2 - dy));
			break;
		case MotionEvent.ACTION_UP:
			GeoPoint p = fromPixels(event.getX(), event.getY());
			for (int i = mOverlays.size() - 1; !mMoved && i >= 0; i--) {
				if (mOverlays.get(i).onTap(p, this)) {
					break;
				}
			}
			break;
		default:
			return super.onTouchEvent(event);
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
