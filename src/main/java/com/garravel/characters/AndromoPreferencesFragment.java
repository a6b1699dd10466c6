package com.garravel.characters;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	// No preferences to set up.
	@Override
	public final void a() {
	}

}
