/*
 * Opens the map screen once under Robolectric and prints what it shows. map_source comes from the
 * source property (default 0), and WalletHost.start follows any handover to another screen. A
 * location from the lat and lng properties (defaults 55.75 and 37.62) is then delivered, and five
 * seconds of main-looper time pass so loading can finish. The output gives the screen's class,
 * each header button by drawable name and state, the notice if it shows, the centre and zoom, each
 * marker and every intent started.
 */
package ru.mw.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens the map screen on the wallet app's stand-ins, delivers a fix at -Dlat, -Dlng
 * with map_source from -Dsource, and prints what the screen shows. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsStart {
	@Test
	public void start() throws Exception {
		WalletHost.install();
		WalletHost.preference("map_source", Long.parseLong(System.getProperty("source", "0")));
		Activity screen = WalletHost.start(TerminalsMap.class, new Intent()).get();
		WalletHost.fix(Double.parseDouble(System.getProperty("lat", "55.75")),
				Double.parseDouble(System.getProperty("lng", "37.62")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		System.out.println("screen: " + screen.getClass().getSimpleName());
		ViewGroup header = (ViewGroup) screen.findViewById(R.id.activity_title_container);
		// Child 0 of the header is the title text, so buttons are read from index 1.
		for (int i = 1; i < header.getChildCount(); i++) {
			ImageButton button = (ImageButton) header.getChildAt(i);
			System.out.println("button: " + screen.getResources().getResourceEntryName(
					shadowOf(button.getDrawable()).getCreatedFromResId()) + (button.isEnabled() ? " enabled" : " disabled"));
		}
		if (WalletHost.notice(screen) != null) {
			System.out.println("notice: " + WalletHost.notice(screen));
		}
		int[] centre = WalletHost.centre(screen);
		System.out.println("map: centre " + centre[0] + ", " + centre[1] + " (E6), zoom " + centre[2]);
		for (String marker : WalletHost.markers(screen)) {
			System.out.println("marker: " + marker);
		}
		// Each getNextStartedActivity call removes the intent it returns, so the loop prints all
		// of them in start order and stops at null.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			System.out.println("started: " + intent.toUri(0));
		}
	}
}
