/*
 * Browses the file system for a music file and returns its name and path to the caller. fill lists
 * a directory's folders and music files, sorted with folders first, adds a ".." entry, and hands
 * the list to FileArrayAdapter. Tapping a folder or ".." refills the list; tapping a file
 * finishes. The directory of the last picked file is stored under "musicdirpath" so the next start
 * reopens it.
 */
package com.myapp.sqview;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends ListActivity {
	
    private File currentDir;
    private FileArrayAdapter adapter;
	int m_musictab;
	String m_path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Must run before Load, which starts from m_path.
		LoadPreferences();		
        Load();
    }

	protected void SavePreferences() {		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("musicdirpath", m_path);
		// CMusicList writes this key with 1, so it holds the value of whichever picker saved last.
		editor.putInt("musictab", 2);
		editor.commit();
	}		
	
	public void LoadPreferences() {		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_path = prefs.getString("musicdirpath", Environment.getExternalStorageDirectory().getPath());
	}	
	
    private void Load() {
    	// An empty stored path falls back to the external storage root.
    	if (m_path.length() ==0) {
    		m_path = Environment.getExternalStorageDirectory().getPath();
    	}
        currentDir = new File(m_path);
        fill(currentDir);
    }    
    
    private void fill(File f)
    {
    	File[]dirs = f.listFiles();
    	 this.setTitle("Current Dir: "+f.getName());
    	 List<Option>dir = new ArrayList<Option>();
    	 List<Option>fls = new ArrayList<Option>();
    	 // If listFiles returns null, as it can for an unreadable folder, the loop throws, and the
    	 // empty catch leaves both lists empty.
    	 try{
    		 for(File ff: dirs)
    		 { 
    			 if(ff.isDirectory())
    				 dir.add(new Option(ff.getName(),"Folder",ff.getAbsolutePath()));
    			 else
    			 {
    				// Only files whose extension passes IsMusicFile are listed; other files are
    				// left out.
    				if (CMyFunc.IsMusicFile(ff.getAbsolutePath())) {
    					fls.add(new Option(ff.getName(),"File Size: "+ff.length(),ff.getAbsolutePath()));
    				}    			
    			 }
    		 }
    	 }catch(Exception e)
    	 {
    		 
    	 }
    	 // Sorting relies on Option's natural ordering. Folders and files are sorted separately,
    	 // so folders stay above files after addAll.
    	 Collections.sort(dir);
    	 Collections.sort(fls);
    	 dir.addAll(fls);
    	 // A folder named "sdcard", in any case, or the root gets no ".." entry, which makes it the top.
    	 if(!f.getName().equalsIgnoreCase("sdcard") && f.getParent() != null)
    		 dir.add(0,new Option("..","Parent Directory",f.getParent()));
    	 adapter = new FileArrayAdapter(FileChooser.this,R.layout.file_view,dir);
    	 this.setListAdapter(adapter);
    }    
    
    
    
    @Override 
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	Option o = adapter.getItem(position);
    	// Folder and ".." entries are recognised by their data text; file entries carry "File
    	// Size: ..." and go to onFileClick.
    	if(o.getData().equalsIgnoreCase("folder")||o.getData().equalsIgnoreCase("parent directory")){
    			currentDir = new File(o.getPath());
    			fill(currentDir);
    	}
    	else
    	{
    		onFileClick(o);
    	}
    }
    private void onFileClick(Option o)
    {
		Intent returnIntent = new Intent();
		// "songname" and "songpath" are the same extras CMusicList returns, so callers handle both
		// pickers alike.
		returnIntent.putExtra("songname", o.getName());
		returnIntent.putExtra("songpath", o.getPath());
		m_path = o.getPath();
		String s = o.getName();
		// Cuts the file name off the path and keeps its directory with the trailing separator:
		// "/sdcard/Music/a.mp3" minus "a.mp3" gives "/sdcard/Music/".
		m_path = m_path.substring(0,m_path.length()-s.length());
		SavePreferences();
 		if (getParent() == null) {
			setResult(Activity.RESULT_OK,returnIntent);
		} 
		else  {
			getParent().setResult(Activity.RESULT_OK,returnIntent);
		}					
		finish();		
    }
}
