/*
 * Holds one displayable result as public mutable fields, where two items count as equal when their
 * titles match.
 */
package com.soltador.ui.model;

import com.soltador.app.common.model.Attachment;

import java.util.List;

public class MediaItem {
    public String title;
	public float price;
	public String date;
	public String description;
	public String thumbnailUrl;
	public String imageUrl;
    public String subtitle;
	public float rating;
	public List<Attachment> attachments;
	public String link;
	public float distance;
	public PairKey category;
	public String author;
	public double latitude, longitude;
	
	/**
	 * A null title, a null argument or a non-MediaItem throws inside the try and is caught,
	 * yielding false.
	 */
	public boolean equals(Object obj) {
		boolean res = false;
		try{
			MediaItem other = (MediaItem) obj;
			res = title.equals(other.title);
		}catch(Exception e){}
		return res;
	}
}
