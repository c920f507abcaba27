/*
 * Runs a game search screen for the query passed in the launching intent's "query" extra. onCreate
 * calls search, which sends an asynchronous GET, parses the XML reply with Jsoup into Rom rows for
 * the list, and fills the system spinner with a leading show-all entry. Picking a spinner entry
 * repeats the query through searchquery, or through searchBySystem with a system filter; each
 * reply replaces searchList and the list adapter. Tapping a row opens ViewRom with that row's
 * fields as extras. Submitting new text in the action bar starts a fresh Search and finishes this
 * one.
 */
package com.dalvimex.app.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.dalvimex.utils.Constants;
import com.dalvimex.utils.ResponseHandler;
import com.dalvimex.app.adapter.SearchAdapter;
import com.dalvimex.app.adapter.SearchSystemDropDownAdapter;
import com.dalvimex.app.adapter.SystemAdapter;
import com.dalvimex.app.model.Rom;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Search extends SherlockActivity {
 
	SystemAdapter systemAdapter;
	SearchAdapter romAdapter;
	SearchAdapter allAdapter;
	ListView searchlistView;
	SearchView searchView;
	/**
	 * Rows currently on screen. Each reply swaps in a new list and sets a new adapter over it, and
	 * the click listener reads this field when tapped, so click positions line up with what the
	 * list shows.
	 */
	ArrayList<Rom> searchList = new ArrayList<Rom>();
	ArrayList<Rom> showall = new ArrayList<Rom>();
	
	/**
	 * Static, so all instances share it. When it is true as this activity resumes, onResume closes
	 * the screen; every search and every submitted query resets it to false.
	 */
	public static boolean getfromviewrom = false;
	
	ActionBar mActionBar;
	Spinner spnSystem;
	String query = "";
	String system;
	/**
	 * Parallel to sys_name. Index i holds the spinner label and sys_name index i holds the value
	 * passed on as the system filter. Index 0 in both is the show-all label with the total count
	 * filled in.
	 */
	ArrayList<String> sys_title = new ArrayList<String>();
	ArrayList<String> sys_name = new ArrayList<String>();
	int all = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		adView = (AdView) this.findViewById(R.id.adView);
		// The banner is loaded only if Utils.isAds returns true for the "key_bottom" setting, with
		// false passed along with it.
		if(Utils.isAds(this, "key_bottom", false))Utils.showAd(adView, this);
		this.getSupportActionBar().setTitle(Utils.getTitle(this));
		romAdapter = new SearchAdapter(getApplicationContext(),searchList);
		allAdapter = new SearchAdapter(getApplicationContext(),showall);
		
		// The launching intent must carry extras. Without them getExtras returns null and this
		// line throws. The query may arrive plus-joined, as onQueryTextSubmit sends it.
		query = getIntent().getExtras().getString("query");
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

        spnSystem = (Spinner) findViewById(R.id.spnSystem);
        searchlistView = (ListView) findViewById(R.id.searchList);
        
        searchlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// The placeholder "no games found" row is built with a null id, so tapping it does
				// nothing.
				if (searchList.get(position).id != null) {
					// Every field of the tapped Rom except region goes to ViewRom as a string
					// extra under its own name.
					Intent intent = new Intent();
					intent.setClass(Search.this, ViewRom.class);
					intent.putExtra("id", searchList.get(position).id);
					intent.putExtra("name", searchList.get(position).name);
					intent.putExtra("filename", searchList.get(position).filename);
					intent.putExtra("filesize", searchList.get(position).filesize);
					intent.putExtra("system", searchList.get(position).system);
					intent.putExtra("system_name", searchList.get(position).system_name);
					intent.putExtra("votes", searchList.get(position).votes);
					intent.putExtra("score", searchList.get(position).score);
					intent.putExtra("downloads",searchList.get(position).downloads);
					intent.putExtra("genre", searchList.get(position).genre);
					intent.putExtra("genre_name", searchList.get(position).genre_name);
					intent.putExtra("screenshot1",searchList.get(position).screenshot1);
					intent.putExtra("screenshot2",searchList.get(position).screenshot2);
					startActivity(intent);
				}
			}
        });
        
        // Only starts the request. Rows and spinner entries appear later in the ResponseHandler
        // callback, so the list is empty until the reply arrives.
        search(query);
        ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
    }
    
	private AdView adView;
    /**
     * Builds a default AdRequest and loads it into the adView from the layout. onCreate goes
     * through Utils.showAd instead.
     */
    private void showAd(){
		AdView mAdView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes this screen whenever the shared flag was left true before this resume.
		if(getfromviewrom)this.finish();

	    // Logs 'install' and 'app activate' App Events.
	    AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Whenever this activity stops, it calls Main.setScreen with Screen.GAMES.
		Main.setScreen(Screen.GAMES);
		EasyTracker.getInstance(this).activityStop(this);
	}
	
    protected void search(String query){

		AsyncHttpClient client = new AsyncHttpClient();
		
		all = 0;
		
    /**
     * Api key to use.
     */
    String key = "key=YOUR_API_KEY";

    /**
     * Query to search for, words separated by plus signs.
     */
    String q = "&q=" + Uri.encode(query.replace(" ", "+"), "+");

    // The q part above turns spaces into plus signs, and Uri.encode keeps the pluses while
    // escaping other reserved characters, so "super mario" becomes "&q=super+mario" and "a&b"
    // becomes "&q=a%26b".
    String format = "&format=xml";

    // Empty here. searchBySystem puts "&system=..." in this slot to narrow the results.
    String extension = "";
    
    // The URL is the base address followed by key, format, q and extension, in that order. It
    // passes through Constants.getServerUrl before the GET.
    client.get(Constants.getServerUrl("https://api.coolrom.com/roms/search.php?" + key + format + q + extension),new ResponseHandler(){
    @Override
    public void onSuccess(String response) {
    	// A null response opens the internet warning dialog instead, and the list and spinner stay
    	// as they were.
    	if(response != null){
    		getfromviewrom = false;
    		searchList = new ArrayList<Rom>();
    		
    		Document doc = Jsoup.parse(response);
    		// Each rom element becomes one Rom. Jsoup's getElementsByTag returns an empty set for
    		// a missing tag, and its text() is then "", so absent fields become empty strings
    		// rather than null.
    		Elements roms = doc.getElementsByTag("rom");
    		for(Element rom : roms){
    			String id = rom.getElementsByTag("id").text();
    			String name = rom.getElementsByTag("name").text();
    			String filename = rom.getElementsByTag("filename").text();
    			String filesize = rom.getElementsByTag("filesize").text();
    			String system = rom.getElementsByTag("system").text();
    			String system_name = rom.getElementsByTag("system_name").text();
    			String votes = rom.getElementsByTag("votes").text();
    			String score = rom.getElementsByTag("score").text();
    			String downloads = rom.getElementsByTag("downloads").text();
    			String genre = rom.getElementsByTag("genre").text();
    			String genre_name = rom.getElementsByTag("genre_name").text();
    			String screenshot1 = rom.getElementsByTag("screenshot1").text();
    			String screenshot2 = rom.getElementsByTag("screenshot2").text();
    			String region = rom.getElementsByTag("region").text();

    			searchList.add(new Rom(id, name, filename, filesize, system, system_name, votes, score, downloads, genre, genre_name, screenshot1, screenshot2, region));
    		}
    		
       		searchlistView.setAdapter(new SearchAdapter(getApplicationContext(),searchList));
    		enableFastScroll(searchlistView);
    		// Fast scroll was judged on the real count, zero here, so it stays off. The
    		// placeholder row then gets a fresh adapter so the user sees a message.
    		if(searchList.size() == 0){
    			searchList.add(new Rom(null, getResources().getString(R.string.no_games_found), null, null, null, null, null, null, null, null, null, null, null, null));
    			searchlistView.setAdapter(new SearchAdapter(Search.this,searchList));
    		}
    		
        	Elements ordered_systems = doc.getElementsByTag("ordered_system");
        	// Adds up the rowcount attribute on each ordered_system's name element. For example,
        	// counts 3 and 5 give 8, and "(#)" in the show-all label becomes "(8)". A missing or
        	// non-numeric attribute makes Integer.parseInt throw NumberFormatException.
        	int all = 0;
        	for(Element ordered_system : ordered_systems){
        		int count = Integer.parseInt(ordered_system.getElementsByTag("name").attr("rowcount"));
    			all = all + count;
        	}
        	sys_title.add(getString(R.string.show_all).replace("(#)", "(" + all + ")"));
        	sys_name.add(getString(R.string.show_all).replace("(#)", "(" + all + ")"));
        	for(Element ordered_system : ordered_systems){
        		String name = ordered_system.getElementsByTag("name").text();
        		String shortname = ordered_system.getElementsByTag("shortname").text();
        		String rowcount = ordered_system.getElementsByTag("name").attr("rowcount");
        		// Each system entry shows as "Name (count)", while sys_name stores its shortname
        		// for the request.
        		sys_title.add(name + " (" + rowcount + ")");
        		sys_name.add(shortname);
        	}
        	spnSystem.setAdapter(new SearchSystemDropDownAdapter(getApplicationContext(), sys_title));
        	// Android's Spinner usually reports its initial selection as well, so setting the
        	// adapter leads to a selection at position 0 without user input.
        	spnSystem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

    			@Override
    			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    				
    				system = sys_name.get(position);
        			// The show-all entry is recognised by containing the first five characters of
        			// the show_all string; any value containing them takes this branch. The string
        			// must be at least five characters long, or substring throws. searchView comes
        			// from onCreateOptionsMenu, so the menu must exist before a selection arrives.
        			if(system.contains(getString(R.string.show_all).substring(0, 5))){
        				searchquery(searchView.getQuery().toString().replace(" ", "+"));
        			}else{
        				searchBySystem(searchView.getQuery().toString().replace(" ", "+"), system);
        			}
    			}

    			@Override
    			public void onNothingSelected(AdapterView<?> adapterView) {
    			}
    		});
    	}else{
    		Utils.showInternetWarningDialog(Search.this);
    	}
    }});
    // These run as soon as the request is queued, before onSuccess. The visible list is refreshed
    // by the setAdapter calls inside the callback.
    allAdapter.notifyDataSetChanged();
    romAdapter.notifyDataSetChanged();
    }
    
    /**
     * Maps a display title to its short name through the parallel sys_title and sys_name resource
     * arrays, which must have matching order and length. The contains check plus the equal-length
     * check together amount to an exact match. A title with no match returns "System not found",
     * and a null argument throws.
     */
    public String getSystemShortName(String system){
    	
		String[] sys_name = getResources().getStringArray(R.array.sys_name);
		String[] sys_title = getResources().getStringArray(R.array.sys_title);
		
		String result = "System not found";
		for(int i = 0;i<sys_title.length;i++){
			if(system.contains(sys_title[i]) && system.length() == sys_title[i].length()){
				result = sys_name[i];
				break;
			}
		}
		return result;
    }
    
    /**
     * Sends the same request as search but leaves the spinner entries untouched. It only toggles
     * the spinner's visibility and rebuilds the rows.
     */
    private void searchquery(String q){
    	
    	getfromviewrom = false;
    	
		AsyncHttpClient client = new AsyncHttpClient();

	    /**
	     * Api key to use.
	     */
	    String key = "key=YOUR_API_KEY";

	    /**
	     * Query to search for, words separated by plus signs.
	     */
	    q = "&q=" + Uri.encode(q.replace(" ", "+"), "+");

	    String format = "&format=xml";

	    String extension = "";
	
	    client.get(Constants.getServerUrl("https://api.coolrom.com/roms/search.php?" + key + format + q + extension),new ResponseHandler(){
			@Override
			public void onSuccess(String response) {
		    	if(response != null){
		    		ArrayList<String> show = new ArrayList<String>();
		    		searchList = new ArrayList<Rom>();
		    		
		    		Document doc = Jsoup.parse(response);
		    		Elements roms = doc.getElementsByTag("rom");
		    		for(Element rom : roms){
		    			String id = rom.getElementsByTag("id").text();
		    			String name = rom.getElementsByTag("name").text();
		    			String filename = rom.getElementsByTag("filename").text();
		    			String filesize = rom.getElementsByTag("filesize").text();
		    			String system = rom.getElementsByTag("system").text();
		    			String system_name = rom.getElementsByTag("system_name").text();
		    			String votes = rom.getElementsByTag("votes").text();
		    			String score = rom.getElementsByTag("score").text();
		    			String downloads = rom.getElementsByTag("downloads").text();
		    			String genre = rom.getElementsByTag("genre").text();
		    			String genre_name = rom.getElementsByTag("genre_name").text();
		    			String screenshot1 = rom.getElementsByTag("screenshot1").text();
		    			String screenshot2 = rom.getElementsByTag("screenshot2").text();
		    			String region = rom.getElementsByTag("region").text();
		    			// Builds a label from each row's system_name text and its rowcount
		    			// attribute, for example "Name (12)". If the attribute is absent, the
		    			// label ends in "()".
		    			String rowcount = rom.getElementsByTag("system_name").attr("rowcount");
		    			show.add(system_name + " (" + rowcount + ")");
		    			searchList.add(new Rom(id, name, filename, filesize, system, system_name, votes, score, downloads, genre, genre_name, screenshot1, screenshot2, region));
		    		}
		    		spnSystem.setVisibility(View.VISIBLE);
		    		searchlistView.setAdapter(new SearchAdapter(getApplicationContext(),searchList));
		    		enableFastScroll(searchlistView);
		    		// On no results, a long toast appears and the spinner is hidden. INVISIBLE
		    		// keeps its layout space, so the list does not shift. The null-id placeholder
		    		// row follows.
		    		if(searchList.size() == 0){
		        		Toast.makeText(getApplicationContext(), getString(R.string.no_results), Toast.LENGTH_LONG).show();
	    				spnSystem.setVisibility(View.INVISIBLE);
	    				searchList.add(new Rom(null, getResources().getString(R.string.no_games_found), null, null, null, null, null, null, null, null, null, null, null, null));
	        			searchlistView.setAdapter(new SearchAdapter(Search.this,searchList));
		    		}
		    		Collections.sort(Utils.removeDuplicates(show));
		    	}else{
		    		Utils.showInternetWarningDialog(Search.this);
		    	}
			}
    	});
    	allAdapter.notifyDataSetChanged();
    	romAdapter.notifyDataSetChanged();
    }
    
    /**
     * Adds "&system=" with the spinner's shortname appended as it is, without Uri.encode. The
     * reply is parsed and shown the same way as in searchquery.
     */
    private void searchBySystem(String q, String system){
    	getfromviewrom = false;
    	
		AsyncHttpClient client = new AsyncHttpClient();

	    String key = "key=YOUR_API_KEY";
	    q = "&q=" + Uri.encode(q.replace(" ", "+"), "+");
	    String format = "&format=xml";
	    String extension = "&system="+system;
	
	    client.get(Constants.getServerUrl("https://api.coolrom.com/roms/search.php?" + key + format + q + extension),new ResponseHandler(){
			@Override
			public void onSuccess(String response) {
		    	if(response != null){
		    		ArrayList<String> show = new ArrayList<String>();
		    		searchList = new ArrayList<Rom>();
		    		
		    		Document doc = Jsoup.parse(response);
		    		Elements roms = doc.getElementsByTag("rom");
		    		for(Element rom : roms){
		    			String id = rom.getElementsByTag("id").text();
		    			String name = rom.getElementsByTag("name").text();
		    			String filename = rom.getElementsByTag("filename").text();
		    			String filesize = rom.getElementsByTag("filesize").text();
		    			String system = rom.getElementsByTag("system").text();
		    			String system_name = rom.getElementsByTag("system_name").text();
		    			String votes = rom.getElementsByTag("votes").text();
		    			String score = rom.getElementsByTag("score").text();
		    			String downloads = rom.getElementsByTag("downloads").text();
		    			String genre = rom.getElementsByTag("genre").text();
		    			String genre_name = rom.getElementsByTag("genre_name").text();
		    			String screenshot1 = rom.getElementsByTag("screenshot1").text();
		    			String screenshot2 = rom.getElementsByTag("screenshot2").text();
		    			String region = rom.getElementsByTag("region").text();
		    			String rowcount = rom.getElementsByTag("system_name").attr("rowcount");
		    			show.add(system_name + " (" + rowcount + ")");
		    			searchList.add(new Rom(id, name, filename, filesize, system, system_name, votes, score, downloads, genre, genre_name, screenshot1, screenshot2, region));
		    		}
		    		spnSystem.setVisibility(View.VISIBLE);
		    		searchlistView.setAdapter(new SearchAdapter(getApplicationContext(),searchList));
		    		enableFastScroll(searchlistView);
		    		if(searchList.size() == 0){
		        		Toast.makeText(getApplicationContext(), getString(R.string.no_results), Toast.LENGTH_LONG).show();
		        		spnSystem.setVisibility(View.INVISIBLE);
		        		searchList.add(new Rom(null, getResources().getString(R.string.no_games_found), null, null, null, null, null, null, null, null, null, null, null, null));
		        		searchlistView.setAdapter(new SearchAdapter(Search.this,searchList));
		    		}
		    	}else{
		    		Utils.showInternetWarningDialog(Search.this);
		    	}
			}
    	});
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:

            // Home/Up closes this screen, and the call still falls through to the superclass.
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflates the search menu and sets up its SearchView with white text. It then puts the
		// current query back in the field, with pluses turned back into spaces, so "super+mario"
		// shows as "super mario".
		getSupportMenuInflater().inflate(R.menu.search, menu);
		
	        MenuItem searchItem = menu.findItem(R.id.action_search);
	        searchView = (SearchView) searchItem.getActionView();
	        searchView.setQueryHint(getString(R.string.search_for_game));
	        TextView searchTextView = (TextView)searchView.findViewById(R.id.abs__search_src_text);
	        searchTextView.setTextColor(Color.WHITE);
	        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String submitted) {

					getfromviewrom = false;
					
	    			Intent in = new Intent();
	    			in.putExtra("query", searchView.getQuery().toString().replace(" ", "+"));
	    			in.setClass(Search.this, Search.class);
	    			startActivity(in);
	    			finish();

					return false;
				}
	
				@Override
				public boolean onQueryTextChange(String newText) {
					// Keeps the query field equal to whatever is typed, but only a submit starts a
					// new search.
					query = newText;
					return false;
				}
	
			});

	        SearchManager searchManager =
	                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

	        // Links the SearchView to this activity's searchable configuration when the system
	        // search service is available.
	        if (null != searchManager) {
	            searchView.setSearchableInfo(
	                    searchManager.getSearchableInfo(getComponentName()));
	        }
	        searchView.setIconifiedByDefault(false);
	        searchView.setQuery(query.replace("+", " "), false);
		return true;
	}
	
	/**
	 * Fast scroll is turned on only for lists of 20 or more rows, so 19 rows leave it off and 20
	 * turn it on. The always-visible handle follows the same choice, but is set only on Honeycomb
	 * or later, where that method exists. A list with no adapter is left unchanged.
	 */
	private void enableFastScroll(ListView list){

		if (list.getAdapter() != null) {

			if (list.getAdapter().getCount() < 20) {
				list.setFastScrollEnabled(false);
				int currentapiVersion = Build.VERSION.SDK_INT;
				if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB)
					list.setFastScrollAlwaysVisible(false);
			} else {
				list.setFastScrollEnabled(true);
				int currentapiVersion = Build.VERSION.SDK_INT;
				if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB)
					list.setFastScrollAlwaysVisible(true);
			}
		}
	}
}
