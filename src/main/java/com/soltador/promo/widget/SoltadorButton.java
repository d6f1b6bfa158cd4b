/*
 * An ImageButton that opens a new PromoDialog on every click and shows the peel_animation drawable
 * as its image. Both constructors run initialize, which sets up the listener, a transparent
 * background, the image and zero padding, and then starts the animation.
 */
package com.soltador.promo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.soltador.res.R;
import com.soltador.promo.apps.PromoDialog;

/**
 * Button that shows the promo dialog when clicked
 */
public class SoltadorButton extends ImageButton {
	
	public SoltadorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public SoltadorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	private void initialize() {
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new PromoDialog(getContext()).show();
			}
		});
		setBackgroundColor(Color.TRANSPARENT);
		setImageResource(R.drawable.peel_animation);
		setPadding(0, 0, 0, 0);
		startAnimation();
	}
	public void startAnimation() {
		// Posting defers start() until the view's message queue runs this task. The cast fails if
		// the image set in initialize is not an AnimationDrawable.
		post(new Runnable() {
			
			@Override
			public void run() {
				AnimationDrawable d = (AnimationDrawable) getDrawable();
				d.start();
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow() {
		// The background is set to transparent again each time the button is attached to a window.
		setBackgroundColor(Color.TRANSPARENT);
		super.onAttachedToWindow();
	}
	
}
