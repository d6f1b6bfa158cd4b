/*
 * Asks the lookup host for the device's approximate coordinates over HTTP and hands them to
 * MainActivity. lookupLocation stores the given context in the shared singleton and starts the
 * request. parseLocation runs only on a 200 reply with a non-empty body and turns its JSON into a
 * LatLng.
 */
package com.soltador.gasnearby.places;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.net.http.async.HttpClient;
import com.net.http.async.HttpResponseHandler;
import com.soltador.gasnearby.AppConfig;
import com.soltador.gasnearby.activity.MainActivity;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationLookup {
	private static LocationLookup instance;
	Context context;
	final String latitudePrefix = "function geoip_latitude()     { return '";
	final String longitudePrefix = "function geoip_longitude()    { return '";
	
	public static LocationLookup getInstance(){
		if(instance==null){
			instance = new LocationLookup();
		}
		return instance;
	}
	
	/**
	 * The context must be a MainActivity, because parseLocation casts it to one to deliver the
	 * result; a later call replaces the stored context for any reply still pending.
	 */
	public void lookupLocation(Context context){
		this.context=context;
		HttpClient client = new HttpClient();
		client.get(AppConfig.lookupHost + "/app/getlatlang.php", new HttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				if(statusCode==HttpURLConnection.HTTP_OK && content!=null && content.length()>0){
					parseLocation(content);
				}
			}
			
			// Failures reach only the base handler: no location is reported and the caller is not
			// told.
			@Override
			public void onFailure(Throwable t, String content) {
				super.onFailure(t, content);
			}
		});
	}
	
	protected void parseLocation(String json){
		try{
			JSONObject obj = new JSONObject(json);
			// latitude and longitude arrive as strings; one that is no number is dropped as a bad
			// reply.
			LatLng location = new LatLng(Double.parseDouble(obj.getString("latitude")),Double.parseDouble(obj.getString("longitude")));
			((MainActivity)context).onLocationFound(location);
		}catch(JSONException | NumberFormatException e){
			e.printStackTrace();
		}
	}
}
