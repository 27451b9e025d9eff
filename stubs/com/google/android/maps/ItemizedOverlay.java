/*
 * Stand-in for the Google Maps add-on's ItemizedOverlay: a list of marked items, read afresh by
 * populate(), that finds the item under a tap.
 */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Bounds the marker so that its bottom centre sits on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		marker.setBounds(-width / 2, -marker.getIntrinsicHeight(), width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	/**
	 * The stand-in draws nothing and so keeps no focused item: there is no index to set.
	 */
	protected void setLastFocusedIndex(int i) {
	}

	protected boolean onTap(int index) {
		return false;
	}

	public int getLatSpanE6() {
		return span(true);
	}

	public int getLonSpanE6() {
		return span(false);
	}

	private int span(boolean latitude) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (Item item : mItems) {
			int value = latitude ? item.getPoint().getLatitudeE6() : item.getPoint().getLongitudeE6();
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		return mItems.isEmpty() ? 0 : max - min;
	}

	/**
	 * Calls onTap(index) for the item whose marker (its own, else the default) covers the tapped
	 * pixel.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		for (int i = 0; i < mItems.size(); i++) {
			Item item = mItems.get(i);
			Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : mDefaultMarker;
			Point at = mapView.toPixels(item.getPoint());
			if (marker.getBounds().contains(tap.x - at.x, tap.y - at.y) && onTap(i)) {
				return true;
			}
		}
		return false;
	}
}
