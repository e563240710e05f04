package com.myapp.sqview;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

/**
 * Three tabs in this order: Music (CMusicDb) is index 0, Playlist is 1 and Directory is 2. The
 * stored "musictab" value refers to these indexes.
 */
public class CMusic extends TabActivity
{
	boolean m_small;
	int m_musictab;

	/** Called when the activity is first created. */	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music);  

		// Default before preferences are read; LoadPreferences overwrites it from "musictab".
		m_musictab = 0;

		//Load localy stored preferences
		LoadPreferences();    		

		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, CMusicDb.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("phone").setIndicator("Music",
				res.getDrawable(R.drawable.ic_tab_artists))
				.setContent(intent);
		tabHost.addTab(spec);


		// Initialize the TabSpec for the second tab and add it
		intent = new Intent().setClass(this, CMusicList.class);
		spec = tabHost.newTabSpec("playlist").setIndicator("Playlist",
				res.getDrawable(R.drawable.ic_tab_artists))
				.setContent(intent);
		tabHost.addTab(spec);


		// Initialize the TabSpec for the third tab and add it
		intent = new Intent().setClass(this, FileChooser.class);
		spec = tabHost.newTabSpec("dir").setIndicator("Directory",
				res.getDrawable(R.drawable.ic_tab_artists))
				.setContent(intent);
		tabHost.addTab(spec);


		// Must come after all addTab calls so the stored index refers to an existing tab. CMusicDb
		// writes 0 here when a song is picked.
		tabHost.setCurrentTab(m_musictab);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu,menu);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) 
		{
      
		case R.id.about:  
			Intent aboutIntent = new Intent(this, CPopup.class);
			startActivity(aboutIntent);
			return true;
			
		case R.id.options:      
			Intent i = new Intent(this, Prefs.class);
			// Results from these activities come back with request code 69 for options and 81 for
			// the database popup.
			startActivityForResult(i, 69);
			return true;

		case R.id.database:
			Intent dbIntent = new Intent(this, CPopupDB.class);
			startActivityForResult(dbIntent, 81);
			return true;
			
		case R.id.extpath:
			Intent extIntent = new Intent(this, CPopupExtPath.class);
			startActivity(extIntent);
			return true;
			
		case R.id.help:
			Intent helpIntent = new Intent(Intent.ACTION_VIEW);
			helpIntent.setData(Uri.parse("http://help.example/androidhelp.htm"));
			startActivity(helpIntent);
			return true;
			 
			
		case R.id.exit:      
			// Closes only this tab host activity.
			finish();

			return true;
		default:    
			// Returning false leaves unmatched items to other handlers.
			return false;

		}
	}


	public void LoadPreferences() {
		SharedPreferences m_prefs =	PreferenceManager
		.getDefaultSharedPreferences(this);	

		m_musictab = m_prefs.getInt("musictab", 0);
		m_small = m_prefs.getBoolean("smalldisplay", false);
	}
       


    public void ToastMsg(String msg)
    {
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

}
