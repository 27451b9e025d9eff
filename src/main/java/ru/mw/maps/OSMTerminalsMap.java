/*
 * Shows payment points on an osmdroid map and loads them through a bound service. onCreate reads
 * geo_preferences; when map_source is MODE_MAP it forwards to TerminalsMap and finishes, otherwise
 * it builds the map and binds the service. Requests go out over mMessenger as what=3 (arg1=30 for
 * providers, arg1=28 for points), and replies arrive in IncomingHandler through
 * mMessengerInstance. A providers reply triggers mUpdater, which builds the point request; a
 * points reply refills the overlay from geo_points. The mLoading* flags are shared state from
 * which stopProgress and progressEnabler set the notification and the header buttons.
 */
package ru.mw.maps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The activity is its own touch and map listener: a finger lift or a scroll can schedule a reload.
 * Its LocationListener callbacks are empty.
 */
public class OSMTerminalsMap extends MapActivity implements View.OnTouchListener, LocationListener, MapListener {
	private ImageButton mListButton;
	private ImageButton mMyLocationButton;
	private ImageButton mRefreshButton;
	private List<Overlay> mMapOverlays;
	private Drawable mDrawable;
	private OSMTerminalsOverlay mTerminalsOverlay;
	private MyLocationOverlay mMyLocation;
	private Notification mUpdateNotification;
	private Cursor mCursor;
	private Messenger mMessenger;
	private boolean mLoading = false;
	/**
	 * mLoadingProviders, mLoadingPoints and mLoadingPosition are read by progressEnabler, with
	 * points taking priority over providers and providers over position.
	 */
	private boolean mLoadingProviders = false;
	private boolean mLoadingPoints = false;
	private boolean mLoadingPosition = false;
	/**
	 * When true, the next successful points reply re-frames the map around the user's position and
	 * then clears this flag.
	 */
	private boolean mFirstPositioning = true;
	/**
	 * mUpdater does nothing until this is true; it re-posts its message every 1500 ms instead.
	 */
	private boolean mHasProviders = false;
	private boolean mHasPoints = false;
	/**
	 * Set in onPause and onStop and cleared in onResume; while true, IncomingHandler drops every
	 * reply except what=4.
	 */
	private boolean mClosing = false;
	private boolean mPasswordProtectionShowed = false;
	/**
	 * Starts true, so the first onStop can send what=4 arg1=1. After that, only a KEYCODE_HOME
	 * press sets it again, and onStop clears it.
	 */
	private boolean mKeyHomePressed = true;
	/**
	 * Maps each provider _id to its name. mUpdater refills it from geo_providers, and each point's
	 * OverlayItem takes the name for its prv_id.
	 */
	private HashMap<Integer, String> mProviders = new HashMap<Integer, String>();
	/**
	 * Set before opening the list screen, and cleared at the end of onResume. While true, the
	 * what=4 messages in onPause, onStop and onResume are not sent.
	 */
	private boolean mLaunchingNewActivity = false;
	public static final String KEY_MAP_MODE = "map_mode";
	public static final int MODE_MAP=0x0;
	public static final int MODE_SATELLITE=0x1;
	public static final String PREFERENCES_NAME = "map_prefs";
	private boolean mProvidersFresh=false;
	public static String EXTRA_POSITION = "ru.mw.position";
	private int mMapSource=MODE_MAP;
	/**
	 * Builds and sends a point request. what=0 centers it on the map center. what=1 uses the
	 * GeoPoint in obj, or else the last fix, or else the map center. mLat/mLng keep the last
	 * requested position, so an unchanged position sends nothing.
	 */
	Handler mUpdater = new Handler() {
		private String mLat;
		private String mLng;

		@Override
		public void handleMessage(Message msg) {
			if (mHasProviders) { // ждем, пока загрузятся провайдеры
				// what=3 with arg1=28 asks for points; the reply comes back with the same arg1 and
				// is handled in IncomingHandler.
				Message goMsg = Message.obtain(new IncomingHandler(), 3, 28, 0);
				Bundle data = new Bundle();
				// проверяем, изменилась ли позиция
				boolean isLocationChanged = false;
				// Altitude is sent only when the position comes from a real fix; every other
				// source leaves it at 0.
				int alt = 0;
				String lat, lng;
				if (msg.what == 0) {
					// E6 microdegrees become decimal degrees, e.g. 55754929 / 1E06 gives
					// "55.754929".
					lat = String.valueOf(((MapView) findViewById(R.id.map))
							.getMapCenter().getLatitudeE6()
							/ 1E06);
					lng = String.valueOf(((MapView) findViewById(R.id.map))
							.getMapCenter().getLongitudeE6()
							/ 1E06);
				} else {
					if (msg.obj != null) {
						lat = String.valueOf(((GeoPoint) msg.obj)
								.getLatitudeE6()
								/ 1E06);
						lng = String.valueOf(((GeoPoint) msg.obj)
								.getLongitudeE6()
								/ 1E06);
					} else {
						// берем последнюю известную позицию
						Location current = mMyLocation.getLastFix();
						if (current == null) {
							// если такое случилось - берем центр карты
							lat = String
									.valueOf(((MapView) findViewById(R.id.map))
											.getMapCenter().getLatitudeE6()
											/ 1E06);
							lng = String
									.valueOf(((MapView) findViewById(R.id.map))
											.getMapCenter().getLongitudeE6()
											/ 1E06);
						} else {
							// Altitude is truncated to whole metres, e.g. 152.8 becomes 152.
							alt = (int) current.getAltitude();
							lat = String.valueOf(current.getLatitude());
							lng = String.valueOf(current.getLongitude());
						}
					}
				}
				// проверяем, что новые гео-данные отличаются от предыдущих
				if (!TextUtils.isEmpty(mLat) && !TextUtils.isEmpty(mLng)) {
					// сравниваем. если значения не равны, то работем. грузим
					// данные
					if (!lat.equals(mLat) || !lng.equals(mLng))
						isLocationChanged = true;
				} else
					isLocationChanged = true;

				// The comparison is on the decimal strings, so any change in the printed digits
				// counts as a move. The first call always counts, because mLat starts null.
				if (isLocationChanged) {
					mLat = lat;
					mLng = lng;
				}

				if (isLocationChanged) {
					mLoadingPoints = true;
					startProgress();
					mLoading = true;
					data.putInt("geo_prs", 10);
					data.putInt("geo_alt", alt);
					data.putString("geo_lat", lat);
					data.putString("geo_lng", lng);

					Cursor c;
					List<Integer> prvIds = new ArrayList<Integer>();
					// The provider_id extra limits the query to those ids; for example {3, 7}
					// yields the selection "_id IN (3, 7)".
					if (getIntent().getIntArrayExtra("provider_id") != null) {
						String providers = new String();
						for (int i = 0; i < getIntent().getIntArrayExtra(
								"provider_id").length; i++) {
							providers += String
									.valueOf(getIntent().getIntArrayExtra(
											"provider_id")[i]);
							if (i != getIntent().getIntArrayExtra(
									"provider_id").length - 1)
								providers += ", ";
						}
						c = managedQuery(Uri.parse("content://ru.mw.geo/geo_providers"), 
									null, 
									"_id IN (" + providers + ")", 
									null, null);
					} else {
						c = managedQuery(Uri.parse("content://ru.mw.geo/geo_providers"), 
									null, 
									null, 
									null, null);
					}
					// All returned providers go into mProviders for naming points, but only rows
					// with is_selected == 1 are sent in geo_providers.
					mProviders.clear();
					while (c.moveToNext()) {
						mProviders.put(c.getInt(c
								.getColumnIndex("_id")), c
								.getString(c
										.getColumnIndex("name")));
						if (c.getInt(c
								.getColumnIndex("is_selected")) == 1) {
							prvIds.add(c.getInt(c
									.getColumnIndex("_id")));
						}
					}
					c.close();
					// A Bundle needs an int[], so the boxed list is copied into one element by
					// element.
					int[] intprv = new int[prvIds.size()];
					for (int i = 0; i < intprv.length; i++) {
						intprv[i] = prvIds.get(i);
					}
					data.putIntArray("geo_providers", intprv);
					goMsg.setData(data);
					// replyTo makes the service answer into mMessengerInstance, not into the
					// handler given to Message.obtain.
					goMsg.replyTo = mMessengerInstance;
					try {
						mMessenger.send(goMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
						// Nothing loads now, and the same position must not be dropped next time.
						mLat = null;
						mLoadingPoints = false;
						mLoading = false;
						stopProgress();
					}
				}
			} else {
				// The original message is recycled once handleMessage returns, so a copy is
				// re-posted. The request is retried every 1500 ms until providers are ready.
				Message waitMsg = Message.obtain(msg);
				mUpdater.sendMessageDelayed(waitMsg, 1500);
			}
		}
	};
	/**
	 * The single Messenger through which every service reply reaches an IncomingHandler.
	 */
	final Messenger mMessengerInstance = new Messenger(new IncomingHandler());
	/**
	 * On connect, stores the service Messenger. Then either starts the point load at once or first
	 * requests providers.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName component, IBinder service) {
			mMessenger = new Messenger(service);

			if (getIntent().getIntArrayExtra("provider_id") == null) {
				Cursor cursor = managedQuery(Uri
						.parse("content://ru.mw.geo/geo_providers"), null,
						null, null, null);
				// если провайдеры уже есть и не устарели
				if (cursor.moveToFirst()) {
					// mProvidersFresh is true only when onCreate found time_loaded within the last
					// 3,600,000 ms (one hour). A stored but older list is reloaded with what=3,
					// arg1=30.
					if (mProvidersFresh) {
						mHasProviders = true;
						mLoadingProviders = false;
						// With no obj, what=1 makes mUpdater use the last fix, or the map center
						// if there is none.
						mUpdater.sendEmptyMessage(1);
					} else {
						mLoadingProviders = true;
						startProgress();
						Message msg = Message.obtain(new IncomingHandler(), 3,
								30, 0);
						msg.replyTo = mMessengerInstance;
						try {
							mMessenger.send(msg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} else {
					// No provider rows are stored yet, so they are requested before any points.
					mLoadingProviders = true;
					startProgress();
					Message msg = Message.obtain(new IncomingHandler(), 3, 30, 0);
					msg.replyTo = mMessengerInstance;
					try {
						mMessenger.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// The cursor is closed on every path through the branch above.
				cursor.close();
			} else {
				// Explicit provider ids from the intent are taken as ready, without a providers
				// request.
				mHasProviders = true;
				mLoadingProviders = false;
				mUpdater.sendEmptyMessage(1);
			}
		}

		public void onServiceDisconnected(ComponentName component) {
		};
	};
	private Handler mErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mMyLocation == null || mMyLocation.getMyLocation() == null) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("error://-100"));
				i.putExtra("show_password", false);
				startActivity(i);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reads name/value rows: map_mode is read but not applied, time_loaded sets
		// mProvidersFresh, and map_source picks the map screen.
		Cursor sourceCursor=managedQuery(Uri
				.parse("content://ru.mw.geo/geo_preferences"), null,
				null, null, null);
		CloudmadeUtil.retrieveCloudmadeKey(this);
		while (sourceCursor!=null && sourceCursor.moveToNext()) {
			if(sourceCursor.getString(sourceCursor.getColumnIndex("name")).equals(KEY_MAP_MODE)){
				// режим карты пока не используется
				int mode=sourceCursor.getInt(sourceCursor.getColumnIndex("value"));
				
			} else if(sourceCursor.getString(sourceCursor.getColumnIndex("name")).equals("time_loaded")){
				// e.g. a list loaded 40 minutes ago gives 2,400,000 ms, which is at most
				// 3,600,000, so it is fresh.
				mProvidersFresh=System.currentTimeMillis()-sourceCursor.getLong(sourceCursor.getColumnIndex("value"))<=1000*3600;
				
			} else if(sourceCursor.getString(sourceCursor.getColumnIndex("name")).equals("map_source")){
				mMapSource=sourceCursor.getInt(sourceCursor.getColumnIndex("value"));
				
			}
		}
		// mMapSource defaults to MODE_MAP, so without a map_source row this activity forwards to
		// TerminalsMap and builds nothing.
		if(mMapSource==MODE_MAP){
			Intent i = new Intent(this, TerminalsMap.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		} else {
		setContentView(R.layout.main_osm);
		((TextView) findViewById(R.id.activity_title))
				.setTypeface(Typeface.createFromAsset(getAssets(), "helvetica_bold.ttf"));
		sourceCursor.close();
		findViewById(R.id.map).postInvalidate();

		// This is the map's live overlay list, so adding mMyLocation to it later shows the
		// location overlay.
		mMapOverlays = ((MapView) findViewById(R.id.map)).getOverlays();
		mDrawable = this.getResources().getDrawable(R.drawable.icon);
		mTerminalsOverlay = new OSMTerminalsOverlay(mDrawable, OSMTerminalsMap.this, (MapView) findViewById(R.id.map), new ResProxy(this));
		// Hints are raised to sit above the marker: the arrow drawable's height minus 10 pixels.
		mTerminalsOverlay.setHintBottomOffset(this.getResources().getDrawable(R.drawable.arrow_terminal).getIntrinsicHeight()-10);
		mUpdateNotification = (Notification) findViewById(R.id.maps_notification);

		// The service is bound on the application context, and onDestroy must unbind on the same
		// context.
		Intent intent = new Intent();
		intent.setAction("ru.mw.startservice");
		getApplicationContext().bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE);

		// Header buttons are appended left to right: list, then my-location, then refresh (added
		// further down).
		mListButton = addHeaderButton(R.drawable.list_button);
		mMyLocationButton = addHeaderButton(R.drawable.myl_button);
		// Stays disabled until progressEnabler sees mLoadingPosition cleared.
		mMyLocationButton.setEnabled(false);
		
		mListButton.setOnClickListener(new View.OnClickListener() {//кнопка-список
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.SHOW_COORDS_LIST");
				// The list screen gets E6 integers for the user's position, or for the map center
				// when there is no fix.
				if(mMyLocation == null || mMyLocation.getMyLocation() == null){
					intent.putExtra("myl_lat", ((MapView) findViewById(R.id.map))
							.getMapCenter().getLatitudeE6());
					intent.putExtra("myl_lng", ((MapView) findViewById(R.id.map))
							.getMapCenter().getLongitudeE6());
					
				}else{
					intent.putExtra("myl_lat", mMyLocation.getMyLocation()
							.getLatitudeE6());
					intent.putExtra("myl_lng", mMyLocation.getMyLocation()
							.getLongitudeE6());
				}
				intent.putExtra("provider_id", getIntent().getIntArrayExtra("provider_id"));
				intent.putExtra("show_password", false);
				mLaunchingNewActivity = true;
				// No branch in onActivityResult matches request code 666, so the list screen's
				// result is ignored.
				startActivityForResult(intent,666);
				}
		});

		mMyLocation = new MyLocationImpl(this, (MapView) findViewById(R.id.map));
		// Starts the 60-second wait for a location described at mErrorHandler.
		mErrorHandler.sendEmptyMessageDelayed(0, 60000);
		mMyLocation.runOnFirstFix(new Runnable() {
			public void run() {
				mLoadingPosition = false;
				stopProgress();
				((MapView) findViewById(R.id.map)).getController().animateTo(
						mMyLocation.getMyLocation());
			}
		});
		LocationManager lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lManager.getProviders(true);
		// With no enabled location provider, error -101 opens with request code 1, and
		// onActivityResult finishes on RESULT_OK.
		if (providers.size() == 0) {
			// ошибка -101
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("error://-101"));
			i.putExtra("show_password", false);
			startActivityForResult(i, 1);
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// These defaults apply only until onStop first saves the center and zoom.
		final int lat = preferences.getInt("lat", 55754929);
		final int lon = preferences.getInt("lon", 37613304);
		final int zoom = preferences.getInt("zoom", 10);
		
		GeoPoint geoPoint = new GeoPoint(lat , lon);
		((MapView) findViewById(R.id.map)).getController().setZoom(zoom);
		((MapView) findViewById(R.id.map)).getController().setCenter(geoPoint);

		((MapView) findViewById(R.id.map)).setEnabled(true);
		((MapView) findViewById(R.id.map)).setClickable(true);
		((MapView) findViewById(R.id.map))
				.setOnTouchListener(OSMTerminalsMap.this);

		((MapView) findViewById(R.id.map)).setBuiltInZoomControls(true);
		((MapView) findViewById(R.id.map)).setMultiTouchControls(true); // multitouch
																		// zoom
																		// support

		((MapView) findViewById(R.id.map)).setMapListener(OSMTerminalsMap.this);
		mMapOverlays.add(mMyLocation);

		// Marks position loading, so progressEnabler shows the position text and keeps my-location
		// disabled until the first fix.
		mLoadingPosition = true;

		mMyLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Prefers the overlay's current point. Otherwise it converts the last fix from
				// degrees, e.g. 55.7549291 * 1e6 truncated gives 55754929.
				GeoPoint myGP = null;
				if (mMyLocation.getMyLocation() != null)
					myGP = mMyLocation.getMyLocation();
				else if (mMyLocation.getLastFix() != null)
					myGP = new GeoPoint((int) (mMyLocation.getLastFix()
							.getLatitude() * 1e6),
							(int) (mMyLocation.getLastFix().getLongitude() * 1e6));
				if (myGP != null) {
					((MapView) findViewById(R.id.map)).getController().animateTo(myGP);
				}

			}
		});

		mRefreshButton = addHeaderButton(R.drawable.refresh_button);
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// With no providers known, refresh requests them, and their reply starts the point
				// load. Otherwise it reloads points at the map center.
				if(mProviders.size()==0){
					mLoadingProviders = true;
					startProgress();
					Message msg = Message.obtain(new IncomingHandler(), 3, 30, 0);
					msg.replyTo = mMessengerInstance;
					// Before the service connects, onServiceConnected asks for the providers.
					if (mMessenger != null)
						try {
							mMessenger.send(msg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
				} else {
					mUpdater.sendEmptyMessage(0); // 0 прямой вызов
				}
			}
		};
		mRefreshButton.setOnClickListener(listener);
		}
	}

	/**
	 * One settings item, whose intent onOptionsItemSelected launches with request code 0.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem settingsItem = menu.add(R.string.settings);
		settingsItem.setIcon(android.R.drawable.ic_menu_preferences);
		Intent settings = new Intent("android.intent.action.MANAGE_MAPS_PREFERENCES");
		settingsItem.setIntent(settings);
		return true;
	}
	
	/**
	 * Adds the extras to the item's intent, so returning with RESULT_OK triggers the map-source
	 * check in onActivityResult.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent intent = item.getIntent();
		intent.putExtra("show_password", false);
		intent.putExtra("provider_id",getIntent().getIntArrayExtra("provider_id"));
		startActivityForResult(intent, 0);
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onDestroy() {
		// Drops the pending 60-second check, so no error screen opens after this activity is gone.
		mErrorHandler.removeMessages(0);
		// Only a screen that built its map, not one that handed over in onCreate, bound the service.
		if (mMyLocation != null) {
			getApplicationContext().unbindService(mConnection);
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Set first, so that replies arriving during shutdown are ignored.
		mClosing = true;
		
		IGeoPoint p = ((MapView)findViewById(R.id.map)).getMapCenter();
		final int zoom = ((MapView) findViewById(R.id.map)).getZoomLevel();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		final SharedPreferences.Editor edit = preferences.edit();
		// Saves center and zoom, which onCreate reads back as the starting view.
		edit.putInt("zoom", zoom);
		edit.putInt("lat", p.getLatitudeE6());
		edit.putInt("lon", p.getLongitudeE6());
		edit.commit();
		mMyLocation.disableCompass();
		mMyLocation.disableMyLocation();
		// what=4 arg1=1 is sent only after a Home press or the first stop, and only if the
		// password screen was not shown and the list screen is not being opened.
		if (!mPasswordProtectionShowed && mKeyHomePressed) {
			Message msg = Message.obtain(new IncomingHandler(), 4, 1, 0);
			msg.replyTo = mMessengerInstance;
			if (mMessenger != null && !mLaunchingNewActivity)
				try {
					mMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
		}
		super.onStop();
		// Cleared after each stop, so a later stop needs a new Home press to send the message.
		mKeyHomePressed = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_HOME) {
			mKeyHomePressed = true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/*
	 * Переключение модуля возможно только при возврате из настроек
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		// Request code 0 is the settings screen; the check is skipped while a load keeps refresh
		// disabled. The branch re-reads map_source so that the change takes effect.
		if(requestCode==0 && resultCode==RESULT_OK&&mRefreshButton.isEnabled()){
			Cursor sourceCursor = managedQuery(
					Uri.parse("content://ru.mw.geo/geo_preferences"), null,
					null, null, null);
			while (sourceCursor.moveToNext()) {
				if (sourceCursor.getString(
						sourceCursor.getColumnIndex("name")).equals(KEY_MAP_MODE)) {
					int mode = sourceCursor.getInt(sourceCursor.getColumnIndex("value"));

				} else if (sourceCursor.getString(sourceCursor.getColumnIndex("name"))
						.equals("map_source")) {
					mMapSource = sourceCursor.getInt(sourceCursor.getColumnIndex("value"));
				}
			}
			sourceCursor.close();
			// The switch to the other map screen is the same handover that onCreate performs.
			if (mMapSource == MODE_MAP) {
				Intent i = new Intent(this, TerminalsMap.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				finish();
				return;
			}
			((MapView) findViewById(R.id.map)).invalidate();
		    // Reloads as if refresh were tapped: providers if none are known, otherwise points at
		    // the map center.
		    mRefreshButton.performClick();
		} else if(requestCode==1&&resultCode==RESULT_OK){
			//ошибка -101
			finish();
		} else if(requestCode==2){
			// Request code 2 is an error screen opened by IncomingHandler; on return, the
			// notification and buttons are recomputed from the flags.
			startProgress();
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		mClosing = false;
		mPasswordProtectionShowed = false;
		// what=4 arg1=2 is sent on every resume, except when returning from the list screen.
		Message msg = Message.obtain(new IncomingHandler(), 4, 2, 0);
		msg.replyTo = mMessengerInstance;
		if (mMessenger != null && !mLaunchingNewActivity)
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		mMyLocation.enableMyLocation();
		mMyLocation.enableCompass();
		// Cleared only after the check above, so exactly the resume after the list screen skips
		// the message.
		mLaunchingNewActivity = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		mClosing = true;
		// what=4 arg1=0 on pause, suppressed the same way as in onResume.
		Message msg = Message.obtain(new IncomingHandler(), 4, 0, 0);
		msg.replyTo = mMessengerInstance;
		if (mMessenger != null && !mLaunchingNewActivity)
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		mMyLocation.disableCompass();
		mMyLocation.disableMyLocation();
		super.onPause();
	}

	/**
	 * Handles service replies. what=4 arg1=2 arg2=0 opens the password screen. For other replies,
	 * a non-zero arg2 is an error code, and a zero arg2 means success for the request named by
	 * arg1.
	 */
	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 4) {
				if (msg.arg1 == 2 && msg.arg2 == 0) {
					Intent i = new Intent("android.intent.action.APP_PASSWORD");
					i.putExtra("show_password", false);
					startActivity(i);
					mPasswordProtectionShowed = true;
				}
			} else {
				// While closing, replies are dropped and the loading flags keep their values until
				// the next load sets them.
				if (!mClosing) {
					if (msg.arg2 != 0) {
						if (msg.arg1 == 30)
							mLoadingProviders = false;
						else if (msg.arg1 == 28)
							mLoadingPoints = false;
						stopProgress();
						mUpdateNotification.dismiss();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse("error://" + String.valueOf(msg.arg2)));
						i.putExtra("show_password", false);
						OSMTerminalsMap.this.startActivityForResult(
								i, 2);
					} else {
						if (msg.arg1 == 30) {
							mHasProviders = true;
							mLoadingProviders = false;
							// провайдеры загружены, запрашиваем точки
							mUpdater.sendEmptyMessage(1);
						} else if (msg.arg1 == 28) {
							// The overlay is rebuilt from scratch from every geo_points row, not
							// merged with earlier points.
							mTerminalsOverlay.clear();
							mCursor = managedQuery(Uri
									.parse("content://ru.mw.geo/geo_points"), null, null,
									null, null);
							while (mCursor.moveToNext()) {
								// lat/lng are stored as text and turned into E6 by truncation,
								// e.g. "55.75" gives 55750000.
								double lat = Double.parseDouble(mCursor
										.getString(mCursor
												.getColumnIndex("lat")));
								double lng = Double.parseDouble(mCursor
										.getString(mCursor
												.getColumnIndex("lng")));
								GeoPoint gp = new GeoPoint(
										(int) (lat * 1E06),
										(int) (lng * 1E06));
								OverlayItem o = new OverlayItem(mCursor.getString(mCursor.getColumnIndex("address")),
										mProviders.get(mCursor.getInt(mCursor.getColumnIndex("prv_id"))), gp);

								int point_id = mCursor.getInt(mCursor
										.getColumnIndex("_id"));
								// prv_id 1 always gets the terminal arrow. Other points get an
								// arrow by card/cash; with neither, the marker is null.
								boolean terminal = mCursor.getInt(mCursor
										.getColumnIndex("prv_id")) == 1;
								boolean card = mCursor.getInt(mCursor
										.getColumnIndex("card")) == 1;
								boolean cash = mCursor.getInt(mCursor
										.getColumnIndex("cash")) == 1;
								Drawable d = null;
								if (terminal)
									d = getResources().getDrawable(
											R.drawable.arrow_terminal);
								else if (card && cash)
									d = getResources().getDrawable(
											R.drawable.arrow_card_cash);
								else if (card && !cash)
									d = getResources().getDrawable(
											R.drawable.arrow_card);
								else if (!card && cash)
									d = getResources().getDrawable(
											R.drawable.arrow_cash);
								o.setMarker(d);

								mTerminalsOverlay.addOverlay(o, point_id);
							}
							mTerminalsOverlay.hideHint();
							// An empty overlay is removed from the map. A non-empty one is added
							// only if absent, so it is never added twice.
							if (mTerminalsOverlay.getCount() == 0) {
								((MapView) findViewById(R.id.map)).getOverlays()
										.remove(mTerminalsOverlay);
								mHasPoints = false;
							} else {
								if (!((MapView) findViewById(R.id.map)).getOverlays()
										.contains(mTerminalsOverlay)) {
									((MapView) findViewById(R.id.map)).getOverlays().add(
											mTerminalsOverlay);
									mHasPoints = true;
								}
							}
							((MapView) findViewById(R.id.map)).postInvalidate();
							mCursor.close();
							mLoading = false;
							mLoadingPoints = false;
							stopProgress();
							// Runs once, after a fix. With no points it centers on the user. With
							// more than one, it zooms to the overlay's span and centers on the
							// user.
							if (mFirstPositioning
									&& mMyLocation.getMyLocation() != null) {
								mFirstPositioning = false;
								if (mTerminalsOverlay.size() == 0) {
									((MapView) findViewById(R.id.map)).getController()
											.animateTo(mMyLocation.getMyLocation());
								} else if (mTerminalsOverlay.size() == 1) {
									// With a single point, the center is the midpoint of
									// mMinLat/mMinLng and the user's E6 position. For
									// example, (55000000 + 55100000) / 2 gives 55050000.
									GeoPoint center = new GeoPoint((mTerminalsOverlay
											.mMinLat + mMyLocation
											.getMyLocation().getLatitudeE6()) / 2,
											(mTerminalsOverlay.mMinLng + mMyLocation
													.getMyLocation().getLongitudeE6()) / 2);
									((MapView) findViewById(R.id.map)).getController()
											.zoomToSpan(mTerminalsOverlay.getLatSpanE6(),
													mTerminalsOverlay.getLonSpanE6());
									((MapView) findViewById(R.id.map)).getController()
											.animateTo(center);
								} else {
									((MapView) findViewById(R.id.map)).getController()
											.zoomToSpan(mTerminalsOverlay.getLatSpanE6(),
													mTerminalsOverlay.getLonSpanE6());
									((MapView) findViewById(R.id.map)).getController()
										.animateTo(mMyLocation.getMyLocation());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Delegates to stopProgress. Both recompute the UI from the flags, so callers set the flags
	 * before calling either one.
	 */
	private void startProgress() {
		stopProgress();
	}

	/**
	 * Updates the notification, then the buttons, each on the UI thread, because this is also
	 * called from handler and location callbacks.
	 */
	private void stopProgress() {
		progressEnabler();
		runOnUiThread(new Runnable() {
			public void run() {
				// Refresh and list are disabled while providers or points load. The list button
				// comes back only once points were added to the map.
				if(!mLoadingPoints && !mLoadingProviders){
					mRefreshButton.setEnabled(true);
					if(mHasPoints)
						mListButton.setEnabled(true);
				}
				else{
					mRefreshButton.setEnabled(false);
					mListButton.setEnabled(false);
				}
			};
		});
	}

	private void progressEnabler() {
		runOnUiThread(new Runnable() {
			public void run() {
				boolean show = true;
				// Picks the notification text by priority (points, then providers, then position)
				// and hides the notification when none is loading.
				if (mLoadingPoints)
					mUpdateNotification.setText(R.string.notification_load_points);
				else if (mLoadingProviders)
					mUpdateNotification.setText(R.string.notification_load_providers);
				else if (mLoadingPosition)
					mUpdateNotification.setText(R.string.notification_current_position);
				else
					show = false;
				if (show) {
					if (!mUpdateNotification.isShowing()) {
						mUpdateNotification.show();
					}
				} else {
					if (mUpdateNotification.isShowing())
						mUpdateNotification.dismiss();
				}
				if (mLoadingPosition)
					mMyLocationButton.setEnabled(false);
				else
					mMyLocationButton.setEnabled(true);
			};
		});
	}

	/**
	 * Width is 45 dp in pixels, e.g. density 1.5 gives (int) 67.5 = 67; the height fills the title
	 * bar and the weight is 0.
	 */
	private ImageButton addHeaderButton(int image) {
		ImageButton b = new ImageButton(this);
		b.setBackgroundResource(R.drawable.title_button);
		b.setImageResource(image);
		((LinearLayout) findViewById(R.id.activity_title_container)).addView(b,
				new LinearLayout.LayoutParams((int) (45 * this.getResources()
						.getDisplayMetrics().density),
						LinearLayout.LayoutParams.FILL_PARENT, 0));
		return b;
	}

	/**
	 * On finger lift, a reload is scheduled if the center left the loaded bounds. The event is
	 * still passed to the activity's own touch handling.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			startLoading();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * what=1 with a point makes mUpdater center the request on that point instead of the map.
	 */
	private void startLoading(GeoPoint gp){
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = gp;
		mUpdater.sendMessage(msg);
	}

	private boolean startLoading() {
		boolean pan = false;
		// A reload is scheduled only when the center leaves the bounds held in the overlay's
		// mMin/mMax fields. Each scroll can queue another message 1500 ms later, and mUpdater
		// drops those whose center is unchanged.
		if (((MapView) findViewById(R.id.map)).getMapCenter().getLatitudeE6() < mTerminalsOverlay.mMinLat
				|| ((MapView) findViewById(R.id.map)).getMapCenter()
						.getLatitudeE6() > mTerminalsOverlay.mMaxLat
				|| ((MapView) findViewById(R.id.map)).getMapCenter()
						.getLongitudeE6() < mTerminalsOverlay.mMinLng
				|| ((MapView) findViewById(R.id.map)).getMapCenter()
						.getLongitudeE6() > mTerminalsOverlay.mMaxLng) {
			// делаем запрос на сервер с текущим центром карты как центром
			// загрузки
			mUpdater.sendEmptyMessageDelayed(0, 1500);
			// The return value reports whether a reload was scheduled; onScroll passes it to the
			// map.
			pan = true;
		}
		return pan;
	}

	/**
	 * Required by MapActivity; no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The settings menu opens only when providers are known and no load is running.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return !mLoadingPoints && !mLoadingProviders&&mHasProviders;
	}

	@Override
	public boolean onScroll(ScrollEvent event) {
		return startLoading();
	}

	/**
	 * Zooming alone never schedules a reload.
	 */
	@Override
	public boolean onZoom(ZoomEvent event) {
		return false;
	}

	/**
	 * Watches for the first non-null location. When it arrives, it ends position loading, centers
	 * the map and requests points around that spot.
	 */
	public class MyLocationImpl extends MyLocationOverlay {
		public MyLocationImpl(Context context, MapView mapView) {
			super(context, mapView);
		}

		private boolean mFirst = true;

		@Override
		public void onLocationChanged(Location location) {
			super.onLocationChanged(location);
			if (location != null && mFirst) {
				mLoadingPosition = false;
				stopProgress();
				((MapView) findViewById(R.id.map)).getController().setCenter(
						mMyLocation.getMyLocation());
				// Set again so the points reply that follows re-frames the map around the user.
				mFirstPositioning = true;
				startLoading(mMyLocation.getMyLocation());
				// Cleared last, so later location updates only move the overlay and trigger no
				// reload.
				mFirst = false;
			}

		}
	}
}
