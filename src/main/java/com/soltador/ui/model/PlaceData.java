/*
 * Adapts plain public fields to the Place interface for a fuel station, and callers fill those
 * fields directly because both setters discard their input. The raw list getters forward to typed
 * getters that return null, and attachments come from the prices field.
 */
package com.soltador.ui.model;

import com.soltador.app.common.model.Attachment;
import com.soltador.app.common.model.DistanceUnit;
import com.soltador.app.common.model.Photo;
import com.soltador.app.common.model.Place;
import com.soltador.app.common.model.PlaceType;
import com.soltador.app.common.model.Review;
import com.soltador.app.common.model.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Place backed only by name, address, phone, coordinates and prices; every other getter returns
 * null or zero, so callers must handle those values.
 */
public class PlaceData implements Place {
    /**
     * Read by getAttachments as the place's attachment list; stays null until a caller assigns it.
     */
    public List<Attachment> prices;
    public String name;
    public String address;
    public String phone;
    public double latitude;
    public double longitude;

    /**
     * The unit is discarded, so getDistance keeps returning 0 whatever unit is set.
     */
    @Override
    public void setDistanceUnit(DistanceUnit distanceUnit) {

    }

    @Override
    public PlaceType getType() {
        // Every instance reports GAS regardless of its fields.
        return PlaceType.GAS;
    }

    @Override
    public void setData(Object data) {

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getWebsite() {
        return null;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getCity() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getCountry() {
        return null;
    }

    @Override
    public double getLatitude() {
        // Coordinates are returned as stored; both default to 0.0 when never assigned.
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getFax() {
        return null;
    }

    @Override
    public Object getExtra() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public ArrayList<Review> getReviews() {
        return null;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public float getRating() {
        // Always 0, as no rating field is stored.
        return 0;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    public ArrayList<Photo> getPhotos() {
        return null;
    }

    public ArrayList<Tag> getTags() {
        return null;
    }

    @Override
    public float getDistance() {
        return 0;
    }

    @Override
    public int getPriceLevel() {
        // Price level 0 is returned even when prices holds entries.
        return 0;
    }

    @Override
    public String getPriceSymbol() {
        return null;
    }

    @Override
    public String getInternationalPhoneNumber() {
        return null;
    }

    @Override
    public String getLink() {
        return null;
    }

    /**
     * Returns the prices field itself, so changes to that list show up through this place.
     */
    @Override
    public List<Attachment> getAttachments() {
        return prices;
    }

    /**
     * Forwards to getReviews, so the raw list is null too; the same pattern holds for photos and
     * tags below.
     */
    @Override
    public List getReviewList() {
        return getReviews();
    }

    @Override
    public List getPhotoList() {
        return getPhotos();
    }

    @Override
    public List getTagList() {
        return getTags();
    }


}
