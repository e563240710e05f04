package com.myapp.sqview;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Options screen. Its values are stored in "mySharedPreferences", where
 * SqViewActivity.LoadPreferences reads them on return (request code 69).
 */
public class Prefs extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("mySharedPreferences");
		addPreferencesFromResource(R.xml.prefs);
	}

}
