package com.soltador.gasnearby.places.model;

/** One route alternative: its summary, first leg and overview polyline. */
public class PlaceSummary {
	public String title;
	public RouteLeg leg;
	public String encodedPolyline;
}
