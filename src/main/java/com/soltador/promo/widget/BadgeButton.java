/*
 * An ImageButton with a transparent background that carries one BadgeData value through its getter
 * and setter. The button does not draw or act on that data itself.
 */
package com.soltador.promo.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.soltador.promo.BadgeData;

/**
 * Button to display In-app notification
 * @see BadgeData
 */
public class BadgeButton extends ImageButton {
	/**
	 * Null until setData is called.
	 */
	private BadgeData data;

	public BadgeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public BadgeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.TRANSPARENT);
	}
	/**
	 * @return BadgeData
	 */
	public BadgeData getData() {
		return data;
	}
	/**
	 * Specify BadgeData
	 * @param data to display
	 */
	public void setData(BadgeData data) {
		this.data = data;
	}
	 
	
}
