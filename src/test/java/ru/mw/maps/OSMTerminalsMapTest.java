/*
 * Tests the osmdroid map screen, which TerminalsMap hands over to when map_source is 1.
 * WalletHost.start follows that handover, so the cast to OSMTerminalsMap holds. setUp gives each
 * test a two-point catalogue and an open, resumed screen. fix() delivers a location at the first
 * row's point and lets two seconds of looper time pass so the points load. The tests cover the
 * first centre, the markers and tap hint, a refresh before the service binds, unbinding on
 * destroy, and the centre and zoom kept across a stop.
 */
package ru.mw.maps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OSMTerminalsMapTest {
	private ActivityController<? extends Activity> controller;
	private OSMTerminalsMap screen;

	@Before
	public void setUp() throws Exception {
		WalletHost.install();
		WalletHost.preference("map_source", 1);
		WalletHost.catalogue(
				"1,55.750000,37.620000,1,Terminals,Main st. 1,0,0",
				"2,55.760000,37.640000,2,Bank,Card st. 2,1,0");
		open();
	}

	private void open() throws Exception {
		// Also called inside tests to get a new screen; it replaces both fields.
		controller = WalletHost.start(TerminalsMap.class, new Intent());
		screen = (OSMTerminalsMap) controller.get();
	}

	private MapView map() {
		return (MapView) screen.findViewById(R.id.map);
	}

	private void fix() {
		WalletHost.fix(55.75, 37.62);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void firstLaunchCentresOnCentralMoscow() {
		// osmdroid keeps the centre in whole pixels: at zoom 10 one is about 1000 E6.
		assertEquals(55754929, WalletHost.centre(screen)[0], 1000);
		assertEquals(37613304, WalletHost.centre(screen)[1], 1000);
	}

	@Test
	public void loadsThePointsAndShowsTheHintOnATap() {
		fix();
		// osmdroid items carry the address as title and the provider's name as snippet, the
		// reverse of the order TerminalsMapTest expects.
		assertEquals(Arrays.asList("Main st. 1 | Terminals | arrow_terminal", "Card st. 2 | Bank | arrow_card"),
				WalletHost.markers(screen));
		// The terminal stands at the user's position, in the middle of the map.
		TerminalsMapTest.tap(map(), map().getWidth() / 2, map().getHeight() / 2 - 5);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The hint is the map's first child view.
		View hint = map().getChildAt(0);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("Main st. 1", ((TextView) hint.findViewById(R.id.point_title)).getText().toString());
		TerminalsMapTest.tap(hint.findViewById(R.id.hint_click_region), 5, 5);
		// The started intent's authority is the tapped row's first column, 1.
		assertEquals("1", shadowOf(screen).getNextStartedActivity().getData().getAuthority());
	}

	@Test
	public void refreshBeforeTheServiceConnectsWaitsForIt() throws Exception {
		// With the bind refused the service never connects, so the refresh can only show the
		// providers notice.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("ru.mw.startservice");
		open();
		((ViewGroup) screen.findViewById(R.id.activity_title_container)).getChildAt(3).performClick();
		assertEquals(screen.getString(R.string.notification_load_providers), WalletHost.notice(screen));
	}

	@Test
	public void closingBeforeAFixUnbindsAndOpensNoError() {
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void keepsCentreAndZoomAcrossAStopAndANewStart() throws Exception {
		fix();
		map().getController().setZoom(12);
		// The centre and zoom set here differ from the location's, so equal arrays show the new
		// screen took the stopped one's view rather than the first-launch centre.
		map().getController().setCenter(new GeoPoint(56000000, 38000000));
		int[] shown = WalletHost.centre(screen);
		controller.pause().stop();
		open();
		assertArrayEquals(shown, WalletHost.centre(screen));
	}
}
