/*
 * Tests the rules shared by the two overlays, the hint and the notice, apart from any screen.
 * assertBounds runs one bounds sequence on both the Google overlay and the osmdroid overlay, using
 * an add callback and a bounds reader, so both are held to the same rule. The hint test gives both
 * kinds of OverlayItem to one HintView. The notice test drives show, dismiss and a touch on a bare
 * Notification.
 */
package ru.mw.maps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.time.Duration;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the screens rest on: the overlays' bounds, the hint's lines and the notice.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own activity, used as the
	 * context and as the source of drawables.
	 */
	private final Activity context = Robolectric.setupActivity(Activity.class);

	private OverlayItem item(int latitudeE6, int longitudeE6) {
		OverlayItem item = new OverlayItem(new GeoPoint(latitudeE6, longitudeE6), "", "");
		// Gives the item a marker of its own, not the overlay's default.
		item.setMarker(context.getResources().getDrawable(R.drawable.arrow));
		return item;
	}

	private org.osmdroid.views.overlay.OverlayItem osmItem(int latitudeE6, int longitudeE6) {
		org.osmdroid.views.overlay.OverlayItem item = new org.osmdroid.views.overlay.OverlayItem("", "",
				new org.osmdroid.util.GeoPoint(latitudeE6, longitudeE6));
		item.setMarker(context.getResources().getDrawable(R.drawable.arrow));
		return item;
	}

	/**
	 * The first item seeds the bounds, later ones widen them and clear() resets them.
	 */
	private static void assertBounds(ITerminalsOverlay overlay, BiConsumer<Integer, Integer> add,
			Supplier<int[]> bounds) {
		add.accept(55750000, 37620000);
		// One point seeds all four bounds, read as minLat, maxLat, minLng, maxLng, to its own
		// coordinates.
		assertArrayEquals(new int[] { 55750000, 55750000, 37620000, 37620000 }, bounds.get());
		add.accept(55760000, 37600000);
		add.accept(55740000, 37610000);
		// Latitudes 55750000, 55760000 and 55740000 give 55740000 to 55760000; longitudes
		// 37620000, 37600000 and 37610000 give 37600000 to 37620000.
		assertArrayEquals(new int[] { 55740000, 55760000, 37600000, 37620000 }, bounds.get());
		overlay.clear();
		// clear() returns the bounds to zero rather than keeping the last ones.
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, bounds.get());
		assertEquals(0, overlay.size());
	}

	@Test
	public void overlayBoundsAreSeededWidenedAndReset() {
		TerminalsOverlay google = new TerminalsOverlay(context.getResources().getDrawable(R.drawable.icon), context,
				new com.google.android.maps.MapView(context, null));
		assertBounds(google, (lat, lng) -> google.addOverlay(item(lat, lng), 0),
				() -> new int[] { google.mMinLat, google.mMaxLat, google.mMinLng, google.mMaxLng });
		// A second overlay with one item at (0, 0) exists first. So osm's bounds must be seeded by
		// its own first point, and its clear() must leave earlier's item in place.
		OSMTerminalsOverlay earlier = new OSMTerminalsOverlay(context.getResources().getDrawable(R.drawable.icon),
				context, new MapView(context, 256), new ResProxy(context));
		earlier.addOverlay(osmItem(0, 0), 0);
		OSMTerminalsOverlay osm = new OSMTerminalsOverlay(context.getResources().getDrawable(R.drawable.icon),
				context, new MapView(context, 256), new ResProxy(context));
		assertBounds(osm, (lat, lng) -> osm.addOverlay(osmItem(lat, lng), 0),
				() -> new int[] { osm.mMinLat, osm.mMaxLat, osm.mMinLng, osm.mMaxLng });
		// Only the overlay that was cleared lost its items.
		assertEquals(1, earlier.size());
	}

	@Test
	public void hintShowsTheCommentOnlyWithATitle() {
		HintView hint = new HintView(context, 0);
		TextView title = (TextView) hint.findViewById(R.id.point_title);
		TextView comment = (TextView) hint.findViewById(R.id.point_comment);
		GeoPoint point = new GeoPoint(0, 0);
		// For Google items the title goes to point_title, and the comment shows only when the
		// title and the snippet are both non-empty.
		hint.setData(new OverlayItem(point, "Bank", "Card st. 2"));
		assertEquals("Bank", title.getText().toString());
		assertEquals(View.VISIBLE, comment.getVisibility());
		hint.setData(new OverlayItem(point, "Bank", ""));
		assertEquals(View.GONE, comment.getVisibility());
		hint.setData(new OverlayItem(point, "", "Cash st. 3"));
		assertEquals(View.GONE, title.getVisibility());
		assertEquals(View.GONE, comment.getVisibility());

		// For osmdroid items the title goes to point_title and the snippet to point_comment; an
		// empty title hides the title, but the comment stays visible.
		hint.setData(new org.osmdroid.views.overlay.OverlayItem("Main st. 1", "Terminals", null));
		assertEquals("Main st. 1", title.getText().toString());
		assertEquals("Terminals", comment.getText().toString());
		hint.setData(new org.osmdroid.views.overlay.OverlayItem("", "", null));
		assertEquals(View.GONE, title.getVisibility());
		assertEquals(View.VISIBLE, comment.getVisibility());
	}

	@Test
	public void noticeShowsOnceFadesOutAndIsDismissedByATouch() {
		Notification notice = new Notification(context);
		notice.setVisibility(View.GONE);
		context.setContentView(notice);
		notice.show();
		// With the first animation cleared, a second show() on a notice that already shows must
		// start none.
		notice.clearAnimation();
		notice.show();
		assertNull(notice.getAnimation());
		// dismiss() reports not showing at once but keeps the view visible while it fades; within
		// one second it is gone.
		notice.dismiss();
		assertFalse(notice.isShowing());
		assertEquals(View.VISIBLE, notice.getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, notice.getVisibility());
		notice.show();
		assertTrue(notice.isShowing());
		// An ACTION_DOWN on the notice dismisses it.
		notice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(notice.isShowing());
	}
}
