/*
 * Stand-in for the Google Maps add-on's MapController: moves and zooms its MapView at once, with
 * no animation.
 */
package com.google.android.maps;

import android.os.Handler;
import android.os.Looper;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/**
	 * Sets the centre, then runs the Runnable on the main thread.
	 */
	public void animateTo(GeoPoint point, Runnable then) {
		animateTo(point);
		new Handler(Looper.getMainLooper()).post(then);
	}

	/**
	 * Takes the highest zoom level whose visible span holds both spans.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM
				&& (latSpanE6 > mMapView.getHeight() * MapView.e6PerPixel(zoom)
						|| lonSpanE6 > mMapView.getWidth() * MapView.e6PerPixel(zoom))) {
			zoom--;
		}
		mMapView.setZoom(zoom);
	}
}
