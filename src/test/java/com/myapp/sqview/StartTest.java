/*
 * Robolectric tests of startup and the shared menus. They check the welcome screen, the tables
 * created in sqview.db, the storage permission request and what a refusal does. They also check
 * the About, ExtPath, Help and Exit menu items of both the main screen and the Music browser, and
 * the timer popup's layout.
 */
package com.myapp.sqview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDebug;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Host;

public class StartTest extends SqViewTestBase {

	@Test
	public void startShowsWelcomeMakesTablesAsksForStorageAndKeepsTheLoopBox() {
		// Read storage is denied so that start asks for it. The first start only unticks nothing;
		// it ticks Loop so the second start can show the box restored.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		click(start(), R.id.checkBoxLoop);
		SqViewActivity main = start();

		assertEquals("Welcome To SqView", text(main, R.id.current));
		assertEquals("0:00", text(main, R.id.length));
		assertEquals(View.GONE, main.findViewById(R.id.texttimer).getVisibility());
		assertTrue(((CheckBox) main.findViewById(R.id.checkBoxLoop)).isChecked());
		PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		StringBuilder open = new StringBuilder();
		// No connection pool for the data folder is open after start, so the database is not held
		// open. It is then opened read-only to find both tables.
		SQLiteDebug.dump(open::append, new String[0]);
		assertFalse(open.toString().contains("Connection pool for " + Host.DATA));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(Host.DATA, "databases/sqview.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('music', 'musicdb')", null);
		assertEquals(2, tables.getCount());
		db.close();
	}

	@Test
	public void deniedStorageClosesTheApp() throws Exception {
		ActivityController<SqViewActivity> app = Robolectric.buildActivity(SqViewActivity.class).setup();
		SqViewActivity main = app.get();

		// Request code 1 with a denial makes the activity show the toast and finish. After
		// destroy, m_thread must end within 1 s.
		main.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });

		assertEquals("Access denied to media files. SqView will be closed", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		app.destroy();
		main.m_thread.join(1000);
		assertFalse(main.m_thread.isAlive());
	}

	@Test
	public void menusOpenAboutExtPathHelpAndExit() {
		// The same four menu items behave alike on the main screen and in the Music browser.
		for (Class<? extends android.app.Activity> browser : new Class[] { SqViewActivity.class, CMusic.class }) {
			android.app.Activity a = Robolectric.buildActivity(browser).setup().get();
			shadowOf(a).clickMenuItem(R.id.about);
			CPopup about = Robolectric.buildActivity(CPopup.class, shadowOf(a).getNextStartedActivity()).setup().get();
			// text4 in About starts a view of the site address, and OK closes the popup.
			about.findViewById(R.id.text4).performClick();
			assertEquals("http://www.appsite.example", shadowOf(about).getNextStartedActivity().getDataString());
			about.findViewById(R.id.btnok).performClick();
			assertTrue(about.isFinishing());

			shadowOf(a).clickMenuItem(R.id.extpath);
			CPopupExtPath ext = Robolectric.buildActivity(CPopupExtPath.class, shadowOf(a).getNextStartedActivity())
					.setup().get();
			// The ExtPath popup shows the external storage path in text2.
			assertEquals(storage.getPath(), text(ext, R.id.text2));

			shadowOf(a).clickMenuItem(R.id.help);
			// Help starts a VIEW intent for a page whose address ends in androidhelp.htm.
			Intent help = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, help.getAction());
			assertTrue(help.getDataString().endsWith("/androidhelp.htm"));

			shadowOf(a).clickMenuItem(R.id.exit);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void timerPopupShowsItsLayout() {
		CPopupTimer timer = Robolectric.buildActivity(CPopupTimer.class).setup().get();

		// The popup's content view is shown and holds exactly one child, its layout.
		assertTrue(timer.findViewById(android.R.id.content).isShown());
		assertEquals(1, ((android.view.ViewGroup) timer.findViewById(android.R.id.content)).getChildCount());
	}
}
