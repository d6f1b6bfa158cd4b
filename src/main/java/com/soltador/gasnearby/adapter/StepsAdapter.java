package com.soltador.gasnearby.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltador.gasnearby.R;
import com.soltador.gasnearby.places.model.RouteStep;

import java.util.ArrayList;

/**
 * Direction steps as list rows. Index 0 is the synthetic start step (station name, route title,
 * total duration, no distance).
 */
public class StepsAdapter extends ArrayAdapter<RouteStep> {

	public StepsAdapter(Context context, ArrayList<RouteStep> steps) {
		super(context, R.layout.steps_renderer, steps);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.steps_renderer, parent, false);
		bind(row, getItem(position));
		return row;
	}

	/** Fills a step row or page (both layouts share the ids). */
	static void bind(View view, RouteStep step) {
		((TextView) view.findViewById(R.id.step_title)).setText(Html.fromHtml(step.title));
		setText((TextView) view.findViewById(R.id.step_summary), step.summary);
		setText((TextView) view.findViewById(R.id.step_distance), step.distance != null ? step.distance.getText() : null);
		setText((TextView) view.findViewById(R.id.step_duration), step.duration != null ? step.duration.getText() : null);
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text != null ? View.VISIBLE : View.GONE);
	}
}
