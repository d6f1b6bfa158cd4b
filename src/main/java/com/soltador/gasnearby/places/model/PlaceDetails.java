/*
 * Carries a place's detail fields and presents them through the Place interface. Several getters
 * read fields under other names: phone reads formattedPhone, link reads url, category reads type,
 * and the tag list reads openingHours. Getters for data the details do not hold return null or 0.
 * Both setters ignore their argument.
 */
package com.soltador.gasnearby.places.model;

import com.soltador.app.common.model.Attachment;
import com.soltador.app.common.model.DistanceUnit;
import com.soltador.app.common.model.Photo;
import com.soltador.app.common.model.Place;
import com.soltador.app.common.model.PlaceType;
import com.soltador.app.common.model.Review;
import com.soltador.app.common.model.Tag;

import java.util.ArrayList;
import java.util.List;

/** A Google place's details, filled by PlaceDetailsLoader. */
public class PlaceDetails implements Place {
	public PlaceType source;
	public String id, name, address, formattedPhone, internationalPhone, url, website;
	/** the place's types, joined for display */
	public String type;
	public float rating;
	public int priceLevel;
	public ArrayList<Photo> images;
	public ArrayList<Review> reviews;
	public ArrayList<Tag> openingHours;

	/**
	 * Ignored, because getDistance always returns 0 here and there is no distance text to
	 * reformat.
	 */
	public void setDistanceUnit(DistanceUnit distanceUnit) {}
	public PlaceType getType() { return source; }
	public void setData(Object data) {}
	public String getName() { return name; }
	public String getWebsite() { return website; }
	public String getAddress() { return address; }
	public String getCity() { return null; }
	public String getEmail() { return null; }
	public String getPhone() { return formattedPhone; }
	public String getCountry() { return null; }
	/**
	 * No coordinates are stored, so latitude and longitude are 0 for every place.
	 */
	public double getLatitude() { return 0; }
	public double getLongitude() { return 0; }
	public String getFax() { return null; }
	public Object getExtra() { return null; }
	public String getDescription() { return null; }
	public String getCategory() { return type; }
	public float getRating() { return rating; }
	public String getImageUrl() { return null; }
	public String getThumbnailUrl() { return null; }
	public float getDistance() { return 0; }
	public int getPriceLevel() { return priceLevel; }
	/**
	 * The symbol is fixed whatever the country, so priceLevel alone carries the tier.
	 */
	public String getPriceSymbol() { return "$"; }
	public String getInternationalPhoneNumber() { return internationalPhone; }
	public String getLink() { return url; }
	/**
	 * Attachments are always null, unlike the three list getters below.
	 */
	public List<Attachment> getAttachments() { return null; }
	/**
	 * The list getters return the field objects themselves, so a caller that changes a returned
	 * list changes this object. Each stays null until its field is assigned.
	 */
	public List<Review> getReviewList() { return reviews; }
	public List<Photo> getPhotoList() { return images; }
	public List<Tag> getTagList() { return openingHours; }
}
