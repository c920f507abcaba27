/*
 * Static helpers shared across the screens. Every list has two locations built from one relative
 * name: an asset path for the bundled copy and a File under the external storage folder for the
 * downloaded copy. Callers read the lists with getXMLFromFile or getXMLFromAssets and write them
 * with saveFile. The other helpers parse and format the service's values (regions, genres, flags,
 * ratings, counts), query the screen and the network, and keep the ad flags in the "ads"
 * preferences file.
 */
package com.dalvimex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Scanner;

/**
 * Helpers shared by the screens: the cached lists and their bundled copies, parsing, display and
 * the ad flags.
 */
public class Utils {

	/**
	 * Every downloaded list is kept in this folder. The bundled copy of a list has the same
	 * relative name under assets/.
	 */
	private static File getCacheFolder() {
		// The folder sits at the top of external storage, so every File getter below depends on
		// that storage being present.
		return new File(Environment.getExternalStorageDirectory(), "Dalvimex");
	}

	/**
	 * The letter is lowered and "#", the games starting with no letter, becomes "0".
	 */
	public static String getLetterAssetFile(String system, String letter) {
		// Example: system "abc" with letter "#" gives "letter/abc_0.xml", and with letter "B"
		// gives "letter/abc_b.xml".
		return "letter/" + system + "_" + letter.toLowerCase().replace("#", "0") + ".xml";
	}

	public static File getLetterFile(String system, String letter) {
		// The cache folder joined with the asset path, so the downloaded copy keeps the bundled
		// copy's relative name, e.g. Dalvimex/letter/abc_0.xml.
		return new File(getCacheFolder(), getLetterAssetFile(system, letter));
	}

	public static String getTopRatedAssetFile(String system) {
		return "top/" + system + ".xml";
	}

	public static File getTopRatedFile(String system) {
		return new File(getCacheFolder(), getTopRatedAssetFile(system));
	}

	public static String getAllAssetFile(String system) {
		return "all/" + system + ".txt";
	}

	public static File getAllFile(String system) {
		return new File(getCacheFolder(), getAllAssetFile(system));
	}

	public static String getGenreAssetFile(String system, String genre) {
		return "genre/" + system + "_" + genre + ".xml";
	}

	public static File getGenreFile(String system, String genre) {
		return new File(getCacheFolder(), getGenreAssetFile(system, genre));
	}

	/**
	 * The systems that are browsed by genre.
	 */
	public static String getGenreAssetFile() {
		// This no-argument overload is a single file at the top of the folder, unlike the
		// per-genre overload above.
		return "genre_systems.xml";
	}

	public static File getGenreFile() {
		return new File(getCacheFolder(), getGenreAssetFile());
	}

	public static String getEmulatorsAssetFile() {
		return "emulators.xml";
	}

	public static File getEmulatorsFile() {
		return new File(getCacheFolder(), getEmulatorsAssetFile());
	}

	public static String getEmulatorsSystemAssetFile() {
		return "emulator_systems.xml";
	}

	public static File getEmulatorsSystemFile() {
		return new File(getCacheFolder(), getEmulatorsSystemAssetFile());
	}

