/*
 * Shows a browsable ROM list for a chosen system, filtered by first letter, by genre, or as the
 * top-rated or full game list, with a region filter and a search box. The spinner listeners call
 * the getRoms methods. When a request starts, these fill romsList from a cached file, or a bundled
 * asset, and set a RomAdapter on listView; the server's answer is only written to the cache for
 * the next visit. romsList and regions are shared by the loaders and the region dialog, and every
 * load first resets the regions. Static flags set by the position setters are consumed in onResume
 * and in the system listener.
 */
package com.dalvimex.app.fragments;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.dalvimex.app.R;
import com.dalvimex.app.RegionList;
import com.dalvimex.app.RomList;
import com.dalvimex.app.Screen;
import com.dalvimex.app.Utils;
import com.dalvimex.utils.Constants;
import com.dalvimex.utils.ResponseHandler;
import com.dalvimex.app.activities.Main;
import com.dalvimex.app.activities.OfflineSearch;
import com.dalvimex.app.activities.Search;
import com.dalvimex.app.activities.ViewRom;
import com.dalvimex.app.adapter.GenreAdapter;
import com.dalvimex.app.adapter.LetterAdapter;
import com.dalvimex.app.adapter.RomAdapter;
import com.dalvimex.app.adapter.SystemAdapter;
import com.dalvimex.app.adapter.TopAdapter;
import com.dalvimex.app.model.Region;
import com.dalvimex.app.model.Rom;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Roms extends SherlockFragment {
	/**
	 * Gates the region filter menu item in onPrepareOptionsMenu; it is set false whenever a system
	 * is picked or the list is reset.
	 */
	public static boolean showRegion = false;
	/**
	 * When set, onResume marks every known region as checked.
	 */
	public static boolean updateRegionSelections = false;
	/**
	 * The private "regions" preference file holds one boolean per region name; an absent key reads
	 * as checked, because every lookup defaults to true.
	 */
	SharedPreferences regionPreferences;
	static Spinner spnSystem;
	static Spinner spnLetter;
	static Spinner spnGenre;
	Spinner spnTop;
	ListView listView;
	/**
	 * genresxml keeps the genre-systems text after its first load; null means it has not been
	 * loaded yet.
	 */
	String system, genre, top,genresxml = null;
	/**
	 * Full result of the latest load; region counts and region filtering both read from it.
	 */
	RomList romsList = new RomList();
	/**
	 * The list shown after the region dialog's OK button was applied.
	 */
	RomList currentRomList = new RomList();
	Menu menu;
	/**
	 * Region rows of the filter dialog, in dialog order; canceledRegionList is the copy that
	 * Cancel restores.
	 */
	RegionList regions = new RegionList();
	RegionList canceledRegionList = new RegionList();
	AlertDialog dialog;
	String letter = "0";
	/**
	 * Flags raised by the static position setters and cleared where they are applied.
	 */
	public static boolean getfromviewrom = false, changesystem = false,
			changegenre = false, changeletter = false;
	/**
	 * Positions stored by those setters, applied later to the matching spinner.
	 */
	public static int letterposition = 0, systemposition = 0, genreposition = 0;
	/**
	 * Gates the genre check at the start of the system listener.
	 */
	public static boolean loadgenre=true;

	/**
	 * Loads the letter list for a system. The rows shown come from the cached letter file, or the
	 * bundled asset when no file exists, and are parsed in onStart. The server's XML answer is
	 * only saved over the cache, so it appears on the next load of this letter.
	 */
	public void getRomsByLetter(final String system, final String letter) {
		// Every load restarts with all regions checked, so a filter chosen for the previous list
		// does not hide rows of this one.
		resetRegionSelections();

		spnGenre.setVisibility(View.GONE);
		spnTop.setVisibility(View.GONE);
		AsyncHttpClient client = new AsyncHttpClient();
		final File file = Utils.getLetterFile(system, letter);

		RequestParams p = new RequestParams();
		p.put("key", "YOUR_API_KEY");
		p.put("format", "xml");
		p.put("system", system);
		// Lower-cased with "#" mapped to "0": a "#" entry is sent as "0", and "B" is sent as "b".
		p.put("letter", letter.replace("#", "0").toLowerCase());

		client.get(Constants.getServerUrl("https://api.coolrom.com/roms/letter.php"),p, new ResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						// A fragment no longer attached to its activity has no list to fill.
						if (getSherlockActivity() == null)
							return;

						String data = null;
						if (file.exists()) {
							// file exists locally
							data = Utils.getXMLFromFile(file);
						} else {
							// get file from assets
							data = Utils.getXMLFromAssets(getSherlockActivity(),
									Utils.getLetterAssetFile(system, letter.replace("#", "0")));
						}

						// A fresh list object each time, so rows from an earlier load never mix
						// in.
						romsList = new RomList();
						// Region codes in the text are rewritten by Utils before Jsoup parses it.
						// Each rom element becomes one Rom, and a missing child tag yields an
						// empty string from text().
						Document doc = Jsoup.parse(Utils.replaceXMLWithRegions(getSherlockActivity(),data));
						Elements results = doc.getElementsByTag("rom");
						for (Element el : results) {
							String id = el.getElementsByTag("id").text();
							String name = el.getElementsByTag("name").text();
							String filename = el.getElementsByTag("filename")
									.text();
							String filesize = el.getElementsByTag("filesize")
									.text();
							// This local shadows the parameter only inside the loop; the cache
							// file name in onSuccess still uses the parameter.
							String system = el.getElementsByTag("system").text();
							String system_name = el
									.getElementsByTag("system_name").text();
							String votes = el.getElementsByTag("votes").text();
							String score = el.getElementsByTag("score").text();
							String downloads = el.getElementsByTag("downloads")
									.text();
							String genre = el.getElementsByTag("genre").text();
							String genre_name = el.getElementsByTag("genre_name")
									.text();
							String screenshot1 = el
									.getElementsByTag("screenshot1").text();
							String screenshot2 = el
									.getElementsByTag("screenshot2").text();
							String region = el.getElementsByTag("region").text();

							romsList.add(new Rom(id, name, filename, filesize,
									system, system_name, votes, score,
									downloads, genre, genre_name, screenshot1,
									screenshot2, region));
						}

						spnGenre.setVisibility(View.GONE);
						spnTop.setVisibility(View.GONE);
						// Letter lists use the flags (true, false, false) with black text; the
						// region dialog later copies the adapter's three flags back when it
						// refilters.
						listView.setAdapter(new RomAdapter(
								getSherlockActivity(), romsList, true,
								false, false, Color.BLACK));
						enableFastScroll(listView);
						// With no rows, a placeholder whose id is null is shown in a different
						// text color. The item click handler skips null-id rows, so the
						// placeholder cannot open ViewRom.
						if (romsList.size() == 0) {
							romsList.add(new Rom(null, getResources()
									.getString(R.string.no_games_found),
									null, null, null, null, null, null,
									null, null, null, null, null, null));
							listView.setAdapter(new RomAdapter(
									getSherlockActivity(), romsList, true,
									false, false, Color.parseColor("#be060a")));
							enableFastScroll(listView);
						}

					}

					@Override
					public void onSuccess(String response) {
						// A null answer shows the internet warning dialog; the cache write below
						// runs either way.
						if (response == null) {
							Utils.showInternetWarningDialog(getSherlockActivity());
						}
						Utils.saveFile(response,
								Utils.getLetterFile(system,
										letter.replace("#", "0")));
					}
				});
	}

	/**
	 * Loads the top-rated list for a system with the same cache-first pattern: the cached
	 * top-rated file or the bundled asset fills the list, and the server answer only refreshes the
	 * cache.
	 */
	public void getTopRoms(final String system, final String top) {

		resetRegionSelections();
		spnGenre.setVisibility(View.GONE);
		spnLetter.setVisibility(View.GONE);

		AsyncHttpClient client = new AsyncHttpClient();
		final File file = Utils.getTopRatedFile(system);

		RequestParams p = new RequestParams();
		p.put("key", "YOUR_API_KEY");
		p.put("format", "xml");
		// Asks the server for 50 entries.
		p.put("num", "50");
		p.put("system", system);

		final String url = "https://api.coolrom.com/roms/top_rated.php";

		client.get(Constants.getServerUrl(url), p, new ResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						// A fragment no longer attached to its activity has no list to fill.
						if (getSherlockActivity() == null)
							return;

						String data = null;
						if (file.exists()) {
							// file exists locally
							data = Utils.getXMLFromFile(file);
						} else {
							// get file from assets
							data = Utils.getXMLFromAssets(getSherlockActivity(),
									Utils.getTopRatedAssetFile(system));
						}

						romsList = new RomList();
						Document doc = Jsoup.parse(Utils.replaceXMLWithRegions(getSherlockActivity(),data));
						Elements results = doc.getElementsByTag("rom");
						for (Element el : results) {
							String id = el.getElementsByTag("id").text();
							String name = el.getElementsByTag("name").text();
							String filename = el.getElementsByTag("filename")
									.text();
							String filesize = el.getElementsByTag("filesize")
									.text();
							String system = el.getElementsByTag("system").text();
							String system_name = el
									.getElementsByTag("system_name").text();
							String votes = el.getElementsByTag("votes").text();
							String score = el.getElementsByTag("score").text();
							String downloads = el.getElementsByTag("downloads")
									.text();
							String genre = el.getElementsByTag("genre").text();
							String genre_name = el.getElementsByTag("genre_name")
									.text();
							String screenshot1 = el
									.getElementsByTag("screenshot1").text();
							String screenshot2 = el
									.getElementsByTag("screenshot2").text();
							String region = el.getElementsByTag("region").text();

							romsList.add(new Rom(id, name, filename, filesize,
									system, system_name, votes, score,
									downloads, genre, genre_name, screenshot1,
									screenshot2, region));

						}

						// The placeholder row has no score, so it is shown with the standard flags.
						if (romsList.size() == 0) {
							romsList.add(new Rom(null, getResources().getString(
									R.string.no_games_found), null, null, null,
									null, null, null, null, null, null, null,
									null, null));
							listView.setAdapter(new RomAdapter(getSherlockActivity(),
									romsList, true, false, false, Color.BLACK));
							enableFastScroll(listView);
							// Returning here keeps the top-rated flags below from being applied to
							// the placeholder row.
							return;
						}

						// Non-empty top lists use the flags (false, true, false) with black text.
						listView.setAdapter(new RomAdapter(
								getSherlockActivity(), romsList, false, true,
								false, Color.BLACK));
						enableFastScroll(listView);

						if (top.contains(getString(R.string.top_rated))) {
							listView.setAdapter(new RomAdapter(
									getSherlockActivity(), romsList, false, true,
									false, Color.BLACK));
							enableFastScroll(listView);
						}

					}

					@Override
					public void onSuccess(String response) {
						if (response == null) {
							Utils.showInternetWarningDialog(getSherlockActivity());
						}
						Utils.saveFile(response, Utils.getTopRatedFile(system));
					}
				});
	}

	/**
	 * Loads every ROM of a system from line-based text rather than XML. onStart reads the cache or
	 * the asset and passes it through onSuccess, so cached text is parsed exactly like a server
	 * answer and is written back to the cache. When the server answers, onSuccess runs again and
	 * replaces the list.
	 */
	private void getAllRoms(final String system) {

		resetRegionSelections();
		spnGenre.setVisibility(View.GONE);
		spnLetter.setVisibility(View.GONE);

		AsyncHttpClient client = new AsyncHttpClient();
		final File file = Utils.getAllFile(system);

		RequestParams p = new RequestParams();
		p.put("key", "YOUR_API_KEY");
		p.put("format", "xml");
		p.put("system", system);

		final String url = "https://coolrom.com/api/offline/roms.php";

		client.get(Constants.getServerUrl(url), p, new ResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				// A fragment no longer attached to its activity has no list to fill.
				if (getSherlockActivity() == null)
					return;

				romsList = new RomList();
				String data = null;
				if (file.exists()) {
					data = Utils.getXMLFromFile(file);
				} else {
					data = Utils.getXMLFromAssets(getSherlockActivity(),
							Utils.getAllAssetFile(system));
				}
				// Reuses the response path, so cached and live text share one parser.
				onSuccess(data);

			}

			@Override
			public void onSuccess(String response) {
				if (response == null) {
					Utils.showInternetWarningDialog(getSherlockActivity());
					// Stops here, so a null answer reaches neither saveFile nor the parser.
					return;
				}
				Utils.saveFile(response, Utils.getAllFile(system));
				// The answer is kept for the next visit even when the fragment is no longer attached.
				if (getSherlockActivity() == null)
					return;
				response=Utils.replaceXMLWithRegions(getSherlockActivity(),response);
				// Fields on each line are separated by ";?;", which is swapped for "@@@" before
				// splitting; "7;?;N;?;s;?;g;?;r" splits into id "7", name "N", system "s", genre
				// "g" and region "r".
				response = response.replace(";?;", "@@@");
				String[] details = null;
				romsList = new RomList();

				Scanner s = new Scanner(response);
				while (s.hasNextLine()) {
					String line = s.nextLine();
					details = line.split("@@@");
					String id = details[0];
					String name = details[1];
					String system = details[2];
					String genre = details[3];
					String region=details[4];
					// The display name is found by taking the short name's index in sys_name and
					// reading sys_title at that index, so both arrays must stay in the same order.
					String system_name = getResources().getStringArray(
							R.array.sys_title)[Utils
							.getSystemIndexByString(system, getResources()
									.getStringArray(R.array.sys_name))];
					String genre_name = Utils.getGenreByShortname(
							getSherlockActivity(), genre);

					// Fields this format lacks are null or empty, and votes and score are set to
					// "0".
					Rom rom = new Rom(id, name, null, null, system,
							system_name, "0", "0", "", genre, genre_name, "",
							"",region);
					romsList.add(rom);
				}
				s.close();

				if (romsList.size() == 0) {
					romsList.add(new Rom(null, getResources().getString(
							R.string.no_games_found), null, null, null, null,
							null, null, null, null, null, null, null, null));
				}

				listView.setAdapter(new RomAdapter(getSherlockActivity(),
						romsList, true, false, false, Color.BLACK));
				enableFastScroll(listView);
			}
		});
	}

	/**
	 * Loads the genre list for a system and shows only the genre spinner. Cached or bundled XML is
	 * parsed in onStart, and the server answer only refreshes the cache.
	 */
	public void getRomsByGenre(final String system, final String genre) {
		resetRegionSelections();
		spnLetter.setVisibility(View.GONE);
		spnTop.setVisibility(View.GONE);
		spnGenre.setVisibility(View.VISIBLE);

		final File file = Utils.getGenreFile(system, genre);

		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams p = new RequestParams();
		p.put("key", "YOUR_API_KEY");
		p.put("format", "xml");
		p.put("system", system);
		p.put("genre", genre);

		client.get(Constants.getServerUrl("https://api.coolrom.com/roms/genre.php"), p, new ResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						// A fragment no longer attached to its activity has no list to fill.
						if (getSherlockActivity() == null)
							return;

						romsList = new RomList();
						String data = null;
						if (file.exists()) {
							data = Utils.getXMLFromFile(file);
						} else {
							data = Utils.getXMLFromAssets(getSherlockActivity(),
									Utils.getGenreAssetFile(system, genre));
						}

						if (data != null) {
							Document doc = Jsoup.parse(Utils.replaceXMLWithRegions(
									getSherlockActivity(),data));
							Elements results = doc.getElementsByTag("rom");
							for (Element el : results) {
								String id = el.getElementsByTag("id").text();
								String name = el.getElementsByTag("name")
										.text();
								String filename = el.getElementsByTag("filename")
										.text();
								String filesize = el.getElementsByTag("filesize")
										.text();
								String system = el.getElementsByTag("system")
										.text();
								String system_name = el.getElementsByTag(
										"system_name").text();
								String votes = el.getElementsByTag("votes")
										.text();
								String score = el.getElementsByTag("score")
										.text();
								String downloads = el
										.getElementsByTag("downloads").text();
								String genre = el.getElementsByTag("genre")
										.text();
								String genre_name = el.getElementsByTag(
										"genre_name").text();
								String screenshot1 = el.getElementsByTag(
										"screenshot1").text();
								String screenshot2 = el.getElementsByTag(
										"screenshot2").text();
								String region = el.getElementsByTag("region").text();
								
								romsList.add(new Rom(id, name, filename,
										filesize, system, system_name, votes,
										score, downloads, genre, genre_name,
										screenshot1, screenshot2,region));
							}

							// Genre lists use the flags (false, false, true); an empty result
							// switches to the placeholder with (true, false, false) in a different
							// text color.
							listView.setAdapter(new RomAdapter(
									getSherlockActivity(), romsList, false, false,
									true, Color.BLACK));
							enableFastScroll(listView);

							if (romsList.size() == 0) {
								romsList.add(new Rom(null, getResources()
										.getString(R.string.no_games_found),
										null, null, null, null, null, null,
										null, null, null, null, null, null));
								listView.setAdapter(new RomAdapter(
										getSherlockActivity(), romsList, true,
										false, false, Color.parseColor("#be060a")));
								enableFastScroll(listView);
							}
						} else {
							getRomsByGenre(system, genre);
						}

					}

					@Override
					public void onSuccess(String response) {
						if (response == null) {
							Utils.showInternetWarningDialog(getSherlockActivity());
						}
						Utils.saveFile(response,
								Utils.getGenreFile(system, genre));
					}
				});

	}

	@Override
	public SherlockFragmentActivity getSherlockActivity() {
		return super.getSherlockActivity();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		// Clearing the region preferences here makes every region read as checked when the view is
		// created.
		regionPreferences = getSherlockActivity().getSharedPreferences("regions", Context.MODE_PRIVATE);
		regionPreferences.edit().clear().commit();
		// Starts loading the genre-systems text once, using the prompt value "..."; the real
		// visibility check runs when a system is selected.
		if(genresxml==null) {
			hideGenreIfLessThan50("...");
		}
		

		setHasOptionsMenu(true);

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.roms, container, false);
		spnSystem = (Spinner) v.findViewById(R.id.spnSystem);
		spnLetter = (Spinner) v.findViewById(R.id.spnLetter);
		spnGenre = (Spinner) v.findViewById(R.id.spnGenre);
		spnTop = (Spinner) v.findViewById(R.id.spnTop);

		SystemAdapter systemAdapter = new SystemAdapter(getSherlockActivity(),
				getResources().getStringArray(R.array.sys_title));
		spnSystem.setAdapter(systemAdapter);

		LetterAdapter letterAdapter = new LetterAdapter(getSherlockActivity(),
				getResources().getStringArray(R.array.letters));
		spnLetter.setAdapter(letterAdapter);

		GenreAdapter genreAdapter = new GenreAdapter(getSherlockActivity(),
				getResources().getStringArray(R.array.gen_title));
		spnGenre.setAdapter(genreAdapter);

		TopAdapter topAdapter = new TopAdapter(getSherlockActivity(),
				getResources().getStringArray(R.array.top_name));
		spnTop.setAdapter(topAdapter);

		// Only the system spinner is visible until a system is picked.
		spnLetter.setVisibility(View.GONE);
		spnGenre.setVisibility(View.GONE);
		spnTop.setVisibility(View.GONE);

		listView = (ListView) v.findViewById(R.id.romslist);
		// Opens ViewRom with every field of the tapped Rom as extras. Rows are read from the
		// adapter actually shown, so positions in a region-filtered list map to the right Rom.
		// Placeholder rows with a null id do nothing.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {

				Main.setScreen(Screen.GAMES);

				RomAdapter adapter = (RomAdapter) listView.getAdapter();
				RomList roms = adapter.roms;

				if (roms.get(position).id != null) {
					Intent i = new Intent();
					i.setClass(getSherlockActivity(), ViewRom.class);

					i.putExtra("id", roms.get(position).id);
					i.putExtra("name", roms.get(position).name);
					i.putExtra("filename", roms.get(position).filename);
					i.putExtra("filesize", roms.get(position).filesize);
					i.putExtra("system", roms.get(position).system);
					i.putExtra("system_name", roms.get(position).system_name);
					i.putExtra("votes", roms.get(position).votes);
					i.putExtra("score", roms.get(position).score);
					i.putExtra("downloads", roms.get(position).downloads);
					i.putExtra("genre", roms.get(position).genre);
					i.putExtra("genre_name", roms.get(position).genre_name);
					i.putExtra("screenshot1", roms.get(position).screenshot1);
					i.putExtra("screenshot2", roms.get(position).screenshot2);
					i.putExtra("region", roms.get(position).region);

					startActivity(i);
				}
			}
		});

		// Choosing a system resets the regions, moves all three sub spinners to position 0 and
		// empties the list until a letter, genre or top entry loads data. Entries containing "..."
		// are the prompt: for them the sub spinners are hidden.
		spnSystem.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int pos, long id) {	
				showRegion = false;

				resetRegionSelections();
				// sys_name holds the short names at the same positions as the sys_title labels
				// shown in the spinner.
				system = getResources().getStringArray(R.array.sys_name)[pos];
				if (!system.contains("...")) {
					spnLetter.setVisibility(View.VISIBLE);
					spnTop.setVisibility(View.VISIBLE);
					
					if(loadgenre) {
						hideGenreIfLessThan50(system);
					}
					
					spnGenre.setSelection(0);
					spnLetter.setSelection(0);
					spnTop.setSelection(0);
				} else {
					spnLetter.setVisibility(View.GONE);
					spnGenre.setVisibility(View.GONE);
					spnTop.setVisibility(View.GONE);

					spnGenre.setSelection(0);
					spnLetter.setSelection(0);
					spnTop.setSelection(0);
				}

				if (getfromviewrom) {
					spnGenre.setVisibility(View.GONE);
				}
				// Set by setGenreSpinnerPosition: the stored position is applied to a fresh genre
				// adapter and only the genre spinner is shown. Clearing the flag makes this happen
				// once per setter call.
				if (changegenre) {	
					hideGenreIfLessThan50(system);
					
					GenreAdapter genreAdapter = new GenreAdapter(
							getSherlockActivity(), getResources()
									.getStringArray(R.array.gen_title));
					spnGenre.setAdapter(genreAdapter);
					spnGenre.setSelection(Roms.genreposition);
					spnGenre.setVisibility(View.VISIBLE);
					spnLetter.setVisibility(View.GONE);
					spnTop.setVisibility(View.GONE);

					changegenre = false;
				}
				// Set by setLetterSpinnerPosition: the stored letter position is applied to a
				// fresh adapter once, and the other sub spinners are hidden.
				if (changeletter) {

					LetterAdapter letterAdapter = new LetterAdapter(
							getSherlockActivity(), getResources()
									.getStringArray(R.array.letters));
					spnLetter.setAdapter(letterAdapter);
					spnLetter.setSelection(Roms.letterposition);
					changeletter = false;

					spnGenre.setVisibility(View.GONE);
					spnTop.setVisibility(View.GONE);
				}

				// An empty list with standard flags stays until a sub choice loads data.
				listView.setAdapter(new RomAdapter(getSherlockActivity(),
						new RomList(), true, false, false, Color.BLACK));
				enableFastScroll(listView);

				
				hideGenreIfLessThan50(system);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spnSystem.setSelection(spnSystem.getSelectedItemPosition());
			}
		});

		spnLetter.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int pos, long id) {
				// The system is read from the system spinner's position rather than the field, so
				// the load uses the system currently shown.
				int syspos = spnSystem.getSelectedItemPosition();
				system = getResources().getStringArray(R.array.sys_name)[syspos];
				letter = getResources().getStringArray(R.array.letters)[pos]
						.toLowerCase();
				// The lower-cased "..." prompt entry loads nothing.
				if (!letter.contains("...")) {

					spnGenre.setVisibility(View.GONE);

					getRomsByLetter(system, letter);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spnLetter.setSelection(spnLetter.getSelectedItemPosition());
			}
		});

		spnGenre.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int pos, long id) {
				int syspos = spnSystem.getSelectedItemPosition();
				system = getResources().getStringArray(R.array.sys_name)[syspos];

				// gen_name holds the short genre sent to the server, at the same position as the
				// gen_title label.
				genre = getResources().getStringArray(R.array.gen_name)[pos];
				if (!genre.contains("...")) {
					getRomsByGenre(system, genre);

					spnLetter.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spnGenre.setSelection(spnGenre.getSelectedItemPosition());
			}
		});

		spnTop.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int pos, long id) {
				int syspos = spnSystem.getSelectedItemPosition();
				system = getResources().getStringArray(R.array.sys_name)[syspos];
				top = getResources().getStringArray(R.array.top_name)[pos];
				// Only the top_rated and all_games entries load data; any other entry, including
				// the "..." prompt, leaves the list as it is.
				if (!top.contains("...")) {
					if (top.equals(getString(R.string.top_rated))) {
						getTopRoms(system, top);
					} else {
						if (top.equals(getString(R.string.all_games))) {
							getAllRoms(system);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spnTop.setSelection(spnTop.getSelectedItemPosition());
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After setSystemSpinnerPosition, the system spinner is moved to 0, given a fresh adapter
		// and moved to the stored position, so its listener runs for that system. Search's own
		// flag is cleared here too.
		if (changesystem) {
			spnSystem.setSelection(0);
			SystemAdapter systemAdapter = new SystemAdapter(
					getSherlockActivity(), getResources().getStringArray(
							R.array.sys_title));
			spnSystem.setAdapter(systemAdapter);
			spnSystem.setSelection(systemposition);

			changesystem = false;

			Search.getfromviewrom = false;
		}

		// Marks every region as checked, both in preferences (keyed by the name before " (") and
		// in the model.
		if(updateRegionSelections && regions.size()>0) {
			for(int i=0;i<regions.size();i++) {
				regionPreferences.edit().putBoolean(regions.get(i).name.split(" \\(")[0], true).commit();
				regions.get(i).isChecked = true;
			}
		}

	}
	
	/**
	 * Records a letter position for the system listener to apply on its next run; changeletter
	 * makes it apply once.
	 */
	public static void setLetterSpinnerPosition(int position) {
		getfromviewrom = true;
		changeletter = true;
		letterposition = position;
	}

	/**
	 * Records a system position that onResume applies once through changesystem.
	 */
	public static void setSystemSpinnerPosition(int position) {
		getfromviewrom = true;
		changesystem = true;
		systemposition = position;
	}

	/**
	 * Records a genre position for the system listener to apply once through changegenre.
	 */
	public static void setGenreSpinnerPosition(int position) {
		getfromviewrom = true;
		changegenre = true;
		genreposition = position;
	}

	/**
	 * Shows the genre spinner only when the genre-systems text contains the system's short name as
	 * a substring; with genresxml holding "abc", system "ab" shows it and "x" hides it. The text
	 * is loaded once from the cache file or the bundled asset, so later calls decide at once
	 * without a request. The server answer only refreshes the cache.
	 */
	private void hideGenreIfLessThan50(final String system) {

		AsyncHttpClient client = new AsyncHttpClient();
		final File file = Utils.getGenreFile();

		
		if(genresxml!=null) {
			if(genresxml.contains(system)) {
				spnGenre.setVisibility(View.VISIBLE);
			} else {
				spnGenre.setVisibility(View.GONE);
			}
			
		} else {
			
			client.get(Constants.getServerUrl("https://api.coolrom.com/roms/genre_systems.php?key=YOUR_API_KEY&format=xml"),
				new ResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						String data = null;
						if (file.exists()) {
							// file exists locally
							data = Utils.getXMLFromFile(file);
						} else {
							// get file from assets
							data = Utils.getXMLFromAssets(getSherlockActivity(),
									Utils.getGenreAssetFile());
						}

						// Stored before the check, so later calls take the branch above and skip
						// the request.
						genresxml = data;

						if (genresxml.contains(system)) {
							spnGenre.setVisibility(View.VISIBLE);
						} else {
							spnGenre.setVisibility(View.GONE);
						}
					}

					@Override
					public void onSuccess(String response) {
						if (response == null) {
							Utils.showInternetWarningDialog(getSherlockActivity());
						}
						Utils.saveFile(response, Utils.getGenreFile());

					}

				});
		
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		this.menu = menu;
		inflater.inflate(R.menu.roms, menu);

		final MenuItem region = menu.findItem(R.id.action_region);
		// The region title is painted black by a span over its whole text.
		CharSequence t = region.getTitle();
		SpannableString s = new SpannableString(t);
		s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, t.length(), 0);
		region.setTitle(s);

		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setQueryHint(getString(R.string.search_for_game));
		TextView textView = (TextView) searchView
				.findViewById(R.id.abs__search_src_text);
		textView.setTextColor(Color.WHITE);
		// Submitting opens Search when online and OfflineSearch otherwise. Returning false leaves
		// the SearchView free to run its default handling as well.
		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Search.getfromviewrom = false;
				Intent intent = new Intent();

				if (Utils.hasInternet(getSherlockActivity())) {
					intent.setClass(getSherlockActivity(), Search.class);
				} else {
					intent.setClass(getSherlockActivity(), OfflineSearch.class);
				}
				intent.putExtra("query", query);
				startActivity(intent);

				Main.setScreen(Screen.GAMES);

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		// Configure the search info
		SearchManager searchManager = (SearchManager) getSherlockActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		// Searchable info is attached only when the search service is available.
		if (searchManager != null) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getSherlockActivity().getComponentName()));
		}
		searchView.setIconifiedByDefault(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Clears the list and rebuilds the spinner state. With no system chosen nothing else
		// changes. With a system but all sub spinners at 0, the system spinner goes back to the
		// prompt. Otherwise it is set to 0 and back, because selecting the current position again
		// does not fire the listener that resets the sub spinners.
		case R.id.action_reset:
			listView.setAdapter(null);
			enableFastScroll(listView);

			if (spnSystem.getSelectedItemPosition() == 0) {
			} else {
				if (spnLetter.getSelectedItemPosition() == 0
						&& spnGenre.getSelectedItemPosition() == 0
						&& spnTop.getSelectedItemPosition() == 0) {
					spnSystem.setSelection(0, true);
				} else {
					int sysSelection = spnSystem.getSelectedItemPosition();
					spnSystem.setSelection(0, true);
					spnSystem.setSelection(sysSelection, true);
				}
			}

			showRegion = false;
			resetRegionSelections();
			break;
		// Acts only while showRegion is true, the same flag onPrepareOptionsMenu uses to enable
		// the item.
		case R.id.action_region:
			if (showRegion) {
				
				regions.clear();
				// Each entry's "(#)" is replaced by its ROM count in romsList: "X (#)" with 12
				// matches becomes "X (12)" and is stored under key "X". Regions with zero ROMs are
				// left out, and a region with no stored choice counts as checked.
				for (String reg : getResources().getStringArray(R.array.regions)) {
					int size = romsList.getSizeByRegion(reg);
					reg = reg.replace("(#)", "(" + size + ")");
					String regName = reg.split(" \\(")[0];
					
					boolean check = regionPreferences.getBoolean(regName, true);

					if (!reg.contains("(0)")) {
						if (check) {
							regions.add(new Region(reg,true, size));
							regionPreferences.edit().putBoolean(regName, true).commit();
						} else {
							regions.add(new Region(reg, false, size));
							regionPreferences.edit().putBoolean(regName, false).commit();
						}
					}
				}
				// Sorted by Region's own ordering; dialog positions follow this sorted list.
				Collections.sort(regions);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getSherlockActivity());
				builder.setTitle(R.string.filter_by_region);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}

						});

				// No initial checks are passed here; they are applied from preferences after
				// show().
				builder.setMultiChoiceItems(regions.getRegionsArray(),
						null, new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								
							    // Writes the dialog's checked positions to preferences, then
							    // updates the tapped region. The neutral button is relabelled
							    // uncheck_all while any region is selected and check_all when none
							    // is.
							    SparseBooleanArray booleanArray = 
							    		((AlertDialog) dialog).getListView()
							    		.getCheckedItemPositions();
							    for(int i=0;i<booleanArray.size();i++){
							    	regionPreferences.edit().putBoolean(
							    			regions.get(i).name.split(" \\(")[0],
							    			booleanArray.get(i)).commit();
							    }
					            
								regions.get(which).isChecked = isChecked;
								if (getSelectedRegions().size() > 0) {
									Roms.this.dialog.getButton(AlertDialog.BUTTON3)
											.setText(R.string.uncheck_all);
								} else {
									Roms.this.dialog.getButton(AlertDialog.BUTTON3)
											.setText(R.string.check_all);
								}
							}
						});
				
				
				builder.setNeutralButton(R.string.check_all,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						});

				builder.setNegativeButton(
						android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								return;
							}
						});

				dialog = builder.create();
				dialog.show();
				// BUTTON3 is the neutral button; it starts as uncheck_all because every region is
				// checked by default.
				dialog.getButton(AlertDialog.BUTTON3).setText(getString(R.string.uncheck_all));
				dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

				// Restores each row's check from preferences, defaulting to checked.
				for (int i = 0; i < regions.size(); i++) {
					dialog.getListView().setItemChecked(i,regionPreferences.getBoolean(
							regions.get(i).name.split(" \\(")[0], true));
				}

				// New Region copies taken as the dialog opens, so Cancel can restore the states
				// after rows were toggled.
				canceledRegionList.clear();
				for (Region reg : regions) {
					canceledRegionList.add(new Region(reg.name, reg.isChecked,
							reg.size));
				}

				// Replacing the positive button's listener after show() stops it from dismissing
				// on its own, so it closes only through the dismiss calls below. With nothing
				// selected, all regions are checked again and the full romsList is shown.
				// Otherwise the checked rows are copied into regions and the list is filtered. In
				// both cases the adapter's three flags are kept and the text turns black.
				dialog.getButton(AlertDialog.BUTTON1).setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View view) {
				    	SparseBooleanArray booleanArray = 
				    			dialog.getListView().getCheckedItemPositions();
				    	if (getSelectedRegions().size() == 0) {
				    		for(int i=0;i<booleanArray.size();i++){				    	
				    			regions.get(i).isChecked = true;
				    			regionPreferences.edit().putBoolean(regions.get(i).name.split(" \\(")[0],true).commit();
				    			regions.get(i).isChecked = true;
				    		}

				    		currentRomList = romsList;
				    		RomAdapter currentAdapter = (RomAdapter)listView.getAdapter();
				    		listView.setAdapter(new RomAdapter(
				    				getSherlockActivity(), currentRomList,
				    				currentAdapter.standard, 
				    				currentAdapter.toprated, 
				    				currentAdapter.genre,
				    				Color.BLACK));
				    		enableFastScroll(listView);

				    		dialog.dismiss();

				    		return;
				    	}

				    	// We have selected regions, filter the list now
				    	for(int i=0;i<booleanArray.size();i++){				    	
			    			regions.get(i).isChecked = booleanArray.get(i);
			    		}
				    	currentRomList = getRomsByRegion(getSelectedRegions());

				    	// update it immediately
				    	RomAdapter currentAdapter = (RomAdapter)listView.getAdapter();
				    	listView.setAdapter(new RomAdapter(
				    			getSherlockActivity(), currentRomList,
				    			currentAdapter.standard, 
			    				currentAdapter.toprated, 
			    				currentAdapter.genre,
			    				Color.BLACK));
				    	
				    	enableFastScroll(listView);
				    	dialog.dismiss();
				    }
				});
				
				// Toggles on the button's current label: check_all checks every row and region,
				// uncheck_all clears them, and the label flips each time. The dialog stays open.
				dialog.getButton(AlertDialog.BUTTON3).setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View view) {
				    	Button btn = (Button) view;
				    	
				    	if(btn.getText().toString()
				    			.equals(getString(R.string.check_all))) {
				    		btn.setText(R.string.uncheck_all);
				    		
				    		for(int i=0;i<regions.size();i++) {
				    			dialog.getListView().setItemChecked(i, true);
				    			regionPreferences.edit().putBoolean(
				    					regions.get(i).name.split(" \\(")[0],true).commit();
				    			regions.get(i).isChecked = true;
				    		}
				    	} else {
					    	if (dialog.getButton(AlertDialog.BUTTON3)
					    			.getText().toString()
					    			.equals(getString(R.string.uncheck_all))) {
					    		btn.setText(R.string.check_all);
					    		
					    		for(int i=0;i<regions.size();i++) {
					    			dialog.getListView().setItemChecked(i, false);
					    			regionPreferences.edit().putBoolean(
					    					regions.get(i).name.split(" \\(")[0],false).commit();
					    			regions.get(i).isChecked = false;
					    		}
					    	}
				    	}
				    }
				});


				// Puts back the snapshot taken when the dialog opened and writes those states to
				// preferences, undoing the toggles made in the dialog.
				dialog.getButton(AlertDialog.BUTTON2).setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View view) {
				    	regions.clear();
				    	for (Region reg : canceledRegionList) {
				    		regions.add(new Region(reg.name, reg.isChecked, reg.size));
				    	}

				    	for(int i=0;i<regions.size();i++) {
				    		regionPreferences.edit().putBoolean(
				    				regions.get(i).name.split(" \\(")[0],
				    				regions.get(i).isChecked).commit();
				    	}

				    	dialog.dismiss();
				    }
				});
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds regions from regions_names, all checked with size 0 and names cut before " (". The
	 * preference file is cleared at the end, so the writes in the loop do not remain and every
	 * later lookup falls back to its default of true.
	 */
	private void resetRegionSelections() {
		String[] arrayreg = getResources().getStringArray(R.array.regions_names);
		regions.clear();
		if (regionPreferences != null) {
			for (int i = 0; i < arrayreg.length; i++) {
				regions.add(new Region(arrayreg[i].split(" \\(")[0], true, 0));
				regions.get(i).isChecked = true;
				regionPreferences.edit().putBoolean(arrayreg[i], true).commit();
			}
		}
		regionPreferences.edit().clear().commit();
	}

	/**
	 * Returns the names of checked regions cut before " (", so "X (12)" gives "X". The local list
	 * shadows the field of the same name.
	 */
	private ArrayList<String> getSelectedRegions() {
		ArrayList<String> regions = new ArrayList<String>();
		for (Region reg : this.regions) {
			if (reg.isChecked) {
				regions.add(reg.name.split(" \\(")[0]);
			}
		}
		return regions;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem regionItem = menu.findItem(R.id.action_region);
		// The region filter stays disabled until showRegion is set.
		regionItem.setEnabled(showRegion);
	}

	/**
	 * A ROM is kept when its region text contains a selected region name. It is added once, however
	 * many regions match. An empty result gets the no-games placeholder row.
	 */
	private RomList getRomsByRegion(ArrayList<String> selectedRegions) {
		RomList list = new RomList();
		for (Rom rom : romsList) {
			for (String reg : selectedRegions) {
				// This is a substring match: a selected name "X" also keeps a ROM whose region
				// text is "XY".
				if (rom.region.contains(reg)) {
					list.add(rom);
					break;
				}
			}
		}
		if (list.size() == 0) {
			list.add(new Rom(null, 
					getResources().getString(R.string.no_games_found), 
					null, null, null, null, null, null,
					null, null, null, null, null, null));
		}
		return list;
	}

	private void toast(String string) {
		Toast.makeText(getSherlockActivity(), string, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		setUserVisibleHint(true);
	}


	/**
	 * Fast scroll is on for 20 or more rows and off below, so 19 rows turn it off and 20 turn it
	 * on. On Honeycomb or later, where setFastScrollAlwaysVisible exists, the thumb's constant
	 * visibility follows the same rule. A null adapter, as after Reset, leaves the setting
	 * unchanged.
	 */
	private void enableFastScroll(ListView listView) {
		if(listView.getAdapter()!=null) {
			if (listView.getAdapter().getCount() >= 20) {
				listView.setFastScrollEnabled(true);
				int currentApiVersion = Build.VERSION.SDK_INT;
				if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
					listView.setFastScrollAlwaysVisible(true);
				}
			} else {
				listView.setFastScrollEnabled(false);
				int currentApiVersion = Build.VERSION.SDK_INT;
				if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
					listView.setFastScrollAlwaysVisible(false);
				}
			}}
	}

}
