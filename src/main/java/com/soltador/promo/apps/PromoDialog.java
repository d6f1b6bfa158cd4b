/*
 * Builds a dialog that downloads a JSON list of apps, fills an AppItem list from it and shows the
 * apps in a ListView. Tapping a row opens that app's link with an ACTION_VIEW intent. The
 * constructor sets up the layout, the empty view and the click listener before it starts the
 * request. So the empty view shows until an adapter is set, and it gets the failure text if the
 * request fails or the reply cannot be parsed. The nested Loader downloads a row image on a new
 * thread and hands the bitmap back to the main looper.
 */
package com.soltador.promo.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.net.http.async.HttpClient;
import com.net.http.async.HttpResponseHandler;
import com.soltador.promo.PromoConfig;
import com.soltador.res.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the maker's other apps, loaded from PromoConfig.appListUrl; a tap opens the app's link.
 */
public class PromoDialog extends Dialog {

	/**
	 * Each badge maps to a drawable resource. NORMAL holds 0, which is not a valid resource id, so
	 * it has no drawable.
	 */
	public enum BadgeType {
		NORMAL(0), NEW(R.drawable.badge_new), HOT(R.drawable.badge_hot), FREE(R.drawable.badge_free);

		private final int resource;

		BadgeType(int resource) {
			this.resource = resource;
		}

		public int getResource() {
			return resource;
		}
	}

	/**
	 * Fetches a bitmap off the main thread and sets it while the view's tag is still that url
	 * (rows get recycled).
	 */
	public static class Loader {
		public void load(final String url, final ImageView view) {
			// Each call starts its own thread, so several images can load at once.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						final Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeStream(conn.getInputStream());
						} finally {
							// The finally block disconnects even when decoding throws.
							conn.disconnect();
						}
						// Views may be touched only on the main thread, so the bitmap is posted to
						// a handler on the main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// While the download ran, the row may have been recycled for
								// another app, so the bitmap is set only if the tag still equals
								// this url. The caller must set the view's tag to the url before
								// calling load, or the image never appears.
								if (url.equals(view.getTag()))
									view.setImageBitmap(bitmap);
							}
						});
					} catch (IOException e) {
						// Network errors are only printed, and the view keeps whatever image it
						// had.
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * One static Loader instance is shared by all callers; it keeps no state between loads.
	 */
	public static Loader imageLoader = new Loader();

	/**
	 * Filled by parse and then given to the adapter. The click listener uses a row's position as
	 * an index into this same list.
	 */
	private final ArrayList<AppItem> apps = new ArrayList<AppItem>();

	public PromoDialog(Context context) {
		super(context);
		setTitle(R.string.promo_title);
		setContentView(R.layout.promo_dialog);
		final ListView list = (ListView) findViewById(R.id.promo_list);
		final TextView empty = (TextView) findViewById(R.id.promo_empty);
		// While the list has no adapter or no rows, the TextView is shown in its place.
		list.setEmptyView(empty);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apps.get(position).link)));
			}
		});
		// The reply arrives in the handler callbacks below, and those callbacks touch the list and
		// empty views.
		new HttpClient().get(PromoConfig.appListUrl, new HttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					// A non-200 status that still reaches onSuccess is turned into a
					// JSONException, so it takes the same failure path as malformed JSON.
					if (statusCode != HttpURLConnection.HTTP_OK)
						throw new JSONException("HTTP " + statusCode);
					parse(new JSONObject(content));
					// The adapter is set only after every item has parsed. If a JSONException
					// occurs partway, the items parsed so far stay in apps but no adapter is set.
					list.setAdapter(new AppListAdapter(getContext(), apps));
				} catch (JSONException e) {
					empty.setText(R.string.promo_failed);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				empty.setText(R.string.promo_failed);
			}
		});
	}

	private void parse(JSONObject json) throws JSONException {
		// base_url is stored in a static AppItem field, shared by all instances. It is set before
		// any item's icon or thumbnail is set.
		AppItem.baseUrl = json.getString("base_url");
		JSONArray items = json.getJSONArray("apps");
		for (int i = 0; i < items.length(); i++) {
			JSONObject appJson = items.getJSONObject(i);
			// id, name and link are required, since getString throws JSONException when a key is
			// absent. description, icon, thumbnail and locale use optString and fall back to an
			// empty string.
			AppItem item = new AppItem(appJson.getString("id"));
			item.appName = appJson.getString("name");
			item.description = appJson.optString("description");
			item.setIcon(appJson.optString("icon"));
			item.setThumbnail(appJson.optString("thumbnail"));
			item.link = appJson.getString("link");
			item.locale = appJson.optString("locale");
			// A missing badge key gives NORMAL. Otherwise the name must match a constant exactly:
			// valueOf throws IllegalArgumentException, and the catch above handles only
			// JSONException.
			item.badgeType = BadgeType.valueOf(appJson.optString("badge", "NORMAL"));
			apps.add(item);
		}
	}
}
