/*
 * Shows payment points on a map, fed by a bound background service through Messenger and by the
 * geo_preferences, geo_providers and geo_points content provider tables. onCreate reads the
 * preference rows and hands over to OSMTerminalsMap when map_source is 1; otherwise it builds the
 * map, header buttons and location overlay, then binds the service. Once connected, the screen
 * asks the service for providers (what 3, arg1 30) unless a fresh set is cached, and mUpdater then
 * asks for points around a coordinate (what 3, arg1 28). IncomingHandler takes each reply and
 * either fills TerminalsOverlay from geo_points or opens an error screen. Shared loading flags set
 * the notification text and which buttons are enabled, and the lifecycle callbacks send what 4
 * notices to the service.
 */
package ru.mw.maps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity registers itself as the MapView's touch listener, so lifting a finger can trigger a
 * points reload through startLoading().
 */
public class TerminalsMap extends MapActivity implements OnTouchListener, LocationListener {
	/**
	 * Stored map_mode values: 0 shows the street map, and any other value, not only 1, turns on
	 * satellite view.
	 */
	public static final int MODE_MAP = 0;
	public static final int MODE_SATELLITE = 1;
	//Preferences data
	public static final String PREFERENCES_NAME = "map_prefs";
	public static final String KEY_MAP_MODE = "map_mode";
	public static String EXTRA_POSITION = "ru.mw.position";
	/**
	 * Request codes matched in onActivityResult; the list screen is started with 666, which
	 * matches none of them.
	 */
	private final int REQUEST_SETTINGS = 0;
	private final int REQUEST_EXIT = 1;
	private final int REQUEST_RELOADING = 2;
	
	/**
	 * mLoadingPoints, mLoadingProviders and mLoadingPosition choose the notification text in
	 * progressEnabler and the button states in stopProgress.
	 */
	private boolean mLoading = false;
	private boolean mLoadingProviders = false;
	private boolean mLoadingPoints = false;
	private boolean mLoadingPosition = false;
	/**
	 * Set again when the first location fix has been animated to, so that the next points reply
	 * frames the user and the points once and then clears it.
	 */
	private boolean mFirstPositioning = true;
	/**
	 * Gates both mUpdater and the options menu; it is set only after the service connects or
	 * replies, so mMessenger is already set whenever mUpdater sends.
	 */
	private boolean mHasProviders = false;
	private boolean mHasPoints = false;
	/**
	 * True from onPause/onStop until onResume; while it is set, IncomingHandler ignores every
	 * reply except what 4, so a reply that arrives then leaves its loading flag as it was.
	 */
	private boolean mClosing = false;
	/**
	 * Set when the password screen opens, so the following onStop sends no notice; onResume clears
	 * it.
	 */
	private boolean mPasswordProtectionShowed = false;
	/**
	 * Starts true so that the first onStop sends its notice; onStop resets it to false and
	 * onKeyDown sets it again for the home key.
	 */
	private boolean mKeyHomePressed = true;
	/**
	 * Maps provider _id to name for the overlay titles; it is rebuilt on each points request, and
	 * the refresh button treats an empty map as providers not yet loaded.
	 */
	private HashMap<Integer, String> mProviders = new HashMap<Integer, String>();  
	private MyLocationOverlay mMyLocation;
	private Cursor mCursor;
	private Drawable mDrawable;
    private List<Overlay> mMapOverlays;
    private TerminalsOverlay mTerminalsOverlay;
    private ImageButton mRefreshButton;
    private ImageButton mListButton;
    private ImageButton mMyLocationButton;
    private Notification mUpdateNotification;
    /**
     * Null until onServiceConnected runs; the lifecycle sends and the refresh button check it
     * before sending.
     */
    private Messenger mMessenger;
    /**
     * Passed as replyTo on every outgoing message, so the service's answers reach IncomingHandler
     * on this thread.
     */
    final Messenger mMessengerInstance = new Messenger(new IncomingHandler());
    
    /**
     * Set before opening the list screen, so the what 4 notices in onPause, onStop and the next
     * onResume are skipped; onResume clears it after its own check.
     */
    private boolean mLaunchingNewActivity = false;
    
