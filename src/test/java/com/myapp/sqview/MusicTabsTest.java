/*
 * Robolectric tests of the Music browser's phone library tab and playlist tab. Each test seeds the
 * media provider that Host.install registers with songs and playlists, then starts the main
 * activity and opens a tab from the browser's tab spec. It then clicks a row and hands the tab's
 * result back to the main screen, where it checks which song was loaded. The last test checks
 * which tab the browser opens on after songs are loaded from different tabs.
 */
package com.myapp.sqview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class MusicTabsTest extends SqViewTestBase {

	/** Adds a song to the media library, as the device's media scanner does. */
	Uri song(File file, int ms) {
		// The row carries the file's path, display name and duration in milliseconds. The tab
		// shows the duration as "Length: m:ss", so 30000 becomes "Length: 0:30". The returned Uri
		// ends in the row id, which playlist() reads.
		ContentValues v = new ContentValues();
		v.put("_data", file.getPath());
		v.put("_display_name", file.getName());
		v.put("duration", ms);
		return media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** Adds a playlist holding songs, as a music app does. */
	long playlist(String name, Uri... songs) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		// The insert returns a Uri whose last segment is the new playlist's id. Each member is
		// inserted under that id with the song's own row id as audio_id, in the order the songs
		// are passed.
		long id = Long.parseLong(media.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
		for (Uri s : songs) {
			ContentValues m = new ContentValues();
			m.put("audio_id", Long.parseLong(s.getLastPathSegment()));
			media.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), m);
		}
		return id;
	}

	static String row(ListView list, int i, int id) {
		return row(list.getAdapter(), i, id);
	}

	/**
	 * btnsearch opens the search popup, and type() enters the text and presses OK.
	 */
	static void search(CMusicDb library, String path) {
		click(library, R.id.btnsearch);
		type(library, CPopupSearch.class, path);
	}

	@Test
	public void musicTabListsSearchesAndLoadsLibrarySongs() throws Exception {
		// Zed is inserted first, yet Amy is row 0, so rows are ordered by name. Each duration
		// matches its WAV length: 100000 ms later shows as 1:40.
		song(wav("rock/Zed - Last.wav", 100, 120), 100000);
		song(wav("pop/Amy - First.wav", 30, 120), 30000);
		SqViewActivity main = start();
		click(main, R.id.btnmusic);
		CMusicDb library = tab(main, "phone", CMusicDb.class);
		ListView list = library.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Amy - First.wav", row(list, 0, R.id.toptext));
		assertEquals("Length: 0:30", row(list, 0, R.id.bottomtext));

		// "rock" occurs only in the folder part of Zed's path, so the search matches on the path
		// and not only on the display name.
		search(library, "rock");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Zed - Last.wav", row(list, 0, R.id.toptext));
		click(library, R.id.btnreset);
		assertEquals(2, list.getAdapter().getCount());
		search(library, "rock");
		// Reload from the menu drops the search and lists both songs again.
		shadowOf(library).clickMenuItem(R.id.reload);
		assertEquals(2, list.getAdapter().getCount());
		// A search with no match leaves the list empty.
		search(library, "nothing");
		assertEquals(0, list.getCount());

		click(library, R.id.btnreset);
		// After reset, row 1 is Zed in name order, so the main screen shows Zed with 100000 ms as
		// 1:40.
		list.performItemClick(null, 1, 1);
		back(main, library);
		assertEquals("Zed - Last.wav", text(main, R.id.current));
		assertEquals("1:40", text(main, R.id.length));
	}

	@Test
	public void playlistTabOpensAPlaylistLoadsItsSongAndReopensIt() throws Exception {
		// Gym holds a, Zero is empty and Practice holds b then a. The ids rise in the order Gym,
		// Zero, Practice.
		Uri a = song(wav("a.wav", 30, 120), 30000);
		Uri b = song(wav("b.wav", 50, 120), 50000);
		playlist("Gym", a);
		playlist("Zero");
		long practice = playlist("Practice", b, a);
		SqViewActivity main = start();
		click(main, R.id.btnmusic);
		CMusicList lists = tab(main, "playlist", CMusicList.class);
		ListView list = lists.findViewById(R.id.listView1);
		// Practice is row 1, between Gym and Zero, so playlists are listed by name and not by id.
		// Each row's bottom line is "ID: " and the provider id.
		click(lists, R.id.btnreset);
		assertEquals("Practice", row(list, 1, R.id.toptext));
		assertEquals("ID: " + practice, row(list, 1, R.id.bottomtext));

		// Clicking a playlist replaces the list with its members in member order, so b comes
		// first, with 50000 ms as "Length: 0:50".
		list.performItemClick(null, 1, 1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("b.wav", row(list, 0, R.id.toptext));
		assertEquals("Length: 0:50", row(list, 0, R.id.bottomtext));
		list.performItemClick(null, 0, 0);
		back(main, lists);
		assertEquals("b.wav", text(main, R.id.current));

		// When the browser is opened again, the playlist tab still shows the songs of the playlist
		// opened last rather than the list of playlists.
		click(main, R.id.btnmusic);
		lists = tab(main, "playlist", CMusicList.class);
		list = lists.findViewById(R.id.listView1);
		assertEquals("b.wav", row(list, 0, R.id.toptext));
		// Reload goes back to the playlist names; idle() lets the reload run before the rows are
		// read.
		shadowOf(lists).clickMenuItem(R.id.reload);
		idle();
		assertEquals("Gym", row(list, 0, R.id.toptext));
		// Row 2 is Zero, which has no members, so opening it gives an empty list.
		list.performItemClick(null, 2, 2);
		idle();
		assertEquals(0, list.getCount());
	}

	@Test
	public void musicBrowserOpensOnTheTabUsedLast() throws Exception {
		song(wav("a.wav", 30, 120), 30000);
		SqViewActivity main = start();
		click(main, R.id.btnmusic);
		CMusicDb library = tab(main, "phone", CMusicDb.class);
		// Loading from the phone tab makes index 0 the tab a new browser opens on.
		library.<ListView>findViewById(R.id.listView1).performItemClick(null, 0, 0);
		back(main, library);
		assertEquals(0, Robolectric.buildActivity(CMusic.class).setup().get().getTabHost().getCurrentTab());

		// load() goes through the Directory tab, so a new browser then opens on index 2.
		load(main, new File(storage, "a.wav"));

		assertEquals(2, Robolectric.buildActivity(CMusic.class).setup().get().getTabHost().getCurrentTab());
	}
}