	/**
	 * The text of the file, or "" when it can't be read.
	 */
	public static String getXMLFromFile(File file) {
		try {
			// Every failure, a missing file included, becomes "", so callers see a missing file
			// and an empty one the same way.
			return read(new FileInputStream(file));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The text of the bundled file, or "" when there is none.
	 */
	public static String getXMLFromAssets(Context context, String file) {
		try {
			return read(context.getAssets().open(file));
		} catch (Exception e) {
			return "";
		}
	}

	private static String read(InputStream in) {
		// The \A delimiter matches only at the start of the input, so next() returns the whole
		// stream as one token. An empty stream has no token and gives "".
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		// Closing the Scanner also closes the stream it wraps, so callers don't close it
		// themselves.
		s.close();
		return text;
	}

	/**
	 * Writes data to the file, creating its folder. Nothing is written for null.
	 */
	public static void saveFile(String data, File file) {
		if (data == null)
			return;
		try {
			// The parent is the list's folder, such as Dalvimex/top. mkdirs creates it along with
			// any missing parents, and does nothing when it already exists.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns each region code that stands as a whole region value, a region element's text or the
	 * last field of a roms.php line, into its name from regions_names ("Europe (E)").
	 */
	public static String replaceXMLWithRegions(Context context, String xml) {
		if (xml == null)
			return null;
		for (String region : context.getResources().getStringArray(R.array.regions_names)) {
			// For "Europe (E)" the name is "Europe", the text before the first " (".
			String name = region.split(" \\(")[0];
			// The code is the text between the last pair of parentheses, "E" in the same example.
			String code = region.substring(region.lastIndexOf('(') + 1, region.lastIndexOf(')'));
			// The first replace turns <region>E</region> into <region>Europe</region>. The second,
			// in multiline mode, rewrites every line ending in ";?;E" so that it ends in
			// ";?;Europe".
			xml = xml.replace("<region>" + code + "</region>", "<region>" + name + "</region>")
					.replaceAll("(?m);\\?;" + code + "$", ";?;" + name);
		}
		return xml;
	}

	public static boolean parseBoolean(String value) {
		// The value is trimmed, then only "1" or "true" in any case counts as true. Null, "0",
		// "yes" and any other text give false.
		return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
	}

	/**
	 * The index of the entry equal to value, or 0, the placeholder, when there is none.
	 */
	public static int getSystemIndexByString(String value, String[] entries) {
		for (int i = 0; i < entries.length; i++)
			if (entries[i].equals(value))
				return i;
		// The first match wins, so with duplicate entries the lower index is returned. A value
		// equal to entry 0 gives the same 0 as no match.
		return 0;
	}

	public static int getLetterIndexByString(String letter, String[] letters) {
		// The same search as above, but ignoring case, so "a" finds "A". No match gives 0.
		for (int i = 0; i < letters.length; i++)
			if (letters[i].equalsIgnoreCase(letter))
				return i;
		return 0;
	}

	/**
	 * The index of a genre title in gen_title.
	 */
	public static int getGenreIndexByString(String title, Context context) {
		return getSystemIndexByString(title,
				context.getResources().getStringArray(R.array.gen_title));
	}

	/**
	 * The title of a genre short name, or "0" for a game with no genre.
	 */
	public static String getGenreByShortname(Context context, String shortname) {
		String[] names = context.getResources().getStringArray(R.array.gen_name);
		int index = getSystemIndexByString(shortname, names);
		// gen_name and gen_title are read as parallel arrays, so a short name's index picks the
		// title at that index. Index 0, from no match or from the first entry, gives "0" rather
		// than a title.
		return index == 0 ? "0" : context.getResources().getStringArray(R.array.gen_title)[index];
	}

	public static ArrayList<String> removeDuplicates(ArrayList<String> list) {
		// The LinkedHashSet drops repeats but keeps the order in which items were first seen: [b,
		// a, b] becomes [b, a].
		return new ArrayList<String>(new LinkedHashSet<String>(list));
	}

	/**
	 * The average for a 5-star bar; with no votes the average is NaN or infinite and shows as 0.
	 */
	public static float getRightRating(float rating) {
		// Float division by zero doesn't throw: 0f/0 gives NaN and 5f/0 gives Infinity. Both map
		// to 0, and every other value passes through unchanged.
		return Float.isNaN(rating) || Float.isInfinite(rating) ? 0 : rating;
	}

	/**
	 * The average as text with one decimal at most, such as "4.3".
	 */
	public static String getRating(float rating) {
		// The pattern keeps at least one integer digit and at most one decimal, dropping a
		// trailing zero: 4.0 shows as "4" and 4.25 as "4.2" under half-even rounding. The decimal
		// separator follows the default locale.
		return new DecimalFormat("0.#").format(getRightRating(rating));
	}

	/**
	 * A count grouped by thousands, such as "12,345"; text that is no count stays as it is.
	 */
	public static String formatDownloads(String count) {
		try {
			// Grouping follows the default locale, so "12345" gives "12,345" in English. Text that
			// isn't a whole number, null included, throws here and comes back unchanged.
			return NumberFormat.getIntegerInstance().format(Long.parseLong(count.trim()));
		} catch (Exception e) {
			return count;
		}
	}

	public static String getTitle(Context context) {
		return context.getString(R.string.app_name);
	}

	@SuppressWarnings("deprecation")
	public static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
	}

	public static boolean isLandScape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isTablet(Context context) {
		// The size bits are masked out of screenLayout. LARGE and XLARGE count as tablets; SMALL
		// and NORMAL don't.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean is1080p(Context context) {
		android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The shorter side is tested, so the answer doesn't change with orientation: 1920x1080 and
		// 1080x1920 both pass.
		return Math.min(metrics.widthPixels, metrics.heightPixels) >= 1080;
	}

	public static boolean hasInternet(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null and therefore false. A network that is still connecting
		// also gives false.
		return info != null && info.isConnected();
	}

	public static void showInternetWarningDialog(Context context) {
		// A null context shows nothing, where the builder would otherwise fail.
		if (context == null)
			return;
		new AlertDialog.Builder(context).setMessage(R.string.no_internet)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The ad flags that Main reads from the service's settings.
	 */
	public static boolean isAds(Context context, String key, boolean defaultValue) {
		// Each flag is its own key in the "ads" file. defaultValue is returned until setAds has
		// stored that key.
		return context.getSharedPreferences("ads", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void setAds(Context context, String key, boolean value) {
		context.getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static void showAd(AdView adView, Context context) {
		// A plain AdRequest is built for every call, and the view loads and shows the ad when it
		// arrives.
		adView.loadAd(new AdRequest.Builder().build());
	}
}
