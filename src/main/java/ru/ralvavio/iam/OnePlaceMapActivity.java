/*
 * Shows a single location as a marker on a map. In pick mode it follows the device's location so
 * it can be sent back to the caller. onCreate parses a "latitude,longitude" string, centres the
 * map at zoom 15 and adds MyItemizedOverlay. The overlay draws a theme-coloured marker that later
 * gains the profile avatar fetched through Api. When returnResult is set, Cancel/Send buttons
 * appear and LocationUpdater listens to the gps and network providers. Each fix it gets moves the
 * shared mLatitude/mLongitude, the map centre and the marker. The activity's lifecycle methods
 * forward pause, resume and destroy to the updater, which finally unregisters its listeners.
 */
package ru.ralvavio.iam;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import roboguice.RoboGuice;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class OnePlaceMapActivity extends IamMapActivity {

	private MapView mapView;
	private MyItemizedOverlay itemizedOverlay;
	private LocationUpdater mLocationUpdater;
	private TextView tvStatus;

	private double mLatitude;
	private double mLongitude;

	private boolean returnResult;

	public static final String PARAM_RETURN_RESULT = "PARAM_RETURN_RESULT";
	public static final String PARAM_LOCATION = "location";

	/**
	 * Builds the extras onCreate reads: the "lat,lon" string, whether to return a result, and an
	 * optional user id whose avatar goes in the marker (null means the current user's own
	 * profile).
	 */
	public static Bundle getIntentExtras(String location,
			boolean returnResult, String userId) {
		Bundle b = new Bundle();
		b.putString(PARAM_LOCATION, location);
		b.putString(PARAM_USER_ID, userId);
		b.putBoolean(PARAM_RETURN_RESULT, returnResult);
		return b;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.one_place_map_activity);

		returnResult = getIntent().getExtras().getBoolean(PARAM_RETURN_RESULT,
				false);

		// In pick mode the action bar offers Up navigation; in view-only mode a custom bar with a
		// Done button replaces it.
		if (returnResult) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(true);
		} else {
			final View actionBar = LayoutInflater.from(this).inflate(
					R.layout.profile_action_bar, null);
			ab.setCustomView(actionBar);
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

			actionBar.findViewById(R.id.btnDone).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}

		tvStatus = (TextView) findViewById(R.id.tvStatus);

		String location = getIntent().getExtras().getString(PARAM_LOCATION);

		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(true);
		GeoPoint point, initialPoint;

		if (!returnResult) {
			findViewById(R.id.buttonsContainer).setVisibility(View.GONE);
		} else {
			findViewById(R.id.buttonsContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.btnCancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});

			findViewById(R.id.btnSend).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Returns the current coordinates under the same key used for input,
							// joined by Double.toString, e.g. "55.75,37.62". After any location
							// fix these are the latest fix, not the initial point.
							Intent intent = new Intent();
							intent.putExtra(PARAM_LOCATION, mLatitude + ","
									+ mLongitude);
							OnePlaceMapActivity.this
									.setResult(RESULT_OK, intent);
							OnePlaceMapActivity.this.finish();
						}
					});
		}

		List<OverlayItem> itemList = new ArrayList<OverlayItem>();
		String[] parts = location.split(",");
		try {
			mLatitude = Double.parseDouble(parts[0]);
			mLongitude = Double.parseDouble(parts[1]);
			// GeoPoint takes integer microdegrees: latitude 55.75 becomes 55750000.
			int lat = (int) (mLatitude * 1E6);
			int lon = (int) (mLongitude * 1E6);
			point = new GeoPoint(lat, lon);
			initialPoint = point;
			itemizedOverlay = new MyItemizedOverlay(this, point, getIntent()
					.getStringExtra(PARAM_USER_ID));

			itemList.add(new OverlayItem(initialPoint, "", ""));
			final MapController mapController = mapView.getController();
			mapController.setCenter(initialPoint);
			mapController.setZoom(15);
		} catch (NumberFormatException nfe) {

		}

		if (itemizedOverlay != null)
			mapView.getOverlays().add(itemizedOverlay);
		// Location tracking runs only in pick mode, where the caller wants the device's position.
		if (returnResult) {
			mLocationUpdater = new LocationUpdater();
			mLocationUpdater.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLocationUpdater != null)
			mLocationUpdater.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationUpdater != null)
			mLocationUpdater.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private class MyItemizedOverlay extends Overlay {

		private GeoPoint mPoint;

		/**
		 * Draws the plain marker at once via updateBitmap. The profile request then fetches the
		 * avatar asynchronously: the own profile when userId is null, otherwise that user's.
		 * loadAvatar later redraws the marker with the avatar.
		 */
		public MyItemizedOverlay(Context context, GeoPoint point,
				String userId) {
			super();

			// Must be set before updateBitmap and loadAvatar, which both read resources through
			// it.
			mContext = context;

			Injector injector = RoboGuice.getBaseApplicationInjector(App
					.getContext());
			api = injector.getInstance(Api.class);
			if (userId == null) {
				api.getMyProfile(new ApiCallback<Profile>() {
					@Override
					public void callback(ApiResult<Profile> result) {
						if (result.result != null) {
							String profileAvatar = UserHelper
									.getAvatarUrl(result.result);
							loadAvatar(profileAvatar);
						}
					}
				});
			} else {
				api.getUserProfile(userId, new ApiCallback<User>() {

					@Override
					public void callback(ApiResult<User> result) {
						if (result.result != null) {
							String userAvatar = UserHelper.getAvatarUrl(result.result);
							loadAvatar(userAvatar);
						}
					}
				});
			}

			mPoint = point;

			updateBitmap();
		}

		private void loadAvatar(String avatar) {
			// Requests the avatar at 60 density-independent pixels; at density 2 that is 120 px,
			// and the same value is the size given to roundCorner.
			final int width = (int) (60 * (mContext.getResources()
					.getDisplayMetrics().density));
			
			ImageHelper.loadImage(avatar, width, null, true, true, new ImageHelper.BitmapCallback() {

				@Override
				public void onResult(Bitmap bitmap) {
					LogHelper.i("-TAG-", "bm = " + bitmap );
					if (bitmap != null) {
						mAvatar = ImageHelper.roundCorner(bitmap, width);
						LogHelper.i("-TAG-", "avarat bm = " + mAvatar );
						updateBitmap();
						// The map does not repaint on its own when the marker bitmap changes.
						mapView.invalidate();
					}
				}
			});
			
		}

		public void setPoint(GeoPoint point) {
			mPoint = point;
		}

		/**
		 * Anchors the bitmap's bottom centre on the point. A 100x150 bitmap at pixel (200,300) is
		 * drawn from (150,150).
		 */
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);
			Point p = new Point();
			p = mapView.getProjection().toPixels(mPoint, p);

			canvas.drawBitmap(mBitmap, p.x - mBitmap.getWidth() / 2, p.y
					- mBitmap.getHeight(), null);
			return true;
		}

		private void updateBitmap() {
			// Theme values 1–4 select red, blue, green or yellow; any other value, including an
			// unset one, keeps red.
			final int color = Prefs.getIntProperty("current_color_theme");
			int res = R.drawable.map_marker_red;
			if (color == 1) {
				res = R.drawable.map_marker_red;
			}
			if (color == 2) {
				res = R.drawable.map_marker_blue;
			}
			if (color == 3) {
				res = R.drawable.map_marker_green;
			}
			if (color == 4) {
				res = R.drawable.map_marker_yellow;
			}

			Bitmap baseBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), res);
			if (baseBitmap != null) {
				// Canvas needs a mutable bitmap, so the decoded resource is copied; if the copy
				// fails, the unmodified marker is used without an avatar.
				mBitmap = baseBitmap.copy(
						baseBitmap.getConfig() != null ? baseBitmap.getConfig()
								: Bitmap.Config.ARGB_8888, true);
				if (mBitmap == null) {
					mBitmap = baseBitmap;
				} else {
					if (mAvatar != null) {
						Canvas canvas = new Canvas(mBitmap);

						float density = (mContext.getResources()
								.getDisplayMetrics().density);

						Paint p = new Paint();
						p.setColor(Color.WHITE);
						p.setAntiAlias(true);
						p.setStrokeWidth(AVATAR_BORDER * density);
						// The white disc sits at the top of the marker, centred horizontally,
						// inset by AVATAR_PADDING so it frames the avatar.
						canvas.drawCircle(mBitmap.getWidth() / 2,
								mBitmap.getWidth() / 2, mBitmap.getWidth() / 2
										- AVATAR_PADDING * density, p);

						// the avatar sits inside the padding and the border
						int offset = (int) ((AVATAR_PADDING + AVATAR_BORDER) * density);
						// The destination square is inset by padding plus border. At density 2 the
						// offset is 10, so it spans 10..120 px of a 130 px marker width.
						canvas.drawBitmap(
								mAvatar,
								null,
								new Rect(
										offset,
										offset,
										(int) (MARKER_WIDTH * density - offset),
										(int) (MARKER_WIDTH * density - offset)),
								null);
					}
				}
			}
		}

		@Override
		public boolean onTap(GeoPoint gp, MapView mv) {
			float density = (mv.getContext().getResources()
					.getDisplayMetrics().density);
			Point p = new Point();
			mapView.getProjection().toPixels(mPoint, p);
			float w = MARKER_WIDTH * density / 2;
			float h = MARKER_HEIGHT * density;
			float x1 = p.x - w;
			float y1 = p.y - h;
			float x2 = p.x + w;
			float y2 = p.y;
			RectF r = new RectF(x1, y1, x2, y2);
			mv.getProjection().toPixels(gp, p);
			if (r.contains(p.x, p.y)) {
				// Locale.US keeps a '.' decimal separator; a locale using ',' would break the
				// "lat,lon" pair in the geo URI.
				String uri = String.format(Locale.US,
						"geo:%f,%f?z=%d", mLatitude, mLongitude, mapView.getZoomLevel());
				Uri geoUri = Uri.parse(uri);
				Intent geoIntent = new Intent(Intent.ACTION_VIEW, geoUri);
				try {
					startActivity(geoIntent);
				} catch (ActivityNotFoundException ex) {

				}
				return true;
			} else {
				return super.onTap(gp, mv);
			}
		}

		private Context mContext;
		private Bitmap mBitmap;
		private Bitmap mAvatar;

		private Api api;

		private final static int MARKER_WIDTH = 65;
		private final static int MARKER_HEIGHT = 90;
		// отступ аватарки от краев метки
		private final static int AVATAR_PADDING = 3;
		// белая граница вокруг аватара
		private final static int AVATAR_BORDER = 2;
	}

	protected boolean isRouteDisplayed() {
		// Tells the map framework that no route is drawn on this map.
		return false;
	}

	public static final String PARAM_USER_ID = "PARAM_USER_ID";

	@Override
	protected void onDestroy() {
		// Unregisters the location listeners so they stop delivering fixes after the activity is
		// gone.
		if (mLocationUpdater != null)
			mLocationUpdater.stop();
		super.onDestroy();
	}

	/**
	 * Requests fixes from both providers and prefers GPS. The first GPS fix ends all listening. A
	 * network fix only drops the network listener, so a later GPS fix can still replace it. Status
	 * text reflects progress unless the activity is paused.
	 */
	private class LocationUpdater {

		private MyLocationListener gpsListener;
		private MyLocationListener networkListener;

		private boolean gpsExists;
		private boolean networkExists;
		private boolean gpsEnabled = true;
		private boolean networkEnabled = true;
		private boolean paused = false;

		public void stop() {
			if (gpsListener != null)
				locationManager.removeUpdates(gpsListener);
			if (networkListener != null)
				locationManager.removeUpdates(networkListener);
			gpsListener = null;
			networkListener = null;
		}

		public void start() {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// getProviders(false) also lists disabled providers, so a listener is registered even
			// while GPS is off and starts working when it is enabled.
			List<String> providers = locationManager.getProviders(false);
			gpsExists = providers.contains("gps");
			networkExists = providers.contains("network");

			if (gpsExists) {
				gpsListener = new MyLocationListener();
				// A zero interval and zero distance ask for every update the provider produces.
				locationManager.requestLocationUpdates("gps", 0L, 0.0f,
						gpsListener);
			}
			if (networkExists) {
				networkListener = new MyLocationListener();
				locationManager.requestLocationUpdates("network", 0L, 0.0f,
						networkListener);
			}

			updateUI();
		}

		private void updateUI() {
			if (!paused) {
				// Reports "updated" once GPS has delivered or the device has no GPS provider.
				// Otherwise it shows "updating" or "GPS turned off", depending on the last
				// enable/disable callback.
				if ((obtainedGpsLocation) || (!gpsExists)) {
					tvStatus.setText(R.string.location_updated);
				} else {
					if (gpsEnabled) {
						tvStatus.setText(R.string.location_updating);
					} else {
						tvStatus.setText(R.string.location_gps_turned_off);
					}
				}
			}
		}

		public void onPause() {
			// While paused, updateUI skips the status text; onResume refreshes it.
			paused = true;
		}

		public void onResume() {
			paused = false;
			updateUI();
		}

		private boolean obtainedGpsLocation = false;

		private void newLocation(Location loc) {
			// if gps location has already obtained - ignore all next values
			// after
			// network location is not more relevant than gps one
			LogHelper.i("-TAG-", "new location " + loc);
			// A GPS fix is final, so every listener is removed.
			if (loc.getProvider().equals("gps")) {
				stop();
				obtainedGpsLocation = true;
			} else {
				if (networkListener != null)
					locationManager.removeUpdates(networkListener);
				networkListener = null;
			}

			updateUI();

			// Saves the fix as the last known location in preferences, narrowed to float.
			Prefs.addFloatProperty("loc_latitude", ((float) loc.getLatitude()));
			Prefs.addFloatProperty("loc_longitude",
					((float) loc.getLongitude()));

			mLatitude = loc.getLatitude();
			mLongitude = loc.getLongitude();
			int lat = (int) (mLatitude * 1E6);
			int lon = (int) (mLongitude * 1E6);
			GeoPoint point = new GeoPoint(lat, lon);
			final MapController mapController = mapView.getController();
			mapController.setCenter(point);
			// The overlay is redrawn at the new point only after invalidate below.
			itemizedOverlay.setPoint(point);
			
			mapView.invalidate();
		}

		private class MyLocationListener implements LocationListener {

			@Override
			public void onLocationChanged(Location loc) {
				newLocation(loc);
			}

			@Override
			public void onProviderDisabled(String provider) {
				if (provider.equals("network"))
					networkEnabled = false;
				else if (provider.equals("gps"))
					gpsEnabled = false;
				updateUI();
			}

			@Override
			public void onProviderEnabled(String provider) {
				if (provider.equals("network"))
					networkEnabled = true;
				else if (provider.equals("gps"))
					gpsEnabled = true;
				updateUI();
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle l) {
			}
		};

		private LocationManager locationManager;
	}

	@Override
	protected boolean actionBarNotifications() {
		return true;
	}

}
