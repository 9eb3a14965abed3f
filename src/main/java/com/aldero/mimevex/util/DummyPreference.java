/*
 * A Preference subclass that adds nothing: each of its four constructors passes its arguments
 * straight to the matching androidx Preference constructor, so it behaves as a plain Preference.
 */
package com.aldero.mimevex.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class DummyPreference extends Preference {
    public DummyPreference(Context context) {
        super(context);
    }

    public DummyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DummyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DummyPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
