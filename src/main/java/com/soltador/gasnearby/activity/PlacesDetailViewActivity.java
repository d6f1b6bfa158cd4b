/*
 * Shows the details of the place held in GasApplication.selectedPlace. onCreate binds the views,
 * fills the header and a street-view thumbnail from that summary, requests a static map through a
 * Volley ImageLoader, and, depending on the place type, asks PlaceDetailsLoader or a PlaybackView
 * for full details. The listener callback that returns those details hands them to
 * showPlaceDetails, which builds the category, price tier, phone, website, rating, photo gallery,
 * opening hours, fuel prices and reviews. One second later it swaps the first menu item's progress
 * spinner for its normal icon. Map bitmaps are kept per orientation so configuration changes can
 * reuse them, and tapping a gallery thumbnail opens GalleryActivity with the collected full-size
 * URLs.
 */
package com.soltador.gasnearby.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.soltador.analytics.Analytics;
import com.soltador.app.common.model.Attachment;
import com.soltador.app.common.model.GasStation;
import com.soltador.app.common.model.Photo;
import com.soltador.app.common.model.Place;
import com.soltador.app.common.model.PlaceType;
import com.soltador.app.common.model.Review;
import com.soltador.app.common.model.Tag;
import com.soltador.gasnearby.AppConfig;
import com.soltador.gasnearby.GasApplication;
import com.soltador.gasnearby.R;
import com.soltador.gasnearby.places.PlaceDetailsLoader;
import com.soltador.gasnearby.places.PlaceListener;
import com.soltador.gasnearby.places.model.PlaceSummary;
import com.soltador.ui.PlaybackView;
import com.soltador.ui.model.MediaItem;
import com.soltador.ui.provider.PlaybackViewProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Search details page: shows the selected place with its address,
 * map, street view, photos, opening hours, prices and reviews.
 */
@SuppressLint("NewApi")
public class PlacesDetailViewActivity extends AppBaseActivity implements View.OnClickListener, PlaybackView.Listener, PlaceListener {

    /**
     * Prefix for log tags; a failed gallery image load logs its URL under this value with
     * "Gallery" appended.
     */
    String logTag2 = "SearchViewActivity";
    /**
     * Static map bitmaps stored per orientation by loadStaticMap, so onConfigurationChanged can
     * show the matching one without a new request; each stays null until a map has arrived in that
     * orientation.
     */
    private Bitmap landscapeMapBitmap;
    private Bitmap portraitMapBitmap;

    TextView titleView;
    TextView addressView;
    TextView typesView;
    TextView priceTierView;
    TextView phoneView;
    TextView webView;
    TextView distanceView;
    TextView durationView;
    ImageView mapView;
    RelativeLayout streetViewContainer;
    ImageView streetView;
    LinearLayout ratingContainer;
    LinearLayout galleryContainer;
    LinearLayout reviewContainer;
    ViewGroup adContainer;
    /**
     * Full details delivered by a listener callback; set by showPlaceDetails and read later by the
     * delayed menu update and by the website menu action.
     */
    Place placeDetail;
    /**
     * Summary of the selected place, taken from GasApplication in onCreate; it drives the header,
     * street view, static map and the choice of detail source.
     */
    GasStation searchData;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Created in showHeaderAndStreetView only when searchData is present, then refilled and read
     * by loadStaticMap to size the map to the screen width.
     */
    DisplayMetrics displayMetrics;
    /**
     * Options menu kept from onCreateOptionsMenu and null until then; the delayed menu update and
     * onError check for null before touching it.
     */
    Menu menu;
    /**
     * Full-size image URLs, added in the same order as their gallery thumbnails; cleared at the
     * start of each gallery build and passed whole to GalleryActivity.
     */
    ArrayList<String> galleryUrls;

