/*
 * Shows six FAQ questions as an expandable list, where each question opens to a single HTML answer
 * with clickable links. The page reaches its activity and list through the ExpandableListHost
 * passed to the constructor. setupAdapter builds the inner FaqAdapter and hands it to the host,
 * and createView inflates the layout and adds the navigation buttons from the superclass.
 * FaqAdapter reads the host's activity when it is constructed, so the host must already have one
 * at that point. showContextToast decodes a context-menu selection's packed position into group
 * and child indexes and shows them in a toast.
 */
package com.valrezo.FolderSync;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrezo.FolderSync.ui.ExpandableListHost;
import com.valrezo.SyncFolders.R;

public class FaqPage extends NavigationBarHelper
{
    private ExpandableListHost host = null;
    ExpandableListAdapter expandableAdapter;

    public FaqPage(ExpandableListHost host)
    {
        this.host = host;
    }

    public void setupAdapter(final Bundle bundle)
    {
        // The bundle is not read; each call builds a new adapter and re-reads every question and
        // answer string.
        expandableAdapter = new FaqAdapter();
        host.setListAdapter(expandableAdapter);
    }

    public View createView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.expandable_list_view, null);
        setupNavigationButtons(host.getActivity(), rootView);
        return rootView;
    }

    public boolean showContextToast(MenuItem item)
    {
        boolean result = false;

        Activity activity = host.getActivity();

        // The cast holds only for menus opened on an ExpandableListView. Casting targetView to
        // TextView below works because both getGroupView and getChildView return TextViews.
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        String title = ((TextView) info.targetView).getText().toString();

        // The packed position holds type, group and child in one long. Every group here has
        // exactly one child, so a child selection always decodes childPos as 0.
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            Toast.makeText(activity, title + ": Child " + childPos + " clicked in group " + groupPos,
                    Toast.LENGTH_SHORT).show();
            result = true;

        }
        else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        {
            int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            Toast.makeText(activity, title + ": Group " + groupPos + " clicked", Toast.LENGTH_SHORT).show();
            result = true;
        }

        // Stays false when the type is neither child nor group, so the caller can go on handling
        // the item.
        return result;
    }

    public class FaqAdapter extends BaseExpandableListAdapter
    {
        private String[] groupTitles;
        private String[][] childTexts;
        /**
         * Field initializers run in declaration order before the instance initializer below, so
         * activity is already set when the strings are read.
         */
        Activity activity = host.getActivity();
        {
            // Question i is paired with childTexts[i][0], so the two arrays must keep the same
            // length and order.
            String[] titles = { activity.getString(R.string.faq_question_1), activity.getString(R.string.faq_question_2),
                    activity.getString(R.string.faq_question_3), activity.getString(R.string.faq_question_4),
                    activity.getString(R.string.faq_question_5), activity.getString(R.string.faq_question_6) };

            String[][] texts = {
                    { activity.getString(R.string.faq_answer_1) },
                    { activity.getString(R.string.faq_answer_2) },
                    { activity.getString(R.string.faq_answer_3) },
                    { activity.getString(R.string.faq_answer_4) },
                    { activity.getString(R.string.faq_answer_5) },
                    { activity.getString(R.string.faq_answer_6) }
            };

            groupTitles = titles;
            childTexts = texts;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return childTexts[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // A child id only has to be unique within its group, so the child position is enough.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return childTexts[groupPosition].length;
        }

        /**
         * Returns a fresh view on every call and never reuses convertView. The left padding is 56
         * against 10 on the other sides; getChildView resets all four sides to 10, so only group
         * titles keep the indent.
         */
        public TextView createTextView()
        {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(activity);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding(10 + 46, 10, 10, 10);
            textView.setTextSize(17);
            return textView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent)
        {
            TextView textView = createTextView();
            textView.setPadding(10, 10, 10, 10);
            textView.setTextSize(17);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // The answer string is parsed as HTML, and the LinkMovementMethod set above makes the
            // links in it respond to taps.
            textView.setText(Html.fromHtml(getChild(groupPosition, childPosition).toString()));
            // Long answers are cut off after 50 lines.
            textView.setMaxLines(50);
            textView.setTextColor(Color.WHITE);
            return textView;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return groupTitles[groupPosition];
        }

        @Override
        public int getGroupCount()
        {
            return groupTitles.length;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            TextView textView = createTextView();
            textView.setTextSize(20);
            textView.setText(Html.fromHtml(getGroup(groupPosition).toString()));
            textView.setTextColor(Color.WHITE);
            return textView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids come from positions, and those stay fixed because the arrays never change after
            // the adapter is constructed.
            return true;
        }

    }

    @Override
    public boolean handleDialogId(int id)
    {
        // This page has no dialogs, so it handles no id.
        return false;
    }

    static byte[] keyBytesA = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };
    static byte[] keyBytesB = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
    };

}
