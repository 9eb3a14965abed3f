/*
 * A ListPreference whose value is stored as an int instead of a string. Reads turn the stored int
 * back into a string, and writes parse the string into an int, so every entry value must be a
 * decimal integer.
 */
package com.aldero.mimevex.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;

public class IntListPreference extends ListPreference {
    public IntListPreference(Context context) {
        super(context);
    }

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IntListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        final int defaultValueInt;
        // With no default given, reading with two different defaults tells whether a value is
        // stored. If one is, both reads return it; if not, each read returns its own default, the
        // results differ, and the method throws.
        if (defaultReturnValue == null)
            if (getPersistedInt(0) == getPersistedInt(1)) // A value is persisted
                defaultValueInt = 0;
            else
                throw new IllegalArgumentException("Cannot get an int without a default return value");
        else
            defaultValueInt = Integer.parseInt(defaultReturnValue);

        return Integer.toString(getPersistedInt(defaultValueInt));
    }

    @Override
    public boolean persistString(String value) {
        // Integer.parseInt throws NumberFormatException on a non-numeric value: "3" stores 3, but
        // "3a" fails.
        return persistInt(Integer.parseInt(value));
    }

    public class StringSelectorPreference extends SeekBarPreference {

            protected StringSelectorPreference() {
                super(null, null);
            }
    }
}
