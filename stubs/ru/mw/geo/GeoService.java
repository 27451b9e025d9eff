/*
 * Stand-in for the wallet app's service behind the action ru.mw.startservice (the wallet app is
 * another program). It answers the map screens' Messenger requests from the catalogue file that
 * stands in for the wallet's server: stubs/terminals.csv, or the file that the system property
 * "terminals" names. What it loads goes into the ru.mw.geo provider.
 */
package ru.mw.geo;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.mw.maps.MapHelper;

public class GeoService extends Service {
	/**
	 * arg2 of the answer when the catalogue can't be read.
	 */
	public static final int ERROR_NO_CATALOGUE = -1;

	private static final Uri PROVIDERS = Uri.parse("content://ru.mw.geo/geo_providers");
	private static final Uri POINTS = Uri.parse("content://ru.mw.geo/geo_points");
	private static final Uri PREFERENCES = Uri.parse("content://ru.mw.geo/geo_preferences");

	private boolean mLocked = false;

	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Message answer = answer(msg);
			if (answer != null) {
				try {
					msg.replyTo.send(answer);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	/**
	 * what 4 is the app lock: arg1 1 (stopped from Home) locks, arg1 2 (resumed) is answered with
	 * arg2 0 while locked, which clears the lock, else arg2 1. what 3 loads providers (arg1 30) or
	 * points (arg1 28).
	 */
	private Message answer(Message msg) {
		if (msg.what == 4) {
			if (msg.arg1 == 1) {
				mLocked = true;
			} else if (msg.arg1 == 2) {
				Message answer = Message.obtain(null, 4, 2, mLocked ? 0 : 1);
				mLocked = false;
				return answer;
			}
			return null;
		}
		try {
			List<String[]> rows = readCatalogue();
			if (msg.arg1 == 30) {
				storeProviders(rows);
			} else if (msg.arg1 == 28) {
				storePoints(rows, msg.getData());
			}
			return Message.obtain(null, 3, msg.arg1, 0);
		} catch (IOException e) {
			return Message.obtain(null, 3, msg.arg1, ERROR_NO_CATALOGUE);
		}
	}

	/**
	 * One row a terminal: id, lat, lng, provider id, provider name, address, card, cash. Lines
	 * starting with # are comments.
	 */
	private static List<String[]> readCatalogue() throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("terminals", "stubs/terminals.csv")))) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split(","));
			}
		}
		return rows;
	}

	/**
	 * A provider already stored keeps its is_selected; a new one is selected.
	 */
	private void storeProviders(List<String[]> rows) {
		ContentResolver resolver = getContentResolver();
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("name", row[4]);
			if (resolver.update(PROVIDERS, values, "_id = ?", new String[] { row[3] }) == 0) {
				values.put("_id", Integer.parseInt(row[3]));
				values.put("is_selected", 1);
				resolver.insert(PROVIDERS, values);
			}
		}
		ContentValues loaded = new ContentValues();
		loaded.put("name", "time_loaded");
		loaded.put("value", System.currentTimeMillis());
		resolver.insert(PREFERENCES, loaded);
	}

	/**
	 * Keeps the terminals of the requested providers that lie within geo_prs km of geo_lat,
	 * geo_lng.
	 */
	private void storePoints(List<String[]> rows, Bundle request) {
		int lat = toE6(request.getString("geo_lat"));
		int lng = toE6(request.getString("geo_lng"));
		Set<Integer> providers = new HashSet<Integer>();
		for (int id : request.getIntArray("geo_providers")) {
			providers.add(id);
		}
		ContentResolver resolver = getContentResolver();
		resolver.delete(POINTS, null, null);
		for (String[] row : rows) {
			if (providers.contains(Integer.parseInt(row[3]))
					&& MapHelper.getMetersFromDegrees(lng, lat, toE6(row[2]), toE6(row[1]))
							<= request.getInt("geo_prs") * 1000L) {
				ContentValues values = new ContentValues();
				values.put("_id", Integer.parseInt(row[0]));
				values.put("lat", row[1]);
				values.put("lng", row[2]);
				values.put("prv_id", Integer.parseInt(row[3]));
				values.put("address", row[5]);
				values.put("card", Integer.parseInt(row[6]));
				values.put("cash", Integer.parseInt(row[7]));
				resolver.insert(POINTS, values);
			}
		}
	}

	private static int toE6(String degrees) {
		return (int) Math.round(Double.parseDouble(degrees) * 1E6);
	}
}
