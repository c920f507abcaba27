/*
 * Shows the detail screen for one rom. It reads the rom's fields from the launching intent's
 * string extras, fills the views, and then refreshes them from three XML web responses parsed with
 * Jsoup: rom details, recommended roms and the emulator for the rom's system. The fields from the
 * extras are shared by onCreate, the network callbacks and the click listeners, so a later
 * response changes what a listener reads when it is tapped. The system, genre and letter buttons
 * set static flags on Roms, Search and Main and then finish. Favorites are toggled in a local
 * FavoritesDatabase keyed by the rom id, and a successful vote updates the shown score and count
 * locally.
 */
package com.dalvimex.app.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalvimex.app.App;
import com.dalvimex.app.R;
import com.dalvimex.app.Screen;
import com.dalvimex.app.Utils;
import com.dalvimex.app.fragments.Roms;
import com.dalvimex.app.model.Emulator;
import com.dalvimex.app.model.Rom;
import com.dalvimex.offline.FavoritesDatabase;
import com.dalvimex.utils.Constants;
import com.dalvimex.utils.ResponseHandler;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.imageloader.ImageLoader;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Activity whose rom fields start from the intent extras and are overwritten by fetchNewData.
 * Listeners created in onCreate read these fields when tapped, not when created, so they see the
 * newest values.
 */
public class ViewRom extends SherlockActivity {

	ImageView img1, img2, ivStar;
	Gallery gallery;
	private AdView adView;
	TextView tvVotes, tvName, tvGenre, tvSystem, tvEmulator;
	ScrollView scrollView;
	Button btnLetter, btnSystem, btnGenre, btnMoreInfo, btnMoreImages,
			btnFavorite;
	RatingBar rbRating;
	/**
	 * Filled only by getSimilar's response. It is only ever appended to, and the similar-rom row
	 * is rebuilt from the whole list each time.
	 */
	ArrayList<Rom> similarList = new ArrayList<Rom>();
	/**
	 * One loader is shared by both screenshots and by every similar-rom thumbnail.
	 */
	ImageLoader imageLoader = new ImageLoader();
	private boolean nintendo;
	/**
	 * score is the sum of all ratings and votes is their count, so rating is their quotient; for
	 * example score 14 and votes 4 give a rating of 3.5.
	 */
	float score = 0, votes = 0, rating = 0;
	ActionBar mActionBar;
	String romurl;
	FavoritesDatabase database;
	String title;

	long total = 0;
	int id = 0;
	String name = null;
	String filename = null;
	String filesize = null;
	String system = null;
	String system_name = null;
	String downloads = null;
	String genre = null;
	String genre_name = null;
	String screenshot1 = null;
	String screenshot2 = null;
	String region = null;

	private InterstitialAd interstitial;
	
	public static int ads = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		getSupportActionBar().setTitle(Utils.getTitle(this));

		database = new FavoritesDatabase(ViewRom.this);

		// Every extra is read with getString, so callers must put these values as strings; the
		// similar-rom click in getSimilar does this with the same keys. Integer.parseInt throws if
		// "id" is missing or not a whole number.
		id = Integer.parseInt(getIntent().getExtras().getString("id"));
		name = getIntent().getExtras().getString("name");
		filename = getIntent().getExtras().getString("filename");
		filesize = getIntent().getExtras().getString("filesize");
		system = getIntent().getExtras().getString("system");
		system_name = getIntent().getExtras().getString("system_name");
		// Float.parseFloat throws on null or non-numeric text, so "score" and "votes" must be
		// present and numeric.
		score = Float.parseFloat(getIntent().getExtras().getString("score"));
		votes = Float.parseFloat(getIntent().getExtras().getString("votes"));
		downloads = getIntent().getExtras().getString("downloads");
		genre = getIntent().getExtras().getString("genre");
		genre_name = getIntent().getExtras().getString("genre_name");
		screenshot1 = getIntent().getExtras().getString("screenshot1");
		screenshot2 = getIntent().getExtras().getString("screenshot2");
		region = getIntent().getExtras().getString("region");

		// The layout must be inflated before any of the findViewById calls below, or they return
		// null.
		setContentView(R.layout.viewrom);

		// Interestitial Ads
		Constants.VISIT_DETAILS++;

