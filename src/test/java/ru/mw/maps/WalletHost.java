package ru.mw.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.mw.geo.GeoProvider;
import ru.mw.geo.GeoService;

/**
 * The host's part under Robolectric, shared by the start and the tests: what a phone with the
 * wallet app installed gives the map screens.
 */
public final class WalletHost {
	/**
	 * Registers the wallet app's provider and service (the stand-ins in stubs/) and keeps the
	 * device offline, so that osmdroid fetches no tile.
	 */
	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(GeoProvider.class, "ru.mw.geo");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("ru.mw.startservice"), new ComponentName(app, GeoService.class),
				Robolectric.setupService(GeoService.class).onBind(null));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	public static void preference(String name, long value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://ru.mw.geo/geo_preferences"), values);
	}

	/**
	 * Points the service at a catalogue of these lines.
	 */
	public static void catalogue(String... rows) throws IOException {
		File file = File.createTempFile("terminals", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.asList(rows));
		System.setProperty("terminals", file.getPath());
	}

	/**
	 * Starts a screen as Android does: one that finishes in onCreate is not resumed, and the
	 * screen that it started is started in its place.
	 */
	public static ActivityController<? extends Activity> start(Class<? extends Activity> screen, Intent intent)
			throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
		if (controller.get().isFinishing()) {
			Intent next = shadowOf(controller.get()).getNextStartedActivity();
			return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		}
		return controller.start().resume().visible();
	}

	public static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/**
	 * The notice's text while it shows, else null.
	 */
	public static String notice(Activity screen) {
		Notification notice = (Notification) screen.findViewById(R.id.maps_notification);
		return notice.isShowing() ? ((TextView) notice.getChildAt(1)).getText().toString() : null;
	}

	/**
	 * The map's centre, latitude and longitude in E6, and its zoom level.
	 */
	public static int[] centre(Activity screen) {
		View map = screen.findViewById(R.id.map);
		if (map instanceof com.google.android.maps.MapView) {
			com.google.android.maps.GeoPoint centre = ((com.google.android.maps.MapView) map).getMapCenter();
			return new int[] { centre.getLatitudeE6(), centre.getLongitudeE6(),
					((com.google.android.maps.MapView) map).getZoomLevel() };
		}
		IGeoPoint centre = ((org.osmdroid.views.MapView) map).getMapCenter();
		return new int[] { centre.getLatitudeE6(), centre.getLongitudeE6(),
				((org.osmdroid.views.MapView) map).getZoomLevel() };
	}

	/**
	 * The markers on a screen's map: title, comment and the marker's drawable name of each.
	 */
	public static List<String> markers(Activity screen) {
		List<String> markers = new ArrayList<String>();
		View map = screen.findViewById(R.id.map);
		if (map instanceof com.google.android.maps.MapView) {
			for (com.google.android.maps.Overlay o : ((com.google.android.maps.MapView) map).getOverlays()) {
				for (int i = 0; o instanceof TerminalsOverlay && i < ((TerminalsOverlay) o).size(); i++) {
					com.google.android.maps.OverlayItem item = ((TerminalsOverlay) o).createItem(i);
					markers.add(describe(item.getTitle(), item.getSnippet(), item.getMarker(0)));
				}
			}
		} else {
			for (Overlay o : ((org.osmdroid.views.MapView) map).getOverlays()) {
				for (int i = 0; o instanceof OSMTerminalsOverlay && i < ((OSMTerminalsOverlay) o).size(); i++) {
					OverlayItem item = ((OSMTerminalsOverlay) o).createItem(i);
					markers.add(describe(item.getTitle(), item.getSnippet(), item.getMarker(0)));
				}
			}
		}
		return markers;
	}

	private static String describe(String title, String comment, Drawable marker) {
		return title + " | " + comment + " | " + RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(shadowOf(marker).getCreatedFromResId());
	}
}
