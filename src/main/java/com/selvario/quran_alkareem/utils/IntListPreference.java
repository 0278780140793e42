package com.selvario.quran_alkareem.utils;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose values are numbers, saved with putInt so the code can read them with getInt.
 */
public class IntListPreference extends ListPreference
{
    public IntListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value)
    {
        // Every entry value must parse as an int, or saving throws NumberFormatException.
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        // Without the contains check, an unsaved key would read as "0" instead of the default.
        if (!shouldPersist() || !getSharedPreferences().contains(getKey()))
            return defaultReturnValue;
        return String.valueOf(getPersistedInt(0));
    }
}
