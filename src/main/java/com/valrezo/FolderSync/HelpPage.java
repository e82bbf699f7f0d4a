/*
 * Builds the help menu as a list of titled rows, each holding either an Intent to launch or a
 * changelog marker, and dispatches taps on those rows. setupAdapter fills a SimpleAdapter from
 * buildMenuItems that shows only each row map's "title" value. It also keeps the host activity as
 * a Launcher when the activity implements that interface. onItemClick reads the tapped row's map
 * and sends changelog rows to Launcher.openChangelog. With a Launcher present, FAQ and tutorial
 * rows go through that Launcher; every other row is started directly as an activity.
 */
package com.valrezo.FolderSync;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valrezo.FolderSync.ui.ListViewHost;
import com.valrezo.SyncFolders.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpPage extends NavigationBarHelper
{
    private ListViewHost host = null;
    Launcher launcher = null;

    View rootView = null;

    public HelpPage(ListViewHost host)
    {
        this.host = host;
    }

    public void setupAdapter(Bundle bundle)
    {
        Activity activity = host.getActivity();
        host.setAdapter(
                new SimpleAdapter(
                        activity,
                        buildMenuItems(""),
                        android.R.layout.simple_list_item_1,
                        new String[] { "title" },
                        new int[] { android.R.id.text1 }
                        )
                );
        // If the activity does not implement Launcher, the cast throws and launcher stays null.
        // onItemClick then starts every intent row directly with startActivity.
        try
        {
            launcher = (Launcher) activity;
        }
        catch (Exception e)
        {
            launcher = null;
        }
    }

    public View createView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.simple_list_view, null);
        setupNavigationButtons(host.getContext(), rootView);

        return rootView;
    }

    @Override
    public void reshowDialog()
    {
        // Turns on text filtering of the list again when the page is shown again.
        host.getListView().setTextFilterEnabled(true);
    }

    /**
     * param is not read. The rows are built in display order: tutorial, FAQ, online FAQ, PC help, Mac
     * help, feedback, changelog.
     */
    protected List buildMenuItems(String param)
    {
        Activity activity = host.getActivity();
        ArrayList<Map> menuItems = new ArrayList<Map>();


        Intent tutorialIntent = new Intent();
        // Only the tutorial intent gets FLAG_ACTIVITY_NEW_TASK; the FAQ intent on the next line
        // has no flags.
        tutorialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tutorialIntent.setComponent(new ComponentName(activity, TutorialActivity.class));
        String tutorialTitle = activity.getString(R.string.tutorial);
        addIntentItem(menuItems, tutorialTitle, tutorialIntent);
        addIntentItem(menuItems, activity.getString(R.string.faq), new Intent().setComponent(new ComponentName(activity, FAQActivity.class)));

        Intent onlineFaqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.online_faq_url)));
        addIntentItem(menuItems, activity.getString(R.string.online_faq), onlineFaqIntent);

        Intent pcConnectionHelpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.pc_firewall_guide)));
        addIntentItem(menuItems, activity.getString(R.string.pc_connection_help), pcConnectionHelpIntent);

        Intent macConnectionHelpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.mac_firewall_guide)));
        addIntentItem(menuItems, activity.getString(R.string.mac_connection_help), macConnectionHelpIntent);

        Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
        feedbackIntent.setType("text/html");


        // determine info for email
        feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email)});

        // The subject is the resource text plus a space, then the version name. For example,
        // "Help" and version "2.1" give "Help 2.1". If the package lookup throws, the subject
        // keeps its trailing space and has no version.
        String feedbackSubject = activity.getString(R.string.helpEmailSubject) + " ";
        try
        {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            feedbackSubject += packageInfo.versionName;
        }
        catch (Exception e)
        {

        }

        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);

        String feedbackMessage = activity.getString(R.string.helpEmailBody);

        String release = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String device = Build.DEVICE.toUpperCase();
        // The device resource is used as a format string, with model, the upper-cased device name
        // and the OS release as its three arguments in that order. The result is appended to the
        // email body.
        feedbackMessage += String.format(activity.getString(R.string.device), model, device, release);
        feedbackIntent.putExtra(Intent.EXTRA_TEXT, feedbackMessage);

        addIntentItem(menuItems, activity.getString(R.string.feedback), feedbackIntent);

        addTodoItem(
                menuItems,
                activity.getString(R.string.view_changelog),
                activity.getString(R.string.show_changelog)
                );

        return menuItems;
    }

    protected void addIntentItem(List<Map> menuItems, String title, Intent intent)
    {
        Map item = new HashMap();
        // SimpleAdapter shows the "title" value in text1; the "intent" value is carried along for
        // onItemClick.
        item.put("title", title);
        item.put("intent", intent);
        menuItems.add(item);
    }

    private void addTodoItem(List<Map> menuItems, String title, String todo)
    {
        Map item = new HashMap();
        item.put("title", title);
        item.put("todo", todo);
        menuItems.add(item);
    }

    public void onItemClick(ListView listView, View v, int position, long id)
    {
        // The whole dispatch is wrapped in a try, so any exception, such as no app handling the
        // view or send intent, is dropped and the tap does nothing.
        try
        {
            Activity activity = host.getActivity();
            Map item = (Map) listView.getItemAtPosition(position);
            if (item.containsKey("todo"))
            {
                Launcher.openChangelog(activity);
            }
            else
            {
                Intent intent = (Intent) item.get("intent");
                if (launcher != null)
                {
                    ComponentName componentName = intent.getComponent();
                    if (componentName != null && componentName.getClassName() != null)
                    {
                        // Matching is on the exact class-name string, so renaming FAQActivity,
                        // TutorialActivity or this package would send those rows to the plain
                        // startActivity branch.
                        if (componentName.getClassName().equals("com.valrezo.FolderSync.FAQActivity"))
                        {
                            launcher.showFaq();
                        }
                        else if  (componentName.getClassName().equals("com.valrezo.FolderSync.TutorialActivity"))
                        {
                            launcher.showTutorial();
                        }
                        else
                        {
                            activity.startActivity(intent);
                        }
                    }
                    else
                    {
                        activity.startActivity(intent);
                    }
                }
                else
                {
                    activity.startActivity(intent);
                }
            }

        }
        catch (Exception e)
        {

        }
    }

    @Override
    public boolean handleDialogId(int id)
    {
        return false;
    }

}
