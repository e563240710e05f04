/*
 * Robolectric tests of the main player screen, covering loading through the Directory tab,
 * transport buttons, tempo and pitch sliders, loop marks and fade. They also cover reset, saved
 * per-song settings, the queue, the play timer and refused files. Each test makes WAV click tracks
 * with wav(), starts the activity and drives it through SqViewTestBase helpers. play() advances
 * the main looper's clock and then waits in real time, so the activity's tick thread can post
 * position and label updates before they are read. One test calls BASS directly to check what
 * became of the channel handle that was replaced.
 */
package com.myapp.sqview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class PlayerTest extends SqViewTestBase {

	/**
	 * Returns the resource id the button's current image was created from. The tests use it to
	 * tell player_play from player_pause, and marry from marrym.
	 */
	static int image(SqViewActivity main, int id) {
		return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void directoryTabListsFoldersThenMusicAndLoadsThePickedSong() throws Exception {
		// Music holds the song, a subfolder Old with another WAV, and notes.txt.
		File song = wav("Music/Band - Click.wav", 100, 120);
		wav("Music/Old/b.wav", 1, 120);
		new File(storage, "Music/notes.txt").createNewFile();
		SqViewActivity main = start();
		click(main, R.id.btnmusic);
		FileChooser chooser = tab(main, "dir", FileChooser.class);
		// Clicks row 1 of the first listing; the assertions below expect this to open the Music
		// folder.
		chooser.getListView().performItemClick(null, 1, 1);

		ListAdapter list = chooser.getListAdapter();
		// The listing has three rows: "..", then the folder Old, then the song. The text file is
		// not listed, and folders come before files.
		assertEquals(3, list.getCount());
		assertEquals("..", ((Option) list.getItem(0)).getName());
		assertEquals("Parent Directory", row(list, 0, R.id.bottomtext));
		assertEquals("Old", ((Option) list.getItem(1)).getName());
		assertEquals("Band - Click.wav", row(list, 2, R.id.toptext));
		assertEquals("Length: 1:40", row(list, 2, R.id.bottomtext));
		chooser.getListView().performItemClick(null, 2, 2);
		back(main, chooser);

		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// After the pick, the default shared preferences hold the song's folder with a trailing
		// "/" as musicdirpath and 2, the Directory tab, as musictab. BPM shows 120, the tempo the
		// click track was made with.
		assertEquals(song.getParent() + "/", prefs.getString("musicdirpath", ""));
		assertEquals(2, prefs.getInt("musictab", 0));
		assertEquals("Band - Click.wav", text(main, R.id.current));
		assertEquals("1:40", text(main, R.id.length));
		assertEquals("120", text(main, R.id.textbpm));

		// A new chooser opens in the saved folder. Clicking ".." until row 0 is no longer ".."
		// climbs to the top, whose title is just "Current Dir: ".
		FileChooser up = Robolectric.buildActivity(FileChooser.class).setup().get();
		while (((Option) up.getListAdapter().getItem(0)).getName().equals("..")) {
			up.getListView().performItemClick(null, 0, 0);
		}
		assertEquals("Current Dir: ", up.getTitle().toString());
	}

	/** Fixtures: one 92 s mono click track at 96 BPM, made with lame and ffmpeg. */
	@Test
	public void mp3M4aAndAacSongsLoadWithTheirLengthAndTempo() throws Exception {
		// Each fixture is copied from the test resources into storage and loaded over the song
		// before it.
		SqViewActivity main = start();
		for (String name : new String[] { "click96.mp3", "click96.m4a", "click96.aac" }) {
			File song = new File(storage, name);
			Files.copy(getClass().getResourceAsStream("/" + name), song.toPath());
			// m_chan is the BASS handle of the loaded song. After the next load, asking the old
			// handle for its length returns -1, BASS's error value, so the old channel no longer
			// exists.
			int previous = main.m_chan;
			load(main, song);
			assertEquals(name, -1, BASS.BASS_ChannelGetLength(previous, BASS.BASS_POS_BYTE));
			assertEquals(name, text(main, R.id.current));
			// Length and tempo come from the audio itself: 92 s shows as 1:32 and the tempo as 96.
			assertEquals(name, "1:32", text(main, R.id.length));
			assertEquals(name, "96", text(main, R.id.textbpm));
		}
	}

	@Test
	public void transportMovesThePositionAndStopGoesBackToZero() throws Exception {
		SqViewActivity main = start();
		load(main, wav("a.wav", 100, 120));

		click(main, R.id.btnplay);
		assertEquals(R.drawable.player_pause, image(main, R.id.btnplay));
		// 2000 ms of clock gives 0:02. btnff then moves forward 5 s to 0:07, and btnfr moves back
		// 5 s to 0:02. play(0) only lets the tick thread post.
		play(2000);
		assertEquals("0:02", text(main, R.id.playtime));
		click(main, R.id.btnff);
		play(0);
		assertEquals("0:07", text(main, R.id.playtime));
		click(main, R.id.btnfr);
		play(0);
		assertEquals("0:02", text(main, R.id.playtime));
		// Progress 50 on this 100 s song seeks to 0:50, and 1 s of play then gives 0:51. The bar
		// follows the position to 51.
		drag(main, R.id.seekBar1, 50);
		play(1000);
		assertEquals("0:51", text(main, R.id.playtime));
		assertEquals(51, ((SeekBar) main.findViewById(R.id.seekBar1)).getProgress());
		// Pausing restores the play image, and 3 s of clock then leave the time unchanged.
		click(main, R.id.btnplay);
		assertEquals(R.drawable.player_play, image(main, R.id.btnplay));
		play(3000);
		assertEquals("0:51", text(main, R.id.playtime));

		// Stop puts the position back to 0:00 and the timer label to 0:00.
		click(main, R.id.btnstop);
		play(1000);
		assertEquals("0:00", text(main, R.id.playtime));
		assertEquals("Timer: 0:00", text(main, R.id.texttimer));
	}

	@Test
	public void tempoAndPitchSlidersChangeRateAndLabels() throws Exception {
		SqViewActivity main = start();
		load(main, wav("a.wav", 100, 120));

		// The tempo slider rests at 20 for the song's 120. Progress 40 shows 132, that is 120 ×
		// 1.10, and progress 0 shows 108, that is 120 × 0.90. The pitch slider at 0 shows -10.
		drag(main, R.id.seekBarBpm, 40);
		drag(main, R.id.seekBarPitch, 0);
		assertEquals("132", text(main, R.id.textbpm));
		assertEquals("-10", text(main, R.id.textpitch));
		click(main, R.id.btnplay);
		play(10000);
		// At 110% tempo, 10 s of clock plays 11 s of the song.
		assertEquals("0:11", text(main, R.id.playtime));

		drag(main, R.id.seekBarBpm, 0);
		assertEquals("108", text(main, R.id.textbpm));
	}

	@Test
	public void loopJumpsBackAndAutoLoopKeepsMargins() throws Exception {
		SqViewActivity main = start();
		// On a 30 s song auto loop marks 0:01 to 0:29, while on a 100 s song it marks 0:20 to
		// 1:20. It also ticks the Loop box.
		load(main, wav("short.wav", 30, 120));
		click(main, R.id.btnloopauto);
		assertEquals("0:01", text(main, R.id.textloopstart));
		assertEquals("0:29", text(main, R.id.textloopstop));

		load(main, wav("long.wav", 100, 120));
		click(main, R.id.btnloopauto);
		assertEquals("0:20", text(main, R.id.textloopstart));
		assertEquals("1:20", text(main, R.id.textloopstop));
		assertTrue(((CheckBox) main.findViewById(R.id.checkBoxLoop)).isChecked());
		// Each mark takes the position the slider was dragged to: 30 gives 0:30 for the start and
		// 40 gives 0:40 for the stop.
		drag(main, R.id.seekBar1, 30);
		click(main, R.id.btnloopstart);
		drag(main, R.id.seekBar1, 40);
		click(main, R.id.btnloopstop);
		assertEquals("0:30", text(main, R.id.textloopstart));
		assertEquals("0:40", text(main, R.id.textloopstop));
		// Play starts at the stop mark, 0:40, and jumps back to the start mark. So after 1.5 s the
		// time reads 0:30, not 0:41.
		click(main, R.id.btnplay);
		play(1500);
		assertEquals("0:30", text(main, R.id.playtime));

		// Unticking Loop stores musicloop as false in "mySharedPreferences" at once, without
		// visiting Options.
		click(main, R.id.checkBoxLoop);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("mySharedPreferences", 0)
				.getBoolean("musicloop", true));
	}

	@Test
	public void fadePausesAboutThreeSecondsLater() throws Exception {
		SqViewActivity main = start();
		load(main, wav("a.wav", 100, 120));
		click(main, R.id.btnplay);
		play(10000);

		// Fade is pressed at 0:10. The song still plays 2 s later but is paused by 3.5 s, at 0:13.
		click(main, R.id.btnfade);
		play(2000);
		assertEquals(R.drawable.player_pause, image(main, R.id.btnplay));
		play(1500);
		assertEquals(R.drawable.player_play, image(main, R.id.btnplay));
		assertEquals("0:13", text(main, R.id.playtime));
	}

	@Test
	public void resetClearsLoopSlidersAndMarry() throws Exception {
		SqViewActivity main = start();
		load(main, wav("a.wav", 100, 120));
		click(main, R.id.btnloopauto);
		drag(main, R.id.seekBarBpm, 30);
		drag(main, R.id.seekBarPitch, 10);
		// m_marrypath is set directly, so reset can be seen to empty it.
		main.m_marrypath = "x";

		// Reset clears both loop marks and the Loop box, puts both sliders back to 20 so the BPM
		// reads 120, and empties the marry path.
		click(main, R.id.btnreset);

		assertEquals("0:00", text(main, R.id.textloopstart));
		assertEquals("0:00", text(main, R.id.textloopstop));
		assertEquals(20, ((SeekBar) main.findViewById(R.id.seekBarBpm)).getProgress());
		assertEquals(20, ((SeekBar) main.findViewById(R.id.seekBarPitch)).getProgress());
		assertEquals("120", text(main, R.id.textbpm));
		assertFalse(((CheckBox) main.findViewById(R.id.checkBoxLoop)).isChecked());
		assertEquals("", main.m_marrypath);
	}

	@Test
	public void savedSettingsComeBackWithTheSong() throws Exception {
		File song = wav("a.wav", 100, 120);
		SqViewActivity main = start();
		load(main, song);
		// Tempo 26 is 6 steps above 20, so 120 × 1.03 gives the 123.6 checked after reload.
		drag(main, R.id.seekBarBpm, 26);
		drag(main, R.id.seekBarPitch, 14);
		click(main, R.id.btnloopauto);
		SettingsTest.marry(main, "http://lyrics.example/a");
		// Save stores the sliders, the loop marks and the marry path under this song's path.
		click(main, R.id.btnsave);

		// Another song loads with no loop marks; loading a.wav again brings back what was saved
		// for it.
		load(main, wav("b.wav", 50, 120));
		assertEquals("0:00", text(main, R.id.textloopstop));
		load(main, song);

		assertEquals(26, ((SeekBar) main.findViewById(R.id.seekBarBpm)).getProgress());
		assertEquals(14, ((SeekBar) main.findViewById(R.id.seekBarPitch)).getProgress());
		assertEquals("123.6", text(main, R.id.textbpm));
		assertEquals("0:20", text(main, R.id.textloopstart));
		assertEquals("1:20", text(main, R.id.textloopstop));
		assertEquals("http://lyrics.example/a", main.m_marrypath);
	}

	@Test
	public void queuedSongPlaysOnQueuePlay() throws Exception {
		SqViewActivity main = start();
		load(main, wav("a.wav", 100, 120));
		// btnqueue opens the Music browser, and the song picked there goes into the queue instead
		// of being loaded.
		click(main, R.id.btnqueue);
		pick(main, wav("Next - Song.wav", 50, 120));
		assertEquals("Next - Song.wav", text(main, R.id.textqueue));

		// Queue play loads the queued song, starts it so the button shows pause, and resets the
		// queue label to "No queued music".
		click(main, R.id.btnqueueplay);

		assertEquals("Next - Song.wav", text(main, R.id.current));
		assertEquals("0:50", text(main, R.id.length));
		assertEquals(R.drawable.player_pause, image(main, R.id.btnplay));
		assertEquals("No queued music", text(main, R.id.textqueue));
	}

	@Test
	public void timerOnPlayCountsAndHideBringsTheQueueBack() throws Exception {
		SqViewActivity main = start();
		// With timeronplay set, pressing play shows the timer and hides the queue button.
		options(main, "timeronplay", true);
		load(main, wav("a.wav", 100, 120));

		click(main, R.id.btnplay);
		assertEquals(View.VISIBLE, main.findViewById(R.id.texttimer).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btnqueue).getVisibility());
		// Real time is slept here, on top of play()'s own wait, before the timer label is expected
		// to have moved from 0:00.
		Thread.sleep(1200);
		play(0);
		assertNotEquals("Timer: 0:00", text(main, R.id.texttimer));

		// Hiding the timer brings back the queue button and its label.
		click(main, R.id.btntimerhide);
		assertEquals(View.GONE, main.findViewById(R.id.texttimer).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnqueue).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.textqueue).getVisibility());
	}

	@Test
	public void unreadableFileAndNonMusicPickAreRefused() throws Exception {
		// The file has a .wav name but holds text. Loading it shows a toast starting "Can't play
		// the file" and keeps the welcome title.
		File bad = new File(storage, "broken.wav");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not audio".getBytes());
		}
		SqViewActivity main = start();
		load(main, bad);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't play the file"));
		assertEquals("Welcome To SqView", text(main, R.id.current));

		// A .mid row in the media library is listed on the phone tab, but picking it gives
		// "Invalid fileextension" and nothing is loaded.
		android.content.ContentValues song = new android.content.ContentValues();
		song.put("_data", storage + "/tune.mid");
		song.put("_display_name", "tune.mid");
		media.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		click(main, R.id.btnmusic);
		CMusicDb library = tab(main, "phone", CMusicDb.class);
		((android.widget.ListView) library.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		back(main, library);
		assertEquals("Invalid fileextension", ShadowToast.getTextOfLatestToast());
	}
}
