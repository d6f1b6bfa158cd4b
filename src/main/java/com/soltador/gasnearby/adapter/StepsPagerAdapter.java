/*
 * Shows the step list as ViewPager pages. Each page inflates step_page and is filled by
 * StepsAdapter.bind, so a page shows the same text as the matching list row. The list is held by
 * reference, so the adapter reflects later changes only after notifyDataSetChanged.
 */
package com.soltador.gasnearby.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltador.gasnearby.R;
import com.soltador.gasnearby.places.model.RouteStep;

import java.util.ArrayList;

/** One page per direction step, with the same text as the step list. */
public class StepsPagerAdapter extends PagerAdapter {

	private final Context context;
	private final ArrayList<RouteStep> steps;

	public StepsPagerAdapter(Context context, ArrayList<RouteStep> steps) {
		this.context = context;
		this.steps = steps;
	}

	@Override
	public int getCount() {
		return steps.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = LayoutInflater.from(context).inflate(R.layout.step_page, container, false);
		StepsAdapter.bind(page, steps.get(position));
		container.addView(page);
		// The page view itself is the key object. That is why isViewFromObject compares by
		// identity and destroyItem casts the object back to a View.
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
