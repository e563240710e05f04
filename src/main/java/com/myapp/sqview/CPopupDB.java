/*
 * Shows four buttons, restore, clean, export and import, each of which closes the popup after
 * reporting its choice to the caller. The choice is sent twice: as the result code itself (81 to
 * 84) and as the integer extra "res".
 */
package com.myapp.sqview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CPopupDB  extends Activity  {

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.popupdb);	

	Button button = (Button) findViewById(R.id.btnrestore);
    button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {	        	
        	Intent returnIntent = new Intent();
        	// 81 is passed as the resultCode in place of RESULT_OK, so the caller has to switch on
        	// the result code or read "res".
        	int i = 81;
        	returnIntent.putExtra("res", i);
        	// When this popup runs inside a parent activity, the result is set on the parent
        	// instead.
        	if (getParent() == null) {
        		setResult(i, returnIntent);        		
        	}
        	else  {        		
        		getParent().setResult(i, returnIntent);
        	}
			finish(); 	
        }
    });     
    
	button = (Button) findViewById(R.id.btnclean);
    button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {	        	
        	Intent returnIntent = new Intent();
        	// Same pattern as restore, with 82.
        	int i = 82;
        	returnIntent.putExtra("res", i);	
        	if (getParent() == null) {
        		setResult(i, returnIntent);	
        	} 
        	else  {
        		getParent().setResult(i, returnIntent);
        	}				
			finish(); 	
        }
    });    
    
    
	// Export and import follow the same pattern, with 83 and 84.
	button = (Button) findViewById(R.id.btnexport);
    button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {	        	
        	Intent returnIntent = new Intent();	
        	int i = 83;
        	returnIntent.putExtra("res", i);	
        	if (getParent() == null) {
        		setResult(i, returnIntent);	
        	} 
        	else  {        		
        		getParent().setResult(i, returnIntent);
        	}				
			finish(); 	
        }
    });    

	button = (Button) findViewById(R.id.btnimport);
    button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {	        	
        	Intent returnIntent = new Intent();	
        	int i = 84;
        	returnIntent.putExtra("res", i);		
        	if (getParent() == null) {
        		setResult(i,returnIntent);
        	} 
        	else  {         		
        		getParent().setResult(i,returnIntent);
        	}			
			finish(); 	
        }
    });       
  
	}
}
