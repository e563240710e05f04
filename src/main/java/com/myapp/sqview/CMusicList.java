/*
 * Lets the user pick a song from the device's MediaStore playlists and returns its name and path
 * to the calling activity. One cursor, m_cursor, holds either the name-sorted playlist rows
 * (m_show 0) or the members of the chosen playlist (m_show 1). MusicAdapter draws rows from
 * whichever it holds, using m_count as the row count. Tapping a playlist row calls LoadPlaylist,
 * which swaps the cursor; tapping a member row ends the activity with "songname" and "songpath"
 * extras. The open playlist's row position is kept in shared preferences under "playlistid" so the
 * next start reopens it.
 */
package com.myapp.sqview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class CMusicList extends Activity {

	/**
	 * Replaced by GetCount, Load and LoadPlaylist, each closing the previous cursor first;
	 * MusicAdapter and the click listener read it at whatever position they move it to.
	 */
	Cursor m_cursor;
	/**
	 * Row position of the open playlist in the name-sorted playlist list, not the playlist's _ID;
	 * -1 means the playlist list itself is shown.
	 */
	int	   m_playlistid;
	/**
	 * 0 while m_cursor holds playlists, 1 while it holds playlist members; it picks both the row
	 * layout and the click action.
	 */
	int	   m_show;
	String m_search;
	String m_songname, m_songpath;
	int m_music_column_index;
	private ListView m_listView;
	/**
	 * Row count of m_cursor, returned by MusicAdapter.getCount, so it has to be refreshed whenever
	 * the cursor is replaced.
	 */
	int m_count;
	private final String [] STAR =  { "*" };
	
@Override
public void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
	setContentView(R.layout.musiclist);

	m_listView = (ListView) findViewById(R.id.listView1);
	m_listView.setClickable(true);
		
	m_search = "";
	m_playlistid = -1;
	LoadPreferences();
	// Clamps a stored position that is past the current playlist count, e.g. stored 5 with 3
	// playlists gives 2; with no playlists GetCount is 0, the id becomes -1 and nothing is
	// reopened.
	if (m_playlistid >= GetCount()) {
		m_playlistid = GetCount()-1;
	}
	// Load must run before LoadPlaylist, because LoadPlaylist reads the playlist _ID from the
	// playlist cursor that Load leaves in m_cursor.
	Load(m_search);
	if (m_playlistid > -1) {
		LoadPlaylist(m_playlistid);			
	}
	
	Button buttonp = (Button) findViewById(R.id.btnreset);
	buttonp.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) {
			// Going back to the playlist list is saved at once, so the next start also opens on
			// the list.
			m_playlistid = -1;
			SavePreferences();
			Load(m_search);
		}
	});
	
	}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.menu2, menu);
	return true;
}

protected void SavePreferences() {		
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	SharedPreferences.Editor editor = prefs.edit();
	editor.putInt("playlistid", m_playlistid);
	editor.putInt("musictab", 1);
	editor.commit();
}		

public void LoadPreferences() {		
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	// Defaults to 0, so a first start opens the first playlist when one exists.
	m_playlistid = prefs.getInt("playlistid", 0);
}	

@Override 
public boolean onOptionsItemSelected(MenuItem item) {
	if (item.getItemId() == R.id.reload) {
		// Unlike the reset button this does not save, so the stored playlist is still reopened on
		// the next start.
		m_playlistid = -1;
		Load(m_search);			
	}
	return false;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data); 
	switch(requestCode) { 
		// 79 is the request code SearchDlg passes, and "result" is the extra CPopupSearch sends
		// back.
		case 79: { 
			if (resultCode == Activity.RESULT_OK) { 
			m_search = data.getStringExtra("result");
			Load(m_search);
			}
			break; 
		} 
	}
}

public void SearchDlg()
{
	final Bundle b = new Bundle();
	// CPopupSearch fills its text box from "para1", so it opens showing the current search text.
	b.putString("para1", m_search);
	Intent i = new Intent(getApplicationContext(),CPopupSearch.class);	
	i.putExtras(b);
	startActivityForResult(i, 79);		
}

/**
 * Queries the playlists only to count them, leaving that cursor in m_cursor and the count in
 * m_count.
 */
