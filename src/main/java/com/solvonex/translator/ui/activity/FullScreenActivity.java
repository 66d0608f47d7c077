package com.solvonex.translator.ui.activity;

import android.app.Activity;

/**
 * Full-screen page. The foreground ad logic only tests for it and shows no ad over it.
 */
public class FullScreenActivity extends Activity {
}
