/*
 * Shows a popup whose OK button closes it and whose text4 view, when tapped, opens a fixed web
 * address with an ACTION_VIEW intent.
 */
package com.myapp.sqview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CPopup extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);	
 
		Button button = (Button) findViewById(R.id.btnok);
		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {				
				finish();
			}
		});

		TextView text4 = (TextView) findViewById(R.id.text4);
		text4.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) {				
				// The popup stays open underneath; the viewing activity starts on top of it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example"));
				startActivity(intent);
			}
		});
	}

}