    /**
     * True when the time_loaded preference is at most one hour old; onServiceConnected then reuses
     * the cached providers instead of asking the service.
     */
    private boolean mProvidersFresh = false;
    
    private int mMapSource = 0;
    
    /**
     * Sends a points request: what 0 uses the current map center, and any other what uses the
     * GeoPoint in obj, or else the last fix, or else the map center.
     */
    Handler mUpdater = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// Without providers nothing is sent; while the map cannot cover its center, the same
    		// what is retried every 1500 ms.
    		if(mHasProviders && ((MapView)findViewById(R.id.map)).canCoverCenter()) {
	    		Message outMsg = Message.obtain(new IncomingHandler(), 3, 28, 0);
	    		String latitude, longitude;
	    		Bundle data = new Bundle();
	    		int altitude = 0;
	    		// E6 values are divided to degrees, so a center latitude of 55750000 is sent as
	    		// the string "55.75".
	    		if(msg.what == 0) {
		    		latitude = String.valueOf(((MapView)findViewById(R.id.map)).getMapCenter().getLatitudeE6()/1E6);
		    		longitude = String.valueOf(((MapView)findViewById(R.id.map)).getMapCenter().getLongitudeE6()/1E6);
	    		} else {
	    			if(msg.obj != null) {
	    				latitude = String.valueOf(((GeoPoint)msg.obj).getLatitudeE6()/1E6);
	    				longitude = String.valueOf(((GeoPoint)msg.obj).getLongitudeE6()/1E6);
	    			} else {
	    				// The last fix is the only source that carries an altitude; the other
	    				// cases send 0, and the cast drops its fraction.
	    				if(mMyLocation.getLastFix() == null) {
	    					latitude = String.valueOf(((MapView)findViewById(R.id.map)).getMapCenter().getLatitudeE6()/1E6);
	    		    		longitude = String.valueOf(((MapView)findViewById(R.id.map)).getMapCenter().getLongitudeE6()/1E6);
	    				} else {
	    					altitude = (int)mMyLocation.getLastFix().getAltitude();
	    					latitude = String.valueOf(mMyLocation.getLastFix().getLatitude());
	    					longitude = String.valueOf(mMyLocation.getLastFix().getLongitude());
	    				}
	    			}
	        		
	    		}
	    		mLoadingPoints = true;
	    		mLoading = true;
	    		startProgress();
	    		// The bundle keys are what the service reads for the request; geo_prs is always 10
	    		// here.
	    		data.putInt("geo_prs", 10);
	    		data.putInt("geo_alt", altitude);
	    		data.putString("geo_lat", latitude);
	    		data.putString("geo_lng", longitude);
	    		
	    		ArrayList<Integer> prvIds = new ArrayList<Integer>();
	    		Cursor c = null;
	    		// When the launching intent restricts providers, their ids are joined for an IN
	    		// clause, so {5, 7} gives "_id IN (5, 7)".
	    		if(getIntent().getIntArrayExtra("provider_id") != null) {
	    			String providers = new String();
		    		for(int i = 0; i < getIntent().getIntArrayExtra("provider_id").length; i++){            			
		    			providers += String.valueOf(getIntent().getIntArrayExtra("provider_id")[i]);
		    			
		    			if(i != getIntent().getIntArrayExtra("provider_id").length - 1) {
		    				providers += ", ";
		    			}
		    		}
	        		c = managedQuery(Uri.parse("content://ru.mw.geo/geo_providers"), null, "_id IN ("+providers+")", null, null);
	    		} else {
	    			c = managedQuery(Uri.parse("content://ru.mw.geo/geo_providers"), null, null, null, null);
	    		}
				
				// Every returned provider goes into the name map, but only rows with is_selected 1
				// go into the id array sent to the service.
				mProviders.clear();
				while(c.moveToNext()) {
					mProviders.put(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")));
					if(c.getInt(c.getColumnIndex("is_selected")) == 1) {
						prvIds.add(c.getInt(c.getColumnIndex("_id")));
					}
				}
				c.close();
				int[] intprv = new int[prvIds.size()];
				for(int i = 0; i < intprv.length; i++) {
					intprv[i] = prvIds.get(i).intValue();
				}
	    		data.putIntArray("geo_providers", intprv);
	    		
	    		outMsg.setData(data);
	    		outMsg.replyTo = mMessengerInstance;
	    		try {
					mMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
    		} else if(!((MapView)findViewById(R.id.map)).canCoverCenter()){
    			// Keeps the original what, so a delayed retry uses the same coordinate source as
    			// the first try.
    			mUpdater.sendEmptyMessageDelayed(msg.what, 1500l);
    		}
    	}
    };
    
