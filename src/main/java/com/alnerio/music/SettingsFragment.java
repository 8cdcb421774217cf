/*
 * Shows the preferences from main_prefs, either the root screen or a nested one chosen by rootKey.
 * Screen navigation, listener binding and refresh work are handed to the hosting SettingsActivity,
 * which this fragment casts its activity to. Only the root instance, where rootKey is null,
 * listens for shared-preference changes, and only between onStart and onStop. When one of a fixed
 * set of UI keys changes, it raises a stored sync counter and asks WearSendService to sync
 * settings. On every change it asks the activity to refresh its settings fragments.
 */
package com.alnerio.music;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;

import com.alnerio.music.common.Log;

public class SettingsFragment extends PreferenceFragmentCompat implements
                                                                             SharedPreferences.OnSharedPreferenceChangeListener 
{
  /**
   * Null for the root screen; a non-null key marks a nested screen, which never registers the
   * change listener.
   */
  String rootKey = null;
  @Override
  public void onCreatePreferences( Bundle savedInstanceState, String rootKey )
  {
    setPreferencesFromResource( R.xml.main_prefs, rootKey );
    this.rootKey = rootKey;
  }
  
  /**
   * Falls back to the manager's screen when the fragment has none set yet, so the activity helpers
   * always get a screen to work on.
   */
  PreferenceScreen getScreenOrDefault()
  {
    return getPreferenceScreen() == null ? getPreferenceManager().getPreferenceScreen() : getPreferenceScreen();
  }

  @Override
  public void onNavigateToScreen( PreferenceScreen screen )
  {
    ((SettingsActivity)getActivity()).showPreferenceScreen( screen );
  }
  
  @Override
  public boolean onPreferenceTreeClick( Preference preference )
  {
    // Returning false reports the click as not handled here, so the framework's default handling
    // goes on.
    return false;
  }
  
  @Override
  public void onViewCreated( View view, Bundle savedInstanceState )
  {
    super.onViewCreated(view, savedInstanceState);
    view.setBackgroundColor( ContextCompat.getColor(getContext(), R.color.background_material_light) );
  }
  
  @Override
  public void onSharedPreferenceChanged( SharedPreferences prefs, String key )
  {
    if( key.equals( "FIELD_SS_APP_UI" ) 
        || key.equals( "FIELD_SS_DISABLE_BUTTON_ANIMATIONS" ) 
        || key.equals( "FIELD_SS_NOTIFY_UI" ) 
        || key.equals( "FIELD_SS_VOICE_FIRST" ) 
        || key.equals( "FIELD_STICKY" ) 
        || key.equals( "FIELD_SS_SHOW_RATING_ALWAYS" )
        || key.equals( "FIELD_SS_RATING_TO_FILE" ) 
        || key.equals( "prefClearDelay" ) 
        || key.equals( "prefAlwaysOn" ) 
        || key.equals( "prefOnGoing" ) 
        || key.equals( "FIELD_SS_SHOW_EXTENDED_INFO" ) 
        || key.equals( "FIELD_SS_FULLSCREEN" ) 
      )
    {
      // UI Setting changes need to be sent to wear as well.
      Log.debug("MUSICCONTROL", "Simple UI Settings changed: "+key);
      // bump the sync version
      int ver = prefs.getInt("SS_SYNC_VERSION_MOB",0);
      // The counter goes up by one per matching change, e.g. 4 becomes 5; commit writes it
      // synchronously before the sync is requested.
      prefs.edit().putInt("SS_SYNC_VERSION_MOB",++ver).commit();
      WearSendService.requestSettingsSync(getActivity());
    }
    
    ((SettingsActivity)getActivity()).refreshSettingsFragments();
  }
  
  public void showMainScreen()
  {
    ((SettingsActivity)getActivity()).updateLicensePreference( getScreenOrDefault() );
  }

  public void showSearchScreen()
  {
    ((SettingsActivity)getActivity()).updateNotificationPreferences( getScreenOrDefault() );
  }
  
  @Override
  public void onStop()
  {
    // Unregistering only when rootKey is null mirrors the registration in onStart, so nested
    // screens neither add nor remove the listener.
    if( rootKey == null )
    {
      getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
    }
    super.onStop();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    ((SettingsActivity)getActivity()).bindPreferenceListeners( getScreenOrDefault() );
    if( rootKey == null )
    {
      getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
    }
  }
    
  
}
