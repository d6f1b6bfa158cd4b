/*
 * Lazily creates a PlaybackViewImpl on the first getInstance call and hands that same stored
 * object to every later caller.
 */
package com.soltador.ui.provider;

import com.soltador.ui.PlaybackView;
import com.soltador.app.ui.provider.impl.PlaybackViewImpl;

public abstract class PlaybackViewProvider {
    private static PlaybackView instance;

    public static PlaybackView getInstance() {
        if (instance == null)
            instance = new PlaybackViewImpl();
        return instance;
    }
}
