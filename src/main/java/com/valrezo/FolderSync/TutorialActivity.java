/*
 * Activity that hosts a TutorialPage. The page is made in the constructor, restores its state and
 * then builds the content view in onCreate from the same Bundle, and writes its state when the
 * activity saves.
 */
package com.valrezo.FolderSync;

import android.os.Bundle;
import android.view.LayoutInflater;

public class TutorialActivity extends BaseActivity {
    private final TutorialPage tutorialHelper;

    public TutorialActivity() {
        tutorialHelper = new TutorialPage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tutorialHelper.initState(savedInstanceState);
        setContentView(tutorialHelper.createView(LayoutInflater.from(this), savedInstanceState));
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        tutorialHelper.saveState(outBundle);
    }
}
