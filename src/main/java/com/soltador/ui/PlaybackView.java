package com.soltador.ui;

import com.soltador.app.common.model.FuelType;
import com.soltador.app.common.model.Place;
import com.soltador.ui.model.MediaItem;

import java.util.List;

public interface PlaybackView {
    /**
     * Receives load progress, loaded items, errors and places; a view reports to whichever
     * listener setListener installed.
     */
    public interface Listener {
        public void onLoadStarted();
        public void onItemsLoaded(List<MediaItem> items, boolean append);
        public void onError(String error);
        public void onPlaceLoaded(Place place);
    }

    void showError(String error);

    void setVolume(float volume);

    void setListener(Listener listener);

    void showLocation(float latitude, float longitude, FuelType type, boolean loadingNext);

    void setLoading(boolean loading);

    void reset();

    /**
     * Favorites are looked up and set by title string.
     */
    boolean isFavorite(String title);

    boolean setFavorite(String title, boolean selected);
}
