package com.valrezo.FolderSync.WiFi;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrezo.SyncFolders.R;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <p/>
 * <p>Represents the dialog that shows the filters to use when matching
 * sync folders.
 */
public class FiltersDialog
    extends DialogPreference
{
    /**
     * The inflater is static and replaced each time a dialog is built, so every instance uses the
     * most recent context.
     */
    private static LayoutInflater inflater = null;
    private LinearLayout dialogView = null;
    private LinearLayout filterList = null;
    private int filterCount = 0;
    private boolean invalidPattern = false;
    private TaskPreferences owner = null;
    private boolean wildcardMode = false;

    /**
     * Create a new dialog.
     *
     * @param context      Available resources from this preference's creator.
     * @param attrs        Available attributes from this preference's layout.
     * @param owner        The task preferences helper that owns this dialog.
     * @param wildcardMode If true, we use wildcards, otherwise use regexes.
     */
    public FiltersDialog(Context context, AttributeSet attrs, TaskPreferences owner, boolean wildcardMode)
    {
        super(context, attrs);
        this.owner = owner;
        this.wildcardMode = wildcardMode;

        setDialogLayoutResource(R.layout.filters_dialog_view);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        dialogView = (LinearLayout) view;
        filterList = (LinearLayout) view.findViewById(R.id.filter_list);
        // Resets the count because each bind rebuilds the rows; it must match the number of
        // children in filterList.
        filterCount = 0;

        Context context = this.getContext();
        String[] filters;

        if (wildcardMode)
        {
            filters = SyncSettings.getCreateWildcards(context).split("\n");
        }
        else
        {
            filters = SyncSettings.getCreateRegexes(context).split("\n");
        }

        // split never returns an empty array, so an empty setting yields one empty row from the
        // loop above; the else branch does not run in that case.
        if (filters.length != 0)
        {
            for (String filter : filters)
            {
                addFilterRow(filter);
            }
        }
        else
        {
            addFilterRow("");
        }

        Button b = (Button) view.findViewById(R.id.new_filter_button);
        if (b != null)
        {
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addFilterRow("");
                }
            });
        }
    }

    /**
     * Add a row that lets the user choose a given filter.
     *
     * @param text The filter to use, such as *.txt or *.jpg
     */
    private void addFilterRow(String text)
    {
        RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.filters_dialog_row, null);
        EditText edit = (EditText) item.findViewById(R.id.edit_filter);
        ImageView filterIcon = (ImageView) item.findViewById(R.id.delete_filter_icon);

        if (edit != null)
        {
            edit.setText(text);
            edit.setHint(wildcardMode ? R.string.wildcard_hint : R.string.regex_hint);
        }

        if (filterIcon != null)
        {
            filterIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removeFilterRow(v);
                }
            });
        }

        // The row is placed at index filterCount, which keeps rows in the order they were added.
        filterList.addView(item, filterCount++);
    }

    /**
     * Delete a row for a filter, including the information inside
     * the given row.
     *
     * @param v The view representing the row to delete.
     */
    private void removeFilterRow(View v)
    {
        // The parent is the row layout that holds the delete icon
        ViewParent parent = v.getParent();
        // The count drops along with the view so onDialogClosed reads only rows that exist.
        filterList.removeView((View) parent);
        filterCount--;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            StringBuilder filters = new StringBuilder();

            invalidPattern = false;

            // Each pattern is checked by compiling it with the same case-insensitive flags that
            // are used for matching. Invalid patterns are dropped rather than saved.
            for (int i = 0; i < filterCount; ++i)
            {
                RelativeLayout parent = (RelativeLayout) filterList.getChildAt(i);

                if (parent != null)
                {
                    EditText edit = (EditText) parent.findViewById(R.id.edit_filter);
                    // UNICODE_CASE widens the case folding beyond ASCII letters.
                    int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

                    String pattern = edit.getText().toString();

                    try
                    {
                        if (wildcardMode)
                        {
                            Pattern.compile(SyncFileHelper.toRegexPattern(pattern), flags);
                        }
                        else
                        {
                            Pattern.compile(pattern, flags);
                        }

                        // Every kept pattern ends with a newline, including the last, which
                        // produces the newline-separated format read back in onBindDialogView.
                        filters.append(pattern);
                        filters.append("\n");
                    }
                    catch (PatternSyntaxException e)
                    {
                        invalidPattern = true;
                    }
                }
            }

            // The valid patterns are saved even if some were rejected.
            persistString(filters.toString());

            if (invalidPattern)
            {
                // Asks the owner to show dialog 34 when any pattern was dropped.
                owner.handleDialogId(34);
            }
        }
    }
}
