/*
 * Shows the synced playlists as a WearableListView inside a fragment and, on a tap, asks the phone
 * side to play the chosen list. getItems rebuilds the list from two preference strings, names
 * separated by **RB** and ids separated by commas, pairing them by index and attaching an icon
 * file stored under the same index. A tap on an item whose name matches a fixed app name first
 * tries to open that app on the watch; otherwise it sends PLAY_IN plus the id through
 * SendToMobileService, and then finishes the hosting activity. The adapter and the click handler
 * both read mItems, so the list is loaded in onCreateView before the adapter is attached.
 */
package com.alnerio.music;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerio.music.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayListActivity extends Fragment implements WearableListView.ClickListener {

    private WearableListView mListView;
    private PlayListAdapter mAdapter;
    boolean mIsRound = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.queue_fragment, container, false);


        // Roundness is read once, when the view is created.
        mIsRound = MusicMain.isRound(getActivity());

        initItems();

        mAdapter = new PlayListAdapter();

        mListView = (WearableListView)view.findViewById(R.id.wearable_list);
        mListView.setAdapter(mAdapter);
        mListView.setGreedyTouchMode(true);
        mListView.setHasFixedSize(true);
        mListView.setClickListener(this);


        return view;
    }

    /**
     * Only logs the first intent-filter action and category of each activity in a fixed package,
     * and that package's launch intent; items is not touched.
     */
    public static void getLocalItems(Context context, ArrayList<PlayListItem> items) {

        Intent searchIntent = new Intent();
        searchIntent.setPackage("com.spotify.music");

        List<ResolveInfo> listAppInfo = context.getPackageManager().queryIntentActivities(searchIntent, PackageManager.GET_INTENT_FILTERS);


        for (ResolveInfo appInfo : listAppInfo) {

            if (appInfo.filter != null && appInfo.filter.countActions() > 0) {
                Log.d("MUSICCONTROL", "Found " + appInfo.filter.getAction(0));

            }
            if (appInfo.filter != null && appInfo.filter.countCategories() > 0) {
                Log.d("MUSICCONTROL", "Found " + appInfo.filter.getCategory(0));
            }
        }

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.spotify.music");

        if (launchIntent != null) {
            Log.d("MUSICCONTROL", "Spotify launch " + launchIntent.getType() + ", " + launchIntent.getAction() + ", " + launchIntent.getCategories().toString());
        }

    }

    /**
     * Reuses the given list, or makes one when null. It is cleared only when both strings split
     * into the same count, so mismatched data keeps the previous items. Example: names
     * "Rock**RB**Jazz" with ids "4,9" give Rock with id 4 and icon_0, then Jazz with id 9 and
     * icon_1.
     */
    public static ArrayList<PlayListItem> getItems(Context context, ArrayList<PlayListItem> items) {
        if (items == null){
            items = new ArrayList<>();
        }

        String names = PreferenceManager.getDefaultSharedPreferences(context).getString("FIELD_SYNC_NAME_LIST", "");
        String ids = PreferenceManager.getDefaultSharedPreferences(context).getString("FIELD_SYNC_ID_LIST", "");

        // The stars are escaped because split takes a regular expression; the separator is the
        // literal text **RB**.
        String[] nameSplits = names.split("\\*\\*RB\\*\\*");
        String[] idSplits = ids.split(",");

        // With both keys missing, each split gives one empty string, so the list is cleared and
        // stays empty.
        if (nameSplits != null && idSplits != null && nameSplits.length == idSplits.length) {

            items.clear();

            for (int i = 0; i < nameSplits.length; i++) {
                // Entries with an empty name or id are skipped, as are ids that fail to parse. The
                // icon name still uses the original index i, so each icon matches its place in the
                // stored strings, not its place in items.
                if (nameSplits[i].length() != 0 && idSplits[i].length() != 0) {
                    PlayListItem item = new PlayListItem();
                    item.name = nameSplits[i];
                    try {
                        item.id = Integer.parseInt(idSplits[i]);
                    } catch (NumberFormatException e) {
                        Log.e("MUSICCONTROL", "Failed to parse id: " + idSplits[i]);
                        continue;
                    }

                    File imageFile = new File(context.getFilesDir(), "icon_" + i);
                    if (imageFile.exists()) {
                        item.icon = imageFile;
                    }
                    items.add(item);
                }
            }

        }
        return items;
    }

    private void initItems() {
        mItems = getItems(getActivity(), mItems);

        // An empty list is reported with a toast but still shown.
        if (mItems.size() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), "List empty", Toast.LENGTH_SHORT).show();
        }
    }

    ArrayList<PlayListItem> mItems = new ArrayList<>();

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // Positions past the list are ignored, but the tap is still logged.
        if (viewHolder.getPosition() < mItems.size()) {
            PlayListItem item = mItems.get(viewHolder.getPosition());


            boolean localSent = false;

            // The name match ignores case and surrounding spaces.
            if (item.name.toLowerCase().trim().equals("spotify")) {
                Log.d("MUSICCONTROL", "Attempting launching spotify app");
                localSent = openApp(getActivity(), "com.spotify.music");

            }
            // When the app opened locally, nothing is sent. Otherwise the phone receives PLAY_IN
            // with the numeric id appended, for example PLAY_IN12.
            if (!localSent) {
                SendToMobileService.sendToMobile(getActivity(), "PLAY_IN" + item.id);
            }

            // The hosting activity closes whether the local launch or the message was used.
            getActivity().finish();
        }
        Log.d("MUSICCONTROL", "You selected item " + viewHolder.getPosition());
    }

    /**
     * Returns true only when a launch intent exists and startActivity did not throw
     * ActivityNotFoundException. FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that
     * is not an activity.
     */
    public static boolean openApp(Context context, String packageName) {
        boolean opened = false;
        PackageManager manager = context.getPackageManager();
        try {
            Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                Log.d("MUSICCONTROL", "Failed to getLaunchIntentFor Spotify");
            } else {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
                opened = true;
            }
        } catch (ActivityNotFoundException e) {
            Log.d("MUSICCONTROL", "Failed ActivityNotFoundException Spotify");
        }
        return opened;
    }


    @Override
    public void onTopEmptyRegionClick() {
        Log.d("MUSICCONTROL", "You tapped Top empty area");
    }


    public class PlayListAdapter extends WearableListView.Adapter {


        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new WearableListView.ViewHolder(
                new MyItemView(getActivity()));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int pos) {
            MyItemView itemView = (MyItemView)viewHolder.itemView;
            // Binds by position into mItems, which getItemCount also sizes from.
            final PlayListItem item = mItems.get(pos);

            final TextView txtView = (TextView)itemView.findViewById(R.id.text);
            txtView.setText(item.name);

            // Clears the image when there is no icon, so a recycled row does not keep another
            // item's picture.
            if (item.icon != null) {
                final ImageView imgView = (ImageView)itemView.findViewById(R.id.image);


                imgView.setImageURI(Uri.fromFile(item.icon));
            } else {
                ((ImageView) itemView.findViewById(R.id.image)).setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

    }

    /**
     * The list calls these as rows move to and from the centre: the centred row is opaque with its
     * icon scaled 1.5 times, and the others are half transparent at normal size.
     */
    private final class MyItemView extends LinearLayout implements WearableListView.OnCenterProximityListener{

        final ImageView imgView;
        final TextView txtView;

        public MyItemView(Context context) {
            super(context);
            View.inflate(context, R.layout.playlist_item, this);
            imgView = (ImageView) findViewById(R.id.image);
            txtView = (TextView) findViewById(R.id.text);
        }

        @Override
        public void onCenterPosition(boolean animate) {
            imgView.setAlpha(1f);
            txtView.setAlpha(1f);
            imgView.setScaleX(1.5f);
            imgView.setScaleY(1.5f);
        }

        @Override
        public void onNonCenterPosition(boolean animate) {
            imgView.setAlpha(.5f);
            txtView.setAlpha(0.5f);
            imgView.setScaleX(1f);
            imgView.setScaleY(1f);
        }


        private float mScale;
    }
}
