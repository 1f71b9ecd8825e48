/*
 * Opens a chat or call with a contact in the Skype app, or sends the user to the app's store page
 * when it is absent. initiateClient checks for the installed package, then either builds and shows
 * a pop-up with one "Message" and one "Call" entry, or launches the market page. Picking an entry
 * fills the matching URI template with the user name, starts the app's main activity with it and
 * closes the pop-up. The prefix and URI arrays are matched by index, so they must stay the same
 * length and in the same order.
 */
package com.lanrenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanrenix.R;

public class SkypeUtil {

    private static final String SKYPE_APP_PACKAGE = "com.skype.raider";
    private static final String SKYPE_ACTION_CLASS = "com.skype.raider.Main";

    /**
     * Row labels; entry i here and entry i of POPUP_ACTION_URIS describe the same action, because
     * the click listener indexes the URIs by row position.
     */
    private static final String[] POPUP_ACTION_PREFIXES = {"Message", "Call"};
    private static final String[] POPUP_ACTION_URIS = {"skype:%s?chat", "skype:%s?call"};

    private static class ActionListItemClickListener implements AdapterView.OnItemClickListener {
        private Context mCtx;
        private String mUserName;
        private AlertDialog mDialog;

        /**
         * Throws NullPointerException for a null context or dialog, or an empty user name. Every
         * call returns a new listener that acts only for the pop-up it was built for.
         */
        public static AdapterView.OnItemClickListener getInstance(Context ctx, AlertDialog dialog, String userName) {
            if (ctx == null || dialog == null || TextUtils.isEmpty(userName)) {
                throw new NullPointerException("Invalid input parameters");
            }
            ActionListItemClickListener instance = new ActionListItemClickListener();
            instance.mCtx = ctx;
            instance.mDialog = dialog;
            instance.mUserName = userName;
            return instance;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row position picks the template: for user name " user1 ", row 0 yields
            // "skype:user1?chat" and row 1 yields "skype:user1?call".
            String uriString = String.format(POPUP_ACTION_URIS[position], mUserName.trim());
            Uri skypeUri = Uri.parse(uriString);

            Intent actionIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
            // The component pins the intent to the Skype package's main activity, rather than
            // letting any handler of the skype: scheme take it.
            actionIntent.setComponent(new ComponentName(SKYPE_APP_PACKAGE, SKYPE_ACTION_CLASS));
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCtx.startActivity(actionIntent);
            // The dialog is dismissed only after startActivity returns; if that call throws, the
            // pop-up stays open.
            mDialog.dismiss();
        }
    }

    /**
     * The app counts as present whenever the package manager knows its package name; a
     * NameNotFoundException is the only path to false.
     */
    public static boolean isSkypeInstalled(Context ctx){
        boolean installed = true;
        PackageManager packageManager = ctx.getPackageManager();
        try{
            packageManager.getPackageInfo(SKYPE_APP_PACKAGE, PackageManager.GET_ACTIVITIES);
        }catch (PackageManager.NameNotFoundException e){
            installed = false;
        }
        return installed;
    }

    public static void initiateClient(Context ctx, String displayName, String userName){
        boolean isClientInstalled = isSkypeInstalled(ctx);
        if (isClientInstalled){
            // Only reached when the package lookup succeeded; otherwise the store page is opened
            // instead of the pop-up.
            createPopUp(ctx, displayName, userName).show();
        } else {
            goToGooglePlay(ctx);
        }
    }

    /**
     * Creates a pop up giving the user the option to text, or call the contact.
     *     @return The pop up dialog
     */
    private static AlertDialog createPopUp(Context ctx, String displayName, String userName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        String[] listItems = new String[POPUP_ACTION_PREFIXES.length];
        // The context is cast to Activity to reach its inflater, so callers must pass an Activity
        // here or a ClassCastException follows.
        LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
        View view = inflater.inflate(R.layout.popup_skype_action_selector, null);
        ListView actionItemList = (ListView) view.findViewById(R.id.skype_action_list);

        int index = 0;
        // Labels are built in prefix order, e.g. display name "Support" gives "Message Support"
        // and then "Call Support".
        for (String aPrefix: POPUP_ACTION_PREFIXES){
            listItems[index++] = String.format("%s %s", aPrefix, displayName);
        }

        builder.setTitle(R.string.choose_your_action);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        // The dialog is created before the listener is attached, so the listener can hold it and
        // dismiss it after a choice.
        final AlertDialog dialog = builder.create();

        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_activated_1, listItems);
        actionItemList.setAdapter(listAdapter);
        actionItemList.setOnItemClickListener(ActionListItemClickListener.getInstance(ctx, dialog, userName));

        return dialog;
    }

    public static void goToGooglePlay(Context ctx) {
        // The store URI names the Skype package id, so it opens that app's details page; NEW_TASK
        // lets a non-Activity context start it.
        Uri marketUri = Uri.parse("market://details?id=" + SKYPE_APP_PACKAGE);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(myIntent);
    }
}
