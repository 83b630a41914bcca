package jp.co.dradania.exilimconnectnext.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Location monitor class. This class used
 * {@link com.google.android.gms.location.FusedLocationProviderApi FusedLocationProviderApi}.
 */
public class LocationMonitor
        extends LocationCallback
        implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            LocationListener {

    private static final String TAG = LocationMonitor.class.getSimpleName();
    private GoogleApiClient mGoogleApiClient;
    private Context mContext;
    private Location mLocation;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationRequest mLocationRequest;

    /**
     * Constructor
     * @param aContext Context.
     */
    public LocationMonitor(Context aContext) {
        mContext = aContext;
        // The client is built once here and reused by connect and disconnect; connection results
        // are reported back to this object.
        mGoogleApiClient = createApiClient();
    }

    /**
     * Will be called when a FusedLocationProviderApi client has been connected.
     * Starts getting last location.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "onConnected("+bundle+")");
        // getLastLocation can deliver null when no fix is cached, and that null then replaces any
        // earlier mLocation.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
            mLocation = location;
            Log.v(TAG, "LastLocation: " + mLocation);
        });
    }

    /**
     * Will be called when a FusedLocationProviderApi client has been suspended.
     * @param cause The reason for the disconnection.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.v(TAG, "onConnectionSuspended("+cause+")");
    }

    /**
     * Will be called when a FusedLocationProviderApi client has not been connected.
     * @param result Result Includes the information related to the error.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.v(TAG, "onConnectionFailed("+result+")");
    }

    /**
     * Will be called when the current location is changed.
     * @param location Current location of the user.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "onLocationChanged("+location+")");
        // Holds only the latest fix; each update overwrites the previous one.
        mLocation = location;
    }

    /**
     * Start the location monitoring.
     */
    public void connect() {
        // Connecting is asynchronous, and onConnected or onConnectionFailed follows.
        mGoogleApiClient.connect();
    }

    /**
     * Stop the location monitoring.
     */
    public void disconnect() {
        mGoogleApiClient.disconnect();
    }

    /**
     * Checks the location settings and, if a resolution is required,
     * prompts the user to change them.
     */
    public void promptTheUserToChangeLocationSettings(final Activity inActivity, final int inRequestCode) {
        // The settings check runs through mGoogleApiClient, using the same priority and intervals
        // as createLocationRequest.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
                mGoogleApiClient,
                createLocationSettingsRequest(createLocationRequest()));
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                Log.i(TAG, "onResult: statusCode=" + status.getStatusCode());
                // Only RESOLUTION_REQUIRED prompts the user; every other status is left alone. The
                // user's choice arrives in inActivity's onActivityResult with inRequestCode.
                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        status.startResolutionForResult(inActivity, inRequestCode);
                    } catch (IntentSender.SendIntentException e) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        mLocationRequest = createLocationRequest();
        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest,this, null);
    }

    private void stopLocationUpdates() {
        mFusedLocationProviderClient.removeLocationUpdates(this);
    }

    /**
     * Create FusedLocationProviderApi callback client.
     */
    private GoogleApiClient createApiClient() {
        return new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Create a LocationRequest object with balanced power accuracy.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Intervals are in milliseconds: updates come about every 10 s, and never faster than
        // every 5 s.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        return locationRequest;
    }

    private LocationSettingsRequest createLocationSettingsRequest(LocationRequest locationRequest) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        return builder.build();
    }
}
