/*
 * Tests the Google Maps screen, TerminalsMap, against a catalogue of six rows. Each test opens the
 * screen through WalletHost.start, and many deliver a location at 55.75, 37.62 through openAndFix.
 * Results are read through WalletHost.markers, WalletHost.notice, the started intents and the
 * header buttons. idle() runs only the tasks already due, so delayed work needs idleFor with a set
 * duration; this covers the reload after a pan and the one-minute wait for a location.
 * OSMTerminalsMapTest also uses tap.
 */
package ru.mw.maps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class TerminalsMapTest {
	/**
	 * The markers of the four rows near the location, in catalogue order, as provider name,
	 * address and drawable. The last two columns choose the drawable: 1,0 gives card, 0,1 gives
	 * cash and 1,1 gives card_cash, while the 0,0 row gets arrow_terminal.
	 */
	private static final List<String> NEAR_THE_FIX = Arrays.asList(
			"Terminals | Main st. 1 | arrow_terminal",
			"Bank | Card st. 2 | arrow_card",
			"Bank | Cash st. 3 | arrow_cash",
			"Exchange | Both st. 4 | arrow_card_cash");

	private ActivityController<? extends Activity> controller;
	private TerminalsMap screen;

	@Before
	public void setUp() throws Exception {
		WalletHost.install();
		// The columns, as the tests use them, are id, latitude, longitude, provider id, provider
		// name, address and two marker flags. Row 5 lies 0.75 degrees north and 0.88 east of the
		// location, and row 6 lies near latitude and longitude zero, so neither shows near it.
		WalletHost.catalogue(
				"1,55.750000,37.620000,1,Terminals,Main st. 1,0,0",
				"2,55.760000,37.640000,2,Bank,Card st. 2,1,0",
				"3,55.740000,37.600000,2,Bank,Cash st. 3,0,1",
				"4,55.760000,37.600000,3,Exchange,Both st. 4,1,1",
				"5,56.500000,38.500000,2,Bank,Far st. 5,1,1",
				"6,0.001000,0.001000,2,Bank,Null Island 6,1,1");
	}

	private void open(Intent intent) throws Exception {
		controller = WalletHost.start(TerminalsMap.class, intent);
		screen = (TerminalsMap) controller.get();
	}

	private void openAndFix() throws Exception {
		open(new Intent());
		WalletHost.fix(55.75, 37.62);
		idle();
	}

	/**
	 * Runs the main-looper tasks already due without moving the clock, so delayed tasks stay
	 * queued.
	 */
	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Stores a provider row in the geo_providers table; selected is 1 or 0.
	 */
	static void provider(int id, String name, int selected) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("name", name);
		values.put("is_selected", selected);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://ru.mw.geo/geo_providers"), values);
	}

	/**
	 * A tap is a down and an up at the same point, in the view's own coordinates.
	 */
	static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * A horizontal drag of dx pixels across the map at y 100, with no time between the events.
	 */
	private void drag(float dx) {
		map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + dx, 100, 0));
		map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + dx, 100, 0));
	}

	private MapView map() {
		return (MapView) screen.findViewById(R.id.map);
	}

	/**
	 * The header's buttons: 1 list, 2 my location, 3 refresh.
	 */
	private View button(int index) {
		return ((ViewGroup) screen.findViewById(R.id.activity_title_container)).getChildAt(index);
	}

	/**
	 * Each call removes the intent it returns, so a later call sees the next one.
	 */
	private Intent started() {
		return shadowOf(screen).getNextStartedActivity();
	}

	private void assertCentre(int latitudeE6, int longitudeE6) {
		assertEquals(latitudeE6, map().getMapCenter().getLatitudeE6());
		assertEquals(longitudeE6, map().getMapCenter().getLongitudeE6());
	}

	@Test
	public void opensWithHeaderZoomControlsAndPositionNotice() throws Exception {
		open(new Intent());
		idle();
		ViewGroup header = (ViewGroup) screen.findViewById(R.id.activity_title_container);
		assertEquals("Terminals", ((TextView) header.getChildAt(0)).getText().toString());
		String[] images = new String[header.getChildCount() - 1];
		for (int i = 0; i < images.length; i++) {
			images[i] = screen.getResources().getResourceEntryName(
					shadowOf(((android.widget.ImageButton) button(i + 1)).getDrawable()).getCreatedFromResId());
		}
		assertEquals(Arrays.asList("list_button", "myl_button", "refresh_button"), Arrays.asList(images));
		ViewGroup container = (ViewGroup) screen.findViewById(R.id.map_container);
		// The zoom controls sit in map_container, not in the map view itself.
		assertSame(container, map().getZoomControls().getParent());
		// The location overlay is the map's first overlay.
		assertTrue(map().getOverlays().get(0) instanceof MyLocationOverlay);
		assertEquals(screen.getString(R.string.notification_current_position), WalletHost.notice(screen));
		// The my-location button is disabled while no location has arrived.
		assertFalse(button(2).isEnabled());
	}

	@Test
	public void mapSourceOneHandsOverToTheOsmScreen() throws Exception {
		// With map_source 1 the screen finishes in onCreate and starts OSMTerminalsMap instead. It
		// is built directly, not through WalletHost.start, so the handover itself can be seen.
		WalletHost.preference("map_source", 1);
		Activity first = Robolectric.buildActivity(TerminalsMap.class).create().get();
		assertTrue(first.isFinishing());
		assertEquals(OSMTerminalsMap.class.getName(),
				shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loadsProvidersThenThePointsNearTheFixWithMarkersByKind() throws Exception {
		openAndFix();
		assertEquals(NEAR_THE_FIX, WalletHost.markers(screen));
	}

	@Test
	public void freshProviderListIsNotAskedForAgain() throws Exception {
		// A time_loaded of now marks the stored provider list as fresh, so only the one stored
		// provider, 1, is used and only its row shows.
		WalletHost.preference("time_loaded", System.currentTimeMillis());
		provider(1, "Terminals", 1);
		openAndFix();
		assertEquals(NEAR_THE_FIX.subList(0, 1), WalletHost.markers(screen));
	}

	@Test
	public void deselectedProviderSendsNoPoints() throws Exception {
		// Provider 2, stored with is_selected 0, drops rows 2 and 3; rows 1 and 4, of providers 1
		// and 3, remain.
		provider(2, "Bank", 0);
		openAndFix();
		assertEquals(Arrays.asList(NEAR_THE_FIX.get(0), NEAR_THE_FIX.get(3)), WalletHost.markers(screen));
	}

	@Test
	public void providerIdExtraLimitsThePoints() throws Exception {
		provider(1, "Terminals", 1);
		provider(2, "Bank", 1);
		// The provider_id extra {2} keeps only the rows of provider 2 near the location, entries 1
		// and 2 of NEAR_THE_FIX.
		open(new Intent().putExtra("provider_id", new int[] { 2 }));
		WalletHost.fix(55.75, 37.62);
		idle();
		assertEquals(NEAR_THE_FIX.subList(1, 3), WalletHost.markers(screen));
	}

	@Test
	public void firstFixCentresOnTheUserAndFramesThePoints() throws Exception {
		openAndFix();
		// The map centres on the location itself, not on the middle of the points.
		assertCentre(55750000, 37620000);
		// The highest level at which the points' 0.04 degrees of longitude fit the map's width.
		assertEquals(13, map().getZoomLevel());
	}

	@Test
	public void onePointIsFramedTogetherWithTheUser() throws Exception {
		WalletHost.catalogue("2,55.760000,37.640000,2,Bank,Card st. 2,1,0");
		openAndFix();
		// With one point, the centre is the midpoint of the point and the user: (55750000 +
		// 55760000) / 2 = 55755000 and (37620000 + 37640000) / 2 = 37630000.
		assertCentre(55755000, 37630000);
		// Zoom 14, one above the four-point case, because the span here is 0.02 degrees of
		// longitude, half of 0.04.
		assertEquals(14, map().getZoomLevel());
	}

	@Test
	public void tapOnAMarkerShowsItsHintAndTapOnTheHintOpensThePoint() throws Exception {
		openAndFix();
		// The terminal stands at the user's position, in the middle of the map.
		tap(map(), map().getWidth() / 2, map().getHeight() / 2 - 5);
		// The hint is the map's first child view; for Google items it shows the provider name as
		// title and the address as comment.
		View hint = map().getChildAt(0);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("Terminals", ((TextView) hint.findViewById(R.id.point_title)).getText().toString());
		assertEquals("Main st. 1", ((TextView) hint.findViewById(R.id.point_comment)).getText().toString());
		tap(hint.findViewById(R.id.hint_click_region), 5, 5);
		// The started intent's authority is the tapped row's id.
		assertEquals("1", started().getData().getAuthority());
		// A tap at 5, 5, away from any marker, hides the hint.
		tap(map(), 5, 5);
		assertEquals(View.GONE, hint.getVisibility());
	}

	@Test
	public void refreshReloadsAroundTheMapCentre() throws Exception {
		openAndFix();
		// Moves the centre to row 5's position, far outside the loaded points, before the refresh.
		map().getController().animateTo(new GeoPoint(56500000, 38500000));
		button(3).performClick();
		idle();
		// The refresh loads around the map centre, not the location, so only row 5 is near.
		assertEquals(Arrays.asList("Bank | Far st. 5 | arrow_card_cash"), WalletHost.markers(screen));
	}

	@Test
	public void refreshBeforeTheServiceConnectsWaitsForIt() throws Exception {
		// Refusing the bind keeps the service from connecting, so the refresh shows the providers
		// notice.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("ru.mw.startservice");
		open(new Intent());
		button(3).performClick();
		assertEquals(screen.getString(R.string.notification_load_providers), WalletHost.notice(screen));
	}

	@Test
	public void myLocationMovesToTheUser() throws Exception {
		openAndFix();
		map().getController().animateTo(new GeoPoint(56500000, 38500000));
		// My location returns the centre exactly to the delivered location.
		button(2).performClick();
		assertCentre(55750000, 37620000);
	}

	@Test
	public void listOpensWithTheCentreBeforeAFixAndTheUserAfterIt() throws Exception {
		provider(2, "Bank", 1);
		open(new Intent().putExtra("provider_id", new int[] { 2 }));
		idle();
		button(1).performClick();
		Intent list = started();
		assertEquals("android.intent.action.SHOW_COORDS_LIST", list.getAction());
		// Before any location both extras are 0, and the provider_id extra is passed on to the
		// list.
		assertEquals(0, list.getIntExtra("myl_lat", -1));
		assertEquals(0, list.getIntExtra("myl_lng", -1));
		assertEquals(2, list.getIntArrayExtra("provider_id")[0]);
		WalletHost.fix(55.75, 37.62);
		idle();
		button(1).performClick();
		list = started();
		// After the location, the extras carry it in E6.
		assertEquals(55750000, list.getIntExtra("myl_lat", -1));
		assertEquals(37620000, list.getIntExtra("myl_lng", -1));
	}

	@Test
	public void panReloadsOnlyWhenTheCentreLeavesTheLoadedBounds() throws Exception {
		openAndFix();
		// Row 7 replaces the catalogue, so its marker appearing shows that a reload happened.
		WalletHost.catalogue("7,55.750000,37.500000,2,Bank,West st. 7,1,1");
		// A 10 px drag keeps the centre within the bounds of the loaded points, and the markers
		// stay the same even after two seconds.
		drag(10);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(NEAR_THE_FIX, WalletHost.markers(screen));
		// A 300 px drag takes the centre out of those bounds. The reload has not run 1400 ms later
		// but has run by 1500 ms.
		drag(300);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(NEAR_THE_FIX, WalletHost.markers(screen));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Arrays.asList("Bank | West st. 7 | arrow_card_cash"), WalletHost.markers(screen));
	}

	@Test
	public void settingsAreHiddenUntilLoadedThenAppliedOnOk() throws Exception {
		openAndFix();
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		button(3).performClick();
		// One task into the reload the settings menu is hidden; once loading finishes it is shown.
		shadowOf(getMainLooper()).runOneTask();
		assertFalse(screen.onPrepareOptionsMenu(menu));
		idle();
		assertTrue(screen.onPrepareOptionsMenu(menu));
		screen.onOptionsItemSelected(menu.getItem(0));
		Intent settings = started();
		assertEquals("android.intent.action.MANAGE_MAPS_PREFERENCES", settings.getAction());
		// map_mode 1 and a new catalogue are set before the OK result. Satellite mode and row 7
		// then show that the settings were read and the points reloaded on OK.
		WalletHost.preference("map_mode", 1);
		WalletHost.catalogue("7,55.750000,37.620000,2,Bank,West st. 7,1,1");
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		idle();
		assertTrue(map().isSatellite());
		assertEquals(Arrays.asList("Bank | West st. 7 | arrow_card_cash"), WalletHost.markers(screen));

		// With map_source 1, an OK from the settings hands over to OSMTerminalsMap and finishes
		// this screen.
		WalletHost.preference("map_source", 1);
		screen.onOptionsItemSelected(menu.getItem(0));
		shadowOf(screen).receiveResult(started(), Activity.RESULT_OK, null);
		assertEquals(OSMTerminalsMap.class.getName(), started().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noticeShowsTheFirstLoadingInOrderAndButtonsWait() throws Exception {
		open(new Intent().putExtra("provider_id", new int[] { 2 }));
		// Before a location the notice asks for the current position, and refresh is already
		// enabled.
		assertEquals(screen.getString(R.string.notification_current_position), WalletHost.notice(screen));
		assertTrue(button(3).isEnabled());
		button(3).performClick();
		assertEquals(screen.getString(R.string.notification_load_providers), WalletHost.notice(screen));
		// While loading runs, all three header buttons are disabled.
		assertFalse(button(1).isEnabled() || button(2).isEnabled() || button(3).isEnabled());
		// Stepping one task at a time catches the points notice, which a single idle() would pass
		// over.
		while (WalletHost.notice(screen).equals(screen.getString(R.string.notification_load_providers))) {
			shadowOf(getMainLooper()).runOneTask();
		}
		assertEquals(screen.getString(R.string.notification_load_points), WalletHost.notice(screen));
		idle();
		// Once loading ends, the notice returns to the position prompt and list and refresh are
		// enabled again.
		assertEquals(screen.getString(R.string.notification_current_position), WalletHost.notice(screen));
		assertTrue(button(1).isEnabled() && button(3).isEnabled());
	}

	@Test
	public void errorAnswerOpensTheErrorScreen() throws Exception {
		System.setProperty("terminals", "no such catalogue");
		open(new Intent());
		idle();
		assertEquals("error://-1", started().getDataString());
	}

	@Test
	public void noLocationProviderOpensErrorAndItsOkFinishes() throws Exception {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		open(new Intent());
		Intent error = started();
		assertEquals("error://-101", error.getDataString());
		shadowOf(screen).receiveResult(error, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noFixWithinAMinuteOpensTheErrorScreen() throws Exception {
		open(new Intent());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(started());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("error://-100", started().getDataString());
	}

	@Test
	public void closingBeforeAFixUnbindsAndOpensNoError() throws Exception {
		open(new Intent());
		// Destroying the screen before a location unbinds the service, and no error screen opens
		// even after 60 s.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertNull(started());
	}

	@Test
	public void resumeAfterAStopFromHomeOpensThePasswordScreen() throws Exception {
		openAndFix();
		// A pause and resume without a stop opens nothing; a stop, restart and resume opens the
		// APP_PASSWORD screen.
		controller.pause().resume();
		idle();
		assertNull(started());
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals("android.intent.action.APP_PASSWORD", started().getAction());
	}
}
