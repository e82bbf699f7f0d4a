/*
 * Steps through a fixed sequence of tutorial pages, each showing a title string and an image in
 * fading switchers, with Previous and Next buttons. The only navigation state is pageIndex.
 * initState restores it from the bundle key "PAGE_NUM" and saveState writes it back under the same
 * key. initState must run before createView so that the first updatePage draws the restored page.
 * createView inflates the layout, binds the views once for each new root and renders the current
 * page. Each button click changes pageIndex and renders again, and Next on the last page calls the
 * host's refresh instead.
 */
package com.valrezo.FolderSync;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valrezo.FolderSync.ui.ActivityHost;
import com.valrezo.SyncFolders.R;

public class TutorialPage
{
    private TextSwitcher textSwitcher = null;
    private ImageSwitcher imageSwitcher = null;
    private TextView titleView = null;
    private Button previousButton = null;
    private Button nextButton = null;

    /**
     * Both titleIds and iconIds are indexed by the same pageIndex, so they must stay the same
     * length. PAGE_COUNT is taken from titleIds alone, and entry 0 is the cover page.
     */
    private static final int[] titleIds = {
        R.string.tutorial_title,
        R.string.tutorial_introduction,
        R.string.tutorial_two_parts,
        R.string.tutorial_server,
        R.string.tutorial_app,
        R.string.tutorial_tasks,
        R.string.tutorial_host,
        R.string.tutorial_local,
        R.string.tutorial_sync_options,
        R.string.tutorial_sync,
        R.string.tutorial_syncing,
        R.string.tutorial_settings
    };

    /**
     * Entry 0 is never handed to the image switcher, because updatePage sets no image on page 0.
     */
    private static final int[] iconIds = {
        0,
        R.drawable.tutorial_introduction,
        R.drawable.tutorial_two_parts,
        R.drawable.tutorial_server,
        R.drawable.tutorial_app,
        R.drawable.tutorial_tasks,
        R.drawable.tutorial_host,
        R.drawable.tutorial_local,
        R.drawable.tutorial_sync_options,
        R.drawable.tutorial_sync,
        R.drawable.tutorial_syncing,
        R.drawable.tutorial_settings
    };

    /**
     * With twelve entries, pageIndex runs from 0 to 11.
     */
    public static final int PAGE_COUNT = titleIds.length;

    private int pageIndex = 0;

    private ActivityHost host = null;

    private View rootView = null;

    public TutorialPage(ActivityHost host)
    {
        this.host = host;
    }

    public void initState(final Bundle savedInstanceState)
    {
        // A null bundle means a fresh start, and pageIndex keeps its field value because
        // initDefaultState changes nothing.
        if (savedInstanceState != null)
        {
            restorePageIndex(savedInstanceState);
        }
        else
        {
            initDefaultState();
        }
    }

    public View createView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.tutorial, null);
        bindViews();
        updatePage();
        return rootView;
    }

    public void saveState(final Bundle savedInstanceState)
    {
        savedInstanceState.putInt("PAGE_NUM", pageIndex);
    }

    private void initDefaultState()
    {

    }

    private void restorePageIndex(final Bundle savedInstanceState)
    {
        // getInt returns 0 when the key is absent, so a bundle without "PAGE_NUM" opens on the
        // cover page.
        pageIndex = savedInstanceState.getInt("PAGE_NUM");
    }

    private void bindViews()
    {
        Context context = host.getContext();

        // Views are bound and listeners attached once per inflated rootView (a fragment back from
        // the back stack inflates a new one).
        if (textSwitcher != rootView.findViewById(R.id.text_switcher))
        {
            textSwitcher = (TextSwitcher) rootView.findViewById(R.id.text_switcher);
            imageSwitcher = (ImageSwitcher) rootView.findViewById(R.id.image_switcher);
            titleView = (TextView) rootView.findViewById(R.id.tutorial_title);
            previousButton = (Button) rootView.findViewById(R.id.tutorial_previous);
            nextButton = (Button) rootView.findViewById(R.id.tutorial_next);

            // setFactory makes each switcher build its child views from these factories, and this
            // must happen before updatePage calls setText or setImageResource.
            textSwitcher.setFactory(new TextViewFactory());
            textSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            textSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));

            imageSwitcher.setFactory(new ImageViewFactory());
            imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));

            previousButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    onPreviousClicked(v);
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    onNextClicked(v);
                }
            });
        }
    }

    private void updatePage()
    {
        Context context = host.getContext();

        // Page 0 is the cover: only the static title view shows, and Previous is hidden. On later
        // pages the cover title is set INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (pageIndex == 0)
        {
            previousButton.setVisibility(View.GONE);
            textSwitcher.setVisibility(View.GONE);
            imageSwitcher.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
        }
        else
        {
            previousButton.setVisibility(View.VISIBLE);
            textSwitcher.setVisibility(View.VISIBLE);
            imageSwitcher.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.INVISIBLE);

            String title = context.getString(titleIds[pageIndex]);

            textSwitcher.setText(title);
            imageSwitcher.setImageResource(iconIds[pageIndex]);
        }

        // On the last page, index 11, Next reads "finish", and onNextClicked then calls refresh
        // instead of advancing.
        if (pageIndex == PAGE_COUNT - 1)
        {
            nextButton.setText(R.string.finish);
        }
        else
        {
            nextButton.setText(R.string.next);
        }
    }

    private void onPreviousClicked(View v)
    {
        // This guard keeps pageIndex at 0 or above, independent of the button being hidden on the
        // cover.
        if (pageIndex > 0)
        {
            --pageIndex;

            updatePage();
        }
    }

    private void onNextClicked(View v)
    {
        // For example, at index 10 the check is 11 < 12, so the page moves to 11. At index 11 the
        // check is 12 < 12, which fails, so the host is refreshed.
        if (pageIndex + 1 < PAGE_COUNT)
        {
            ++pageIndex;

            updatePage();
        }
        else
        {
            // pageIndex is left at the last page.
            host.refresh();
        }
    }

    private class TextViewFactory implements ViewSwitcher.ViewFactory
    {
        public TextViewFactory()
        {
        }

        @Override
        public View makeView()
        {
            TextView textView = new TextView(host.getContext());

            textView.setTextColor(Color.WHITE);
            // The size is given in sp, so it follows the user's font-size setting.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            return textView;
        }
    }

    private class ImageViewFactory implements ViewSwitcher.ViewFactory
    {
        @Override
        public View makeView()
        {
            ImageView imageView = new ImageView(host.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // FrameLayout parameters match the ImageSwitcher, which is a FrameLayout. The image
            // fills it, and FIT_CENTER scales the picture to fit while keeping its aspect ratio.
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    );

            return imageView;
        }
    }
}
