package com.evnolin.android;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evnolin.android.utils.FacebookConnect;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.ShareItem;

/**
 * Responsible for settings. Extends {@code PreferenceActivity}.
 *
 */
public class SettingsActivity extends PreferenceActivity {
	
	private Activity activity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	EvnolinTitleBar.setTitleBar(this, R.layout.page_preferences, "Settings");
    	super.onCreate(savedInstanceState);
    	addPreferencesFromResource(R.xml.prefs);

        String preferencesName = getPreferenceManager().getSharedPreferencesName();
        Log.d("debug","preferencesName: " + preferencesName);

        // Get the key for hiding the second preference button and remove it.
    	PreferenceScreen prefsHidden = (PreferenceScreen) getPreferenceScreen().findPreference(getString(R.string.pref_hidden));
    	getPreferenceScreen().removePreference(prefsHidden);
        
        activity = this;
        Preference tellAFriend = findPreference(getString(R.string.pref_tell_a_friend_key));
        Preference facebookConnect = findPreference(getString(R.string.pref_facebook_key));
        
        
        // Tell a friend
        tellAFriend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	@Override
            public boolean onPreferenceClick(Preference preference){
        		ShareItem.shareItem(activity, 
        				SettingsActivity.this.getString(R.string.tell_a_friend_title),
        				SettingsActivity.this.getString(R.string.tell_a_friend_body));
                return true;
            }
 	  	});
        
     // Facebook Connect
        facebookConnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
        	@Override
            public boolean onPreferenceClick(Preference preference){
        		FacebookConnect.connect(SettingsActivity.this);
         	    return true;
            }
 	  	});
        
    }
}
