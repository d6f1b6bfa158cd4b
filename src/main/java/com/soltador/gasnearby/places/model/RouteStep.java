package com.soltador.gasnearby.places.model;

import com.google.android.gms.maps.model.LatLng;

/** One step of a route; title is the instruction as html. */
public class RouteStep {
	public String title;
	public String summary;
	public TextValue duration, distance;
	public LatLng position;
}
