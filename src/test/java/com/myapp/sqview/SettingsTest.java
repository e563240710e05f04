/*
 * Robolectric tests of Options, where lyrics come from, Marry, the Database popup and the max
 * volume option. page() opens the Text screen and reads what its WebView loaded. marry() types
 * into the Marry popup. database() runs a Database action through its confirm dialog. Each check
 * of lyrics opens a new Text screen and removes its start from the queue, so later helpers see the
 * next start.
 */
package com.myapp.sqview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

public class SettingsTest extends SqViewTestBase {
	/**
	 * The search address used when no lyrics file or marry path applies. The tests expect it
	 * followed by the encoded search text and a searchtype.
	 */
	static final String SEARCH = "http://www.cuesheets.example/getcuesheet.php?search=";

	/** The page that Text shows. */
	static ShadowWebView page(SqViewActivity main) {
		click(main, R.id.btntext);
		CLyrics page = opened(main, CLyrics.class);
		// The Text start is taken off the started queue so the next opened() or back() call finds
		// a later start.
		shadowOf(main).getNextStartedActivityForResult();
		return shadowOf((WebView) page.findViewById(R.id.webView1));
	}

	static String lyrics(SqViewActivity main) {
		return page(main).getLastLoadedUrl();
	}

	static void marry(SqViewActivity main, String path) {
		click(main, R.id.btnmarry);
		type(main, CPopupMarry.class, path);
	}

	/** Runs a Database action and answers Yes to "Are you sure?". */
	static void database(SqViewActivity main, int button) {
		// The popup returns the chosen button to main, which then asks "Are you sure?". Only Yes
		// is pressed, and idle() lets the action finish.
		shadowOf(main).clickMenuItem(R.id.database);
		CPopupDB popup = opened(main, CPopupDB.class);
		click(popup, button);
		back(main, popup);
		AlertDialog sure = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure?", shadowOf(sure).getMessage().toString());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void optionsApplyOnReturnAndStayAcrossStarts() throws Exception {
		SqViewActivity main = start();
		// Option values are given as strings where the preference is a list, so "2" and "1" are
		// list entries.
		options(main, "noorientation", true, "timeronplay", true, "musicloop", true, "Cuesheetonlylyrics", true,
				"filenameformat", "2", "lyricsnaming", "1");

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		load(main, wav("Band - Song.wav", 30, 120));
		// With these options the search text is the whole "Band - Song", encoded with %20, and the
		// searchtype is 6 instead of 3.
		assertEquals(SEARCH + "Band%20-%20Song&searchtype=6", lyrics(main));
		click(main, R.id.btnplay);
		assertEquals(View.VISIBLE, main.findViewById(R.id.texttimer).getVisibility());

		// A second start reads the stored options again: portrait orientation, Loop ticked and the
		// same search.
		SqViewActivity again = start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBoxLoop)).isChecked());
		load(again, new File(storage, "Band - Song.wav"));
		assertEquals(SEARCH + "Band%20-%20Song&searchtype=6", lyrics(again));
	}

	@Test
	public void lyricsComeFromMarryBesideFolderOrSearchInThatOrder() throws Exception {
		SqViewActivity main = start();
		// Before any song is loaded, the page shows built-in HTML holding the SqView heading.
		assertTrue(page(main).getLastLoadData().data.contains("<h2>SqView</h2>"));
		File song = wav("Band - Song.wav", 30, 120);
		load(main, song);
		// By default the search uses only "Band", the part before " - ", with searchtype=3.
		assertEquals(SEARCH + "Band&searchtype=3", lyrics(main));

		File folder = new File(storage, "lyrics");
		folder.mkdirs();
		File byLabel = new File(folder, "Band - Other.html");
		byLabel.createNewFile();
		// In the lyrics folder, a file that shares only the "Band" part of the name is chosen over
		// the search.
		options(main, "lyricpath", folder.getPath());
		load(main, song);
		assertEquals("file://" + byLabel, lyrics(main));

		File beside = new File(storage, "Band - Song.htm");
		// A .htm with the song's own name beside it wins over the lyrics folder.
		beside.createNewFile();
		load(main, song);
		assertEquals("file://" + beside, lyrics(main));

		// A marry address wins over both and is loaded as soon as it is entered.
		marry(main, "http://lyrics.example/song");
		assertEquals("http://lyrics.example/song", lyrics(main));
	}

	@Test
	public void marrySearchesAgainAndShowsTheMatch() throws Exception {
		SqViewActivity main = start();
		load(main, wav("a.wav", 30, 120));
		assertEquals(R.drawable.marry, PlayerTest.image(main, R.id.btnmarry));

		// Marry text that is not an address becomes the search text, and the button image changes
		// from marry to marrym.
		marry(main, "Band Live");

		assertEquals(SEARCH + "Band%20Live&searchtype=3", lyrics(main));
		assertEquals(R.drawable.marrym, PlayerTest.image(main, R.id.btnmarry));
	}

	@Test
	public void databaseRestoreCleanExportAndImport() throws Exception {
		SqViewActivity main = start();
		File song = wav("a.wav", 30, 120);
		load(main, song);
		drag(main, R.id.seekBarBpm, 30);
		click(main, R.id.btnsave);
		click(main, R.id.checkBoxLoop);

		database(main, R.id.btnexport);
		File export = new File(storage, "sqviewdb.txt");
		// Export writes sqviewdb.txt into storage, one line per song starting with its path. The
		// saved tempo 30 is in that line and is what GetMusicDbValues returns at index 2.
		assertTrue(new String(Files.readAllBytes(export.toPath())).startsWith(song + ";0;20;30;0"));
		// After restore the tempo reads "0", and musicloop, unticked above, is still false.
		database(main, R.id.btnrestore);
		assertEquals("0", main.m_db.GetMusicDbValues(song.getPath())[2]);
		assertFalse(main.getSharedPreferences("mySharedPreferences", 0).getBoolean("musicloop", true));
		database(main, R.id.btnimport);
		assertEquals("30", main.m_db.GetMusicDbValues(song.getPath())[2]);

		// With the file deleted, clean removes its row, so the tempo reads "0" again.
		song.delete();
		database(main, R.id.btnclean);
		assertEquals("0", main.m_db.GetMusicDbValues(song.getPath())[2]);
		export.delete();
		// Import with no export file only shows "Can not import from" and the file's path.
		database(main, R.id.btnimport);
		assertEquals("Can not import from " + export, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void maxVolumeOptionRaisesMusicVolumeAtStart() {
		// The option is set in one start; the next start raises the music stream to its maximum.
		options(start(), "maxvolume", true);

		AudioManager audio = (AudioManager) start().getSystemService(Context.AUDIO_SERVICE);

		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