int GetCount() {
	String MUSIC_COLUMNS[] =  
		new String[] { 
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME
		};
	String sort = MediaStore.Audio.Playlists.NAME + " ASC";				
	if (m_cursor != null) m_cursor.close();
	m_cursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MUSIC_COLUMNS, null, null, sort);
	m_count = m_cursor.getCount(); 
	return m_count;
}
public void Load (String search) {	
	m_show = 0;
	String MUSIC_COLUMNS[] =  
		new String[] { 
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME
		};
	String sort = MediaStore.Audio.Playlists.NAME + " ASC";
	if (m_cursor != null) m_cursor.close();
	m_cursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MUSIC_COLUMNS, null, null, sort);
	m_count = m_cursor.getCount(); 
	// With zero rows the list shows nothing.
	if (m_count>0) {
		m_listView.setAdapter(new MusicAdapter(getApplicationContext()));		
	} else {
		m_listView.setAdapter(null);
	}
	m_listView.setOnItemClickListener(musicgridlistener); 
}

/**
 * Opens the playlist at row position id of the playlist cursor: it reads that row's _ID, closes
 * the cursor and queries the members URI for that _ID. m_cursor must hold the playlist list when
 * this is called.
 */
public void LoadPlaylist (int id) {	
	String MUSIC_COLUMNS[] =  
		new String[] { 
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DURATION,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.DISPLAY_NAME
		};
	
	m_playlistid = id;
	m_show = 1;
	
	// the cursor still holds the playlists; replace it with the members of the chosen one
	m_cursor.moveToPosition(id);
	// Column 0 is _ID because of the projection order used in GetCount and Load.
	int myid = m_cursor.getInt(0);
	m_cursor.close();
	
	final Uri musicUri = MediaStore.Audio.Playlists.Members.getContentUri("external", myid);
	
	m_cursor = getContentResolver().query(musicUri, MUSIC_COLUMNS, null, null, null);
	
	m_count = m_cursor.getCount();
	if (m_count>0) {
		m_listView.setAdapter(new MusicAdapter(getApplicationContext()));		
	} else {
		m_listView.setAdapter(null);
	}
}
	
final AdapterView.OnItemClickListener musicgridlistener = new AdapterView.OnItemClickListener() {
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Here position is a playlist row, so it also becomes the new m_playlistid.
		if (m_show == 0) {
			LoadPlaylist(position);	
		}
		else {
			System.gc();
			// Stores the open playlist's position so the next start returns to it.
			SavePreferences();
			m_music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			m_cursor.moveToPosition(position);
			m_songpath = m_cursor.getString(m_music_column_index);
			m_music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
			m_cursor.moveToPosition(position);
			m_songname = m_cursor.getString(m_music_column_index);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("songname", m_songname);
			returnIntent.putExtra("songpath", m_songpath);	
 			// When this activity is hosted inside a parent activity, the result is set on the
 			// parent instead.
 			if (getParent() == null) {
				setResult(Activity.RESULT_OK,returnIntent);
			} 
			else  {
				getParent().setResult(Activity.RESULT_OK,returnIntent);
			}					
			finish();	
		}
	}
};

public class MusicAdapter extends BaseAdapter {	
	private Context mContext;
	public MusicAdapter(Context c) {
		mContext = c;
	}
	/**
	 * Reads the activity's m_count, so the adapter follows whichever cursor is current.
	 */
	public int getCount() {
		return m_count;
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;		
		System.gc();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call, so the layout always matches m_show, even when
		// convertView came from the other mode.
		if (m_show == 0){
			vi = inflater.inflate(R.layout.row1, null);
			TextView textPFirstLine = (TextView) vi.findViewById(R.id.toptext);
			TextView textPSecondLine = (TextView) vi.findViewById(R.id.bottomtext);	
			m_cursor.moveToPosition(position);
			textPFirstLine.setText(m_cursor.getString(m_cursor.getColumnIndex("name")));
			textPSecondLine.setText("ID: " + m_cursor.getString(m_cursor.getColumnIndex("_id")));
		}
		else {	
			vi = inflater.inflate(R.layout.row, null);
			TextView textPFirstLine = (TextView) vi.findViewById(R.id.toptext);
			TextView textPSecondLine = (TextView) vi.findViewById(R.id.bottomtext);					
			String songname = "";
			int duration = 0;							
			m_music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
			m_cursor.moveToPosition(position);
			songname = m_cursor.getString(m_music_column_index);
			
			m_music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
			m_cursor.moveToPosition(position); 
			// DURATION is in milliseconds; integer division truncates to whole seconds, e.g.
			// 185400 ms gives 185, shown as "3:05".
			duration = m_cursor.getInt(m_music_column_index) / 1000;
			
			textPFirstLine.setText(songname);
			textPSecondLine.setText("Length: " + CMyFunc.GetTimeStr(duration));
		}				
		return vi;
	}
}

}