    /**
     * Adds one price tile to the given row with equal weight, then colours it with the color
     * resource named after the fuel in lower case and fills the fuel name, the price prefixed with
     * a dollar sign, and the days text. getIdentifier returns 0 when no such color exists, which
     * leaves the tile with no background resource. Any exception, such as a null fuel, is printed,
     * and the tile stays in the row with only the fields set so far.
     */
    private void addPriceView(View priceView, LinearLayout container, Attachment price, int priceNumber) {
        try {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            // priceNumber is the 1-based price index, so the second item of each pair (2, 4) gets a
            // 10px left margin and sits apart from its neighbour.
            params.setMargins((priceNumber % 2 == 0) ? 10 : 0, 0, 0, 0);
            container.addView(priceView, params);
            priceView.setBackgroundResource(getResources().getIdentifier(price.fuel.name.toLowerCase(), "color", getPackageName()));
            String fuelName=price.fuel.name.toUpperCase();
            ((TextView)priceView.findViewById(R.id.gd_gas_type)).setText(fuelName);
            ((TextView)priceView.findViewById(R.id.gd_price_value)).setText("$" + price.price);
            ((TextView)priceView.findViewById(R.id.gd_price_days)).setText(price.days);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * Stores place in placeDetail and builds every detail section from it; a null place is stored
	 * but changes no views. Sections that add views (gallery, hours, prices, reviews) append to
	 * their containers without removing earlier children. Each section is guarded by its own null
	 * or size check, and the gallery and review sections have their own try blocks, so a failure
	 * there does not stop the sections that follow.
	 */
	private void showPlaceDetails(Place place) {
        try {
            this.placeDetail = place;
            if (placeDetail != null) {
                if (place.getCategory() != null && place.getCategory().length() > 0) {
                    typesView.setVisibility(View.VISIBLE);
                    typesView.setText(place.getCategory());
                } else {
                    typesView.setVisibility(View.GONE);
                }

                // Draws four price symbols: the first getPriceLevel ones dark, the rest grey. For
                // example, level 2 with symbol "$" gives "$$" dark followed by "$$" grey; a level
                // of 4 or more makes all four dark. A level of 0 or below leaves the view as it
                // was.
                if (place.getPriceLevel() > 0) {
                    StringBuilder priceLevelText = new StringBuilder();
                    StringBuilder priceLevelTextInactive = new StringBuilder();
                    for (int i = 0; i < 4; i++) {
                        if (i < place.getPriceLevel()) {
                            priceLevelText.append(place.getPriceSymbol());
                        } else {
                            priceLevelTextInactive.append(place.getPriceSymbol());
                        }
                    }
                    // Html.fromHtml turns the font tags into coloured spans, so both runs share
                    // one TextView.
                    String priceText = ("<font color=#212121>"+priceLevelText.toString()+"</font>");
                    priceText+=("<font color=#c5c5c5>"+priceLevelTextInactive.toString()+"</font>");
                    priceTierView.setText(Html.fromHtml(priceText));
                    priceTierView.setVisibility(View.VISIBLE);
                }

                // Falls back to the international number when the local one is null; the tel: link
                // can be tapped because findViews gave phoneView a LinkMovementMethod.
                String phone = place.getPhone();
                if (phone == null) {
                    phone = place.getInternationalPhoneNumber();
                }
                if (phone != null) {
                    String link = "<a href='tel:" + phone + "'>" + phone + "</a>";
                    phoneView.setVisibility(View.VISIBLE);
                    phoneView.setText(Html.fromHtml(link));
                } else {
                    phoneView.setVisibility(View.GONE);
                }

                if (place.getWebsite() != null) {
                    String link = "<a href='" + place.getWebsite() + "'>" + place.getWebsite() + "</a>";
                    webView.setVisibility(View.VISIBLE);
                    webView.setText(Html.fromHtml(link));
                } else {
                    webView.setVisibility(View.GONE);
                }

                if (place.getRating() > .0f) {
                    ratingContainer.setVisibility(View.VISIBLE);
                    // The bar shows a Google rating as it is and halves any other type's rating,
                    // so 8.4 from another source fills 4.2 stars. The text beside it always shows
                    // the raw value.
                    float rating = place.getType() == PlaceType.GOOGLE ? place.getRating() : place.getRating() / 2;
                    ((TextView) findViewById(R.id.pd_rating_text)).setText(String.valueOf(place.getRating()));
                    ((RatingBar) findViewById(R.id.pd_rating_bar)).setRating(rating);
                } else {
                    ratingContainer.setVisibility(View.GONE);
                }

                try {


                    // Builds one thumbnail per photo that has a photoReference; photos without one
                    // get neither a thumbnail nor a URL.
                    if (place.getPhotoList() != null && place.getPhotoList().size() > 0) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(20, 0, 0, 0);
                        galleryContainer = (LinearLayout) findViewById(R.id.galary_container);
                        if (galleryUrls == null) {
                            galleryUrls = new ArrayList<String>();
                        }
                        // Empties the URL list, so it only ever holds URLs from the place most
                        // recently shown.
                        galleryUrls.removeAll(galleryUrls);
                        for (int i = 0; i < place.getPhotoList().size(); i++) {
                            Photo photo = place.getPhotoList().get(i);
                            if (photo.photoReference != null) {
                                String imagePath;
                                // Google photos use the place photo endpoint with maxwidth 200 for
                                // the thumbnail and 1600 for the gallery. Other sources carry a
                                // URL template whose "WIDTHxHEIGHT" is replaced by "200x200" for
                                // the thumbnail and by the photo's own size, such as "640x480",
                                // for the gallery.
                                if (place.getType() == PlaceType.GOOGLE) {
                                    String baseUrl = AppConfig.mapsApiHost + "/maps/api/place/photo?key=" + AppConfig.getMapsApiKey() + "&photoreference=" + photo.photoReference + "&sensor=true&maxwidth=";
                                    imagePath = baseUrl + "200";
                                    galleryUrls.add(baseUrl + "1600");
                                } else {
                                    imagePath = photo.photoReference.replaceAll("WIDTHxHEIGHT", "200x200");
                                    galleryUrls.add(photo.photoReference.replaceAll("WIDTHxHEIGHT", photo.width + "x" + photo.height));
                                }

                                final ImageView thumb = new ImageView(PlacesDetailViewActivity.this);
                                thumb.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
                                thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                thumb.setOnClickListener(this);
                                // The first thumbnail keeps its fixed 200x200 params; each later
                                // one takes the shared wrap-content params with a 20px left
                                // margin, and its size then comes from the 200x200 bitmap set on
                                // load.
                                if (i != 0) {
                                    thumb.setLayoutParams(params);
                                }

                                galleryContainer.addView(thumb);
                                // Loads asynchronously; each completed load makes the scroller
                                // visible and center-crops the bitmap to 200x200 with
                                // extractThumbnail. A failed load only logs the URL, leaving an
                                // empty thumbnail in place.
                                GasApplication.imageLoader.loadImage(imagePath, new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        findViewById(R.id.galary_scroller).setVisibility(View.VISIBLE);
                                        Bitmap resized = ThumbnailUtils.extractThumbnail(loadedImage, 200, 200);
                                        thumb.setImageBitmap(resized);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                            com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                                        Log.i(logTag2 + "Gallery", imageUri);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                });
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Adds one row per tag with the day name and either "Closed" or the tag's value.
                // The row marked as today gets a light blue background, and a 1px grey separator
                // follows every row.
                if (place.getTagList() != null && place.getTagList().size() > 0) {
                    LinearLayout timingContainer = (LinearLayout) findViewById(R.id.pd_hours_container);
                    timingContainer.setVisibility(View.VISIBLE);
                    for (int i = 0; i < place.getTagList().size(); i++) {
                        Tag hours = place.getTagList().get(i);
                        View hoursView =getLayoutInflater().inflate(R.layout.hours_renderer, null);
                        ((TextView)hoursView.findViewById(R.id.hours_day)).setText(hours.dayName);
                        ((TextView)hoursView.findViewById(R.id.hours_timing)).setText((hours.closed ? "Closed" : hours.value));
                        if (hours.today) {
                            hoursView.setBackgroundColor(Color.parseColor("#ecf3fe"));
                        }
                        timingContainer.addView(hoursView);
                        
                    	View separator = new View(this);
                    	separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        separator.setBackgroundColor(Color.parseColor("#C5C5C5"));
                        timingContainer.addView(separator);
                    }
                }


                // Prices are shown only for GAS places. Indices 0 and 1 go to the first row and
                // all later ones to the second row, with numbers counted from 1. For example,
                // three prices put numbers 1 and 2 in row one, where 2 gets the left margin, and
                // number 3 alone in row two. Row two is shown only when there are more than two
                // prices.
                if (placeDetail.getType() == PlaceType.GAS && placeDetail.getAttachments() != null && placeDetail.getAttachments().size() > 0) {
                    LinearLayout container1 = (LinearLayout) findViewById(R.id.pd_price_container_1);
                    LinearLayout container2 = (LinearLayout) findViewById(R.id.pd_price_container_2);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    List<Attachment> prices = placeDetail.getAttachments();
                    for (int i = 0; i < prices.size(); i++) {
                        Attachment price = prices.get(i);
                        View priceView = inflater.inflate(R.layout.gas_details_price, null);
                        addPriceView(priceView, (i < 2) ? container1 : container2, price, i + 1);
                    }
                    container1.setVisibility(prices.size() != 0 ? View.VISIBLE : View.GONE);
                    container2.setVisibility(prices.size() > 2 ? View.VISIBLE : View.GONE);
                    if (container1.getVisibility() != View.VISIBLE && container2.getVisibility() != View.VISIBLE) {
                    }
                }
                try {
                    // A non-null list is rendered row by row and the container is made visible
                    // only when the list has entries. A null list hides the container.
                    if (place.getReviewList() != null) {
                        List<Review> reviews = place.getReviewList();
                        if (reviews.size() > 0) {
                            reviewContainer.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < reviews.size(); i++) {
                            Review review = reviews.get(i);
                            View reviewView = getLayoutInflater().inflate(R.layout.review_renderer, null);
                            if (review.authorName != null && review.authorName.length() > 0) {
                                ((TextView)reviewView.findViewById(R.id.r_user_name)).setText(review.authorName);
                            }
                            if (review.text != null && review.text.length() > 0) {
                                ((TextView)reviewView.findViewById(R.id.r_review_text)).setText(Html.fromHtml(review.text));
                            }
                            // NaN is checked first because every comparison with NaN is false; a
                            // missing or zero rating hides the bar instead of showing empty stars.
                            if (!Float.isNaN(review.publicRating) && review.publicRating > 0.0f) {
                                ((RatingBar)reviewView.findViewById(R.id.r_rating_bar)).setRating(review.publicRating);
                            } else {
                                reviewView.findViewById(R.id.r_rating_bar).setVisibility(View.GONE);
                            }
                            if (review.createdAtString != null && review.createdAtString.length() > 0) {
                                ((TextView)reviewView.findViewById(R.id.r_duration)).setText(review.createdAtString);
                            }
                            ImageView userImage = ((ImageView)reviewView.findViewById(R.id.r_user_image));
                            // Only FOURSQUARE reviews load the avatar URL, with the default image
                            // as placeholder. Other types with an avatar, and any review without
                            // one, get the default avatar.
                            if (review.authorAvatar != null && review.authorAvatar.length() > 0) {
                                if (place.getType() == PlaceType.FOURSQUARE) {
                                    Picasso.with(this).load(review.authorAvatar).placeholder(R.drawable.default_avatar).into(userImage);
                                } else {
                                    userImage.setImageResource(R.drawable.default_avatar);
                                }
                            } else {
                                Picasso.with(this).load(R.drawable.default_avatar).into(userImage);
                            }
                            reviewContainer.addView(reviewView);
                        }

                    } else {
                        reviewContainer.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs one second later on the looper of the calling thread. It restores the first
                // menu item from the spinner set by showMenuProgress to its icon and title, then
                // shows btn_g_plus only when the place has a non-empty link. If the menu has not
                // been created by then, nothing changes.
                new Handler().postDelayed(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        if (menu != null) {
                            menu.getItem(0).collapseActionView();
                            menu.getItem(0).setActionView(null);
                            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.g_plus));
                            menu.getItem(0).setTitle(R.string.action_gplus);
                            if (placeDetail.getLink() != null && placeDetail.getLink().length() > 0) {
                                menu.findItem(R.id.btn_g_plus).setVisible(true);
                            } else {
                                menu.findItem(R.id.btn_g_plus).setVisible(false);
                            }
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}


	/**
	 * Binds the views that exist in the layout at creation; the gallery and hours containers are
	 * looked up later by showPlaceDetails. Phone and website get LinkMovementMethod so their HTML
	 * links respond to taps.
	 */
	private void findViews() {
		titleView = (TextView) findViewById(R.id.pd_title);
		addressView = (TextView) findViewById(R.id.pd_address);
		typesView = (TextView) findViewById(R.id.pd_types);
		priceTierView = (TextView) findViewById(R.id.pd_price_tier);
		distanceView = (TextView) findViewById(R.id.pd_km);
		durationView = (TextView) findViewById(R.id.pd_min);
		phoneView = (TextView) findViewById(R.id.pd_phone);
		webView = (TextView) findViewById(R.id.pd_web);
		phoneView.setMovementMethod(LinkMovementMethod.getInstance());
		webView.setMovementMethod(LinkMovementMethod.getInstance());

		ratingContainer = (LinearLayout) findViewById(R.id.pd_rating_container);

		mapView = (ImageView) findViewById(R.id.pd_map);
		streetViewContainer = (RelativeLayout) findViewById(R.id.pd_street_view_container);
		streetView = (ImageView) findViewById(R.id.pd_steet_view);
		reviewContainer = (LinearLayout) findViewById(R.id.pd_review_container);
		adContainer = (ViewGroup) findViewById(R.id.adContainerPlaceDetail);
	}

	/**
	 * Fills the title, address, distance and duration from searchData, using empty text for null
	 * values, and requests a street-view thumbnail. The container is shown only after a loaded
	 * image passes the all-black check. Without searchData nothing is done and displayMetrics
	 * stays unset.
	 */
	private void showHeaderAndStreetView() {
		if (searchData != null) {
            displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			titleView.setText(searchData.getName());
			addressView.setText((searchData.getAddress() != null) ? searchData
					.getAddress() : "");
			distanceView
					.setText((searchData.getDistanceText() != null) ? searchData
							.getDistanceText() : "");
            durationView.setText((searchData.getDurationText() != null) ? searchData.getDurationText() : "");

			// Requests a width of the screen width minus 40px, capped at 640. For example, 1080px
			// gives 640 and 480px gives 440.
			String imagePath = AppConfig.streetViewHost + "/cbk?output=thumbnail&w="
					+ Math.min(640, displayMetrics.widthPixels - (40))
					+ "&ll="
					+ searchData.getLatitude()
					+ ","
					+ searchData.getLongitude()
					+ "&thumb=1&thumbfov=100";
			try {
				GasApplication.imageLoader.loadImage(imagePath, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						int width = loadedImage.getWidth();
						int height = loadedImage.getHeight();
						// An all-black thumbnail means no street view exists at this location
						boolean noImage = true;
						// Samples every 70th column from the top down and stops at the first pixel
						// that is not pure black. noImage stays true only when every sampled pixel
						// is black, or when the bitmap has zero width.
						for (int x = 0; x < width; x = x + 70) {
                            try {
                                for (int y = 0; y < height; y++) {
                                    if (loadedImage.getPixel(x, y) == Color.BLACK) {
                                        noImage = true;
                                    } else {
                                        noImage = false;
                                        break;
                                    }
                                }
                                if (!noImage) {
                                    break;
                                }
                            }  catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
						}
						// An image judged empty leaves the container as it was.
						if (!noImage) {
							streetView.setImageBitmap(loadedImage);
							streetViewContainer.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							com.nostra13.universalimageloader.core.assist.FailReason failReason) {
						streetViewContainer.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						streetViewContainer.setVisibility(View.GONE);
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Puts a progress layout in the first menu item's action view; menu must already be set, which
	 * onCreateOptionsMenu does just before calling this.
	 */
	@SuppressLint("NewApi")
	private void showMenuProgress(){
		MenuItem menuItem = menu.getItem(0);
        menuItem.setActionView(R.layout.action_progress);
        menuItem.expandActionView();
	}

	/**
	 * Requests a roadmap JPEG centred by a single marker on searchData's coordinates. It reads
	 * displayMetrics prepared by showHeaderAndStreetView and searchData directly; any exception
	 * from either is printed and leaves the map and progress bar as they were.
	 */
	private void loadStaticMap() {
        try {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float dp = 42f;
            float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
            // mapWidth is half of the screen width minus 42dp. For example, 1080px wide at density
            // 3 gives (1080 - 126) / 2 = 477, requested as 477x200 with scale=2.
            int mapWidth = (displayMetrics.widthPixels - (int) fpixels) / 2;
            String staticMapUrl = AppConfig.mapsHost + "/maps/api/staticmap?"
                    + "maptype=roadmap&format=jpg&sensor=true" + "&size=" + mapWidth + "x200" + "&zoom=" + 14 + "&scale=" + 2
                    + "&markers=" + searchData.getLatitude() + "," + searchData.getLongitude();
            // Goes through the Volley ImageLoader created in onCreate, with its BitmapCache.
            imageLoader.get(staticMapUrl, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    mapView.setVisibility(View.GONE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader calls onResponse from get() right away with isImmediate
                    // true; only a later call applies a bitmap.
                    if (!isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        mapView.setVisibility(View.VISIBLE);
                        mapView.setImageBitmap(bitmap);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        // Stores the bitmap under the orientation current when it arrived, which
                        // is the slot onConfigurationChanged checks.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            portraitMapBitmap = bitmap;
                        } else {
                            landscapeMapBitmap = bitmap;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
	}	

	@Override
	public void onServiceUnavailable() {
	}

	@Override
	public void onError(int statusCode, String content, String type) {
        // Clears the progress spinner from the first menu item when a load reports an error. A
        // failure can come before the menu has been created; then nothing is changed.
        if (menu != null) {
            menu.getItem(0).collapseActionView();
            menu.getItem(0).setActionView(null);
        }
	}

	/**
	 * Both detail callbacks render the same way; which one fires depends on whether
	 * PlaceDetailsLoader or the PlaybackView delivered the place.
	 */
	@Override
	public void onPlaceLoaded(Place place) {
		showPlaceDetails(place);
	}

	@Override
	public void onError(String error) {
	}

	@Override
	public void onRoutesFound(ArrayList<PlaceSummary> routes) {
	}

	@Override
	public void onItemsLoaded(List<MediaItem> items, boolean hasMore) {
	}

	@Override
	public void onDetailsLoaded(Place place) {
		showPlaceDetails(place);
	}

	/**
	 * Hides the ad container as soon as the purchase state changes, after the base class has
	 * handled it.
	 */
	@Override
	protected void onPurchaseStateChanged() {
		super.onPurchaseStateChanged();
		findViewById(R.id.adContainerPlaceDetail)
				.setVisibility(View.GONE);
	}

	/**
	 * Only gallery thumbnails register this activity as click listener. The tapped thumbnail's
	 * child index is sent as the starting image, with galleryUrls as the full list.
	 */
	@Override
	public void onClick(View v) {
		Intent gallery = new Intent(PlacesDetailViewActivity.this, GalleryActivity.class);
		gallery.putExtra("com.soltador.gasnearby.SELECTED_IMAGE_INDEX", galleryContainer.indexOfChild(v));
		gallery.putExtra("com.soltador.gasnearby.GALLERY_IMAGES", galleryUrls);
		startActivity(gallery);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showAd(true, adContainer);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (portraitMapBitmap != null) {
                mapView.setImageBitmap(portraitMapBitmap);
            } else {
                loadStaticMap();
            }
        } else {
            if (landscapeMapBitmap != null) {
                mapView.setImageBitmap(landscapeMapBitmap);
            } else {
                loadStaticMap();
            }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.places_detail_view);
        try {
            GasApplication.setAppContext(this);
            findViews();
            searchData = GasApplication.selectedPlace;

            // The queue belongs to this activity and is stopped in onDestroy.
            requestQueue = Volley.newRequestQueue(this);
            imageLoader = new ImageLoader(requestQueue,
                    new com.soltador.common.cache.BitmapCache(
                            com.soltador.common.cache.BitmapCache.getDefaultCacheSize()));

            showHeaderAndStreetView();

            ImageView logo = (ImageView) findViewById(R.id.pd_img_powered_by_logo);

            // GOOGLE places are fetched through PlaceDetailsLoader and show the Google logo; GAS
            // places are loaded through the shared PlaybackView and hide the logo. Other types
            // request no details, so showPlaceDetails is never called for them.
            if(searchData!=null){
                if(searchData.getType()==PlaceType.GOOGLE){
                    PlaceDetailsLoader detailsLoader = PlaceDetailsLoader.getInstance();
                    detailsLoader.setResultHandler(this);
                    detailsLoader.loadDetails(searchData.getPlaceId());
                    logo.setImageDrawable(getResources().getDrawable(R.drawable.powered_by_google));
                }else if(searchData.getType()==PlaceType.GAS){
                    PlaybackView playback = PlaybackViewProvider.getInstance();
                    playback.loadStation(searchData.getPlaceId());
                    playback.setListener(this);
                    logo.setVisibility(View.GONE);
                }
            }

            trackEvent("SearchDetail");
            Analytics.trackScreen("SearchDetail");
        } catch (Exception e) {
            e.printStackTrace();
        }
		// Runs outside the try block, so the map request and the ad are attempted even when setup
		// above threw.
		loadStaticMap();
		showAd(false, adContainer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail, menu);
		this.menu = menu;
		showMenuProgress();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_FIRST_USER);
                finish();
                break;
            case R.id.btn_g_plus:
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(placeDetail.getLink()));
                startActivity(intent);
            break;

            default:
            return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {
        super.onResume();
		GasApplication.setAppContext(this);
		if (AppConfig.isTestMode || AppConfig.promoEnabled) {
			hideView(adContainer);
		} else {
			showAd(true, adContainer);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static map's request queue belongs to this screen: its threads stop with it.
		if (requestQueue != null)
			requestQueue.stop();
	}
}
