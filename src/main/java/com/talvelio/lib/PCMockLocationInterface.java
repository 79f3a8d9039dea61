/*
 * Drives the fused location provider through a GoogleApiClient so mock locations can be pushed
 * into it. The constructor builds the client and may connect at once. Once connected, onConnected
 * subscribes to high-accuracy updates, and onLocationChanged records each fix in mLocation.
 * enable, disable and setLocation act on the provider only while the client is connected, so their
 * order relative to connection matters.
 */
package com.talvelio.lib;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * This is a class for interacting with mock provider of Google Play Services
 *
 */
public class PCMockLocationInterface implements GoogleApiClient.ConnectionCallbacks, 
											  GoogleApiClient.OnConnectionFailedListener, 
											  LocationListener {
	
	// Define an object that holds accuracy and frequency parameters
	private LocationRequest mLocationRequest;
	
	private GoogleApiClient mGoogleApiClient = null;
	private Location mLocation = null;
	private static final String PROVIDER = "flp";
	
	
	/**
	 * When onInit is false, nothing connects until enable is called.
	 */
	public PCMockLocationInterface(Context context, boolean onInit, Location location){
		mGoogleApiClient = new GoogleApiClient.Builder(context)
												.addApiIfAvailable(LocationServices.API) 
												.addConnectionCallbacks(this)
												.addOnConnectionFailedListener(this)
												.build();
		
		mLocation = location;
		if (onInit)
			mGoogleApiClient.connect();
			
	}
	

	
	private static String LOG_TAG = "PCMockLocationInterface";
	
	/**
	 * LOG_TAG is static and not final; if it is null or empty, the class name replaces it for all
	 * instances.
	 */
	public String getLogTag(){
		if ((LOG_TAG==null)||(LOG_TAG.isEmpty())){
			LOG_TAG = getClass().getName();
		}
		return LOG_TAG;
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		 // At least, log the result
        Log.e(getLogTag(), "The Mock location client failed to connect!");
	}

	
	// There can be fine-grained permissions (ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION). 
	@Override
	public void onConnected(Bundle connectionHint) {
	     // Create a new global location parameters object
        mLocationRequest = LocationRequest.create();

        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Set the update interval to one second
        mLocationRequest.setInterval(1000);

        // Requests updates every 1000 ms and delivers each fix to onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        
	}
	
	public void disable()
	{
		if (mGoogleApiClient.isConnected())
			LocationServices.FusedLocationApi.setMockMode(mGoogleApiClient, false);
	}
	
	/**
	 * When not yet connected, this only starts connecting. Mock mode stays off until enable is
	 * called again after onConnected.
	 */
	public void enable()
	{
		if (mGoogleApiClient.isConnected())
			LocationServices.FusedLocationApi.setMockMode(mGoogleApiClient, true);
		else
			mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(LOG_TAG, "GoogleApiClient connection has been suspend");
		
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
	
	}
	
	/**
	 * The location is always stored locally but reaches the provider only while connected. A call
	 * made before connection is not replayed later.
	 */
	public void setLocation(Location location)
	{
		mLocation = location;
		if (mGoogleApiClient.isConnected())
			LocationServices.FusedLocationApi.setMockLocation(mGoogleApiClient,location);
	}
	
	/**
	 * Sets both the wall-clock time and elapsed-realtime nanos, so the location has both
	 * timestamps before it is passed to the provider.
	 */
	public void setLocation(double latitude, double longitude, float accuracy)
	{
		Location location = new Location(PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		setLocation(location);
	}
}
