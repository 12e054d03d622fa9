package com.android.inputmethod.latin;

import android.content.Context;

import java.util.Locale;

/**
 * Tells the language that input is typed in: the system's, from the configuration.
 */
public class LanguageSwitcher {
    private final Context mContext;

    public LanguageSwitcher(Context context) {
        mContext = context;
    }

    public Locale getInputLocale() {
        return mContext.getResources().getConfiguration().locale;
    }
}
