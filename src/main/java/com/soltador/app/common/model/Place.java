/*
 * Declares everything the detail screen reads from a place, whatever its source: contact fields,
 * position, rating, price level and distance, plus lists of fuel prices, reviews, photos and
 * opening hours. setData accepts any Object, so each implementation decides what it expects.
 * setDistanceUnit chooses how distance is shown.
 */
package com.soltador.app.common.model;

import java.util.List;

/** A place's full details, as shown by the detail screen. */
public interface Place {
	void setDistanceUnit(DistanceUnit distanceUnit);
	PlaceType getType();
	void setData(Object data);
	String getName();
	String getWebsite();
	String getAddress();
	String getCity();
	String getEmail();
	String getPhone();
	String getCountry();
	double getLatitude();
	double getLongitude();
	String getFax();
	Object getExtra();
	String getDescription();
	String getCategory();
	float getRating();
	String getImageUrl();
	String getThumbnailUrl();
	float getDistance();
	int getPriceLevel();
	String getPriceSymbol();
	String getInternationalPhoneNumber();
	String getLink();
	List<Attachment> getAttachments();
	List<Review> getReviewList();
	List<Photo> getPhotoList();
	List<Tag> getTagList();
}