		// VISIT_DETAILS is a static counter, so it keeps counting across openings of this screen;
		// the third, sixth, ninth and later multiples of three may load an interstitial.
		if (Constants.VISIT_DETAILS % 3 == 0) {
			Log.i("DREG", "Load Interestitial ads");
			
			// The ad loads only when Utils.isAds allows it for the key_interestitial setting.
			if(Utils.isAds(this, "key_interestitial", false)){
				loadInterestitialAd();
			}
		}

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		gallery = new Gallery(ViewRom.this);

		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		tvName = (TextView) findViewById(R.id.tvName);
		btnGenre = (Button) findViewById(R.id.btnGenre);
		tvVotes = (TextView) findViewById(R.id.tvVotes);
		tvGenre = (TextView) findViewById(R.id.tvGenre);
		btnLetter = (Button) findViewById(R.id.btnLetter);
		btnSystem = (Button) findViewById(R.id.btnSystem);
		tvEmulator = (TextView) findViewById(R.id.tvEmulator);
		rbRating = (RatingBar) findViewById(R.id.rbRating);
		tvSystem = (TextView) findViewById(R.id.tvSystem);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		adView = (AdView) findViewById(R.id.adView);

		if (Utils.isAds(this, "key_rectangle", true)) {
			Utils.showAd(adView, this);
		}

		ivStar = (ImageView) findViewById(R.id.ivStar);
		btnFavorite = (Button) findViewById(R.id.btnFavorite);

		// The star image and the button text start from whether the database holds a favorite with
		// this id.
		if (database.getFavoriteById(id) == null) {
			ivStar.setImageResource(R.drawable.star_empty);
			btnFavorite.setText(R.string.add_to_favorites);
		} else {
			ivStar.setImageResource(R.drawable.star);
			btnFavorite.setText(R.string.remove_from_favorites);
		}

		btnFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's current text is the toggle state, so it must match the string
				// resource exactly. If it matches neither string, a tap does nothing.
				if (btnFavorite.getText().toString()
						.equals(getString(R.string.add_to_favorites))) {

					// The id, votes and score are stored as strings, along with the current time
					// in milliseconds.
					database.addFavorite("" + id, name, filename, filesize,
							system, system_name, "" + votes, "" + score,
							downloads, genre, genre_name, screenshot1,
							screenshot2, region, new Date().getTime());

					btnFavorite.setText(R.string.remove_from_favorites);
					ivStar.setImageResource(R.drawable.star);

				} else {
					if (btnFavorite.getText().toString()
							.equals(getString(R.string.remove_from_favorites))) {

						database.deleteFavorite(id);

						btnFavorite.setText(R.string.add_to_favorites);
						ivStar.setImageResource(R.drawable.star_empty);
					}
				}
			}
		});

		// Float division does not throw when votes is 0; in that case the vote row is hidden a few
		// lines below.
		rating = score / votes;
		rbRating.setRating(Utils.getRightRating(rating));

		// This only starts the request; the emulator row is updated later, when the response
		// arrives.
		getEmulatorIsAvailable();

		// Exactly one vote uses the singular label. String.valueOf(1.0f) gives "1.0", and removing
		// ".0" leaves "1"; in the same way 12.0 becomes "12".
		if (votes == 1) {
			tvVotes.setText(" (" + Utils.getRating(rating) + "/5, "
					+ Utils.formatDownloads(String.valueOf(votes).replace(".0", "")) + " "
					+ getString(R.string.vote) + ")");
		} else {
			tvVotes.setText(" (" + Utils.getRating(rating) + "/5, "
					+ Utils.formatDownloads(String.valueOf(votes).replace(".0", "")) + " "
					+ getString(R.string.votes) + ")");
		}

		if (votes == 0) {
			LinearLayout voteLayout = (LinearLayout) findViewById(R.id.voteLayout);
			voteLayout.setVisibility(View.GONE);
		}

		tvName.setText(name);

		tvSystem.setText(Html.fromHtml("<b>" + getString(R.string.system)
				+ " </b>"));
		btnSystem.setText(Html.fromHtml(system_name));

		// Takes the first character of the name, so an empty name throws here.
		String letter = name.substring(0, 1);

		// The label is set to "#" on each mismatch, and the loop stops on the first
		// case-insensitive match. The button therefore ends up showing either the name's own first
		// character, in its original case, or "#".
		for (String let : getResources().getStringArray(R.array.letters)) {
			if (let.toLowerCase().equals(letter.toLowerCase())) {
				btnLetter.setText(String.valueOf(letter));
				break;
			} else {
				btnLetter.setText("#");
			}
		}

		// A genre_name of "0" hides both genre views. Any other value is turned into an index into
		// gen_title by Utils.getGenreIndexByString.
		if (genre_name.equals("0")) {
			btnGenre.setVisibility(View.GONE);
			tvGenre.setVisibility(View.GONE);
		} else {
			tvGenre.setText(Html.fromHtml("<b>" + getString(R.string.genre)
					+ " </b>"));
			btnGenre.setText(Html.fromHtml(getResources().getStringArray(
					R.array.gen_title)[Utils
					.getGenreIndexByString(
							genre_name,
							ViewRom.this)]));
		}

		btnMoreInfo = (Button) findViewById(R.id.btnMoreInfo);
		btnMoreImages = (Button) findViewById(R.id.btnMoreImages);

		// This binds the screenshots passed in the extras. fetchNewData calls it again after the
		// response replaces screenshot1 and screenshot2.
		loadImages();

		btnSystem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The navigation buttons leave static flags that the Roms fragment reads, switch
				// Main to the games screen, and finish so that screen shows with the chosen
				// filter. The system button sets changesystem and loadgenre, and the genre button
				// also sets changegenre and genreposition.
				Search.getfromviewrom = true;
				Roms.changesystem = true;
				Roms.loadgenre = true;
				Roms.systemposition = Utils.getSystemIndexByString(
						system_name, getResources().getStringArray(
								R.array.sys_title));
				Main.setScreen(Screen.GAMES);
				finish();
			}

		});

		btnGenre.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Search.getfromviewrom = true;
				Roms.changesystem = true;
				Roms.loadgenre = true;
				Roms.changegenre = true;
				Roms.systemposition = Utils.getSystemIndexByString(
						system_name, getResources().getStringArray(
								R.array.sys_title));
				Roms.genreposition = Utils.getGenreIndexByString(
						genre_name, ViewRom.this);
				Main.setScreen(Screen.GAMES);
				finish();
			}

		});

		btnLetter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Search.getfromviewrom = true;
				Roms.changesystem = true;
				// Filtering by letter clears loadgenre, unlike the system and genre buttons, and
				// also sets changeletter and letterposition.
				Roms.loadgenre = false;
				Roms.changeletter = true;
				Roms.systemposition = Utils.getSystemIndexByString(
						system_name, getResources().getStringArray(
								R.array.sys_title));
				// The index comes from the button's text, which is either the name's first
				// character or "#".
				Roms.letterposition = Utils.getLetterIndexByString(
						btnLetter.getText().toString().substring(0, 1),
						getResources().getStringArray(R.array.letters));
				Main.setScreen(Screen.GAMES);
				finish();
			}
		});

		LinearLayout layout = (LinearLayout) findViewById(R.id.emuLayout);

		// The row is hidden here; the emulator response arrives later and can make it visible
		// again.
		layout.setVisibility(View.GONE);

		btnMoreInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String url;

				// nintendo is set only by fetchNewData. Until that response arrives it stays
				// false, so an early tap uses the "cool" query. The name is URL-encoded, so a
				// "&" or "#" in it stays part of the query.
				if (nintendo) {
					url = "http://google.com/search?q=" + Uri.encode(name) + "+"
							+ getSystemShortName(system_name)
							+ "+rom+paradise";
				} else {
					url = "http://google.com/search?q=" + Uri.encode(name) + "+"
							+ getSystemShortName(system_name) + "+rom+cool";
				}

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		btnMoreImages.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The encoded name plus the system's short name make up the query, and tbm=isch
				// asks for image results.
				i.setData(Uri.parse("http://google.com/search?q=" + Uri.encode(name) + "+"
						+ getSystemShortName(system_name) + "&site=imghp&tbm=isch"));
				startActivity(i);
			}
		});

		// This first call depends on connectivity. fixDetails below schedules a second call
		// without checking.
		if (Utils.hasInternet(ViewRom.this)) {
			fetchNewData();
		}

		fixDetails();

		((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
	}

	private void fixDetails() {
		// A Handler created here posts to the main thread's looper. After 1000 ms its runnable
		// requests the similar roms and fetches the rom details again, both on the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				getSimilar(String.valueOf(id));
				fetchNewData();
			}
		}, 1000);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// After the back navigation, calls Main.setScreen again with the screen Main already
		// records, but only for FAVORITES or GAMES; any other screen is left untouched.
		if (Main.screen == Screen.FAVORITES) {
			Main.setScreen(Screen.FAVORITES);
		}

		if (Main.screen == Screen.GAMES) {
			Main.setScreen(Screen.GAMES);
		}
	}

	/**
	 * Fetch latest data from API
	 */
	private void fetchNewData() {

		// A new client is created for each request. The rom id is appended as the id parameter.
		AsyncHttpClient client = new AsyncHttpClient();

		client.get(Constants.getServerUrl("https://api.romdb.example/roms/rom.php?key=YOUR_API_KEY"
				+ "&format=xml&id=" + id), new ResponseHandler() {

			@Override
			public void onSuccess(String response) {

				// A null response shows the connection warning dialog and leaves the screen as it
				// is.
				if (response == null) {
					Utils.showInternetWarningDialog(ViewRom.this);
				} else {

					Document doc = Jsoup.parse(response);

					// Jsoup parses the XML with its HTML parser, and getElementsByTag matches
					// these element names.
					Elements roms = doc.getElementsByTag("rom");

					// Only the first rom of the response is used
					Iterator<Element> iterator = roms.iterator();

					if (iterator.hasNext()) {

						Element rom = iterator.next();

						// These assignments replace the values from the extras, so listeners and
						// later rebinds use the server's data. Empty votes or score text would
						// make parseFloat throw.
						nintendo = Utils.parseBoolean(rom.getElementsByTag(
								"nintendo").text());
						votes = Float.parseFloat(rom.getElementsByTag("votes")
								.text());
						score = Float.parseFloat(rom.getElementsByTag("score")
								.text());
						rating = score / votes;
						screenshot1 = rom.getElementsByTag("screenshot1")
								.text();
						screenshot2 = rom.getElementsByTag("screenshot2")
								.text();
						genre = rom.getElementsByTag("genre").text();
						genre_name = rom.getElementsByTag("genre_name").text();

						// Rebinds both image views with the refreshed screenshot URLs.
						loadImages();

						if (votes == 1) {
							tvVotes.setText(" ("
									+ Utils.getRating(rating)
									+ "/5, "
									+ Utils.formatDownloads(String.valueOf(votes)
											.replace(".0", "")) + " "
									+ getString(R.string.vote) + ")");
						} else {
							tvVotes.setText(" ("
									+ Utils.getRating(rating)
									+ "/5, "
									+ Utils.formatDownloads(String.valueOf(votes)
											.replace(".0", "")) + " "
									+ getString(R.string.votes) + ")");
						}

						rbRating.setRating(Utils.getRightRating(rating));

						LinearLayout voteLayout = (LinearLayout) findViewById(R.id.voteLayout);

						// Unlike onCreate, this branch can also show the vote row again once votes
						// is no longer 0.
						if (votes == 0) {
							voteLayout.setVisibility(View.GONE);
						} else {
							voteLayout.setVisibility(View.VISIBLE);
						}

					}
				}
			}
		});
	}

	private void loadImages() {

		// Spaces become %20 so the loader gets a usable URL. screenshot1 and screenshot2 must not
		// be null here, because replace is called on them.
		imageLoader.bind(img1, screenshot1.replace(" ", "%20"),
				new ImageLoader.Callback() {

					@Override
					public void onImageError(ImageView view, String url,
							Throwable error) {
						view.setImageResource(R.drawable.notavailable);
					}

					@Override
					public void onImageLoaded(ImageView view, String url) {

						// The bound box is half the display width in portrait and a third of it in
						// landscape, minus a thirtieth. For example, a 720 px portrait display
						// gives 360, and 360 - 360/30 = 348 px; tablets use a fixed 400 px
						// instead.
						int width = Utils
								.getDisplay(
										getApplicationContext())
								.getWidth() / 2;

						if (Utils.isLandScape(getApplicationContext())) {
							width = Utils.getDisplay(
									getApplicationContext())
									.getWidth() / 3;
						}

						if (Utils.isTablet(getApplicationContext())) {
							scaleImage(view,
									400);
						} else {
							scaleImage(view,
									width - width / 30);
						}

						// A URL containing "notavailable" gets the placeholder and no click
						// listener. Any other URL makes the image tappable, opening ScreenShots at
						// position 0 with both screenshot URLs.
						if (url.contains("notavailable")) {
							view.setImageResource(R.drawable.notavailable);
						} else {
							view.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra("position", 0);
									intent.setClass(ViewRom.this,
											ScreenShots.class);
									intent.putExtra("screenshot1",
											screenshot1.replace(" ", "%20"));
									intent.putExtra("screenshot2",
											screenshot2.replace(" ", "%20"));
									startActivity(intent);
								}
							});
						}
					}
				});

		// Same handling as img1, except a tap opens ScreenShots at position 1.
		imageLoader.bind(img2, screenshot2.replace(" ", "%20"),
				new ImageLoader.Callback() {

					@Override
					public void onImageError(ImageView view, String url,
							Throwable error) {
						view.setImageResource(R.drawable.notavailable);
					}

					@Override
					public void onImageLoaded(ImageView view, String url) {
						int width = Utils
								.getDisplay(
										getApplicationContext())
								.getWidth() / 2;

						if (Utils.isLandScape(getApplicationContext())) {
							width = Utils.getDisplay(
									getApplicationContext())
									.getWidth() / 3;
						}

						if (Utils.isTablet(getApplicationContext())) {
							scaleImage(view,
									400);
						} else {
							scaleImage(view,
									width - width / 30);
						}

						if (url.contains("notavailable")) {
							view.setImageResource(R.drawable.notavailable);
						} else {
							view.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.putExtra("position", 1);
									intent.setClass(ViewRom.this,
											ScreenShots.class);
									intent.putExtra("screenshot1",
											screenshot1.replace(" ", "%20"));
									intent.putExtra("screenshot2",
											screenshot2.replace(" ", "%20"));
									startActivity(intent);
								}
							});
						}
					}
				});
	}

	/**
	 * Same scaling as scaleImage: the bitmap is fitted inside a square of boundBoxInPx by the
	 * smaller of the two scale factors. The view must hold a BitmapDrawable, or the cast throws.
	 */
	private void scaleImageSimilar(ImageView view, int boundBoxInPx) {

		Drawable drawing = view.getDrawable();

		Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float xScale = (float) boundBoxInPx / width;
		float yScale = (float) boundBoxInPx / height;

		float scale = (xScale <= yScale) ? xScale : yScale;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);

		BitmapDrawable result = new BitmapDrawable(scaledBitmap);

		width = scaledBitmap.getWidth();
		height = scaledBitmap.getHeight();

		view.setImageDrawable(result);
		// The params are replaced with a LinearLayout type first, so the cast below succeeds
		// whatever type the view had before.
		view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		parms.width = width;
		parms.height = height;
		view.setLayoutParams(parms);

	}

	/**
	 * Fits the view's bitmap inside a square of boundBoxInPx. For example, an 800x600 bitmap with
	 * a box of 400 gives xScale 0.5 and yScale about 0.667; the smaller, 0.5, makes it 400x300,
	 * and the view is then sized to exactly those pixels.
	 */
	private void scaleImage(ImageView view, int boundBoxInPx) {
		// Get the ImageView and its bitmap
		Drawable drawing = view.getDrawable();

		// Throws a ClassCastException if the view's drawable is not a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

		// Get current dimensions
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Determine how much to scale: the dimension requiring less scaling is
		// closer to the its side. This way the image always stays inside your
		// bounding box AND either x/y axis touches it.
		float xScale = (float) boundBoxInPx / width;
		float yScale = (float) boundBoxInPx / height;
		float scale = (xScale <= yScale) ? xScale : yScale;

		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// Create a new bitmap and convert it to a format understood by the
		// ImageView
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);

		BitmapDrawable result = new BitmapDrawable(scaledBitmap);

		width = scaledBitmap.getWidth(); // re-use
		height = scaledBitmap.getHeight(); // re-use

		// Apply the scaled bitmap
		view.setImageDrawable(result);
		// Now change ImageView's dimensions to match the scaled image

		view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) view
				.getLayoutParams();

		parms.width = width;
		parms.height = height;

		view.setLayoutParams(parms);
	}

	/**
	 * Rounds dp times the screen density; for example, 10 dp at density 1.5 gives 15 px.
	 */
	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports an app activation to the Facebook SDK on every resume, using the app id from the
		// resources.
		AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Landscape keeps the screenshots' aspect ratio with FIT_CENTER, while portrait stretches
		// them to the view with FIT_XY.
		if (Utils.isLandScape(getApplicationContext())) {
			img1.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img2.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			img1.setScaleType(ImageView.ScaleType.FIT_XY);
			img2.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
	}

	/**
	 * Gets similar games from the API
	 */
	private void getSimilar(String id) {
		// The response's roms are appended to similarList, and the row is then rebuilt from the
		// whole list.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(Constants.getServerUrl("https://api.romdb.example/roms/recommended.php?key=YOUR_API_KEY"
				+ "&format=xml&id="
				+ id), new ResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (response == null) {
					Utils.showInternetWarningDialog(ViewRom.this);
				} else {
					Document doc = Jsoup.parse(response);

					Elements romslist = doc.getElementsByTag("rom");

					for (Element rom : romslist) {
						// These locals shadow the activity's fields of the same names, so the
						// current rom's fields are not changed.
						String id = rom.getElementsByTag("id").text();
						String name = rom.getElementsByTag("name").text();
						String filename = rom.getElementsByTag("filename")
								.text();
						String filesize = rom.getElementsByTag("filesize")
								.text();
						String system = rom.getElementsByTag("system").text();
						String system_name = rom.getElementsByTag(
								"system_name").text();
						String votes = rom.getElementsByTag("votes").text();
						String score = rom.getElementsByTag("score").text();
						String downloads = rom.getElementsByTag("downloads")
								.text();
						String genre = rom.getElementsByTag("genre").text();
						String genre_name = rom.getElementsByTag("genre_name")
								.text();
						String screenshot1 = rom.getElementsByTag("screenshot1")
								.text();
						String screenshot2 = rom.getElementsByTag("screenshot2")
								.text();
						String region = rom.getElementsByTag("region")
								.text();

						similarList.add(new Rom(id, name, filename, filesize,
								system, system_name, votes, score, downloads,
								genre, genre_name, screenshot1, screenshot2,
								region));
					}

					LinearLayout layout = (LinearLayout) findViewById(R.id.similarLayout);

					// Clears the row before adding one view per rom in similarList.
					layout.removeAllViews();

					for (final Rom rom : similarList) {

						// Each similar rom is a vertical LinearLayout: a thumbnail above its name,
						// in 10 sp text fixed at four lines.
						LinearLayout similarrom = new LinearLayout(ViewRom.this);

						TextView tvName = new TextView(ViewRom.this);
						ImageView ivScreen = new ImageView(ViewRom.this);

						tvName.setText(rom.name);
						tvName.setTextSize(10);
						tvName.setLines(4);
						tvName.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

						imageLoader.bind(ivScreen, rom.screenshot1.replace(" ",
								"%20"), new ImageLoader.Callback() {

							@Override
							public void onImageError(ImageView view,
									String url, Throwable error) {
								view.setImageResource(R.drawable.notavailable);
							}

							@Override
							public void onImageLoaded(ImageView view,
									String url) {

							}
						});

						ivScreen.setAdjustViewBounds(true);

						// The size is chosen in order: tablet or phone first, then a 1080p screen
						// overrides it, then landscape overrides everything. For example, a tablet
						// in landscape gets 280x270.
						if (Utils.isTablet(ViewRom.this)) {
							Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
									260, 250);
							ivScreen.setLayoutParams(layoutParams);
						} else {
							Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
									160, 150);
							ivScreen.setLayoutParams(layoutParams);
						}

						if (Utils.is1080p(ViewRom.this)) {
							Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
									260, 250);
							ivScreen.setLayoutParams(layoutParams);
						}

						if (Utils.isLandScape(getApplicationContext())) {
							Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
									280, 270);
							ivScreen.setLayoutParams(layoutParams);
						}

						similarrom.setOrientation(LinearLayout.VERTICAL);

						similarrom.addView(ivScreen);
						similarrom.addView(tvName);

						similarrom
								.setOnClickListener(new android.view.View.OnClickListener() {

									@Override
									public void onClick(View v) {

										// Opens another ViewRom with the same extra keys onCreate
										// reads, then finishes this one so the new screen replaces
										// it on the back stack.
										Intent intent = new Intent();

										intent.setClass(ViewRom.this,
												ViewRom.class);
										intent.putExtra("id", rom.id);
										intent.putExtra("name", rom.name);
										intent.putExtra("filename",
												rom.filename);
										intent.putExtra("filesize",
												rom.filesize);
										intent.putExtra("system", rom.system);
										intent.putExtra("system_name",
												rom.system_name);
										intent.putExtra("votes",
												rom.votes);
										intent.putExtra("score",
												rom.score);
										intent.putExtra("downloads",
												rom.downloads);
										intent.putExtra("genre", rom.genre);
										intent.putExtra("genre_name",
												rom.genre_name);
										intent.putExtra("screenshot1",
												rom.screenshot1);
										intent.putExtra("screenshot2",
												rom.screenshot2);
										intent.putExtra("region", rom.region);

										startActivity(intent);
										finish();
									}
								});

						similarrom.setPadding(10, 25, 10, 25);

						layout.addView(similarrom);
					}

				}
			}
		});
	}

	/**
	 * Get the short name from the system name
	 */
	public String getSystemShortName(String system) {

		String[] sys_name = null;
		String[] sys_title = null;

		// Returned when no title matches.
		String systemShortName = "System not found";

		sys_name = getResources().getStringArray(R.array.sys_name);
		sys_title = getResources().getStringArray(R.array.sys_title);

		// sys_name and sys_title are parallel arrays, so index j maps a title to its short name.
		// contains together with equal length amounts to an exact match, so a title that is only
		// part of the system name is skipped. A null system throws.
		for (int j = 0; j < sys_title.length; j++) {
			if (system.contains(sys_title[j])
					&& system.length() == sys_title[j].length()) {
				systemShortName = sys_name[j];
				break;
			}
		}

		return systemShortName;
	}

	/**
	 * Get the matching emulator from the API
	 */
	private void getEmulatorIsAvailable() {

		AsyncHttpClient client = new AsyncHttpClient();
		// The system parameter is the short name from getSystemShortName, which may be "System not
		// found".
		client.get(Constants.getServerUrl("https://api.romdb.example/emulators/android.php?key=YOUR_API_KEY"
				+ "&format=xml&system=" + getSystemShortName(system_name)),
				new ResponseHandler() {

					@Override
					public void onSuccess(String response) {

						if (response == null) {
							Utils.showInternetWarningDialog(ViewRom.this);
						} else {
							LinearLayout layout = (LinearLayout) findViewById(R.id.emuLayout);

							Document doc = Jsoup.parse(response);
							Elements emulators = doc
									.getElementsByTag("emulator");

							// The first emulator of the system is offered; text() of every match
							// would join several emulators' names, urls and packages.
							final String emuname = emulators.select("name").eq(0)
									.text();
							final String url = emulators.select("url").eq(0).text();
							final String packageName = emulators.select(
									"package").eq(0).text();

							// With at least one emulator, the row shows an install link that opens
							// the first emulator's url.
							if (emulators.size() >= 1) {

								tvEmulator.setText(Html
										.fromHtml(getString(R.string.install_emu)
												+ " <a href=''> "
												+ emuname
												+ "</a>"));

								tvEmulator
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View arg0) {
												Intent i = new Intent(
														Intent.ACTION_VIEW);
												i.setData(Uri.parse(url));
												startActivity(i);
											}
										});

								layout.setVisibility(View.VISIBLE);
							}

							// No emulators hides the row.
							if (emulators.size() == 0) {
								layout.setVisibility(View.GONE);
							}

							// An Emulator is built with only the package name so that isInstalled
							// can check it. If it is installed, the text and the click change to
							// launching that package, overriding the install link set above.
							Emulator e = new Emulator(null, null, null, null,
									null, null, packageName, false);

							if (e.isInstalled(getApplicationContext())) {
								layout.setVisibility(View.VISIBLE);
								tvEmulator.setText(Html
										.fromHtml(getString(R.string.launch_emu)
												+ " <a href=''> "
												+ emuname
												+ "</a>"));

								tvEmulator
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												Intent intent = getApplicationContext()
														.getPackageManager()
														.getLaunchIntentForPackage(
																packageName);
												startActivity(intent);
											}
										});
							}
						}
					}
				});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired in onStart and onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		EasyTracker.getInstance(this).activityStart(this);

	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Clears Roms.updateRegionSelections every time this screen stops.
		Roms.updateRegionSelections = false;
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Rate rom
	 */
	protected void rateRom(String id, final String inputrating) {

		// The device's ANDROID_ID is sent as aid along with the rom id and the rating.
		String uniqueid = Settings.Secure.getString(
				getContentResolver(), Settings.Secure.ANDROID_ID);

		AsyncHttpClient client = new AsyncHttpClient();

		client.get(Constants.getServerUrl("https://api.romdb.example/roms/vote.php?key=YOUR_API_KEY"
				+ "&format=xml&id=" + id
				+ "&aid=" + uniqueid
				+ "&rating=" + inputrating), new ResponseHandler() {
			@Override
			public void onSuccess(String response) {

				if (response == null) {
					Utils.showInternetWarningDialog(ViewRom.this);
				} else {
					// A response containing "<error>" is shown as already rated, and the local
					// counts stay unchanged.
					if (response.contains("<error>")) {
						Toast.makeText(ViewRom.this,
								getString(R.string.already_rated),
								Toast.LENGTH_LONG).show();
					} else {

						LinearLayout voteLayout = (LinearLayout) findViewById(R.id.voteLayout);
						voteLayout.setVisibility(View.VISIBLE);

						// Updates the counts locally instead of fetching them again. For example,
						// score 14 and votes 4 with a rating of "5" become 19 and 5, giving 3.8.
						// The local rating below shadows the field, so the field keeps its old
						// value.
						score = score + Float.parseFloat(inputrating);
						votes = votes + 1;

						float rating = score / votes;

						rbRating.setRating(Utils.getRightRating(rating));

						if (votes == 1) {

							tvVotes.setText(" ("
									+ Utils.getRating(rating)
									+ "/5, "
									+ Utils.formatDownloads(String.valueOf(votes)
											.replace(".0", ""))
									+ " "
									+ getString(R.string.vote) + ")");
						} else {
							tvVotes.setText(" ("
									+ Utils.getRating(rating)
									+ "/5, "
									+ Utils.formatDownloads(String.valueOf(votes)
											.replace(".0", ""))
									+ " "
									+ getString(R.string.votes) + ")");
						}

						if (votes == 0) {
							voteLayout.setVisibility(View.GONE);
						}

						// Fills the {gamename} and {0} placeholders of the success message with
						// the rom name and the chosen rating.
						Toast.makeText(
								ViewRom.this,
								getString(R.string.rate_success).replace(
										"{gamename}", name).replace(
										"{0}", inputrating),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		case R.id.action_rate: {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The labels run from best to worst. rateRom sends each label's first character as the
			// rating and parses it with Float.parseFloat, so every label must begin with a digit.
			final String[] rates = {getString(R.string.excellent), getString(R.string.good),
					getString(R.string.average), getString(R.string.poor), getString(R.string.awful) };
			builder.setItems(rates, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// id + "" turns the int id into the string rateRom expects.
					rateRom(id + "", rates[which].substring(0, 1));
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.setTitle(Html
					.fromHtml("<font color='#31b6e7'>"
							+ getString(R.string.rate_this_game)
							+ "</font>"));
			builder.show();
			break;
		}
		case R.id.action_share: {				
			// Shares plain text: the share message with the rom name filled in, followed by the
			// app's store page.
			Intent sharingIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent
					.putExtra(
							android.content.Intent.EXTRA_TEXT,
							getString(R.string.share_message)
									.replace("{gamename}", name)
									+ " - "
									+ "https://play.google.com/store/apps/details?id=com.dalvimex.app");
			startActivity(Intent.createChooser(sharingIntent,
					getString(R.string.share_this_game)));
			break;
		}
		default:
			break;
		}
		// Every case still returns the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shareItem = menu.findItem(R.id.action_share);
		MenuItem rateItem = menu.findItem(R.id.action_rate);

		// Runs each time before the menu is shown, so share and rate follow the current
		// connectivity.
		if (!Utils.hasInternet(ViewRom.this)) {
			shareItem.setEnabled(false);
			rateItem.setEnabled(false);
		} else {
			shareItem.setEnabled(true);
			rateItem.setEnabled(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.viewrom, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint(getString(R.string.search_for_game));

		// Finds the SearchView's text field and makes the query text white.
		TextView textView = (TextView) searchView
				.findViewById(R.id.abs__search_src_text);
		textView.setTextColor(Color.WHITE);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent = new Intent();

				// Online searches open Search and offline searches open OfflineSearch, both with
				// the text under "query". Returning false lets the SearchView also perform its
				// default action.
				if (Utils.hasInternet(ViewRom.this)) {
					intent.setClass(ViewRom.this, Search.class);
				} else {
					intent.setClass(ViewRom.this, OfflineSearch.class);
				}

				intent.putExtra("query", query);
				startActivity(intent);

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);

		if (null != manager) {
			// Links the SearchView to this activity's searchable configuration when the search
			// service is available.
			searchView.setSearchableInfo(manager.getSearchableInfo(this
					.getComponentName()));
		}

		searchView.setIconifiedByDefault(true);

		return true;
	}

	/**
	 * Loads an interstitial ad and shows it once it has loaded.
	 */
	private void loadInterestitialAd() {

		// A new interstitial is created on each call. loadAd is asynchronous, so the ad is usually
		// shown from onAdLoaded rather than from the isLoaded check just after it.
		interstitial = new InterstitialAd(ViewRom.this);
		interstitial.setAdUnitId(this.getResources().getString(
				R.string.interestitial_ad_id));

		AdRequest adRequest = new AdRequest.Builder().build();

		interstitial.loadAd(adRequest);

		if (interstitial.isLoaded()) {
			interstitial.show();
		}

		interstitial.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				interstitial.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				String message = String.format(
						"onAdFailedToLoad (%s)",
						getErrorReason(errorCode));
			}
		});
	}

	/**
	 * Show the reason why ad fails to load
	 * 
	 * @param errorCode
	 * @return errorReason
	 */
	private String getErrorReason(int errorCode) {
		// Maps four AdRequest error codes to text; any other code returns an empty string.
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}

}
