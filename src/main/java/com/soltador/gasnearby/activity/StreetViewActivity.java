/*
 * Opens a Street View panorama at a position read from the intent extras. The position is stored
 * in onCreate and applied once the panorama fragment reports that it is ready.
 */
package com.soltador.gasnearby.activity;

import android.os.Bundle;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.soltador.gasnearby.R;

// Street-level panorama of the position given in the extras.
public class StreetViewActivity extends AppBaseActivity implements
		OnStreetViewPanoramaReadyCallback {

	private LatLng position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_street_view);
		// Missing extras default to 0,0.
		position = new LatLng(getIntent().getDoubleExtra("latitude", 0),
				getIntent().getDoubleExtra("longitude", 0));
		SupportStreetViewPanoramaFragment fragment = (SupportStreetViewPanoramaFragment)
				getSupportFragmentManager().findFragmentById(R.id.street_view_panorama);
		// The panorama arrives later through onStreetViewPanoramaReady, which reads position, so
		// position has to be assigned before this call.
		fragment.getStreetViewPanoramaAsync(this);
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
		panorama.setPosition(position);
	}
}
