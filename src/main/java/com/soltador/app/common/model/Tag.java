package com.soltador.app.common.model;

/** One day's opening hours. */
public class Tag {
	public int day;
	public String dayName;
	public String value;
	public boolean closed, today;
}
