/*
 * Declares what a location search view offers: searching by coordinates and fuel type, re-sorting,
 * paging, loading one station, setting a radius and API key, and checking country support.
 * Outcomes come back through the nested Listener that setListener installs.
 */
package com.soltador.ui;

import com.soltador.app.common.model.FuelType;
import com.soltador.app.common.model.Place;
import com.soltador.ui.model.MediaItem;

import java.util.List;

public interface PlaybackView {
    /**
     * Receives service outages, loaded items, errors and places; a view reports to whichever
     * listener setListener installed.
     */
    public interface Listener {
        public void onServiceUnavailable();
        public void onItemsLoaded(List<MediaItem> items, boolean hasMore);
        public void onError(String error);
        public void onPlaceLoaded(Place place);
    }

    void loadStation(String id);

    void setRadius(float radius);

    void setListener(Listener listener);

    void search(float latitude, float longitude, FuelType type, boolean sortByPrice);

    void sort(boolean sortByPrice);

    void loadNextPage();

    boolean isCountrySupported(String country);

    boolean setApiKey(String key, boolean debug);
}
