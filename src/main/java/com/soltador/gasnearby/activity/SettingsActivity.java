/*
 * Shows spinners for fuel type, sort, map type and units plus a gas-search checkbox, each
 * preloaded from the private "settings" preferences. Leaving by back or by the home button saves
 * the choices. Saving compares them with the stored values to raise GasApplication's flags, then
 * writes the preferences and copies map type, units and the gas switch into the shared statics.
 */
package com.soltador.gasnearby.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.soltador.app.common.model.FuelType;
import com.soltador.gasnearby.AppConfig;
import com.soltador.gasnearby.GasApplication;
import com.soltador.gasnearby.R;

import java.util.ArrayList;

// Settings screen; MainActivity reacts to the GasApplication flags set on leaving.
public class SettingsActivity extends AppBaseActivity {

	private SharedPreferences prefs;
	private Spinner fuelType, fuelSort, mapType, units;
	private CheckBox gasEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle(R.string.settings_title);
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

		ArrayList<String> fuels = new ArrayList<String>();
		for (FuelType type : FuelType.values()) {
			fuels.add(type.title);
		}
		// The spinner positions follow FuelType.values(), so the stored gas_fuel_type equals the
		// chosen FuelType's ordinal.
		fuelType = setupSpinner(R.id.settings_fuel_type, fuels, "gas_fuel_type");
		fuelSort = setupSpinner(R.id.settings_fuel_sort, R.array.settings_sort_options, "gas_fuel_sort");
		mapType = setupSpinner(R.id.settings_map_type, R.array.settings_map_types, "map_type");
		// is_units_in_kms stores the spinner position, not a boolean; saveSettings treats position
		// 0 as kilometres.
		units = setupSpinner(R.id.settings_units, R.array.settings_units_options, "is_units_in_kms");

		// Without this extra, fuel type and sort are disabled, but their stored positions still
		// load and are saved again.
		boolean gasSupported = getIntent().getBooleanExtra("isGasSearchSupported", false);
		fuelType.setEnabled(gasSupported);
		fuelSort.setEnabled(gasSupported);

		gasEnabled = (CheckBox) findViewById(R.id.settings_gas_enabled);
		gasEnabled.setChecked(prefs.getBoolean("gas_enabled", true));

		View removeAds = findViewById(R.id.settings_remove_ads);
		removeAds.setVisibility(GasApplication.getAdsEnabled() ? View.VISIBLE : View.GONE);
		removeAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgradeDialog();
			}
		});
	}

	private Spinner setupSpinner(int id, int arrayId, String key) {
		ArrayList<String> items = new ArrayList<String>();
		for (String s : getResources().getStringArray(arrayId)) {
			items.add(s);
		}
		return setupSpinner(id, items, key);
	}

	private Spinner setupSpinner(int id, ArrayList<String> items, String key) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// A key that was never stored gives position 0, the first item.
		spinner.setSelection(prefs.getInt(key, 0));
		return spinner;
	}

	// Stores the choices and tells MainActivity what changed.
	private void saveSettings() {
		int fuel = fuelType.getSelectedItemPosition();
		int sort = fuelSort.getSelectedItemPosition();
		int map = mapType.getSelectedItemPosition();
		int unit = units.getSelectedItemPosition();
		boolean gas = gasEnabled.isChecked();

		// The flags are computed before the commit so they compare against the old values. A new
		// fuel or a toggled gas switch means the search must run again. A change of map type
		// raises no flag.
		GasApplication.searchSettingsChanged = fuel != prefs.getInt("gas_fuel_type", 0)
				|| gas != prefs.getBoolean("gas_enabled", true);
		GasApplication.sortChanged = sort != prefs.getInt("gas_fuel_sort", 0);
		GasApplication.unitsChanged = unit != prefs.getInt("is_units_in_kms", 0);

		// commit writes synchronously, so the values are stored before the activity finishes.
		prefs.edit().putInt("gas_fuel_type", fuel).putInt("gas_fuel_sort", sort)
				.putInt("map_type", map).putInt("is_units_in_kms", unit)
				.putBoolean("gas_enabled", gas).commit();

		GasApplication.setMapType(map);
		// Example: choosing position 1 of the units options makes getDistanceInKms return false.
		GasApplication.setDistanceInKms(unit == 0);
		AppConfig.gasPricesEnabled = gas;
		// The result is set here, before the activity finishes, so the caller receives it.
		setResult(RESULT_OK);
	}

	@Override
	public void onBackPressed() {
		// Must come before super, which finishes the activity; otherwise the result and the flags
		// would not be set in time.
		saveSettings();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			saveSettings();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
