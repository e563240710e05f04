/*
 * Lists the device's audio files from the media store whose file path contains a search text,
 * sorted by display name. The chosen song's name and path go back to the calling activity as a
 * result. Load runs the query into the shared cursor m_cursor, and both MusicAdapter and the click
 * listener read rows from it by list position. SearchDlg starts a search dialog with request code
 * 79, and onActivityResult reloads the list with the text it returns.
 */
package com.myapp.sqview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class CMusicDb extends Activity
{

	private ListView m_listView;
	/**
	 * The last search text, sent to the search dialog as "para1". The reset button reloads with ""
	 * but leaves this value unchanged.
	 */
	String m_search;
	Cursor m_cursor;
	int m_count;
	String m_songpath,m_songname;
	int m_music_column_index;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicdb);

		//Get ListView
		m_listView = (ListView)this.findViewById(R.id.listView1);

		//Make array clickable
		m_listView.setClickable(true);

		//Initialize search
		m_search = "";

		//Reload list
		Load("");

		
		//Search button
		Button btnsearch = (Button)findViewById(R.id.btnsearch);

		btnsearch.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				//start dialogue
				SearchDlg();

			}
		});


		Button btnreset = (Button)findViewById(R.id.btnreset);

		btnreset.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				//Reload list
				Load("");

			}
		});


	}


	protected void SavePreferences() {

		//Create prefs handle
		SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor edit = prefs.edit();

		// CMusic reads "musictab" when it starts to pick its opening tab, and 0 is the first tab,
		// which hosts this list.
		edit.putInt("musictab", 0);

		edit.commit();

	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu1, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search:

			//start dialogue
			SearchDlg();

			break;

		case R.id.reload:

			//Reload list
			Load("");

			break;


		}

		// Returns false even for the two items it handles.
		return false;
	}    




	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode,
			Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);

		//Search dlg
		if ((aRequestCode == 79)&&(aResultCode == Activity.RESULT_OK)) {
			//Store search string
			m_search = aData.getStringExtra("result");

			//Load list
			Load(m_search);

		}  


	}



	public void SearchDlg()
	{
		Bundle bundle = new Bundle();

		//Create Bundle parameters
		bundle.putString("para1", m_search);

		//Call search dialogue
		Intent myIntent = new Intent(getApplicationContext(), CPopupSearch.class);

		//Include parameters
		myIntent.putExtras(bundle);

		//Do it please!
		startActivityForResult(myIntent, 79);

	}




	public void Load(String filter)
	{
		//Release memory
		System.gc();

		//Prepare search string
		filter = "%"+filter+"%";

		String[] proj = {
				MediaStore.Audio.Media._ID, 
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION};


		m_count = 0;
		m_music_column_index = 0;
		m_songpath = "nothing"; 
		m_songname = "nothing";


		// The old cursor is closed before it is replaced, because the adapter and listener always
		// read the current m_cursor.
		if (m_cursor != null) m_cursor.close();
		m_cursor =  getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, 
				MediaStore.Audio.Media.DATA + " like ? ", new String[]{filter},
				MediaStore.Audio.Media.DISPLAY_NAME + " ASC"); 

		m_count = m_cursor.getCount();


		//Display nothing if nothing found
		if (m_count > 0)
		{
			// The adapter takes its row count from m_count, so it must be created after the query
			// sets it.
			m_listView.setAdapter(new MusicAdapter(this.getApplicationContext()));
		}	
		else
		{
			m_listView.setAdapter(null);
		}

		//Music grid listener
		m_listView.setOnItemClickListener(musicgridlistener);

	}



	final AdapterView.OnItemClickListener musicgridlistener = new AdapterView.OnItemClickListener()	{

		public void onItemClick(AdapterView parent,
				View v,
				int position,
				long id)
		{

			//Release memory
			System.gc();

			//Get all data
			m_music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			// List positions map one to one onto cursor rows, because the adapter shows row n at
			// position n.
			m_cursor.moveToPosition(position);
			m_songpath = m_cursor.getString(m_music_column_index); 

			m_music_column_index = m_cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
			m_cursor.moveToPosition(position);
			m_songname = m_cursor.getString(m_music_column_index); 

			//Save prefs
			SavePreferences();


			//Return data
			Intent data = new Intent();

			data.putExtra("songname", m_songname);
			data.putExtra("songpath", m_songpath);

			// As a tab inside CMusic this activity has a parent, and the result must be set on
			// that parent to reach whoever started the tab host.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, data);            
			} else {
				getParent().setResult(Activity.RESULT_OK, data);
			}

			//Quit activity and return value
			finish();

		}
	}; 



	public class MusicAdapter extends BaseAdapter {
		private Context mContext;


		public MusicAdapter(Context c) {
			mContext = c;
		}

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

			// A new row view is inflated on every call, and convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.row,null);

			TextView t_toptext = (TextView) view.findViewById(R.id.toptext);
			TextView t_bottomtext = (TextView) view.findViewById(R.id.bottomtext);

			m_cursor.moveToPosition(position);

			// Columns 2 and 3 are DISPLAY_NAME and DURATION by their order in proj. The duration
			// is in milliseconds, so 215000 becomes 215 seconds.
			t_toptext.setText(m_cursor.getString(2));
			t_bottomtext.setText("Length: "+CMyFunc.GetTimeStr(m_cursor.getInt(3)/1000));

			return view;

		}

	}

}
