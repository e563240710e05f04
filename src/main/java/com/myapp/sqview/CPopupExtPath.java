/*
 * Shows the external storage directory path in text2 and closes when OK is tapped.
 */
package com.myapp.sqview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CPopupExtPath extends Activity {

	private TextView m_text;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popupextpath);	
 
		m_text = (TextView) findViewById(R.id.text2);
	
		// The path is read each time the popup is created, so it shows the current storage root.
		m_text.setText(Environment.getExternalStorageDirectory().getPath());
		
		Button button = (Button) findViewById(R.id.btnok);
		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {				
				finish();
			}
		});
 
	}

}
