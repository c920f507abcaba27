/*
 * Lets the user pick a system from a spinner and then lists Android emulators for that system;
 * tapping a row launches an installed emulator or opens its url. Both the system list and the
 * emulator list come from a cached XML file when one exists, otherwise from a bundled asset, and
 * are parsed with Jsoup in the request's onStart callback. The server reply only overwrites the
 * cache file, so fresh data appears on the next load. emulatorsArrayList is shared by the parsing
 * callback and the click listener, so a clicked position indexes into the list built last.
 */
package com.dalvimex.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalvimex.app.R;
import com.dalvimex.app.Screen;
import com.dalvimex.app.Utils;
import com.dalvimex.utils.Constants;
import com.dalvimex.utils.ResponseHandler;
import com.dalvimex.app.activities.Main;
import com.dalvimex.app.adapter.EmulatorAdapter;
import com.dalvimex.app.adapter.EmulatorDropDownAdapter;
import com.dalvimex.app.model.Emulator;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Emulators extends SherlockFragment {

	ListView listView;
	Spinner spnSystem;
	public String system;
	/**
	 * A new list replaces this one on each load, and the click listener reads it by position,
	 * matching the rows of the EmulatorAdapter built from the same list.
	 */
	ArrayList<Emulator> emulatorsArrayList = new ArrayList<Emulator>();
	EmulatorDropDownAdapter emulatorDropDownAdapter;
	/**
	 * These are the spinner entries, with the choose-system prompt at index 0, so spinner
	 * positions map directly onto this list.
	 */
	ArrayList<String> systems;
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
		View view = inflater.inflate(R.layout.emulators, container, false);

		spnSystem = (Spinner) view.findViewById(R.id.spnSystem);

		listView = (ListView) view.findViewById(R.id.toplist);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// An installed emulator is started through the launch intent of its package name.
				if (emulatorsArrayList.get(position).isInstalled(getSherlockActivity())) {
					Intent intent = getSherlockActivity().getPackageManager().getLaunchIntentForPackage(emulatorsArrayList.get(position).packageName);
					startActivity(intent);
				} else if (emulatorsArrayList.get(position).id != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(emulatorsArrayList.get(position).url));
					startActivity(intent);
				}
				
			}
		});

		spnSystem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// systems stays null until the names are loaded, so earlier selection events are
				// ignored.
				if (systems != null) {
					String system = systems.get(position);
					// An entry containing "..." clears the list instead of loading, and
					// enableFastScroll then does nothing because the adapter is null.
					if (system.contains("...")) {
						listView.setAdapter(null);
						enableFastScroll(listView);

					} else {
						getEmulators(system);
					}
				}
			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Re-selects the current position so the spinner keeps a selection.
				spnSystem.setSelection(spnSystem.getSelectedItemPosition());
			}
		});

		// Starts the load that fills systems. The adapter built right after this uses systems as
		// it stands at that moment, and onStart sets a new adapter on the spinner once parsing
		// finishes.
		getEmulatorNames();
		
		emulatorDropDownAdapter = new EmulatorDropDownAdapter(
				getSherlockActivity(), systems);		

		return view;

	}

	/**
	 * Fills the spinner with the prompt entry followed by one entry per emulator element's system
	 * text, so duplicate system names in the XML produce duplicate entries.
	 */
	private void getEmulatorNames() {
		AsyncHttpClient client = new AsyncHttpClient();
		
		final File file = Utils.getEmulatorsSystemFile();
		client.get(Constants.getServerUrl("https://api.romdb.example/emulators/systems.php?key=YOUR_API_KEY&format=xml"), new ResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				// A fragment no longer attached to its activity has no spinner to fill.
				if (getSherlockActivity() == null)
					return;
				String response = "";
				// The cached server copy takes priority, and the bundled asset only serves until a
				// successful download has been saved.
				if (file.exists()) {
					response = Utils.getXMLFromFile(file);
				} else {
					response = Utils.getXMLFromAssets(getSherlockActivity(), Utils.getEmulatorsSystemAssetFile());
				}
				// Create new list
				emulatorsArrayList = new ArrayList<Emulator>();
				// Parse the reponse
				Document doc = Jsoup.parse(response);
				// Get all the results
				Elements elements = doc.getElementsByTag("emulator");
				// Initialize systems array
				systems = new ArrayList<String>();
				// The prompt entry goes in at index 0, ahead of the system names.
				systems.add(getString(R.string.choose_system));
				// Loop thru the Elements
				for (Element emu : elements) {
					// Set all the variables
					String systemname = emu.getElementsByTag("system").text();
					systems.add(systemname);
				}
				// Add all the systems in the drop down list
				emulatorDropDownAdapter = new EmulatorDropDownAdapter(getSherlockActivity(), systems);
				spnSystem.setAdapter(emulatorDropDownAdapter);

			}
			
			@Override
			public void onSuccess(String response) {
				if (response == null) {
					Utils.showInternetWarningDialog(getSherlockActivity());
				} else {
					// The reply is saved for the next load only, since the spinner already shows
					// the data parsed in onStart.
					Utils.saveFile(response, file);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();

		//Set the current visible fragment
		Main.setScreen(Screen.EMULATORS);
	}

	/**
	 * Loads all emulators and keeps those whose system text equals sys exactly. If nothing
	 * matches, a single placeholder row is shown instead.
	 */
	private void getEmulators(final String sys) {
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		final File file = Utils.getEmulatorsFile();
		client.get(Constants.getServerUrl("https://api.romdb.example/emulators/android.php?key=YOUR_API_KEY&format=xml"), new ResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				
				String response = "";
				if (file.exists()) {
					response = Utils.getXMLFromFile(file);
				} else {
					response = Utils.getXMLFromAssets(getSherlockActivity(), Utils.getEmulatorsAssetFile());
				}
				
				// Bare integer zeros in score and votes are rewritten in decimal form before
				// parsing. replaceAll treats its first argument as a regex, and these patterns
				// contain no special characters, so they match literally.
				response = response.replaceAll("<score>0</score>", "<score>0.0</score>");
				response = response.replaceAll("<votes>0</votes>", "<votes>0.0</votes>");
				
				// Create new list
				emulatorsArrayList = new ArrayList<Emulator>();
				// Parse the reponse
				Document doc = Jsoup.parse(response);
				// Get all the results
				Elements elements = doc.getElementsByTag("emulator");
				// Loop thru the Elements
				for (Element emu : elements) {
					// Set all the variables
					String id = emu.getElementsByTag("id").text();
					String name = emu.getElementsByTag("name").text();
					String system = emu.getElementsByTag("system").text();
					String votes = emu.getElementsByTag("votes").text();
					String score = emu.getElementsByTag("score").text();
					String url = emu.getElementsByTag("url").text();
					String packageName = emu.getElementsByTag("package").text();
					// The cost text is turned into the paid flag through Utils.parseBoolean.
					boolean paid = Utils.parseBoolean(emu.getElementsByTag("cost").text());
					// Only keep emulators of the selected system
					if (system.equals(sys)) {
						// Add the emulator to the list
						emulatorsArrayList.add(new Emulator(id, name, system,
								votes, score, url, packageName, paid));
					}

				}

				// The list is only touched while the fragment is attached, because the adapter
				// needs an activity context.
				if (getSherlockActivity() != null) {
					listView.setAdapter(new EmulatorAdapter(
							getSherlockActivity(), emulatorsArrayList));

					enableFastScroll(listView);

					// With no matches, the list gets one "No emulators found" entry whose id,
					// system, votes and score are null, and the adapter is rebuilt to show it.
					if (emulatorsArrayList.size() == 0) {
						emulatorsArrayList.add(new Emulator(null, "No emulators found", null, null,
								null, "", null, false));
						listView.setAdapter(new EmulatorAdapter(getSherlockActivity(),
								emulatorsArrayList));
						enableFastScroll(listView);
					}
				}
			}
			
			@Override
			public void onSuccess(String response) {
				if (response == null) {
					Utils.showInternetWarningDialog(getSherlockActivity());
				} else {
					// This writes the same file that onStart reads, so the next selection parses
					// this reply.
					Utils.saveFile(response, Utils.getEmulatorsFile());
				}
			}
		});

	}

	/**
	 * Turns fast scroll on for lists of 20 or more rows and off for shorter ones, so 25 emulators
	 * enable it and 19 disable it. It does nothing when the adapter is null. The always-visible
	 * setting only exists from Honeycomb (API 11), which is why the version is checked.
	 */
	private void enableFastScroll(ListView listView) {
		if (listView.getAdapter() != null) {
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
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Marks the fragment as visible to the user each time its state is saved.
		setUserVisibleHint(true);
	}
	
}
