/*
 * Searches the offline ROM lists. The intent's "query" extra is put into the action-bar search
 * box, and the system spinner opens by itself. Picking a system other than position 0 reads that
 * system's XML list for the query's first letter, keeps the ROMs whose names contain the query,
 * and shows them; tapping a result opens ViewRom. Submitting a new query starts the online Search
 * screen when there is internet, otherwise a new OfflineSearch, and closes this one. The spinner
 * listener reads searchView, which is set only in onCreateOptionsMenu.
 */
package com.dalvimex.app.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalvimex.app.App;
import com.dalvimex.app.R;
import com.dalvimex.app.Screen;
import com.dalvimex.app.Utils;
import com.dalvimex.app.adapter.SearchAdapter;
import com.dalvimex.app.adapter.SearchSystemDropDownAdapter;
import com.dalvimex.app.adapter.SystemAdapter;
import com.dalvimex.app.model.Rom;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class OfflineSearch extends SherlockActivity {
    ListView searchlistView;
    /**
     * The list that the shown adapter and the click handler read; search replaces it with a new
     * list on each run, and the click handler always reads the current field.
     */
    ArrayList<Rom> searchList = new ArrayList<Rom>();
    ArrayList<Rom> showall = new ArrayList<Rom>();
    SearchAdapter romAdapter;
    SearchAdapter allAdapter;
    SystemAdapter systemAdapter;
    Spinner spnSystem;
    String system;
    /**
     * Static, so shared by every instance: while it is true, onResume closes this screen. search
     * and a query submit set it back to false.
     */
    public static boolean getfromviewrom = false;
    String query = "";
    SearchView searchView;
    /**
     * Parallel lists indexed by spinner position: a display title and the short name
     * getSystemShortName finds for it ("System not found" if none matches).
     */
    ArrayList<String> sys_title = new ArrayList<String>();
    ArrayList<String> sys_name = new ArrayList<String>();
    ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_search);
        getSupportActionBar().setTitle(Utils.getTitle(OfflineSearch.this));
        romAdapter = new SearchAdapter(getApplicationContext(), searchList);
        allAdapter = new SearchAdapter(getApplicationContext(), showall);

        // The launching intent must carry extras with a "query" string; it may hold "+" for
        // spaces, which onCreateOptionsMenu turns back before showing it.
        query = getIntent().getExtras().getString("query");

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        spnSystem = (Spinner) findViewById(R.id.spnSystem);

        // Open the system drop-down shortly after the screen is shown
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Clicking the spinner opens its choice list, so the user picks a system before
                // any results appear.
                spnSystem.performClick();
            }
        }, 100);

        searchlistView = (ListView) findViewById(R.id.searchList);

        searchlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position,
                    long id) {

                // The "no games found" row built by search has a null id, so tapping it does
                // nothing.
                if (searchList.get(position).id != null) {
                    Intent intent = new Intent();
                    intent.setClass(OfflineSearch.this, ViewRom.class);
                    // Each parsed field goes to ViewRom as a string extra, except region.
                    intent.putExtra("id", searchList.get(position).id);
                    intent.putExtra("name", searchList.get(position).name);
                    intent.putExtra("filename",
                            searchList.get(position).filename);
                    intent.putExtra("filesize",
                            searchList.get(position).filesize);
                    intent.putExtra("system", searchList.get(position).system);
                    intent.putExtra("system_name",
                            searchList.get(position).system_name);
                    intent.putExtra("votes", searchList.get(position).votes);
                    intent.putExtra("score", searchList.get(position).score);
                    intent.putExtra("downloads",
                            searchList.get(position).downloads);
                    intent.putExtra("genre", searchList.get(position).genre);
                    intent.putExtra("genre_name",
                            searchList.get(position).genre_name);
                    intent.putExtra("screenshot1",
                            searchList.get(position).screenshot1);
                    intent.putExtra("screenshot2",
                            searchList.get(position).screenshot2);
                    startActivity(intent);
                }

            }
        });

        // The order of this array fixes the spinner positions and the index used in sys_name.
        String[] title = getResources().getStringArray(R.array.sys_title);

        for (String str_title : title) {
            sys_title.add(str_title);
            sys_name.add(getSystemShortName(str_title));
        }

        spnSystem.setAdapter(new SearchSystemDropDownAdapter(
                getApplicationContext(), sys_title));
        spnSystem
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> arg0, View v,
                            int position, long index) {

                        // Position 0, or an empty search box, never searches; it only empties
                        // the result list.
                        if (position == 0 || searchView.getQuery().length() == 0) {
                            searchList.clear();
                            // The list shows the adapter of the last search, not romAdapter.
                            searchlistView.setAdapter(new SearchAdapter(
                                    getApplicationContext(), searchList));
                        } else {

                            // The selected position indexes the parallel list, e.g. position 3
                            // gives the short name found for the fourth title.
                            system = sys_name.get(position);
                            search(searchView.getQuery().toString(), system);

                        }

                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        // Get the tracker object from the application
        ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any search on this screen sets the flag false first, so this only closes the screen if
        // it was set to true afterwards.
        if (getfromviewrom == true) {
            finish();
        }
        AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
    }

    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        EasyTracker.getInstance(this).activityStart(this);
    }

    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Main is told to show Screen.GAMES each time this screen stops.
        Main.setScreen(Screen.GAMES);
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Looks only in the list file for the first character of the query. For example, "mario" is
     * matched only against names in the "m" file, so "Super Mario" is found only if it is stored
     * there. The query must not be empty, because substring(0, 1) throws on an empty string, so
     * the spinner never searches with an empty box. The character is used without a case change.
     */
    protected void search(String query, String system) {
        // Games starting with a digit are stored under "#"
        String letter = query.substring(0, 1).replace("0", "#")
                .replace("1", "#").replace("2", "#").replace("3", "#")
                .replace("4", "#").replace("5", "#").replace("6", "#")
                .replace("7", "#").replace("8", "#").replace("9", "#");
        // One list file per system and starting letter, e.g. system "x" with query "7up" reads the
        // "#" file.
        File file = Utils.getLetterFile(system, letter);
        // The flag is reset, so a later resume keeps this screen open until something sets it
        // again.
        getfromviewrom = false;
        // A new list rather than clear(), so earlier adapters keep their old data.
        searchList = new ArrayList<Rom>();
        String xml = null;
        // A stored list file takes precedence; only when it is missing is the bundled asset for
        // the same system and letter read.
        if (file.exists()) {
            xml = Utils.getXMLFromFile(file);
        } else {
            xml = Utils.getXMLFromAssets(OfflineSearch.this,
                    Utils.getLetterAssetFile(system, letter));
        }
        // Each <rom> element is one game; a missing child tag gives an empty string from text(),
        // not null.
        Document doc = Jsoup.parse(xml);
        Elements roms = doc.getElementsByTag("rom");
        for (Element rom : roms) {
            String id = rom.getElementsByTag("id").text();
            String name = rom.getElementsByTag("name").text();
            String filename = rom.getElementsByTag("filename").text();
            String filesize = rom.getElementsByTag("filesize").text();
            String system_ = rom.getElementsByTag("system").text();
            String system_name = rom.getElementsByTag("system_name").text();
            String votes = rom.getElementsByTag("votes").text();
            String score = rom.getElementsByTag("score").text();
            String downloads = rom.getElementsByTag("downloads").text();
            String genre = rom.getElementsByTag("genre").text();
            String genre_name = rom.getElementsByTag("genre_name").text();
            String screenshot1 = rom.getElementsByTag("screenshot1").text();
            String screenshot2 = rom.getElementsByTag("screenshot2").text();
            String region = rom.getElementsByTag("region").text();
            Utils.parseBoolean(rom.getElementsByTag("nintendo").text());

            // Both sides are lowered, so query "MAR" matches the name "Super mar" as long as the
            // entry is in the letter file that was read.
            if (name.toLowerCase().contains(query.toLowerCase())) {
                searchList.add(new Rom(id, name, filename, filesize, system_,
                        system_name, votes, score, downloads, genre, genre_name,
                        screenshot1, screenshot2, region));
            }
        }
        // A new adapter per search binds the view to the fresh list.
        searchlistView.setAdapter(new SearchAdapter(getApplicationContext(),
                searchList));
        // Runs before the placeholder is added, so an empty result counts as 0 rows and fast
        // scroll turns off.
        enableFastScroll(searchlistView);
        // With no match, one placeholder Rom is added: a null id and the no_games_found text as
        // its name, every other field null.
        if (searchList.size() == 0) {
            searchList.add(new Rom(null, getResources().getString(
                    R.string.no_games_found), null, null, null, null, null,
                    null, null, null, null, null, null, null));
            searchlistView.setAdapter(new SearchAdapter(
                    OfflineSearch.this, searchList));
        }
    }

    /**
     * Finds the title's index in sys_title and returns sys_name at that index, or "System not
     * found". The contains test plus equal length is an exact match: "AB X" contains "AB", but
     * lengths 4 and 2 differ, so it does not match. sys_name needs at least as many entries as
     * sys_title.
     */
    public String getSystemShortName(String systemName) {

        String systemShortName = "System not found";

        String[] sys_name = getResources().getStringArray(R.array.sys_name);
        String[] sys_title = getResources().getStringArray(R.array.sys_title);
        for (int i = 0; i < sys_title.length; i++) {
            if (systemName.contains(sys_title[i])
                    && systemName.length() == sys_title[i].length()) {
                systemShortName = sys_name[i];
                break;
            }

        }

        return systemShortName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action-bar up arrow closes the screen instead of navigating to a parent.
        case android.R.id.home:
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.search, menu);

        MenuItem item = menu.findItem(R.id.action_search);

        // From here on the spinner listener can read the query text.
        searchView = (SearchView) item.getActionView();

        searchView.setQueryHint(getString(R.string.search_for_game));

        // The inner text field of the ActionBarSherlock search view, turned white.
        TextView searchTextView = (TextView) searchView
                .findViewById(R.id.abs__search_src_text);
        searchTextView.setTextColor(Color.WHITE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Spaces become "+" in the extra. The new screen is chosen by connectivity, and
                // this one is finished, so only one search screen stays open.
                OfflineSearch.getfromviewrom = false;
                Intent intent = new Intent();
                intent.putExtra("query", searchView.getQuery().toString()
                        .replace(" ", "+"));
                if (Utils.hasInternet(OfflineSearch.this)) {
                    intent.setClass(OfflineSearch.this, Search.class);
                } else {
                    intent.setClass(OfflineSearch.this, OfflineSearch.class);
                }
                startActivity(intent);
                finish();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // Only tracks typing; searching reads searchView.getQuery() directly.
                OfflineSearch.this.query = query;
                return false;
            }
        });

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
        }

        // Keeps the box expanded instead of showing only an icon.
        searchView.setIconifiedByDefault(false);

        // Shows the passed query with spaces again; false sets the text without submitting it.
        searchView.setQuery(query.replace("+", " "), false);

        return true;
    }

    /**
     * Turns fast scroll on at 20 or more rows and off below, e.g. 19 rows off, 20 on. Nothing
     * happens if the list has no adapter.
     */
    private void enableFastScroll(ListView listView) {

        if (listView.getAdapter() != null) {

            if (listView.getAdapter().getCount() >= 20) {
                listView.setFastScrollEnabled(true);

                int currentapiVersion = Build.VERSION.SDK_INT;
                // setFastScrollAlwaysVisible exists only from API 11 (HONEYCOMB), so older devices
                // get just the enable flag.
                if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {

                    listView.setFastScrollAlwaysVisible(true);

                }

            } else {

                listView.setFastScrollEnabled(false);

                int currentapiVersion = Build.VERSION.SDK_INT;
                if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {

                    listView.setFastScrollAlwaysVisible(false);

                }

            }

        }

    }

}
