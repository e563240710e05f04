/*
 * Lets the user edit a path: the text box starts with the caller's "para1" extra, and OK returns
 * the edited text as "marrypath" with RESULT_OK.
 */
package com.myapp.sqview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CPopupMarry extends Activity  {

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.popupmarry);	
	
	final EditText edittext = (EditText) findViewById(R.id.edittext);
	final Button button = (Button) findViewById(R.id.btnok);
	
	Bundle extras = getIntent().getExtras(); 
	// The caller must put "para1" in the intent extras; its value is the starting text.
	edittext.setText(extras.getString("para1"));

  	button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {	        	
        	Intent returnIntent = new Intent();
        	returnIntent.putExtra("marrypath",edittext.getText().toString());
        	// When this activity is hosted in a parent, the result is set on the parent instead.
        	if (getParent() == null) {
        		setResult(Activity.RESULT_OK,returnIntent);	
        	} 
        	else  {
        		getParent().setResult(Activity.RESULT_OK,returnIntent);
        	}				
			finish(); 	
        }
    });

}

}
