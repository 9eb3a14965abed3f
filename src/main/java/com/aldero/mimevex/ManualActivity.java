/*
 * Puts the manual_text string into a TextView wrapped in a ScrollView, both built in code with no
 * layout resource.
 */
package com.aldero.mimevex;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.billing.ActivityBase;

import com.aldero.tellomea.R;

/**
 * Shows the manual: flying, tracking and following.
 */
public class ManualActivity extends ActivityBase {
    public TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ScrollView is the content view, so text longer than the screen can be scrolled.
        ScrollView scroll = new ScrollView(this);
        text = new TextView(this);
        text.setText(R.string.manual_text);
        scroll.addView(text);
        setContentView(scroll);
    }
}
