/*
 * Runs a keyword search for places near a point through the Maps nearby-search endpoint, one page
 * at a time, and passes each page to ResultsDispatcher. search resets the shared state and starts
 * the first request; loadNextPage reuses the stored keyword, point and page token for the next
 * one. Each reply goes either to parseResults, which fills results and sets hasMore and
 * nextPageToken, or to showDialog, which first closes MainActivity's progress dialog. The activity
 * given to search must be a MainActivity.
 */
package com.soltador.gasnearby.places;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.net.http.async.HttpClient;
import com.net.http.async.HttpResponseHandler;
import com.soltador.app.common.model.DistanceUnit;
import com.soltador.app.common.model.PlaceType;
import com.soltador.gasnearby.AppConfig;
import com.soltador.gasnearby.GasApplication;
import com.soltador.gasnearby.R;
import com.soltador.gasnearby.activity.MainActivity;
import com.soltador.gasnearby.places.model.NearbyPlace;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbySearch {
	private static NearbySearch instance;
	private Activity activity;
	private String keyword;
	private double latitude, longitude;	
	/**
	 * Holds only the current page: search and loadNextPage both empty it before requesting, so
	 * each dispatch carries one page.
	 */
	public ArrayList<NearbyPlace> results = new ArrayList<NearbyPlace>();
	public boolean hasMore = false;
	private String nextPageToken;	
	/** Bumped by each request; the reply of a request that a later one replaced is dropped. */
	private int requestId;
 
	 /**
	  * A non-null text is shown in place of the message resource, which may then be 0; calling
	  * hideProgress first also clears hasMore, so a failed page ends paging.
	  */
	 private void showDialog(int title, int message, String text){
			hideProgress();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			if(text==null){
				builder.setMessage(message);
			}else{
				builder.setMessage(text);
			}
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
		
		private void parseResults(String data){
			try{
				JSONObject json = null;
				String status = "";
				// A null or empty body leaves status empty, which falls through to the
				// search-failed dialog.
				if(data!=null && data.length()>0){
					json = new JSONObject(data);
				}
				if(json!=null){
					status = json.getString("status");
				}
				if(status.equals("OK")){			
					JSONArray items = new JSONArray(json.getString("results"));
					for(int i=0;i<items.length();i++){
						JSONObject item = items.getJSONObject(i);
						NearbyPlace place = new NearbyPlace();
						place.source = PlaceType.GOOGLE;
						place.setDistanceUnit(GasApplication.getDistanceInKms()?DistanceUnit.KMS:DistanceUnit.MILES);
						// id, name, geometry and reference are required; if one is missing the
						// parse throws, the failure dialog is shown and the places added so far
						// are not dispatched.
						place.id = item.getString("id");
						place.name = item.getString("name");
						if(item.has("vicinity")){
							place.address = item.getString("vicinity");
						}
						JSONObject coords = item.getJSONObject("geometry").getJSONObject("location");
						place.latitude = coords.getDouble("lat");
						place.longitude = coords.getDouble("lng");
						place.reference = item.getString("reference");
						this.results.add(place);
					}
					this.hasMore = json.has("next_page_token");
					if(this.hasMore){
						this.nextPageToken = json.getString("next_page_token");
					}
					
					ResultsDispatcher.getInstance().dispatch(activity, this.results, latitude, longitude);
				}else if(status.equals("ZERO_RESULTS")){	
					String body = activity.getString(R.string.no_results_message);
					// The keyword is quoted into the message's {0} slot, so gas appears as "gas".
					body = body.replace("{0}", "\""+this.keyword+"\"");
					showDialog(R.string.no_results_title, 0, body);
				}else if(status.equals("OVER_QUERY_LIMIT")){
					showDialog(R.string.over_query_limit_title, R.string.over_query_limit_message, null);
				}else{
					showDialog(R.string.search_failed_title, R.string.search_failed_message, null);
				}
			}catch(JSONException e){
				e.printStackTrace();
				showDialog(R.string.search_failed_title, R.string.search_failed_message, null);
			}		

		}
	
	public static NearbySearch getInstance(){
		if(instance==null){
			instance = new NearbySearch();
		}
		return instance;
	}
	private void requestPlaces(){
		// The first request sends an empty nextPageToken, which adds no pagetoken parameter;
		// spaces in the keyword become '+', so "gas station" is sent as gas+station.
		String url = AppConfig.mapsApiHost + "/maps/api/place/nearbysearch/json?key="+AppConfig.getMapsApiKey()+"&location="+latitude+","+longitude+"&sensor=true&keyword="+keyword.replaceAll(" ", "+");
		// With ads enabled, results are ranked by prominence within the configured radius;
		// otherwise they are ranked by distance and no radius is sent.
		if(GasApplication.getAdsEnabled()){
			url += "&radius="+activity.getString(R.string.search_radius)+"&rankby=prominence";
		}else{
			url += "&rankby=distance";
		}
		if(this.nextPageToken.length()>0){
			url += "&pagetoken="+this.nextPageToken;
		}
		// Captured per request so the callbacks below can tell whether a newer search or page
		// started meanwhile; a dropped reply shows no dialog and leaves the progress state to the
		// newer request.
		final int id = ++requestId;
		HttpClient client = new HttpClient();
		client.get(url, new HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				if(id!=requestId) return;
				if(statusCode==HttpURLConnection.HTTP_OK){
					parseResults(content);
				}else{
					showDialog(R.string.search_failed_title, R.string.search_failed_message, null);
				}
			}
			
			@Override
			public void onFailure(Throwable t, String content) {
				super.onFailure(t, content);
				if(id!=requestId) return;
				showDialog(R.string.connection_error_title, R.string.connection_error_message, null);
			}
		});
	}
	
	private void hideProgress(){
		this.hasMore = false;
		((MainActivity)activity).progressDialog.dismiss();
		((MainActivity)activity).hideShowMore();
	}
	public void loadNextPage(){
		if(this.hasMore){
			results.removeAll(results);
			requestPlaces();
		}else{
			// With no further page, nothing else will close the progress dialog or hide the
			// show-more control, so it is done here.
			hideProgress();
		}
	}
	public void search(Activity activity, String keyword, double lat, double lng){
		results.removeAll(results);
		this.activity = activity;
		this.keyword = keyword;
		latitude = lat;
		longitude = lng;
		nextPageToken = "";
		hasMore = false;
		requestPlaces();		
	}
}
