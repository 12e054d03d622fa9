/*
 * Base preference screen that, once its activity is created, finds the fragment's standard list
 * view and removes the divider lines between its rows.
 */
package com.android.inputmethod.latin.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ListView;

public abstract class CustomPreferenceFragment extends PreferenceFragment {
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ListView preferenceListView = (ListView)getView().findViewById(android.R.id.list);
        // A null divider means no line is drawn between preference rows.
        preferenceListView.setDivider(null);
    }
}
