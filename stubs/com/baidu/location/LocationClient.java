package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the location service's client (not rebuilt here). It locates with Android's own
 * LocationManager (the network provider, and GPS when the options allow it) and finds the city
 * of each location with Geocoder, off the main thread; the listener is called on the main thread.
 */
public class LocationClient {
	private Context context;
	private LocationManager locationManager;
	private LocationClientOption option = new LocationClientOption();
	private BDLocationListener listener;
	private boolean started;
	private Handler handler = new Handler(Looper.getMainLooper());

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Sets the options. */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Sets the listener of the locations found. */
	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	/** Whether the client is started. */
	public boolean isStarted() {
		return started;
	}

	/** Starts locating: the last known location first, then updates from the providers. */
	public void start() {
		if (started || locationManager == null)
			return;
		started = true;
		String[] providers = option.openGps
				? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
		Location last = null;
		for (String provider : providers) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime()))
					last = location;
			} catch (Exception e) {
			}
		}
		for (String provider : providers) {
			try {
				locationManager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0,
						locationListener, Looper.getMainLooper());
			} catch (Exception e) {
			}
		}
		if (last != null)
			onLocation(last);
	}

	/** Stops locating. */
	public void stop() {
		started = false;
		try {
			locationManager.removeUpdates(locationListener);
		} catch (Exception e) {
		}
	}

	private void onLocation(final Location location) {
		if (!started)
			return;
		// A scan span below 1000 ms asks for one location only.
		if (option.scanSpan < 1000) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (Exception e) {
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String city = null;
				if (option.needAddress && Geocoder.isPresent()) {
					try {
						List<Address> addresses = new Geocoder(context, Locale.getDefault())
								.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (addresses != null && addresses.size() > 0) {
							Address address = addresses.get(0);
							city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
						}
					} catch (Exception e) {
					}
				}
				final BDLocation result = new BDLocation(location.getLatitude(), location.getLongitude(), city);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (started && listener != null)
							listener.onReceiveLocation(result);
					}
				});
			}
		}).start();
	}
}
