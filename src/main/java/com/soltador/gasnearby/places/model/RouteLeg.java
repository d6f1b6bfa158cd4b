/*
 * Holds one route leg's duration, distance and ordered steps behind getters; steps starts as an
 * empty list rather than null.
 */
package com.soltador.gasnearby.places.model;

import java.util.ArrayList;

public class RouteLeg {
	public TextValue duration, distance;
	public ArrayList<RouteStep> steps = new ArrayList<RouteStep>();

	public TextValue getDuration() {
		return duration;
	}

	public TextValue getDistance() {
		return distance;
	}

	public ArrayList<RouteStep> getSteps() {
		return steps;
	}
}
