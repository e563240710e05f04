/*
 * Only shows the popuptimer layout; it has no listeners and returns no result.
 */
package com.myapp.sqview;

import android.app.Activity;
import android.os.Bundle;

public class CPopupTimer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popuptimer);	
	}

}
