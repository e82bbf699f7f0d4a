/*
 * Fragment host for the same TutorialPage. The page restores state in onCreate, builds the view in
 * onCreateView and writes into the outgoing Bundle, so the fragment lifecycle fixes that order.
 * refresh asks the hosting Launcher to go back.
 */
package com.valrezo.FolderSync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TutorialFragment extends BaseFragment {
    private final TutorialPage tutorialHelper;

    public TutorialFragment() {
        tutorialHelper = new TutorialPage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tutorialHelper.initState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return tutorialHelper.createView(inflater, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        tutorialHelper.saveState(outBundle);
    }

    @Override
    public void refresh() {
        // If the host activity is not a Launcher, or the fragment is detached, the exception is
        // swallowed and refresh does nothing.
        try {
            ((Launcher) getActivity()).goBack();
        } catch (Exception ignored) {
        }
    }
}
