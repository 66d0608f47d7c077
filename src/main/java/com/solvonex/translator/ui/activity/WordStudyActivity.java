/*
 * Hosts the word study screen: it logs a page view and adds a WordStudyFragment into its container
 * on first creation, and it routes the Back key through the fragment manager.
 */
package com.solvonex.translator.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bestgo.adsplugin.ads.AdManager;
import com.solvonex.translator.R;
import com.solvonex.translator.model.ExitWordStudyEvent;
import com.solvonex.translator.ui.fragment.WordStudyFragment;

import org.greenrobot.eventbus.EventBus;

public class WordStudyActivity extends AppCompatActivity implements View.OnClickListener {
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_study);
        fragmentManager = getSupportFragmentManager();

        AdManager.getInstance(this).logPageView("单词学习");

        // The study fragment is added under a fixed tag into R.id.fragment_word_study. A recreated
        // activity gets it back from the saved state.
        if (savedInstanceState == null) {
            WordStudyFragment wordStudyFragment = new WordStudyFragment();
            fragmentManager.beginTransaction().add(R.id.fragment_word_study, wordStudyFragment, "word_study_fragment").commit();
        }

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onBackPressed() {
        // With back stack entries, Back pops the top one as usual. Otherwise, if the first
        // fragment is the study fragment, it posts ExitWordStudyEvent instead of finishing, so
        // closing is left to whichever subscriber handles that event. In any other case Back does
        // nothing.
        Fragment fragment = fragmentManager.getFragments().get(0);
        if (fragmentManager.getBackStackEntryCount() >= 1) {
            super.onBackPressed();
        } else if (fragment instanceof WordStudyFragment) {
            EventBus.getDefault().post(new ExitWordStudyEvent());
        }
    }
}
