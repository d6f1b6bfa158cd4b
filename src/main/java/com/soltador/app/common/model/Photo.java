/*
 * Holds a photo's pixel size and the reference string that identifies it.
 */
package com.soltador.app.common.model;

public class Photo {
	public int width, height;
	public String photoReference;
}
