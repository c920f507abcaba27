/*
 * Checks the Utils helpers and the RomList and RegionList types with plain inputs, and compares
 * every bundled asset list with what a fresh ROM service replacement answers for the same request.
 * The asset comparison stores the service address in server and sends each request through
 * answer(). same() then compares whole texts, and sameGames() compares only the game ids.
 */
package com.dalvimex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvimex.app.model.Region;
import com.dalvimex.app.model.Rom;
import com.dalvimex.utils.HttpUtils;

import java.util.Collections;

import org.jsoup.Jsoup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import romservice.RomService;

/**
 * The rules that the lists rest on: region names, region counts, the list files, their bundled copy
 * and ratings.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	Context context = RuntimeEnvironment.getApplication();
	String server;

	@Test
	public void aRegionCodeBecomesItsNameOnlyWhereItIsTheWholeRegionValue() {
		// The rom's E becomes Europe, while the outer UE stays, so a code is never replaced inside
		// a longer value.
		assertEquals("<rom><name>E</name><region>Europe</region></rom><region>UE</region>",
				Utils.replaceXMLWithRegions(context, "<rom><name>E</name><region>E</region></rom><region>UE</region>"));
		// In the semicolon format only the last field is a region: J becomes Japan and U becomes
		// USA, while the E in the third field stays.
		assertEquals("1;?;E;?;snes;?;0;?;Japan\n2;?;J;?;snes;?;0;?;USA",
				Utils.replaceXMLWithRegions(context, "1;?;E;?;snes;?;0;?;J\n2;?;J;?;snes;?;0;?;U"));
	}

	@Test
	public void regionsAreCountedAndTheSortedListLinesUpWithItsArrays() {
		RomList roms = new RomList();
		for (String region : new String[] { "Europe", "USA", "Europe" })
			roms.add(new Rom("1", "A", null, null, null, null, null, null, null, null, null, null, null, region));
		// The label has a " (#)" suffix, yet the count matches the bare region in each rom: 2 for
		// the two Europe entries, 0 for a region none has.
		assertEquals(2, roms.getSizeByRegion("Europe (#)"));
		assertEquals(0, roms.getSizeByRegion("Japan (#)"));

		RegionList regions = new RegionList();
		regions.add(new Region("USA (1)", true, 1));
		regions.add(new Region("Europe (2)", false, 2));
		// Sorting puts Europe first, so index 1 in setChecked is USA; both flags end false, which
		// shows the arrays follow the sorted order.
		Collections.sort(regions);
		regions.setChecked(1, false);
		assertArrayEquals(new String[] { "Europe (2)", "USA (1)" }, regions.getRegionsArray());
		assertEquals("[false, false]", java.util.Arrays.toString(regions.getCheckedArray()));
	}

	@Test
	public void aLetterListHasOneNameInTheCacheAndTheAssetsWhateverTheLettersCase() {
		// # is stored under 0 and letters are lowercased, so S and s, or # and 0, share one cache
		// file.
		assertEquals("letter/snes_0.xml", Utils.getLetterAssetFile("snes", "#"));
		assertEquals(Utils.getLetterFile("snes", "S"), Utils.getLetterFile("snes", "s"));
		assertEquals(Utils.getLetterFile("snes", "0"), Utils.getLetterFile("snes", "#"));
		assertTrue(Utils.getLetterFile("snes", "S").getPath().endsWith("/Dalvimex/letter/snes_s.xml"));
	}

	@Test
	public void theBundledCopyHoldsEveryListAsTheServiceAnswersIt() throws Exception {
		// A service of its own, which no vote of another test has changed.
		RomService service = RomService.start(0, RomService.DATA_FILE);
		server = "http://127.0.0.1:" + service.getPort();
		String[] systems = context.getResources().getStringArray(R.array.sys_name);
		String[] letters = context.getResources().getStringArray(R.array.letters);
		String[] genres = context.getResources().getStringArray(R.array.gen_name);
		// Index 0 of each resource array is skipped, and the letter request applies the same rule
		// as the file names: # becomes 0 and the letter is lowercased.
		for (int s = 1; s < systems.length; s++) {
			String system = systems[s];
			for (int l = 1; l < letters.length; l++)
				sameGames(Utils.getLetterAssetFile(system, letters[l]), "/roms/letter.php?system=" + system
						+ "&letter=" + letters[l].replace("#", "0").toLowerCase());
			for (int g = 1; g < genres.length; g++)
				sameGames(Utils.getGenreAssetFile(system, genres[g]),
						"/roms/genre.php?system=" + system + "&genre=" + genres[g]);
			sameGames(Utils.getTopRatedAssetFile(system), "/roms/top_rated.php?num=50&system=" + system);
			same(Utils.getAllAssetFile(system), "/api/offline/roms.php?system=" + system);
		}
		same(Utils.getGenreAssetFile(), "/roms/genre_systems.php");
		same(Utils.getEmulatorsAssetFile(), "/emulators/android.php");
		same(Utils.getEmulatorsSystemAssetFile(), "/emulators/systems.php");
		service.stop();
	}

	private String answer(String path) {
		return HttpUtils.getResponse(server + path);
	}

	private void same(String asset, String path) {
		assertEquals(asset, answer(path), Utils.getXMLFromAssets(context, asset));
	}

	/** The same games in the same order; the bundled copy leaves the screenshot addresses out. */
	private void sameGames(String asset, String path) {
		// Only the text of the id elements is compared, in order: fields the copy leaves out don't
		// matter, but a missing, extra or reordered game fails.
		assertEquals(asset, Jsoup.parse(answer(path)).getElementsByTag("id").eachText(),
				Jsoup.parse(Utils.getXMLFromAssets(context, asset)).getElementsByTag("id").eachText());
	}

	@Test
	public void ratingsWithNoVotesShowAsZeroAndCountsAreGrouped() {
		// 0/0 is NaN and 5/0 is infinity; both give a rating of 0.
		assertEquals(0, Utils.getRightRating(0f / 0f), 0);
		assertEquals(0, Utils.getRightRating(5f / 0f), 0);
		// 47/11 is about 4.27 and is shown with one decimal as 4.3; NaN shows as 0.
		assertEquals("4.3", Utils.getRating(47f / 11f));
		assertEquals("0", Utils.getRating(0f / 0f));
		assertEquals("12,345", Utils.formatDownloads("12345"));
		// A shortname of 0 comes back unchanged, while platform becomes its display name.
		assertEquals("0", Utils.getGenreByShortname(context, "0"));
		assertEquals("Platform", Utils.getGenreByShortname(context, "platform"));
	}
}
