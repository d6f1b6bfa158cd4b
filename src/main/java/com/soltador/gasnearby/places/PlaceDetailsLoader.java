/*
 * Fetches one place's details from the Maps details endpoint and turns the JSON into a
 * PlaceDetails for the registered PlaceListener. setResultHandler must run before loadDetails. The
 * reply then goes through parseDetails, which copies the optional fields and builds the type text,
 * photos, reviews with a derived rating, and a per-day list of opening hours marked against
 * todayName. The handler is held by the singleton, so whichever listener was set last receives
 * every reply, including replies to earlier requests.
 */
package com.soltador.gasnearby.places;

import android.util.Log;

import com.net.http.async.HttpClient;
import com.net.http.async.HttpResponseHandler;
import com.soltador.app.common.model.Photo;
import com.soltador.app.common.model.PlaceType;
import com.soltador.app.common.model.Review;
import com.soltador.app.common.model.Tag;
import com.soltador.gasnearby.AppConfig;
import com.soltador.gasnearby.places.model.PlaceDetails;
import com.soltador.time.TimeAgo;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailsLoader {

	private static PlaceDetailsLoader instance;
	private PlaceListener resultHandler;
	/**
	 * English weekday name such as "Monday", refreshed on each getInstance call; a day is marked
	 * today when its name matches this, ignoring case.
	 */
	static String todayName;
	
	public static PlaceDetailsLoader getInstance(){
		if(instance==null){
			instance = new PlaceDetailsLoader();
		}
		todayName = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
		return instance;
	}
	
	private void parseDetails(String content){
		try{
			JSONObject obj = null;
			// A null body, a status other than OK, or a JSONException anywhere in the parse ends
			// without calling the listener, so it receives neither onDetailsLoaded nor onError.
			String status="";
			if(content!=null){
				obj = new JSONObject(content);
			}
			if(obj!=null){
				status = obj.getString("status");
			}
			if(status.equals("OK")){
				JSONObject result = obj.getJSONObject("result");
				PlaceDetails place = new PlaceDetails();
				// id is required; other top-level fields are copied only when present, but a photo
				// missing height, width or photo_reference throws and aborts the whole parse.
				place.id = result.getString("id");
				place.source = PlaceType.GOOGLE;
				
				if(result.has("name")){
					place.name = result.getString("name");
				}
				if(result.has("formatted_address")){
					place.address = result.getString("formatted_address");
				}				
				if(result.has("formatted_phone_number")){
					place.formattedPhone = result.getString("formatted_phone_number");	
				}
				if(result.has("international_phone_number")){
					place.internationalPhone = result.getString("international_phone_number");	
				}
				if(result.has("rating")){
					place.rating = (float)result.getDouble("rating");	
				}
				if(result.has("price_level")){
					place.priceLevel = result.getInt("price_level");
				}
				if(result.has("url")){
					place.url = result.getString("url");	
				}
				if(result.has("website")){
					place.website = result.getString("website");
				}
				if(result.has("types")){
					JSONArray types = result.getJSONArray("types");
					String typeNames = "";
					// Underscores become spaces, "establishment" is dropped and each name gets a
					// capital first letter: [gas_station, establishment, store] gives "Gas
					// station, Store".
					for(int i=0;i<types.length();i++){
						String name = types.getString(i).replaceAll("_", " ");
						if(name!=null && !name.equals("establishment")){
							if(typeNames.length()>0){
								typeNames+=", ";
							}
							if(name.length()<=1){
								name = name.toUpperCase();
							}else{
								name = name.substring(0,1).toUpperCase()+name.substring(1);
							}
							typeNames+= name;
						}
					}
					place.type = typeNames;
				}
				if(result.has("photos")){
					JSONArray photos = result.getJSONArray("photos");
					ArrayList<Photo> photoArray = new ArrayList<Photo>();
					for(int i=0;i<photos.length();i++){
						JSONObject photoJson = photos.getJSONObject(i);
						Photo photo = new Photo();
						photo.height = photoJson.getInt("height");
						photo.width = photoJson.getInt("width");
						photo.photoReference = photoJson.getString("photo_reference");
						photoArray.add(photo);
					}
					place.images = photoArray;
				}
				if(result.has("reviews")){
					JSONArray reviews = result.getJSONArray("reviews");
					ArrayList<Review> reviewArray = new ArrayList<Review>();
					for(int i=0;i<reviews.length();i++){
						JSONObject reviewJson = reviews.getJSONObject(i);
						Review review = new Review();
						if(reviewJson.has("author_name")){
							review.authorName = reviewJson.getString("author_name");
						}
						if(reviewJson.has("author_url")){
							String authorUrl = reviewJson.getString("author_url");
							review.authorUrl = authorUrl;
							if(authorUrl!=null && authorUrl.length()>0){
								// The avatar link is built from the last path segment of
								// author_url; a URL with no slash gets no avatar.
								int pos = authorUrl.lastIndexOf("/");
								if(pos!=-1){
									review.authorAvatar = "https://plus.google.com/s2/photos/profile/"+authorUrl.substring(pos+1)+"?sz=80";
								}
							}
						}
						if(reviewJson.has("text")){
							review.text = reviewJson.getString("text");
						}
						if(reviewJson.has("time")){
							review.setCreatedAt(reviewJson.getLong("time"));
							review.createdAtString = timeAgo(review.getCreatedAt());
						}
						if(reviewJson.has("aspects")){
							JSONArray aspects = reviewJson.getJSONArray("aspects");
							if(aspects.length()>0){
								float rating=0;
								for(int k=0;k<aspects.length();k++){
									JSONObject aspect = aspects.getJSONObject(k);
									rating+=aspect.getInt("rating");
								}
								// average aspect score (0-3) scaled to a 0-5 rating
								rating = rating /(3*aspects.length());
								// Two aspects rated 3 and 2 give 5 / 6 = 0.833, and multiplying by
								// about 5 gives 4.17.
								rating = rating*3*1.6666666F;
								review.publicRating = rating;
							}
						}
						reviewArray.add(review);
					}
					place.reviews = reviewArray;
				}
				if(result.has("opening_hours")){
					JSONObject openingHours = result.getJSONObject("opening_hours");
					if(openingHours.has("periods")){
						// Maps the API's day numbers, 0 for Sunday through 6 for Saturday, to the
						// names used for dayName and the today check.
						HashMap<Integer, String> daysMap = new HashMap<Integer, String>();
						daysMap.put(0, "Sunday");
						daysMap.put(1, "Monday");
						daysMap.put(2, "Tuesday");
						daysMap.put(3, "Wednesday");
						daysMap.put(4, "Thursday");
						daysMap.put(5, "Friday");
						daysMap.put(6, "Saturday");
						
						JSONArray periods = openingHours.getJSONArray("periods");
						ArrayList<Tag> openingTags = new ArrayList<Tag>();
						try{
							Tag lastTag = null;
							// Periods are expected in day order: merging only compares with the
							// previous entry, and the closed-day fill below relies on list
							// position matching day number.
							for(int j=0;j<periods.length();j++){							
								JSONObject period = periods.getJSONObject(j);
								Tag tag = new Tag();
								String label="";
								boolean addToList = false;
								if(period.has("open")){
									tag.day = period.getJSONObject("open").getInt("day");
									tag.dayName = daysMap.get(tag.day);	
									// Open 0800 and close 1700 give "08:00 AM - 05:00 PM"; an open
									// time of "0000" with a later close leaves a label that starts
									// with " - ".
									String openingTime =period.getJSONObject("open").getString("time");
									// A period whose open and close times are both "0000" gets no
									// label and is neither listed nor merged.
									if(!openingTime.equals("0000")){
										label = formatTime(openingTime);
										addToList = true;											
									}
								}
								if(period.has("close")){
									// The close day overrides the open day, so a period running
									// past midnight is filed under the day it closes.
									tag.day = period.getJSONObject("close").getInt("day");
									tag.dayName = daysMap.get(tag.day);
									String closingTime =period.getJSONObject("close").getString("time");
									if(!closingTime.equals("0000")){
										label += " - "+formatTime(closingTime);
										addToList = true;
									}
								}		
								tag.value = label;
								// several periods on the same day are merged into one entry
								if(addToList && lastTag!=null && lastTag.day==tag.day){
									tag.value = lastTag.value+"\n"+tag.value;
									openingTags.remove(openingTags.size()-1);
								}
								if(addToList){
									if(tag.dayName.toLowerCase().equals(todayName.toLowerCase())){
										tag.today = true;
									}
									openingTags.add(tag);
									lastTag = tag;
								}
							}
							// insert closed entries for the days that have no opening period
							if(openingTags.size()>0){
								// Entries for Monday to Friday sit at positions 0 to 4. Position 0
								// holds Monday, so a closed Sunday is inserted there, and Monday
								// to Friday then match positions 1 to 5. Position 6 is out of
								// range, which adds a closed Saturday and gives seven entries.
								for(int dayIndex=0; dayIndex<daysMap.size(); dayIndex++){
									Tag existing=null;
									try{
										existing = openingTags.get(dayIndex);
									}catch(Exception e){
										existing = null;
									}
									if(existing==null || daysMap.get(dayIndex)!=existing.dayName){
										Tag tag = new Tag();
										tag.day = dayIndex;
										tag.dayName = daysMap.get(dayIndex);
										tag.closed = true;
										if(tag.dayName.toLowerCase().equals(todayName.toLowerCase())){
											tag.today = true;
										}
										openingTags.add(dayIndex, tag);
									}
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}	
						place.openingHours = openingTags;						
					}
				}				
			
				place.source = PlaceType.GOOGLE;
				// Only an OK status reaches the listener with a place; when opening_hours has no
				// periods, openingHours is left unset.
				resultHandler.onDetailsLoaded(place);
			
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts a 24-hour "HHmm" string to 12-hour time with an AM/PM marker in the default locale,
	 * so "1730" becomes "05:30 PM"; a string shorter than four characters, or one that fails to
	 * parse, gives an empty string.
	 */
	private String formatTime(String time){
		String timeStr = "";
		if(time.length()<4)return timeStr;
		SimpleDateFormat formatter=new SimpleDateFormat("HHmm");
		try {
			Date date = formatter.parse(time);
			formatter = new SimpleDateFormat("hh:mm a");
			timeStr = formatter.format(date);
			Log.i("Time", timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}        
        return timeStr;
	}
	
	/**
	 * Picks the largest nonzero unit, with months as 30 days and years as 12 such months: 90 days
	 * gives "3 Months ago", 10 days "1 Week ago". Under a minute gives "N Seconds ago" with no
	 * singular form. The same wording as the gas prices' ages, so it is TimeAgo's.
	 */
	public String timeAgo(long time){
		return TimeAgo.format(time);
	}
	
	public void setResultHandler(PlaceListener listener){
		resultHandler = listener;
	}
	
	public void loadDetails(String ref){
		if(resultHandler==null){
			throw new RuntimeException("no result handler set");
		}
		String url = AppConfig.mapsApiHost + "/maps/api/place/details/json?key="+AppConfig.getMapsApiKey()+"&sensor=true&reference="+ref;
		HttpClient client = new HttpClient();
		client.get(url, new HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				// Only status 200 reaches parseDetails; other codes go to onError with type
				// "Details". A request that fails with a Throwable goes to onError with code 0.
				super.onSuccess(statusCode, content);
				if(statusCode==HttpURLConnection.HTTP_OK){
					parseDetails(content);
				}else{
					resultHandler.onError(statusCode, content, "Details");
				}
			}
			
			@Override
			public void onFailure(Throwable t, String content) {
				super.onFailure(t, content);
				resultHandler.onError(0, content, "Details");
			}
		});
	}
	
	
}
