/*
 * Keeps a user-ordered list of apps and shortcuts stored through DatabaseHelper and shows it in a
 * ListView through PlayInAdapter. Apps are added through the system activity picker, or through a
 * fallback dialog if that throws, and shortcuts through the ACTION_CREATE_SHORTCUT flow. Both
 * kinds of result come back in onActivityResult and are saved as PlayInEntry rows. Row controls in
 * the adapter call setEntryEnabled, moveUp, moveDown and sendPlayIn, and each of these changes the
 * database and then rebuilds the list without losing the scroll position. The static launchPlayIn
 * and launchPackage rebuild and start a stored entry from its row id.
 */
package com.alnerio.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnerio.music.client.PowerampClientImpl;
import com.alnerio.music.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PlayInActivity extends Activity {

    /**
     * Created in onCreate and closed in onDestroy; every list change is written here first and
     * then read back by bindAdapter.
     */
    DatabaseHelper databaseHelper;

    PlayInAdapter adapter;

    ListView listView;

    /**
     * Cleared at the start of onCreate and set at the end of onDestroy.
     */
    boolean destroyed = false;

    /**
     * Request codes that onActivityResult switches on; CREATE_SHORTCUT_REQUEST (239), declared
     * further down, is the third and must differ from both of these.
     */
    public final static int REQUEST_APP = 240;
    public final static int REQUEST_SHORTCUT = 238;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_in);
        destroyed = false;

        // Add toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = (ListView)findViewById(R.id.list);
        databaseHelper = new DatabaseHelper(this);

        // Must run after setContentView, because it looks up R.id.warning in the inflated layout.
        showFeedbackWarning();

        // Runs before the first bindAdapter, so the first list that is read already reflects the
        // refresh.
        databaseHelper.refreshEntries();
        bindAdapter();

    }

    @Override
    protected void onDestroy() {

        // Database closed first, then the adapter is dropped so it no longer holds the entry list.
        databaseHelper.close();

        if (adapter != null) {
            adapter = null;
        }

        // Each time the screen closes, WearSendService is asked to sync settings, so the edits
        // made here are sent on.
        WearSendService.requestSettingsSync(this);

        destroyed = true;

        super.onDestroy();
    }

    /**
     * Builds a new adapter over a fresh getAllEntries list on each call instead of changing the
     * old one, so any database change shows up after a full rebind.
     */
    private void bindAdapter() {

        adapter = new PlayInAdapter(this, databaseHelper.getAllEntries());
        listView.setAdapter(adapter);
    }

    /**
     * A rebind scrolls the list back to the top, so the first visible position and its pixel
     * offset are saved first and restored afterwards. Example: with row 4 first visible and 30 px
     * scrolled off the top, top is -30, and setSelectionFromTop(4, -30) puts the list back where
     * it was.
     */
    private void refreshListKeepPosition () {

        // Detect if scrolled down
        int firstPosition = listView.getFirstVisiblePosition();
        View firstRow = listView.getChildAt(0);
        // When no rows are laid out, child 0 is null and an offset of 0 is used.
        int top = (firstRow == null) ? 0 : firstRow.getTop();

        bindAdapter();

        listView.setSelectionFromTop(firstPosition, top);
    }

    /**
     * Called by the adapter's checkbox; enabled is the checkbox state after the click.
     */
    public void setEntryEnabled(long id, boolean enabled) {
        Log.debug("MUSICCONTROL", "Enabled " + id);
        databaseHelper.setEnabled(id, enabled);
        refreshListKeepPosition();
    }

    public void moveUp(long id) {
        Log.debug("MUSICCONTROL", "Up " + id);
        // true swaps the entry with its neighbour above and false (moveDown) with the one below;
        // DatabaseHelper does the actual swap.
        databaseHelper.swapOrder(id, true);
        refreshListKeepPosition();
    }

    public void moveDown(long id) {
        Log.debug("MUSICCONTROL", "Down " + id);
        databaseHelper.swapOrder(id, false);
        refreshListKeepPosition();
    }

    /**
     * Nothing is launched here; WearSendService receives action "play_in" with the row id under
     * the "id" extra.
     */
    public void sendPlayIn(long id) {

        Intent messageIntent = new Intent(getApplicationContext(), WearSendService.class);
        messageIntent.setAction("play_in");
        messageIntent.putExtra("id", id);

        startService(messageIntent);
    }

    /**
     * Shows the shortcut warning with a feedback link built from the app's version name and the
     * platform release. If the package info lookup fails, the warning view is left untouched.
     */
    public void showFeedbackWarning() {

        PackageManager pm = this.getPackageManager();
        PackageInfo pi;

        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.warn("MUSICCONTROL", e.toString());
            return;
        }

        // The release is cut to at most three characters: "10" stays "10" and "4.4.2" becomes
        // "4.4".
        String feedbackUri = String.format("https://feedback.example/forms/FEEDBACK_FORM_ID/viewform?entry.1522207982=%s&entry.96275840=%s&entry.991740143",
                pi.versionName,
                Build.VERSION.RELEASE.substring(0, (Build.VERSION.RELEASE.length() <= 3 ? Build.VERSION.RELEASE.length() : 3)));

        TextView linkTextView = (TextView) findViewById(R.id.warning);
        linkTextView.setText(Html.fromHtml(getString(R.string.warning_shortcuts) + " <a href=\""+ feedbackUri +"\">" + getString(R.string.give_feedback) + "</a>"));

        // Without LinkMovementMethod, the anchor from Html.fromHtml would be drawn but would not
        // respond to taps.
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the system picker for launcher activities; its result arrives in onActivityResult
     * under REQUEST_APP. If starting the picker throws SecurityException, a dialog of all launcher
     * activities sorted by label is built here instead.
     */
    public void onAddApp(View view){

        final Intent pickIntent = new Intent(Intent.ACTION_MAIN, null);
        pickIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent chooserIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.add_app));
        chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);

        try {
            startActivityForResult(chooserIntent, REQUEST_APP);
        }
        catch (SecurityException se) {
            Log.error("MUSICCONTROL", "Failed to pick activity: " + se.toString());

            try {
                PackageManager pm = getPackageManager();

                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // Returns one item per launcher activity, so an app with two launcher activities
                // appears twice.
                List<ResolveInfo> shortlistedItems = pm.queryIntentActivities(i, 0);

                // sort applications
                Collections.sort(shortlistedItems, new ResolveInfo.DisplayNameComparator(pm));

                // The two lists are filled in step, so index i in the dialog matches package i.
                ArrayList<String> displayNameList=new ArrayList<String>();
                ArrayList<String> packageNameList= new ArrayList<String>();
                for (ResolveInfo ri : shortlistedItems)
                {
                    String pkgName=ri.activityInfo.applicationInfo.packageName;

                    packageNameList.add(pkgName);
                    displayNameList.add(ri.loadLabel(pm).toString());
                }

                final String[] displayNameArray = displayNameList.toArray(new String[displayNameList.size()]);
                final String[] packageNameArray= packageNameList.toArray(new String[packageNameList.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.add_app)

                        .setSingleChoiceItems(displayNameArray, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // id is the tapped index; that package goes to addApp, which
                                // ignores packages that are already stored.
                                addApp(packageNameArray[id]);
                                dialog.dismiss();

                            }
                        });

                builder.setCancelable(true);

                builder.show();
            }
            catch (Exception ex) {
                Log.error("MUSICCONTROL", "Failed with new pick list: " + ex.toString());
                Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
                // Rethrown after the toast, so the failure still leaves the click handler.
                throw  ex;
            }
        }
    }

    /**
     * With a single option the choice is made at once; with more, a dialog passes the chosen label
     * to onShortcutChosen.
     */
    public void onAddShortcut(View view) {

        ArrayList<String> addPlaylistsList=new ArrayList<String>();

        addPlaylistsList.add(getString(R.string.shortcut));

        // If there is only the shortcut option show list directly
        // otherwise show dialog
        if (addPlaylistsList.size() == 1) {
            onShortcutChosen(addPlaylistsList.get(0));
        }
        else {

            final String[] addPlaylistsNameArray = addPlaylistsList.toArray(new String[addPlaylistsList.size()]);

            AlertDialog.Builder addPlaylistsbuilder = new AlertDialog.Builder(this);

            addPlaylistsbuilder.setTitle(R.string.choose_playlists)
                    .setItems(addPlaylistsList.toArray(new String[addPlaylistsList.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            onShortcutChosen(addPlaylistsNameArray[which]);
                            dialog.dismiss();
                        }
                    });

            addPlaylistsbuilder.setCancelable(true);

            addPlaylistsbuilder.show();
        }
    }

    /**
     * Matches on label text, so this must compare against the same string resource that
     * onAddShortcut puts in the list.
     */
    private void onShortcutChosen(String chosen) {

        if (chosen.equals((getString(R.string.shortcut)))) {

            pickShortcut();
        }
    }

    /**
     * resultCode is not checked, so a cancelled pick also reaches the handlers, and their null
     * checks cover the missing data intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_SHORTCUT:
                handleShortcutResult(data);
                break;
            // Second shortcut step: data carries the shortcut the chosen app built. A non-zero
            // code from addShortcut is shown to the user: 1 means no data, 2 no extras, 3 no
            // package name.
            case CREATE_SHORTCUT_REQUEST:
                int result = addShortcut(data);
                if (result != 0) {
                    Toast.makeText(this, getString(R.string.error_generic) + ": " + result, Toast.LENGTH_LONG).show();
                    Log.error("MUSICCONTROL", "Can't use this shortcut: " + result);
                }
                break;
            case REQUEST_APP:
                handleAppPicked(data);
                break;
        }
    }

    private final static int CREATE_SHORTCUT_REQUEST = 239;

    /**
     * First shortcut step: the user picks an app that offers ACTION_CREATE_SHORTCUT
     * (REQUEST_SHORTCUT), and handleShortcutResult then starts that app under
     * CREATE_SHORTCUT_REQUEST. On SecurityException, a createChooser wrapper is started directly
     * with the second step's code, so the first step is skipped.
     */
    private void pickShortcut() {

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);

        Intent extraIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        pickIntent.putExtra(Intent.EXTRA_INTENT, extraIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.shortcut));

        try {
            startActivityForResult(pickIntent, REQUEST_SHORTCUT);
        }
        catch (SecurityException se) {
            Log.error("MUSICCONTROL", "Failed to pick shortcut: " + se.toString());

            try {
                Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
                shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);

                Intent wrapperIntent = Intent.createChooser(shortcutIntent, getString(R.string.shortcut));

                startActivityForResult(wrapperIntent, CREATE_SHORTCUT_REQUEST);
            }
            catch (Exception ex) {
                Log.error("MUSICCONTROL", "Failed with new pick shortcut list: " + ex.toString());
                Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
                throw  ex;
            }
        }
    }

    /**
     * data is the activity the user picked; starting it for a result asks that app to build the
     * shortcut, which comes back under CREATE_SHORTCUT_REQUEST. The component is read without a
     * null check.
     */
    void handleShortcutResult(Intent data) {

        if (data == null) {
            Log.error("MUSICCONTROL", "Shortcut choose is invalid");
        }
        else {
            Log.debug("MUSICCONTROL", "Shortcut is " + data.getAction());
            Log.debug("MUSICCONTROL", "Shortcut is " + data.getComponent().getClassName());
            Log.debug("MUSICCONTROL", "Shortcut is " + data.getComponent().getPackageName());

            startActivityForResult(data, CREATE_SHORTCUT_REQUEST);
        }
    }

    /**
     * Only the picked component's package name is kept; the activity class is not stored.
     */
    private void handleAppPicked(Intent data) {

        if (data == null) {
            Log.error("MUSICCONTROL", "App invalid");
        }
        else {
            Log.debug("MUSICCONTROL", data.toString());

            ComponentName component = data.getComponent();

            if (component == null) {

                Log.error("MUSICCONTROL", "App invalid");
            }
            else {
                addApp(component.getPackageName());
            }
        }
    }

    /**
     * A result of 0 from getEntryIdByPackage is taken to mean the package is not stored yet, so
     * each package is added at most once.
     */
    private void addApp(String packageName) {

        if (databaseHelper.getEntryIdByPackage(packageName) == 0) {

            databaseHelper.addPackage(packageName);
            refreshListKeepPosition();
        } else {

            Log.error("MUSICCONTROL", "Already added");
        }
    }

    /**
     * Converts the shortcut result into a PlayInEntry and saves it, returning 0 on success or 1, 2
     * or 3. Outer extras are read in key-set order: an Intent value supplies action, data,
     * component, flags, type and up to three String, Integer and Long extras; the NAME extra gives
     * the title and the ICON_RESOURCE extra gives the icon.
     */
    int addShortcut(Intent data) {

        PlayInEntry entry;

        if (data == null) {
            Log.error("MUSICCONTROL", "Shortcut invalid");
            return 1;

        } else {

            entry = new PlayInEntry();
            Log.debug("MUSICCONTROL", "Shortcut is " + data.getAction());
            Log.debug("MUSICCONTROL", data.toString());

            if (data.getExtras() == null) {
                return 2;
            }

            Set<String> keySet = data.getExtras().keySet();

            for (String key : keySet) {
                Object value = data.getExtras().get(key);

                // Any Intent-valued extra is taken as the shortcut target; if there are several,
                // later ones overwrite fields set by earlier ones.
                if (value instanceof Intent) {
                    Intent intent = (Intent)value;

                    Log.debug("MUSICCONTROL", "Data is " + intent.getDataString());
                    entry.data = intent.getDataString();

                    Log.debug("MUSICCONTROL", "Action is " + intent.getAction());
                    entry.action = intent.getAction();

                    if (intent.getComponent() != null) {
                        Log.debug("MUSICCONTROL", "Class is " + intent.getComponent().getClassName());
                        entry.className = intent.getComponent().getClassName();
                        // The ICON_RESOURCE branch also sets packageName, so which value survives
                        // depends on key order.
                        entry.packageName = intent.getComponent().getPackageName();

                        Log.debug("MUSICCONTROL", "Package is " + intent.getComponent().getPackageName());
                    }

                    entry.flags = intent.getFlags();
                    Log.debug("MUSICCONTROL", "Flags is " + intent.getFlags());

                    Log.debug("MUSICCONTROL", "Type is" + intent.getType());
                    entry.mimeType = intent.getType();

                    Log.debug("MUSICCONTROL", intent.toString());

                    // Each typed array is capped at three slots; any extra values beyond that are
                    // logged but not stored.
                    int intCount = 0;
                    int stringCount = 0;
                    int longCount = 0;

                    if (intent.getExtras() != null) {

                        Set<String> extraKeys = intent.getExtras().keySet();

                        for (String extraKey : extraKeys) {
                            Object extraValue = intent.getExtras().get(extraKey);

                            if (extraValue != null) {

                                Log.debug("MUSICCONTROL", String.format("%s %s (%s)", extraKey, extraValue.toString(), extraValue.getClass().getName()));

                                // The runtime class name is compared exactly, so other types, such
                                // as Boolean, are logged but not kept.
                                if (extraValue.getClass().getName().equals("java.lang.String") && stringCount < 3) {
                                    // Stored as "key,value" text. launchPlayIn splits on commas
                                    // and needs exactly two parts: "count,5" gives key count and
                                    // value 5, while "a,b,c" is skipped at launch.
                                    entry.stringValues[stringCount] = extraKey + "," + extraValue;

                                    stringCount++;
                                }

                                if (extraValue.getClass().getName().equals("java.lang.Integer") && intCount < 3) {
                                    entry.intValues[intCount] = extraKey + "," + extraValue;

                                    intCount++;
                                }

                                if (extraValue.getClass().getName().equals("java.lang.Long") && longCount < 3) {
                                    entry.longValues[longCount] = extraKey + "," + extraValue;

                                    longCount++;
                                }

                            }
                            else {

                                Log.debug("MUSICCONTROL", "Extra is null: " + extraKey);
                            }
                        }
                    }
                }
                else if (key.equals("android.intent.extra.shortcut.NAME")) {
                    entry.title = (String)value;
                }
                else if (key.equals("android.intent.extra.shortcut.ICON_RESOURCE")) {
                    // resourceName has the Android form "package:type/name", which
                    // PlayInAdapter.getEntryIcon splits to find the drawable.
                    Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource)value;

                    entry.icon = iconResource.resourceName;
                    entry.packageName = iconResource.packageName;

                    Log.debug("MUSICCONTROL", "iconResource: " + iconResource.resourceName);
                }

                Log.debug("MUSICCONTROL", String.format("%s %s (%s)", key, value, value == null ? null : value.getClass().getName()));
            }

            // A new shortcut goes after the existing entries and starts out enabled.
            entry.order = databaseHelper.getNextOrder();
            entry.hidden = false;
            entry.shortcut = true;

            // Without a package, the entry cannot be launched or given an icon, so it is refused
            // with 3 before anything is saved.
            if (entry.packageName == null || entry.packageName.length() == 0) {

                return 3;
            }
            else {

                databaseHelper.saveEntry(entry);
                refreshListKeepPosition();
            }

        }

        return 0; // No error
    }

    /*
    Launch play-in entry after it's selected
    */
    public static String launchPlayIn(long rowId, Context context, DatabaseHelper databaseHelper)
    {

        // App entries return their package name. In the shortcut branch this is set only when
        // error is non-zero.
        String launchedPackage = null;

        PlayInEntry entry = databaseHelper.getEntryById(rowId);

        if (entry == null || entry.packageName == null) {

            // 1 means there is no row for rowId; 0 means the row exists but has no package.
            int error = entry == null ? 1 : 0;

            Toast.makeText(context, context.getString(R.string.error_generic) + ": " + error, Toast.LENGTH_LONG).show();
        }
        else {

            Log.debug("MUSICCONTROL", "launchPlayIn: " + entry.title + ", shortcut:" + (entry.shortcut ? "yes" : "no") + ", " + entry.packageName);

            if (entry.shortcut) {

                int error = 0;

                // For this one package the stored intent is not replayed; instead a
                // play-from-search intent is sent with the entry title as the query and playlist
                // focus.
                if (entry.packageName.equals("com.google.android.music")) {

                    Intent intent = new Intent();

                    intent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                    intent.setPackage(entry.packageName);

                    if (entry.packageName.equals("com.google.android.music")) {

                        intent.putExtra(SearchManager.QUERY, entry.title);
                    } else {

                        Log.debug("MUSICCONTROL", "Other: " + entry.intValues[0] + ", " + entry.intValues[1] + ", " + entry.stringValues[0] + ", " + entry.stringValues[1]);

                        intent.putExtra(SearchManager.QUERY, "1");
                    }

                    intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/playlist");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("vnd.android.cursor.item/playlist", "android.intent.extra.playlist");

                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException activNotFoundEx) {
                        Log.debug("MUSICCONTROL", "ActivityNotFoundException: " + activNotFoundEx.toString());
                    }

                } else {

                    ComponentName shortcutComponent = null;
                    boolean givenComponent = false;

                    if (entry.className != null && entry.className.length() > 0 && entry.packageName != null && entry.packageName.length() > 0) {
                        shortcutComponent = new ComponentName(entry.packageName, entry.className);
                        givenComponent = true;
                    }

                    // Rebuilds the stored shortcut intent from the saved fields: flags, action,
                    // optional type and data URI, up to three extras of each type, and finally the
                    // component.
                    Intent intent = new Intent();
                    intent.setFlags(entry.flags);
                    intent.setAction(entry.action);

                    if (!TextUtils.isEmpty(entry.mimeType)) {
                        intent.setType(entry.mimeType);
                    }

                    if (!TextUtils.isEmpty(entry.data)) {
                        intent.setData(Uri.parse(entry.data));
                    }

                    // Three slots per type, matching the cap applied in addShortcut.
                    for (int i = 0; i < 3; i++) {

                        if (entry.stringValues[i] != null && entry.stringValues[i].length() > 0) {

                            String[] namedValue = entry.stringValues[i].split(",");
                            if (namedValue.length == 2) {
                                intent.putExtra(namedValue[0], namedValue[1]);
                            }
                        }

                        if (entry.intValues[i] != null && entry.intValues[i].length() > 0) {

                            String[] namedValue = entry.intValues[i].split(",");
                            if (namedValue.length == 2) {

                                try {
                                    // A value that no longer parses is logged and skipped, and the
                                    // launch goes ahead without it.
                                    int intValue = Integer.parseInt(namedValue[1]);

                                    intent.putExtra(namedValue[0], intValue);
                                } catch (NumberFormatException nfEx) {
                                    Log.error("MUSICCONTROL", nfEx.toString());
                                }
                            }
                        }

                        if (entry.longValues[i] != null && entry.longValues[i].length() > 0) {

                            String[] namedValue = entry.longValues[i].split(",");
                            if (namedValue.length == 2) {

                                try {
                                    long longValue = Long.parseLong(namedValue[1]);

                                    intent.putExtra(namedValue[0], longValue);
                                } catch (NumberFormatException nfEx) {
                                    Log.error("MUSICCONTROL", nfEx.toString());
                                }
                            }
                        }
                    }

                    // Applied only when both class and package were stored; otherwise the system
                    // resolves the target from action, type and data.
                    if (givenComponent) {
                        intent.setComponent(shortcutComponent);
                    }

                    try {
                        // Context may not be an Activity, and starting an activity from a
                        // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException noExcep) {
                        Log.error("MUSICCONTROL", "Shortcut Activity not found: " + entry.title);
                    }
                    catch (SecurityException secEx) {
                        Log.error("MUSICCONTROL", "Shortcut security: " + secEx.toString());
                    }
                }

                if (error != 0) {
                    launchedPackage = entry.packageName;
                }
            }
            else {

                // Non-shortcut entries are started by package name through launchPackage.
                PlayInActivity.launchPackage(context, entry.packageName);

                launchedPackage = entry.packageName;

            }
        }

        return launchedPackage;
    }

    /*
    Launch app with package name
    return false if Poweramp was sent a play command instead
    */
    public static boolean launchPackage(Context context, String packageName)
    {

        boolean launchedAlready = true;

        if (packageName.equals("com.maxmpz.audioplayer")) {

            launchedAlready = false;
            PowerampClientImpl.sendPlayCommand(context);
        }
        else {

            PackageManager manager = context.getPackageManager();

            try {
                // getLaunchIntentForPackage returns null when the package is missing or has no
                // launcher activity; that case is turned into NameNotFoundException so it shares
                // the log path, and true is still returned.
                Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
                if (launchIntent == null) {
                    throw new PackageManager.NameNotFoundException();
                }
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(launchIntent);
            }
            catch (PackageManager.NameNotFoundException nfEx) {

                Log.error("MUSICCONTROL", "Failed to find package: " + packageName);
            }
        }

        return launchedAlready;
    }

}
