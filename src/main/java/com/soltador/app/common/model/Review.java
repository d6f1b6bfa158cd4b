/*
 * Holds one review of a place: the author's name, link and avatar, the text, a rating and the
 * creation time.
 */
package com.soltador.app.common.model;

public class Review {
	public String authorName, authorUrl, authorAvatar, text, createdAtString;
	public float publicRating;
	/** seconds since the epoch */
	public long createdAt;

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
}
