package com.soltador.settings;

// Whether promo lists hide app thumbnails.
public class ThumbnailSettings {
	public static boolean hideThumbnails;
}
