package com.soltador.gasnearby.places.model;

/** Google's {text, value} pair: value in seconds or metres, text ready to show. */
public class TextValue {
	public String text;
	public int value;

	public String getText() {
		return text;
	}

	public int getValue() {
		return value;
	}
}