    /**
     * On connection, either reuses cached providers, when the intent restricts providers or the
     * table is non-empty and fresh, or asks the service for them with what 3, arg1 30.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mMessenger = new Messenger(service);
			if(getIntent().getIntArrayExtra("provider_id") == null){
				Cursor providers = managedQuery(Uri.parse("content://ru.mw.geo/geo_providers"), null, null, null, null);
					// A cached table older than an hour, or an empty one, causes a fresh provider
					// request.
					if(providers.moveToFirst() && mProvidersFresh) {
						mHasProviders = true;
						mLoadingProviders = false;
						mUpdater.sendEmptyMessage(1);
					} else {	
				    	mLoadingProviders = true;
						startProgress();
				    	Message outMsg = Message.obtain(new IncomingHandler(), 3, 30, 0);
					    outMsg.replyTo = mMessengerInstance;
					    try {
							mMessenger.send(outMsg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				providers.close();
			} else {
				// A provider_id extra skips the provider request; mUpdater's query filters the
				// table by those ids.
				mHasProviders = true;
				mLoadingProviders = false;
				mUpdater.sendEmptyMessage(1);
			}
		}

		public void onServiceDisconnected(ComponentName className) {}
	};
	
    /**
     * This fires once, 60 s after onCreate, unless the screen is destroyed first. If no location
     * has arrived by then, it shows error -100.
     */
    private Handler mErrorHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if(mMyLocation.getMyLocation() == null) {
    			Log.d("QIWI", "ERROR_ NO GPS FROM OLD ACTIVITY");
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("error://-100"));
    			intent.putExtra("show_password", false);
    			startActivity(intent);
    		}
    	}
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requesting the no-title feature has to happen before setContentView adds the content.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Cursor pre = managedQuery(Uri.parse("content://ru.mw.geo/geo_preferences"), null, null, null, null);
		int mode = 0;
		// Each geo_preferences row is a name/value pair; unknown names are ignored, and a missing
		// map_mode keeps the street map.
		while(pre != null && pre.moveToNext()) {
			if(pre.getString(pre.getColumnIndex("name")).equals("map_mode")) {
				mode = pre.getInt(pre.getColumnIndex("value"));
				} else if(pre.getString(pre.getColumnIndex("name")).equals("time_loaded")) {
					// For example, a list loaded 30 minutes ago differs by 1800000 ms, which is
					// within 3600000, so it counts as fresh.
					mProvidersFresh = System.currentTimeMillis() - pre.getLong(pre.getColumnIndex("value")) <= 3600000;
				} else if(pre.getString(pre.getColumnIndex("name")).equals("map_source")) {
					mMapSource = pre.getInt(pre.getColumnIndex("value"));
				}
		}
		// map_source 1 switches to OSMTerminalsMap, and this screen finishes without building its
		// map or binding the service.
		if(mMapSource == 1) {
			Intent intent = new Intent(TerminalsMap.this, OSMTerminalsMap.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.main);
			if(mode == MODE_MAP) {
				((MapView)findViewById(R.id.map)).setSatellite(false);
			} else {
				((MapView)findViewById(R.id.map)).setSatellite(true);
			}
			
			((TextView)findViewById(R.id.activity_title)).setTypeface(Typeface.createFromAsset(this.getAssets(), "helvetica_bold.ttf"));
			pre.close();
			findViewById(R.id.map).postInvalidate();
			mMapOverlays = ((MapView)findViewById(R.id.map)).getOverlays();
			mDrawable = this.getResources().getDrawable(R.drawable.icon);
			
			mTerminalsOverlay = new TerminalsOverlay(mDrawable, this, ((MapView)findViewById(R.id.map)));
			// Lifts the overlay's hint by the marker arrow's height less 10 px, so the hint sits
			// above the marker.
			mTerminalsOverlay.setHintBottomOffset(this.getResources().getDrawable(R.drawable.arrow_terminal).getIntrinsicHeight() - 10);
			mUpdateNotification = (Notification)findViewById(R.id.maps_notification);
			Intent i = new Intent();
			i.setAction("ru.mw.startservice");
			// Bound through the application context; onDestroy unbinds through the same context.
			getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			
			mListButton = addHeaderButton(R.drawable.list_button);
			mMyLocationButton = addHeaderButton(R.drawable.myl_button);
			// Stays disabled until progressEnabler sees mLoadingPosition cleared by the first fix.
			mMyLocationButton.setEnabled(false);
			mListButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent("android.intent.action.SHOW_COORDS_LIST");
					// The list screen gets the user's position, or the map center when there is no
					// fix, as E6 integers.
					if(mMyLocation == null || mMyLocation.getMyLocation() == null) {
						intent.putExtra("myl_lat", ((MapView)findViewById(R.id.map)).getMapCenter().getLatitudeE6());
						intent.putExtra("myl_lng", ((MapView)findViewById(R.id.map)).getMapCenter().getLongitudeE6());
					} else {
						intent.putExtra("myl_lat", mMyLocation.getMyLocation().getLatitudeE6());
						intent.putExtra("myl_lng", mMyLocation.getMyLocation().getLongitudeE6());
					}
					
					intent.putExtra("provider_id", getIntent().getIntArrayExtra("provider_id"));
					intent.putExtra("show_password", false);
					mLaunchingNewActivity = true;
					startActivityForResult(intent, 666);
				}
			});
			mMyLocation = new MyLocationOverlay(this, ((MapView)findViewById(R.id.map)));
			
			// Schedules the 60-second location check; onDestroy removes it.
			mErrorHandler.sendEmptyMessageDelayed(0, 60000l);
			// On the first fix, the map animates to the user and then requests points around that
			// position through mUpdater with what 1.
			mMyLocation.runOnFirstFix(new Runnable() {
				public void run() {
					mLoadingPosition = false;
					stopProgress();
					((MapView)findViewById(R.id.map)).getController().animateTo(mMyLocation.getMyLocation(), new Runnable() {
						public void run() {
							mFirstPositioning = true;
							startLoading(mMyLocation.getMyLocation());
						}
					});
				}
			});
			LocationManager locationManager = (LocationManager)TerminalsMap.this.getSystemService(Context.LOCATION_SERVICE);
			// With no enabled location provider, an error screen opens with REQUEST_EXIT, and an
			// OK result from it finishes this screen.
			List<String> providers = locationManager.getProviders(true);
			if(providers.size() == 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("error://-101"));
				intent.putExtra("show_password", false);
				startActivityForResult(intent, REQUEST_EXIT);
			}
			((MapView)findViewById(R.id.map)).setEnabled(true);
			((MapView)findViewById(R.id.map)).setClickable(true);
			((MapView)findViewById(R.id.map)).setOnTouchListener(this);
			// Moves the MapView's built-in zoom controls into the container, aligned at the bottom
			// center.
			View zoomView = ((MapView)findViewById(R.id.map)).getZoomControls();
			RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); 
	    	zoomParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			((RelativeLayout)findViewById(R.id.map_container)).addView(zoomView, zoomParams);
			mMapOverlays.add(mMyLocation);
			// The notification shows "current position" until the first fix arrives.
			mLoadingPosition = true;
			mMyLocationButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					GeoPoint myPosition = null;
					if(mMyLocation.getMyLocation() != null) {
						myPosition = mMyLocation.getMyLocation();
					} else if(mMyLocation.getLastFix() != null) {
						// The last fix is in degrees and is converted to E6, so 55.75 becomes
						// 55750000.
						myPosition = new GeoPoint((int)(mMyLocation.getLastFix().getLatitude() * 1E6), (int)(mMyLocation.getLastFix().getLongitude() * 1E6));
					}
					if(myPosition != null) {
						((MapView)findViewById(R.id.map)).getController().animateTo( myPosition, new Runnable(){
							public void run() {
								// After the animation, startLoading() reloads only when the new
								// center lies outside the loaded bounds.
								startLoading();
							}
						});
					}
				}
			});
			mRefreshButton = addHeaderButton(R.drawable.refresh_button); 
			mRefreshButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// With no provider names known, the refresh button asks for providers again;
					// otherwise it reloads points around the map center.
					if(mProviders.size() == 0) {
						mLoadingProviders = true;
						startProgress();
				    	Message outMsg = Message.obtain(new IncomingHandler(), 3, 30, 0);
					    outMsg.replyTo = mMessengerInstance;
					    // Before the service connects, onServiceConnected asks for the providers.
					    if (mMessenger != null) {
						    try {
								mMessenger.send(outMsg);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
					    }
					} else {
						mUpdater.sendEmptyMessage(0);
					}
				}
			});
		}
	}
	/**
	 * One menu item opens the map preferences; the return value of onPrepareOptionsMenu decides
	 * whether the menu shows.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(R.string.settings);
		item.setIcon(android.R.drawable.ic_menu_preferences);
		item.setIntent(new Intent("android.intent.action.MANAGE_MAPS_PREFERENCES"));
		return true;
	}
	/**
	 * The settings screen is opened with REQUEST_SETTINGS, so onActivityResult can re-read the map
	 * mode and source.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = item.getIntent();
		intent.putExtra("show_password", false);
		intent.putExtra("provider_id", getIntent().getIntArrayExtra("provider_id"));
		startActivityForResult(intent, REQUEST_SETTINGS);
		return true;
	}
	/**
	 * Starting and stopping progress do the same thing: both redraw the notification and buttons
	 * from the current flags.
	 */
	private void startProgress() {
		stopProgress();
	}
	/**
	 * While points or providers load, refresh and list are disabled; afterwards refresh is enabled
	 * and list only once points exist.
	 */
	private void stopProgress() {
		progressEnabler();
		runOnUiThread(new Runnable() {
			public void run() {
				if(mLoadingPoints || mLoadingProviders) {
			        mRefreshButton.setEnabled(false);
			        mListButton.setEnabled(false);
		        } else {
			        mRefreshButton.setEnabled(true);
			        if(mHasPoints) {
			        mListButton.setEnabled(true);
			        }
		        }
			}
		});
	}
	/**
	 * Points take priority over providers and providers over position for the notification text;
	 * with no flag set, the notification is dismissed.
	 */
	private void progressEnabler() {
		runOnUiThread(new Runnable() {
			public void run() {
				boolean showing = true;
				if(mLoadingPoints) {
					mUpdateNotification.setText(R.string.notification_load_points);
				} else if(mLoadingProviders) {
					mUpdateNotification.setText(R.string.notification_load_providers);
				} else if(mLoadingPosition) {
					mUpdateNotification.setText(R.string.notification_current_position);
				} else {
					showing = false;
				}
					if(showing) {
						if(!mUpdateNotification.isShowing()) {
							mUpdateNotification.show();
						}
					} else {
						if(mUpdateNotification.isShowing()) {
							mUpdateNotification.dismiss();
						}
					}
					// The my-location button is usable only after a position has been found.
					if(mLoadingPosition) {
						mMyLocationButton.setEnabled(false);
					} else {
						mMyLocationButton.setEnabled(true);
					}
			}
		});
	}
	
	/**
	 * Appends a button to the title bar, 45 dp wide and filling the bar's height; at density 1.5
	 * that is 67 px, since the cast drops the .5.
	 */
	private ImageButton addHeaderButton(int resId) {
		ImageButton btn = new ImageButton(this);
		btn.setBackgroundResource(R.drawable.title_button);
		btn.setImageResource(resId);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			(int)(45 * this.getResources().getDisplayMetrics().density), LayoutParams.FILL_PARENT, 0);
		((LinearLayout)findViewById(R.id.activity_title_container)).addView(btn, params);
		
		return btn;
		
	}
	/**
	 * No route is drawn, which MapActivity requires to be reported.
	 */
	protected boolean isRouteDisplayed(){return false;}
	@Override
	public boolean onTouch(View view,MotionEvent event) {
		// Each finger lift checks whether the new center left the loaded bounds.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			startLoading();
 		}
		// Returning the activity's own result, usually false, lets the MapView keep handling the
		// drag; when it is false, the overlay hint is hidden.
		boolean handled = super.onTouchEvent(event);
		if(!handled) {
			mTerminalsOverlay.hideHint();
		}
		return handled;
	}
	/**
	 * Requests points around a given point through mUpdater with what 1.
	 */
	private void startLoading(GeoPoint point) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = point;
		mUpdater.sendMessage(msg);
	}
	private void startLoading() {
	
		// Points are reloaded, after a 1500 ms delay, only when the center latitude leaves
		// mMinLat..mMaxLat or the center longitude leaves mMinLng..mMaxLng.
		if((((MapView)findViewById(R.id.map)).getMapCenter().getLatitudeE6() < mTerminalsOverlay.mMinLat ||
		   (((MapView)findViewById(R.id.map)).getMapCenter().getLatitudeE6() > mTerminalsOverlay.mMaxLat)) ||
		   (((MapView)findViewById(R.id.map)).getMapCenter().getLongitudeE6() < mTerminalsOverlay.mMinLng) ||
		   (((MapView)findViewById(R.id.map)).getMapCenter().getLongitudeE6() > mTerminalsOverlay.mMaxLng)) {
			// what 0 makes mUpdater read the map center when it runs, 1500 ms later, not the
			// center at the touch.
			mUpdater.sendEmptyMessageDelayed(0, 1500l);
		} 
	}
	/**
	 * The menu shows only when providers are known and no providers or points are loading.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (!mLoadingPoints && !mLoadingProviders && mHasProviders);
	}
	public void onLocationChanged(Location location) {
		
	}
	public void onProviderDisabled(String name) {}
	public void onProviderEnabled(String name) {}
	public void onStatusChanged(String name,int status,Bundle extras) {}
	@Override
	public void onDestroy() {
		// Removes the pending 60-second check so it cannot open an error screen after this screen
		// is gone.
		mErrorHandler.removeMessages(0);
		// Only a screen that built its map, not one that handed over in onCreate, bound the service.
		if (mMyLocation != null) {
			getApplicationContext().unbindService(mConnection);
		}
		super.onDestroy();
	}
	@Override
	public void onStop() {
		// Stops location and compass updates, then sends what 4 with arg1 1 unless the password
		// screen was shown, the home flag is clear or the list screen was opened.
		mClosing = true;
		mMyLocation.disableCompass();
		mMyLocation.disableMyLocation();
		if (!mPasswordProtectionShowed) {
			if(mKeyHomePressed) {
				Message outMsg = Message.obtain(new IncomingHandler(), 4, 1, 0);
				outMsg.replyTo = mMessengerInstance;
				if (mMessenger != null) {
					if (!mLaunchingNewActivity) {
						try {
							mMessenger.send(outMsg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		super.onStop();
		// Cleared after the notice, so later stops send it only after onKeyDown sees the home key
		// again.
		mKeyHomePressed = false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			mKeyHomePressed = true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	@Override
	public void onResume() {
		// Resumes accepting service replies and sends what 4 with arg1 2; that notice can bring
		// back a password request from the service.
		mClosing = false;
		mPasswordProtectionShowed = false;
		Message outMsg = Message.obtain(new IncomingHandler(), 4, 2, 0);
		outMsg.replyTo = mMessengerInstance;
		if (mMessenger != null) {
			if (!mLaunchingNewActivity) {
				try {
					mMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mMyLocation.enableMyLocation();
		mMyLocation.enableCompass();
		// Cleared only after the checks above, so returning from the list screen sends no notice.
		mLaunchingNewActivity = false;
		super.onResume();
	}
	@Override
	public void onPause() {
		mClosing = true;
		// Sends what 4 with arg1 0 unless the list screen is being opened, then stops location and
		// compass updates.
		Message outMsg = Message.obtain(new IncomingHandler(), 4, 0, 0);
		outMsg.replyTo = mMessengerInstance;
		if (mMessenger != null) {
			if (!mLaunchingNewActivity) {
				try {
					mMessenger.send(outMsg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mMyLocation.disableCompass();
		mMyLocation.disableMyLocation();

		super.onPause();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Settings changes apply only when the refresh button is enabled, meaning no load is
		// running; otherwise the result is ignored.
		if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK
				&& mRefreshButton.isEnabled()) {
			int mode = 0;
			Cursor pre = managedQuery(Uri.parse("content://ru.mw.geo/geo_preferences"), null, null,
					null, null);
			while (pre.moveToNext()) {
				if (pre.getString(pre.getColumnIndex("name")).equals("map_mode")) {
					mode = pre.getInt(pre.getColumnIndex("value"));
				} else if (pre.getString(pre.getColumnIndex("name")).equals("map_source")) {
					mMapSource = pre.getInt(pre.getColumnIndex("value"));
				}
			}
			pre.close();
			// Switching the source to 1 in settings moves to OSMTerminalsMap, as in onCreate.
			if (mMapSource == 1) {
				Intent intent = new Intent(TerminalsMap.this, OSMTerminalsMap.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
				return;
			} 
			if (mode == MODE_MAP) {
				((MapView) findViewById(R.id.map)).setSatellite(false);
			} else {
				((MapView) findViewById(R.id.map)).setSatellite(true);
			}
			((MapView) findViewById(R.id.map)).invalidate();
			// Reloads providers or points through the refresh button's own logic.
			mRefreshButton.performClick();
		} else if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
			// An OK result from the no-location-provider error screen closes this screen.
			finish();
		} else if (requestCode == REQUEST_RELOADING) {
			// After an error screen closes, the buttons and notification are redrawn from the
			// flags.
			startProgress();
		}
	}
	/**
	 * Handles service replies: arg2 0 means success and any other arg2 is an error code; arg1 30
	 * marks a provider reply and 28 a points reply.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// what 4 replies come from the lifecycle notices; only arg1 2 with arg2 0 opens the
			// password screen.
			if (msg.what == 4) {
				if (msg.arg1 == 2
						&& msg.arg2 == 0) {
					Intent showPassword = new Intent("android.intent.action.APP_PASSWORD"); 
					showPassword.putExtra("show_password", false);
					startActivity(showPassword);
					mPasswordProtectionShowed = true;
				}
			} else if (!mClosing) {
				if (msg.arg2 == 0) {
					// Providers are now loaded, so points are requested around the given point,
					// the last fix, or the map center.
					if (msg.arg1 == 30) {
						mHasProviders = true;
						mLoadingProviders = false;
						mUpdater.sendEmptyMessage(1);
					} else if (msg.arg1 == 28) {
						mLoading = false;
						mLoadingPoints = false;
						// The overlay is emptied and rebuilt from every geo_points row.
						mTerminalsOverlay.clear();
						mCursor = managedQuery(Uri.parse("content://ru.mw.geo/geo_points"),
								null, null, null, null);
						// lat and lng are stored as strings, parsed and converted to E6, so
						// "55.75" becomes 55750000.
						while (mCursor.moveToNext()) {
							double latitude = Double.parseDouble(mCursor
									.getString(mCursor
											.getColumnIndex("lat")));
							double longitude = Double.parseDouble(mCursor
									.getString(mCursor
											.getColumnIndex("lng")));
							GeoPoint point = new GeoPoint(
									(int) (latitude * 1E6),
									(int) (longitude * 1E6));
							// Uses the provider name as title, null for an unknown prv_id, and the
							// address as snippet.
							OverlayItem overlayitem = new OverlayItem(
									point,
									mProviders
											.get(mCursor
													.getInt(mCursor
															.getColumnIndex("prv_id"))),
									mCursor.getString(mCursor
											.getColumnIndex("address")));
							int overlayId = mCursor.getInt(mCursor.getColumnIndex("_id"));
							boolean terminal = mCursor.getInt(mCursor.getColumnIndex("prv_id")) == 1;
							boolean card = mCursor.getInt(mCursor.getColumnIndex("card")) == 1;
							boolean cash = mCursor.getInt(mCursor.getColumnIndex("cash")) == 1;
							Drawable marker = null;
							// prv_id 1 gets the terminal arrow; other rows are chosen by card and
							// cash, and a row with neither gets no marker.
							if(terminal) {
								marker = getResources().getDrawable(R.drawable.arrow_terminal);
							} else if(card && cash) {
								marker = getResources().getDrawable(R.drawable.arrow_card_cash);
							} else if(card && !cash) {
								marker = getResources().getDrawable(R.drawable.arrow_card);
							} else if(!card && cash) {
								marker = getResources().getDrawable(R.drawable.arrow_cash);
							}
							overlayitem.setMarker(marker);
							mTerminalsOverlay.addOverlay(overlayitem, overlayId);
						}
						mTerminalsOverlay.hideHint();
						// An empty result removes the overlay; a non-empty one adds it if it is
						// missing, and mHasPoints changes only in those two cases.
						if (mTerminalsOverlay.getCount() == 0) {								
							((MapView) findViewById(R.id.map)).getOverlays().remove(mTerminalsOverlay);
							mHasPoints = false;
						} else if(!((MapView) findViewById(R.id.map)).getOverlays().contains(mTerminalsOverlay)) {
							((MapView) findViewById(R.id.map)).getOverlays().add(mTerminalsOverlay);
							mHasPoints = true;
						}
						((MapView) findViewById(R.id.map)).postInvalidate();
						mCursor.close();
						mLoading = false;
						stopProgress();
						// Runs once after the first fix: with no points it centers on the user;
						// otherwise it frames the user together with the points.
						if(mFirstPositioning && mMyLocation.getMyLocation() != null) {
							mFirstPositioning = false;
							if(mTerminalsOverlay.size() == 0) { 
								((MapView)findViewById(R.id.map)).getController().animateTo(mMyLocation.getMyLocation());
							} else {
								if(mTerminalsOverlay.size() == 1) {
									// With one point, centers midway: user latitude 55750000 and
									// point 55760000 give 55755000, then zooms to a 10000 span.
									GeoPoint centerGeopoint = new GeoPoint((mTerminalsOverlay.mMinLat+mMyLocation.getMyLocation().getLatitudeE6())/2, (mTerminalsOverlay.mMinLng+mMyLocation.getMyLocation().getLongitudeE6())/2);
									((MapView)findViewById(R.id.map)).getController().animateTo(centerGeopoint, new Runnable() {
										public void run() {
											((MapView)findViewById(R.id.map)).getController().zoomToSpan(Math.abs(mTerminalsOverlay.mMinLat-mMyLocation.getMyLocation().getLatitudeE6()), Math.abs(mTerminalsOverlay.mMinLng-mMyLocation.getMyLocation().getLongitudeE6()));
										}
									});
								} else {
									((MapView)findViewById(R.id.map)).getController().animateTo(mMyLocation.getMyLocation(), new Runnable() {
										public void run() {
											((MapView)findViewById(R.id.map)).getController().zoomToSpan(mTerminalsOverlay.getLatSpanE6(), mTerminalsOverlay.getLonSpanE6());
										}
									});
								}
							}
						}
						Log.d("ZOOMLEVEL - GOOGLE",""+((MapView)findViewById(R.id.map)).getZoomLevel());
						
					}
				} else {
					// Clears only the flag of the failed request, so the other loading state is
					// kept.
					if(msg.arg1 == 30) {
						mLoadingProviders = false;
					} else if(msg.arg1 == 28) {
						mLoadingPoints = false;
					}
					stopProgress();
					mUpdateNotification.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("error://"+ String.valueOf(msg.arg2)));
					intent.putExtra("show_password", false);
					startActivityForResult(intent, REQUEST_RELOADING);
				}
			}    
		}
	}
}
