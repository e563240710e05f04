/*
 * Lets the user edit the search text: the box starts with the caller's "para1" extra, and OK
 * returns its contents as "result" with RESULT_OK. CMusicList.SearchDlg starts it with request
 * code 79 and reads "result" back.
 */
package com.myapp.sqview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CPopupSearch  extends Activity  {

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.popupsearch);	
	
	final EditText edittext = (EditText) findViewById(R.id.edittext);
	final Button button = (Button) findViewById(R.id.btnok);
	
	Bundle extras = getIntent().getExtras(); 
	// The starting text comes from the caller, so reopening the popup shows the previous search.
	edittext.setText(extras.getString("para1"));

  	button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {	        	
        	Intent returnIntent = new Intent();
        	returnIntent.putExtra("result",edittext.getText().toString());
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
