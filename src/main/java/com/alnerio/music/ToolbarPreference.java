/*
 * Draws a full-width toolbar with a back arrow and this preference's title in place of the usual
 * row. Tapping the arrow looks up the preference stored under this preference's own key, casts it
 * to PreferenceScreen and dismisses its dialog, so the key must belong to a PreferenceScreen.
 */
package com.alnerio.music;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ToolbarPreference extends Preference 
{
  public ToolbarPreference(Context context, AttributeSet attrs) 
  {
      super(context, attrs);
  }

  @Override
  protected View onCreateView(ViewGroup parent) 
  {

      // Clearing the parent's padding lets the toolbar reach the edges of the row.
      parent.setPadding(0, 0, 0, 0);

      View layout = ((LayoutInflater) getContext()
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
              .inflate(R.layout.settings_toolbar_full, parent, false);
      
      Toolbar bar = (Toolbar) layout.findViewById(R.id.toolbar);

      bar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
      bar.setTitle(getTitle());
      bar.setNavigationOnClickListener(new View.OnClickListener() 
      {

          @Override
          public void onClick(View v) 
          {
              ((PreferenceScreen) getPreferenceManager().findPreference(getKey())).getDialog().dismiss();
          }

      });

      return layout;
  }
}
