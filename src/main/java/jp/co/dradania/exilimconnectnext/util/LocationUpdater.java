/*
 * Keeps the latest device location from a single LocationManager provider for callers that poll
 * isLocationValid and getLocation. start() picks the best enabled provider for coarse, low-power
 * criteria and seeds the location from that provider's last fix if it is under a minute old. It
 * then registers the listener. stop() unregisters the listener and clears the validity flags but
 * leaves the last Location in place. Provider enable and disable events run reStart to choose
 * again.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

public class LocationUpdater
{
	/*
	 * Default MIN TIME & MIN DISTANCE for location updates
	 */
	private static final long MIN_TIME_MSEC = 0;
	private static final float MIN_DISTANCE_M = 10;

	private static final long MIN_TIME_MSEC_VIA_GPS = 60 * 3 * 1000;		// 3 minutes in msec
	private static final float MIN_DISTANCE_M_VIA_GPS = 10;

	private static final String TAG = LocationUpdater.class.getSimpleName();

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	private boolean mLocationUpdatesStarted;
	private boolean mIsLocationValid;
	private boolean mIsGPSLocationValid;
	private Location mLocation;

	public LocationUpdater(Context inContext)
	{
		mLocationListener = new LocationListener()
		{
			public void onLocationChanged(Location inLocation)
			{
				Log.i(TAG, "Location changed: " + inLocation);

				// GPS の位置を一度受け取った後は、他のプロバイダの位置は無視する
				String theProvider = inLocation.getProvider();
				if (theProvider.equals(LocationManager.GPS_PROVIDER))
				{
					// stop() is the only place that clears this latch, so other providers stay
					// ignored until the next stop.
					mIsGPSLocationValid = true;
				}
				else if (mIsGPSLocationValid == true)
				{
					return;
				}
				updateLocation(inLocation);
			}

			public void onProviderDisabled(String inProvider)
			{
				Log.i(TAG, "Provider disabled: " + inProvider);

				// 有効、無効イベントの両方でプロバイダを選び直す
				reStart();
			}

			public void onProviderEnabled(String inProvider)
			{
				Log.i(TAG, "Provider enabled: " + inProvider);
				reStart();
			}

			public void onStatusChanged(String inProvider, int inStatus, Bundle inExtra)
			{
				Log.i(TAG, "Status changed: " + inProvider + ", " + inStatus);
			}
		};

		mLocationManager = (LocationManager)inContext.getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager == null)
		{
			Log.i(TAG, "mLocationManager == null.");
		}
	}

	public boolean isLocationEnable()
	{
		// Reports whether updates were requested, not whether the device setting is on;
		// isEnableLocationSetting checks that.
		return mLocationUpdatesStarted;
	}

	/**
	 * 端末の位置情報設定が有効か
	 */
	public boolean isEnableLocationSetting()
	{
		return mLocationManager != null && LocationManagerCompat.isLocationEnabled(mLocationManager);
	}

	public boolean isLocationValid()
	{
		return mIsLocationValid;
	}

	public Location getLocation()
	{
		return mLocation;
	}

	public void start()
	{
		try
		{
			// mLocationUpdatesStarted is set only after requestLocationUpdates returns, so a
			// SecurityException leaves it false.
			startUpdates();
		}
		catch (SecurityException e)
		{
			// 位置情報の権限がまだ許可されていない: 次の start() で再試行する
			Log.w(TAG, "start: " + e);
		}
	}

	private void startUpdates()
	{
		if (mLocationUpdatesStarted == false && mLocationManager != null)
		{
			long theMinTime = MIN_TIME_MSEC;
			float theMinDistance = MIN_DISTANCE_M;

			Criteria theCriteria = new Criteria();
			theCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			theCriteria.setPowerRequirement(Criteria.POWER_LOW);

			// The true argument limits the choice to enabled providers. Null means none is
			// enabled, and nothing is registered.
			String theProvider = mLocationManager.getBestProvider(theCriteria, true);
			if (theProvider != null)
			{
				Log.i(TAG, "getBestProvider: " + theProvider);

				// provider で最新の情報が確保されている場合はそれを即時適用。
				Location theLocation = mLocationManager.getLastKnownLocation(theProvider);
				if (theLocation != null)
				{
					Log.i(TAG, "getLastKnownLocation: " + theLocation);

					// 位置情報が 1 分以内のものであればこれを使う。
					if (isValidLocation(theLocation, 60 * 1000))
					{
						Log.i(TAG, "updateLocation: " + theLocation);
						updateLocation(theLocation);
					}
				}
				else
				{
					Log.i(TAG, "getLastKnownLocation: null");
				}

				// パッシブプロバイダでは更新要求を行わない
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && theProvider.equals(LocationManager.PASSIVE_PROVIDER))
				{
					// Returning here leaves mLocationUpdatesStarted false, so reStart() and stop()
					// do nothing and a later start() tries again.
					return;
				}

				if (theProvider.equals(LocationManager.GPS_PROVIDER))
				{
					// GPS sends at most one update every three minutes and 10 m; other providers
					// send one every 10 m with no time limit.
					theMinTime = MIN_TIME_MSEC_VIA_GPS;
					theMinDistance = MIN_DISTANCE_M_VIA_GPS;
				}

				Log.i(TAG, "requestLocationUpdates(" + theProvider + ", " + theMinTime + ", " + theMinDistance + ")");
				mLocationManager.requestLocationUpdates(theProvider, theMinTime, theMinDistance, mLocationListener);
				mLocationUpdatesStarted = true;
			}
			else
			{
				Log.i(TAG, "Location provider is null.");
			}
		}
	}

	public void stop()
	{
		if (mLocationManager != null && mLocationUpdatesStarted == true)
		{
			Log.i(TAG, "removeUpdates");
			mLocationManager.removeUpdates(mLocationListener);
			mLocationUpdatesStarted = false;
			// mLocation is kept, so getLocation() can still return the old fix while
			// isLocationValid() is false.
			mIsLocationValid = false;
			mIsGPSLocationValid = false;
		}
	}

	public void reStart()
	{
		if (mLocationUpdatesStarted == true)
		{
			// stop() clears the started flag first, so start() requests updates again, possibly
			// from another provider.
			stop();
			start();
		}
	}

	private void updateLocation(Location inLocation)
	{
		// 受け取った location のコピーを保持する
		mLocation = new Location(inLocation);
		mIsLocationValid = true;
	}

	private boolean isValidLocation(Location inLocation, long inMinTime)
	{
		// Uses the absolute age, so a fix stamped ahead of the system clock also counts. With
		// 60000 ms, a fix 30 s old passes and one exactly 60 s old fails.
		return (Math.abs(System.currentTimeMillis() - inLocation.getTime()) < inMinTime);
	}
}
