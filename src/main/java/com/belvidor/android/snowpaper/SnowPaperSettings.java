/*
 * Shows the settings screen from the settings XML and keeps its values in the preferences file
 * that SnowPaper names.
 */
package com.belvidor.android.snowpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SnowPaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//store the choice where the engine reads it
		getPreferenceManager().setSharedPreferencesName(SnowPaper.PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
