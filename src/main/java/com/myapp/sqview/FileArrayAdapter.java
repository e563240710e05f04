/*
 * Draws FileChooser's Option entries as two-line rows. The name goes on top. The line below is
 * empty for folders, shows the "Parent Directory" label for the ".." entry, and shows the track
 * length for files. The length comes from opening each file as a BASS stream while its row is
 * drawn.
 */
package com.myapp.sqview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.un4seen.bass.BASS;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Option>{

    private Context c;
    private int id;
    /**
     * The same list that is passed to the ArrayAdapter constructor; getItem reads it directly.
     */
    private List<Option> items;
    
    public FileArrayAdapter(Context context, int textViewResourceId,
            List<Option> objects) {
        super(context, textViewResourceId, objects);
        c = context;
        id = textViewResourceId;
        items = objects;
    }
    public Option getItem(int i)
     {
         return items.get(i);
     }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.row, null);
        }
        final Option o = items.get(position);
        int stream;
        if (o != null) {       

        	TextView textPFirstLine = (TextView) v.findViewById(R.id.toptext);
        	TextView textPSecondLine = (TextView) v.findViewById(R.id.bottomtext);
        	
        	if(textPFirstLine != null)
               	textPFirstLine.setText(o.getName());

        	if(textPSecondLine != null) {
        		// Compares references with the string literals FileChooser uses when it builds
        		// Options; identical literals are the same interned String, so these entries
        		// match.
        		if (o.getData() == "Folder") {
        			textPSecondLine.setText("");
        		}
        		else {
        			if (o.getData() == "Parent Directory") {
        				textPSecondLine.setText(o.getData());
        			}
        			else {
        				String s = "Length: " + CMyFunc.GetTimeStr(0);
    			    	stream = BASS.BASS_StreamCreateFile(o.getPath(), 0, 0, 0);
    			    	// A zero handle means BASS could not create the stream, and the text stays
    			    	// "Length: 0:00".
    			    	if (stream != 0) {    			    		
    			    		// The byte length is converted to seconds and truncated, so 183.7 s
    			    		// shows as "3:03".
    			    		double d = BASS.BASS_ChannelBytes2Seconds(stream, BASS.BASS_ChannelGetLength(stream, BASS.BASS_POS_BYTE));	
    			    		int value = (int) d;     	
    			    		s = "Length: " + CMyFunc.GetTimeStr(value);    			    		
    			    	}
    			    	BASS.BASS_StreamFree(stream);
    			    	textPSecondLine.setText(s);        				
        			}
        		}
			}               	
        }
        return v;
    }
}
