/*
 * Draws each PlayInEntry as a row with title, icon, enable checkbox and up/down buttons, and
 * reuses row views through a ViewHolder kept in the view tag. Each control gets a listener holding
 * the entry's row id; on click it casts the adapter's context to PlayInActivity and calls the
 * matching method, so the adapter must be built with that activity as context. The static
 * getEntryIcon tries a shortcut's own icon resource first and falls back to the package's app
 * icon.
 */
package com.alnerio.music;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerio.music.common.Log;

import java.util.List;

public class PlayInAdapter extends ArrayAdapter<PlayInEntry> {

    private final Context context;

    /**
     * The same list given to the superclass; getView reads each position straight from it.
     */
    private final List<PlayInEntry> entries;

    public PlayInAdapter(Context context, List<PlayInEntry> list) {
        super(context, R.layout.playin_list_item, list);
        this.context = context;
        this.entries = list;
    }

    // Holds the views of one list row
    public static class ViewHolder {

        public TextView title;
        public ImageButton upButton;
        public ImageButton downButton;
        public CheckBox enableBox;
        public ImageView icon;
        public PlayInEntry entry;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlayInEntry entry = entries.get(position);
        ViewHolder holder;

        // Only a new row is inflated and has its child views looked up; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {

            holder = new ViewHolder();

            // 1. Create inflater
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // 2. Get child from inflater
            convertView = inflater.inflate(R.layout.playin_list_item, parent,
                    false);

            // 3. Get pointers to other views inside child view
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.upButton = (ImageButton) convertView.findViewById(R.id.up);
            holder.downButton = (ImageButton) convertView.findViewById(R.id.down);
            holder.enableBox = (CheckBox) convertView.findViewById(R.id.enable);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        }
        else {

            holder = (ViewHolder) convertView.getTag();

        }

        // Every field below is reset on each bind, because a recycled row still shows the previous
        // entry's state.
        holder.entry = entry;

        // Update the views in the ViewHolder
        holder.title.setText(entry.title);

        Drawable icon = getEntryIcon(context, entry);

        holder.icon.setImageDrawable(icon);

        // getEntryIcon returns null when the package is gone, and then no filter is applied.
        if (icon != null) {
            if (entry.hidden) {

                // Greyscale
                ColorMatrix matrix = new ColorMatrix();
                // Saturation 0 turns the icon grey for hidden entries; visible entries have the
                // filter cleared so they show in colour.
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                holder.icon.getDrawable().setColorFilter(filter);
            }
            else {

                holder.icon.getDrawable().setColorFilter(null);
            }
        }

        // Checked means the entry is shown; unchecking it reaches setEntryEnabled with false.
        holder.enableBox.setChecked(!entry.hidden);

        if (entry.hidden) {
            holder.title.setTextColor(Color.LTGRAY);
        }
        else {
            holder.title.setTextColor(Color.DKGRAY);
        }

        // New listeners on each bind replace those of the row's previous entry, so clicks always
        // carry the current row id.
        holder.enableBox.setOnClickListener(new EnableListener(entry.rowId));
        holder.upButton.setOnClickListener(new UpListener(entry.rowId));
        holder.downButton.setOnClickListener(new DownListener(entry.rowId));
        convertView.setOnClickListener(new SendListener(entry.rowId));

        return convertView;
    }

    class EnableListener implements View.OnClickListener {

        long entryId;

        public EnableListener(long rowID) {
            entryId = rowID;
        }

        @Override
        public void onClick(View view) {

            if (context != null) {
                ((PlayInActivity)context).setEntryEnabled(entryId, ((CheckBox)view).isChecked());
            }
        }
    }

    class UpListener implements View.OnClickListener {

        long entryId;

        public UpListener(long rowID) {
            entryId = rowID;
        }

        @Override
        public void onClick(View view) {

            if (context != null) {
                ((PlayInActivity)context).moveUp(entryId);
            }
        }
    }

    class DownListener implements View.OnClickListener {

        long entryId;

        public DownListener(long rowID) {
            entryId = rowID;
        }

        @Override
        public void onClick(View view) {

            if (context != null) {
                ((PlayInActivity)context).moveDown(entryId);
            }
        }
    }

    /**
     * A tap anywhere on the row passes the entry to sendPlayIn.
     */
    class SendListener implements View.OnClickListener {

        long entryId;

        public SendListener(long rowID) {
            entryId = rowID;
        }

        @Override
        public void onClick(View view) {

            if (context != null) {
                ((PlayInActivity)context).sendPlayIn(entryId);
            }
        }
    }

    /**
     * entry.icon must split on ":" and then "/" into two parts each: "pkg:drawable/ic_play" gives
     * type drawable and name ic_play, which are looked up in that package's resources. Any failure
     * falls through to the app icon.
     */
    public static Drawable getEntryIcon(Context context, PlayInEntry entry) {

        Drawable icon = null;

        // See if this is a shortcut icon with identifier
        if (entry.shortcut && entry.icon != null && entry.packageName != null) {

            String[] iconName = entry.icon.split(":");

            if (iconName.length == 2) {

                String[] shortName = iconName[1].split("/");

                if (shortName.length == 2) {

                    String resourceType = shortName[0];
                    String resourceName = shortName[1];

                    try {
                        int resId = context.getPackageManager().getResourcesForApplication(entry.packageName).getIdentifier(resourceName, resourceType, entry.packageName);
                        // getIdentifier returns 0 when no such resource exists, and the code then
                        // falls back.
                        if (resId != 0) {

                            try {
                                icon = context.getPackageManager().getResourcesForApplication(entry.packageName).getDrawable(resId);

                                if (icon != null) {

                                    return icon;
                                }
                            }
                            catch (Resources.NotFoundException nfEx) {
                                Log.debug("MUSICCONTROL", nfEx.toString());
                            }
                        }
                        else {

                            Log.debug("MUSICCONTROL", "ID not found");
                        }
                    }
                    catch (PackageManager.NameNotFoundException nnfEx) {
                        Log.debug("MUSICCONTROL", nnfEx.toString());
                    }

                }
            }
        }

        // Otherwise use default icon for app, if the app is still installed
        try {
            // Fallback: this throws if the package is no longer installed; that is logged and null
            // is returned.
            icon = context.getPackageManager().getApplicationIcon(entry.packageName);
            if (icon != null) {
                return icon;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.error("MUSICCONTROL", "Name Not Found");
        }

        return icon;
    }


}
